/*
 * Signals a request that could not be sent, or a lost connection.
 */
package com.norvivo.cborrpc;

public class RPCIOException extends RPCException {
    public RPCIOException (String error)
    {
     super (error);
    }
  }
