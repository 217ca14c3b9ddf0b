/*
 * Reply to ReceiveMessages; getMessages checks result.code before returning it.
 */
package com.norvivo.forestbus;

public class GetMessagesResult
{
  public ResultInfo result;
  public byte [] [] receivedMessages;
  public long nextID;
}
