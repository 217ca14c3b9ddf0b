/*
 * Header shape of a request: the service method name and the sequence number.
 */
package com.norvivo.cborrpc;

public class Request {
      public String ServiceMethod;
      public int Seq;
    }
