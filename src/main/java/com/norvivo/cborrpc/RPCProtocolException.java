/*
 * Signals an undecodable reply body or a reply with an unknown Seq.
 */
package com.norvivo.cborrpc;

public class RPCProtocolException extends RPCException {
      public RPCProtocolException (String error)
      {
       super (error);
      }
    }
