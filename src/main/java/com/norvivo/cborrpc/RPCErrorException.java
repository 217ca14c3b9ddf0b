/*
 * Carries the error text a server returned in a response's Error field.
 */
package com.norvivo.cborrpc;

class RPCErrorException extends RPCException
{
           public RPCErrorException (String error)
           {
              super (error);
           }
}
