/*
 * Raised when a node's cluster ID differs from the client's, or when a node returns result code 1.
 */
package com.norvivo.forestbus;

public class ClusterIDMismatchException extends ForestBusException
{
  public ClusterIDMismatchException ()
  {
    
  }
  
  public ClusterIDMismatchException (String suppliedClusterID, String actualClusterID)
  {
    super ("ClusterID " + suppliedClusterID + " given to Client does not match server's cluster ID of " + actualClusterID);
  }
}
