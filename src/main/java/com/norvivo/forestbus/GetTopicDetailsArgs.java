/*
 * Argument for GetTopicDetails, naming the topic to query.
 */
package com.norvivo.forestbus;

public class GetTopicDetailsArgs 
{
  public String topic;
}
