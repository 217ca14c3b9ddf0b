/*
 * Arguments for SendMessages, filled by sendMessages from its own parameters.
 */
package com.norvivo.forestbus;

public class SendMessagesArgs 
{
  public String clusterID;
  public String topic;
  public byte [][] sentMessages;
  public boolean waitForCommit;
}
