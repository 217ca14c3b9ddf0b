/*
 * Runs remote calls over one TCP connection, encoding each request as two consecutive CBOR values:
 * a header with ServiceMethod and Seq, then the argument object. Call registers an RpcResult under
 * a fresh Seq, writes the request and blocks. The reader thread started by the constructor reads
 * each reply as a Response header followed by a body, finds the waiting RpcResult by Seq and hands
 * it a value or an exception. The calls map has its own lock and writes hold the output lock, so
 * several threads can call at once. When the reader loop ends it closes the socket and fails every
 * call still pending.
 */
package com.norvivo.cborrpc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

public class CBORRpcClient implements Runnable
{
  private String hostname;
  
  private int port;
  
  private Socket connection;
  
  private BufferedInputStream input;
  
  private BufferedOutputStream output;
  
  private ObjectMapper mapper;
  
  private CBORFactory factory;
  
  private CBORGenerator generator;
  
  /**
   * Next Seq to hand out, starting at 1; it only changes under the calls lock.
   */
  private int sequence;
  
  /**
   * Pending calls keyed by Seq. An entry is added before its request is written and removed either
   * by the reader when the reply arrives or by Call when sending fails.
   */
  private HashMap<Integer, RpcResult> calls;
  
  private Thread readingThread;
  
  public CBORRpcClient (String hostname, int port) throws IOException
  {
    this.hostname = hostname;
    this.port = port;
    // Connecting happens here, so a failed connect throws IOException before any reader thread
    // exists.
    this.connection = new Socket (hostname, port);
    this.input = new BufferedInputStream (this.connection.getInputStream());
    this.output = new BufferedOutputStream (this.connection.getOutputStream());    
    this.factory = new CBORFactory();
    // With the auto-close features off, writing or reading one message does not close the shared
    // socket streams.
    factory.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
    this.mapper = new ObjectMapper(factory);
    this.mapper = this.mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
    this.mapper = this.mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    // Java field names go on the wire capitalised, so clusterID is sent as ClusterID; fields with
    // an explicit @JsonProperty keep that name.
    mapper.setPropertyNamingStrategy(new PropertyNamingStrategy.PascalCaseStrategy());
    // One generator writes every header for the connection's life. With FLUSH_PASSED_TO_STREAM
    // off, its flush only moves bytes into the buffered stream, and the socket is flushed once per
    // call below.
    this.generator = factory.createGenerator(this.output);
    this.generator.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    this.generator.configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, false);
    this.calls = new HashMap<Integer, RpcResult> ();
    this.sequence = 1;
    // The thread is started last, so the reader sees fully initialised fields.
    this.readingThread = new Thread (this);
    this.readingThread.start();
  }
  
  /**
   * Returns the reply body decoded as resultClass. It throws RPCErrorException when the server
   * sets Error, RPCProtocolException when the body cannot be decoded, and RPCIOException when
   * sending fails or the connection drops.
   */
  public Object Call (String serviceMethod, Object args, Class<?> resultClass) throws RPCException
  {
    RpcResult result = new RpcResult (resultClass);
    Integer seq;
    synchronized (this.calls)
    {
      // The call is registered before it is sent, so even an immediate reply finds its entry; the
      // first call gets Seq 1 and the next gets 2.
      seq = sequence ++;
      calls.put (seq, result);
    }
    // Holding the output lock keeps one call's header and body together on the stream, so two
    // threads' bytes cannot interleave.
    synchronized (this.output)
    {
      try
      {
        this.generator.writeStartObject();
        this.generator.writeStringField("ServiceMethod", serviceMethod);
        this.generator.writeFieldName("Seq");
        this.generator.writeNumber(seq);
        this.generator.writeEndObject();
        // The server reads a body after every header, so a null argument still produces one value.
        if (args == null)
        {
          // Write an empty object {}
          this.generator.writeStartObject();
          this.generator.writeEndObject();
          this.generator.flush();
        }
        else
        {
          // The header bytes held by the generator must reach the stream before the mapper writes
          // the body straight to it, or the body would come first.
          this.generator.flush();
          this.mapper.writeValue(this.output, args);          
        }
        this.output.flush();
      }
      catch (IOException e)
      {
        // Nothing will answer a call that was not sent.
        synchronized (this.calls)
        {
          calls.remove (seq);
        }
        throw new RPCIOException ("Unable to send RPC call: " + e.toString());
      }
    }
    // Waiting happens outside the output lock, so other threads can send while this one blocks.
    return result.WaitForResponse();
  }
  
  /**
   * Closing the socket makes the reader's blocking read fail, which ends run and fails the pending
   * calls.
   */
  public void close()
  {
    System.out.println ("Closing socket connection");
    try {
      this.connection.close();
    }
    catch (IOException e)
    {
      ;
    }
  }

  //************************************************************************
  //*****
  //***** The loop for receiving responses.
  //*****
  //************************************************************************
  public void run()
  {
    boolean running = true;
    Response response = null;
    Object value = null;
    JsonParser parser = null;
    ObjectReader reader = null;
    try
    {
      // A single parser reads the stream for the thread's whole life, taking each reply as a
      // header value followed by a body value.
      parser = this.factory.createParser(this.input);
      parser.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
      reader = this.mapper.reader();
    }
    catch (IOException e)
    {
      running = false;
    }
    while (running)
    {
      try {
        response = reader.readValue(parser, Response.class);
        Integer seq = response.Seq;
        RpcResult result;
        synchronized (this.calls)
        {
          // The entry is removed under the lock, so the final loop cannot answer it a second time.
          result = calls.get(seq);
          calls.remove(seq);
        }
        if (result != null)
        {
          RPCException e = null;
          try
          {
            // The body is read even when Error is set, which keeps the parser positioned at the
            // next header.
            value = reader.readValue(parser, result.klass);
          }
          catch (JsonProcessingException e1)
          {
            e = new RPCProtocolException ("Exception parsing RPC response: " + e1.toString());
          }
          catch (IOException e1)
          {
            // This entry is already out of calls, so it is answered here before the loop ends.
            e = new RPCIOException ("Connection lost before RPC call returned.");
            running = false;
          }
          // A server error replaces any decoding error. WaitForResponse then throws, so the value
          // passed with it is never returned.
          if (!response.Error.equals(""))
          {
            e = new RPCErrorException (response.Error);
          }
          result.SendResponse(value, e);
        }
        else
        {
          // An unknown Seq ends the loop through the catch below, closing the connection and
          // failing all pending calls.
          throw new RPCProtocolException ("Unable to find response object for RPC result.");
        }
      } 
      catch (Exception e)
      {
        // Any failure stops the loop, including the read that fails when the socket is closed.
        running = false;
      }
    }
    try
    {
      this.connection.close();
    }
    catch (IOException e)
    {
      ;
    }
    // If the main loop exits then we need to close the connection and notify any outstanding RPC calls.
    synchronized (this.calls)
    {
      for (RpcResult result: this.calls.values())
      {
        result.SendResponse(null, new RPCIOException ("Connection lost before RPC call returned."));
      }
    }
  }

}
