/*
 * Reply to GetTopicDetails; getTopicMaxAvailableIndex returns only its commitIndex.
 */
package com.norvivo.forestbus;

public class GetTopicDetailsResults 
{
  public ResultInfo result;
  public long firstIndex;
  public long lastIndex;
  public long commitIndex;
}
