/*
 * Header read before each reply body: Seq matches it to a call, and a non-empty Error fails that
 * call.
 */
package com.norvivo.cborrpc;

public class Response {
      public String ServiceMethod;
      public int Seq;
      public String Error;
    }
