/*
 * Stand-in for the message bus's node server, which can't be had here. It speaks the CBOR RPC
 * protocol as CBORRpcClient does and keeps its topics in memory: no peers, replication or files.
 */
package standin;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each topic as an in-memory list fixed at construction, where a message's ID is its 1-based
 * position, so SendMessages returns the new list sizes and ReceiveMessages reads from the
 * requested ID onward. The constructor starts an accept thread; each connection gets a reader
 * thread, and each header-and-body request pair is answered on a thread of its own, with writes to
 * one connection serialized on its stream. A waiting receive blocks on its topic's list until a
 * send or close() notifies it. A cluster ID mismatch gives result code 1 and an unknown topic
 * gives code 2.
 */
public class ForestNode implements Runnable
{
  private String clusterID;
  private HashMap <String, List <byte []>> topics = new HashMap <String, List <byte []>> ();
  private ServerSocket server;
  private List <Socket> sockets = new ArrayList <Socket> ();
  private volatile boolean closed;
  private ObjectMapper mapper;

  /**
   * Listens on the loopback address; port 0 takes a free one.
   */
  public ForestNode (int port, String clusterID, String [] topicNames) throws IOException
  {
    this.clusterID = clusterID;
    for (String topic: topicNames)
    {
      this.topics.put (topic, new ArrayList <byte []> ());
    }
    CBORFactory factory = new CBORFactory ();
    factory.configure (JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
    factory.configure (JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    this.mapper = new ObjectMapper (factory);
    this.server = new ServerSocket (port, 50, InetAddress.getLoopbackAddress ());
    start (this);
  }

  public int getPort ()
  {
    return this.server.getLocalPort ();
  }

  /**
   * Shuts the listening socket and every open connection, and ends the receives that wait.
   */
  public void close ()
  {
    this.closed = true;
    try
    {
      this.server.close ();
      synchronized (this.sockets)
      {
        for (Socket socket: this.sockets)
        {
          socket.close ();
        }
      }
    }
    catch (IOException e)
    {
      ;
    }
    for (List <byte []> messages: this.topics.values ())
    {
      synchronized (messages)
      {
        messages.notifyAll ();
      }
    }
  }

  public void run ()
  {
    try
    {
      while (true)
      {
        Socket socket = this.server.accept ();
        synchronized (this.sockets)
        {
          this.sockets.add (socket);
          // A listening socket can still accept while close() runs: such a connection ends at once.
          if (this.closed)
          {
            socket.close ();
          }
        }
        start (() -> serve (socket));
      }
    }
    catch (IOException e)
    {
      // Closed.
    }
  }

  private static void start (Runnable work)
  {
    Thread thread = new Thread (work);
    thread.setDaemon (true);
    thread.start ();
  }

  /**
   * Reads requests back to back and answers each on its own thread.
   */
  private void serve (Socket socket)
  {
    try
    {
      JsonParser parser = this.mapper.getFactory ().createParser (socket.getInputStream ());
      OutputStream output = new BufferedOutputStream (socket.getOutputStream ());
      while (true)
      {
        Map <?, ?> header = this.mapper.readValue (parser, Map.class);
        Map <?, ?> args = this.mapper.readValue (parser, Map.class);
        start (() -> answer (output, header, args));
      }
    }
    catch (IOException e)
    {
      ;
    }
    try
    {
      socket.close ();
    }
    catch (IOException e)
    {
      ;
    }
  }

  private void answer (OutputStream output, Map <?, ?> header, Map <?, ?> args)
  {
    String method = (String) header.get ("ServiceMethod");
    Map <String, Object> reply = new HashMap <String, Object> ();
    Map <String, Object> body = new HashMap <String, Object> ();
    reply.put ("ServiceMethod", method);
    reply.put ("Seq", header.get ("Seq"));
    reply.put ("Error", "");
    List <byte []> messages = this.topics.get (args.get ("Topic"));
    int code = 0;
    if (args.containsKey ("ClusterID") && !this.clusterID.equals (args.get ("ClusterID")))
    {
      code = 1;
    }
    else if (messages == null && args.containsKey ("Topic"))
    {
      code = 2;
    }
    switch (method)
    {
      case "RPCHandler.GetClusterDetails":
        body.put ("ClusterID", this.clusterID);
        body.put ("Peers", new String [0]);
        body.put ("Topics", this.topics.keySet ());
        break;
      case "RPCHandler.SendMessages":
        List <Long> ids = new ArrayList <Long> ();
        if (code == 0)
        {
          synchronized (messages)
          {
            for (Object message: (List <?>) args.get ("SentMessages"))
            {
              messages.add ((byte []) message);
              ids.add ((long) messages.size ());
            }
            messages.notifyAll ();
          }
        }
        body.put ("IDs", ids);
        break;
      case "RPCHandler.ReceiveMessages":
        long id = Math.max (1, ((Number) args.get ("ID")).longValue ());
        List <byte []> received = new ArrayList <byte []> ();
        if (code == 0)
        {
          synchronized (messages)
          {
            while (messages.size () < id && Boolean.TRUE.equals (args.get ("WaitForMessages")) && !this.closed)
            {
              try
              {
                messages.wait ();
              }
              catch (InterruptedException e)
              {
                return;
              }
            }
            int quantity = ((Number) args.get ("Quantity")).intValue ();
            for (long i = id; i <= messages.size () && received.size () < quantity; i ++)
            {
              received.add (messages.get ((int) i - 1));
            }
          }
        }
        body.put ("ReceivedMessages", received);
        body.put ("NextID", id + received.size ());
        break;
      case "RPCHandler.GetTopicDetails":
        long size = 0;
        if (code == 0)
        {
          synchronized (messages)
          {
            size = messages.size ();
          }
        }
        body.put ("FirstIndex", Math.min (1, size));
        body.put ("LastIndex", size);
        body.put ("CommitIndex", size);
        break;
      default:
        reply.put ("Error", "rpc: can't find method " + method);
    }
    if (!body.isEmpty ())
    {
      Map <String, Object> result = new HashMap <String, Object> ();
      result.put ("Code", code);
      result.put ("Description", code == 1 ? "ClusterID does not match this node's " + this.clusterID : code == 2 ? "Topic not found" : "");
      result.put ("Extra1", "");
      body.put ("Result", result);
    }
    try
    {
      // The header and body of one reply stay adjacent on the wire.
      synchronized (output)
      {
        this.mapper.writeValue (output, reply);
        this.mapper.writeValue (output, body);
        output.flush ();
      }
    }
    catch (IOException e)
    {
      ;
    }
  }

  /**
   * Arguments: port clusterID topic,topic,...
   */
  public static void main (String [] args) throws Exception
  {
    ForestNode node = new ForestNode (Integer.parseInt (args [0]), args [1], args [2].split (","));
    System.out.println ("Stand-in node for cluster " + args [1] + " listening on 127.0.0.1:" + node.getPort ());
    // Its threads are daemons, so the main thread keeps the node up until it is stopped.
    Thread.currentThread ().join ();
  }
}
