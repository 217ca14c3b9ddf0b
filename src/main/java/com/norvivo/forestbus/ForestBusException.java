/*
 * Base checked exception for failures reported by ForestClient operations.
 */
package com.norvivo.forestbus;

public class ForestBusException extends Exception
{
  public ForestBusException ()
  {
  }
  
  public ForestBusException (String msg)
  {
    super (msg);
  }
}
