/*
 * Thrown by getClient once every node in the list has been tried.
 */
package com.norvivo.forestbus;

public class NoNodesAvailableException extends ForestBusException
{
}
