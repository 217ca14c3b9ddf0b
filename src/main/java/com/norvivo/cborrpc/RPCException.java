/*
 * Base checked exception for every failure Call reports to its caller.
 */
package com.norvivo.cborrpc;

public class RPCException extends Exception {
		      public RPCException (String error)
		      {
		        super (error);
		      }
		    }
