/*
 * Thrown by getMessages when a node returns result code 2.
 */
package com.norvivo.forestbus;

public class TopicNotFoundException extends ForestBusException
{
}
