/*
 * Handshake reply; ForestClient compares its clusterID with its own before caching the connection.
 */
package com.norvivo.forestbus;

public class GetClusterDetailsResults 
{
  public ResultInfo result;
  public String clusterID;
  public String [] peers;
  public String [] topics;
}
