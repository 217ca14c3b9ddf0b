/*
 * Drives CBORRpcClient.Call directly against an in-process ForestNode on loopback, one connection
 * per client. The tests check three things: concurrent calls sharing one connection get the
 * replies meant for them; a server error string and an unfit reply body come out as
 * RPCErrorException and RPCProtocolException; and a dropped connection ends a blocked call with
 * RPCIOException. Each test calls start () itself, and stop () closes the client before the node.
 */
package com.norvivo.cborrpc;

import static org.junit.Assert.*;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.norvivo.forestbus.GetMessagesResult;
import com.norvivo.forestbus.GetTopicDetailsArgs;
import com.norvivo.forestbus.GetTopicDetailsResults;
import com.norvivo.forestbus.ReceiveMessagesArgs;
import com.norvivo.forestbus.SendMessagesArgs;
import com.norvivo.forestbus.SendMessagesResults;

import standin.ForestNode;

/**
 * Raw calls of CBORRpcClient against an in-process stand-in node on loopback.
 */
public class CBORRpcClientTest
{
  /**
   * Each test must finish within 20 seconds, so a call that blocks forever fails the test instead
   * of hanging the run.
   */
  @Rule
  public Timeout timeout = Timeout.seconds (20);

  private ForestNode node;

  private CBORRpcClient client;

  @After
  public void stop ()
  {
    client.close ();
    node.close ();
  }

  private void start () throws Exception
  {
    // Port 0 lets the system pick a free port, and the node serves cluster "demo" with the single,
    // empty topic "t".
    node = new ForestNode (0, "demo", new String [] {"t"});
    client = new CBORRpcClient ("127.0.0.1", node.getPort ());
  }

  /**
   * With waitForMessages true the node holds the call until topic "t" contains id, so on an empty
   * topic the call blocks until the node closes.
   */
  private static ReceiveMessagesArgs receive (long id, boolean waitForMessages)
  {
    ReceiveMessagesArgs args = new ReceiveMessagesArgs ();
    args.clusterID = "demo";
    args.topic = "t";
    args.id = id;
    args.quantity = 1;
    args.waitForMessages = waitForMessages;
    return args;
  }

  @Test
  public void concurrentCallsEachGetTheirOwnAnswer () throws Exception
  {
    start ();
    SendMessagesArgs send = new SendMessagesArgs ();
    send.clusterID = "demo";
    send.topic = "t";
    send.sentMessages = new byte [8] [];
    for (int i = 0; i < 8; i ++)
    {
      send.sentMessages [i] = new byte [] {(byte) i};
    }
    // The node numbers messages from 1 in send order, so message i (the single byte i) gets ID i +
    // 1. ID 5, for example, holds byte 4, which is what the readers below check.
    assertEquals (8, ((SendMessagesResults) client.Call ("RPCHandler.SendMessages", send, SendMessagesResults.class)).ids.length);
    FutureTask <?> [] tasks = new FutureTask <?> [8];
    for (int i = 0; i < 8; i ++)
    {
      final int id = i + 1;
      // Eight threads each make 20 calls over the one client, and the node answers each request on
      // its own thread, so replies can come back in any order. A reply matched to the wrong call
      // would show another byte.
      tasks [i] = new FutureTask <Object> (() ->
      {
        for (int j = 0; j < 20; j ++)
        {
          GetMessagesResult result = (GetMessagesResult) client.Call ("RPCHandler.ReceiveMessages", receive (id, false), GetMessagesResult.class);
          assertEquals (id - 1, result.receivedMessages [0] [0]);
        }
        return null;
      });
      new Thread (tasks [i]).start ();
    }
    for (FutureTask <?> task: tasks)
    {
      // get rethrows an assertion failure from a reader thread wrapped in ExecutionException,
      // which fails this test.
      task.get ();
    }
  }

  @Test
  public void unknownMethodAndUnfitReplyGiveTheirExceptions () throws Exception
  {
    start ();
    try
    {
      // The node answers an unknown method with the error string "rpc: can't find method
      // RPCHandler.Nothing" and an empty body.
      client.Call ("RPCHandler.Nothing", null, GetTopicDetailsResults.class);
      fail ();
    }
    catch (RPCErrorException e)
    {
      assertTrue (e.getMessage (), e.getMessage ().contains ("RPCHandler.Nothing"));
    }
    GetTopicDetailsArgs args = new GetTopicDetailsArgs ();
    args.topic = "t";
    try
    {
      // The node's reply body carries FirstIndex, LastIndex, CommitIndex and Result, which the
      // test expects not to fit SendMessagesResults.
      client.Call ("RPCHandler.GetTopicDetails", args, SendMessagesResults.class);
      fail ();
    }
    catch (RPCProtocolException e)
    {
    }
    // That reply ended the connection. On a new one, a body that can't be read as the class at all.
    client.close ();
    client = new CBORRpcClient ("127.0.0.1", node.getPort ());
    try
    {
      client.Call ("RPCHandler.GetTopicDetails", args, String.class);
      fail ();
    }
    catch (RPCProtocolException e)
    {
    }
  }

  @Test
  public void losingTheConnectionEndsAWaitingCall () throws Exception
  {
    start ();
    FutureTask <Object> call = new FutureTask <Object> (() -> client.Call ("RPCHandler.ReceiveMessages", receive (1, true), GetMessagesResult.class));
    new Thread (call).start ();
    // The pause lets the request reach the node and block there. Closing the node then closes its
    // end of the socket under the waiting call.
    Thread.sleep (300);
    node.close ();
    try
    {
      call.get ();
      fail ();
    }
    catch (ExecutionException e)
    {
      assertTrue (e.getCause () instanceof RPCIOException);
    }
  }
}
