package com.norvivo.cborrpc;

/**
 * One-shot handoff between a thread blocked in Call and the reader thread. WaitForResponse sleeps
 * until SendResponse stores a value or an exception and sets received, then returns the value or
 * throws the exception. Both methods synchronize on the instance, so the flag and the fields are
 * always seen together.
 */
class RpcResult
{
        private RPCException exception;
        private Object result;
        private boolean received = false;
        /**
         * The type the reader decodes this call's reply body into.
         */
        public Class<?> klass;
        
        public RpcResult (Class<?> klass)
        {
          this.klass = klass;
        }
        
        public synchronized Object WaitForResponse() throws RPCException
        {
          while (! received)
          {
            try
            {
              // The loop rechecks received, so a spurious wakeup or a swallowed interrupt goes
              // back to waiting.
              this.wait();
            }
            catch (InterruptedException e)
            {
              ;
            }
          }
          if (this.exception != null)
          {
            throw this.exception;
          }
          return this.result;
        }
        
        public synchronized void SendResponse (Object result, RPCException exception)
        {
          this.result = result;
          this.exception = exception;
          this.received = true;
          this.notify();
        }
      }
