/*
 * Status block in replies; ForestClient treats code 0 as success and uses description for other
 * codes.
 */
package com.norvivo.forestbus;

public class ResultInfo 
{
  public int code;
  public String description;
  public String extra1;
  
  @Override
  public String toString ()
  {
    return "Code " + this.code + ": " + this.description + " extra1: " + this.extra1;
  }
}
