/*
 * Reply to SendMessages; the ids, sent as IDs, are what sendMessages returns.
 */
package com.norvivo.forestbus;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendMessagesResults 
{
  public ResultInfo result;
  @JsonProperty("IDs")
  public long [] ids;
}
