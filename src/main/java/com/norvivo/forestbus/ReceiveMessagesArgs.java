/*
 * Arguments for ReceiveMessages; id is sent as ID, and the mapper capitalises the other names.
 */
package com.norvivo.forestbus;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReceiveMessagesArgs 
{
  public String clusterID;
  public String topic;
  @JsonProperty("ID")
  public long id;
  public int quantity;
  public boolean waitForMessages;
}
