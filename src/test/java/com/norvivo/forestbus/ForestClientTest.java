/*
 * Exercises ForestClient's public calls against one or more in-process ForestNode instances on
 * loopback: message IDs, reads with and without waiting, the topic index, a cluster ID mismatch,
 * topic errors, moving between nodes, and close. Every node is built through node () so that
 * stopNodes can close them all after each test. One test calls stopNodes early to take every node
 * down, and closing a node a second time only repeats its close. Each node keeps its own topics in
 * memory, so the values a call returns show which node served it.
 */
package com.norvivo.forestbus;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.norvivo.cborrpc.CBORRpcClient;

import standin.ForestNode;

/**
 * The jobs of ForestClient against in-process stand-in nodes on loopback.
 */
public class ForestClientTest
{
  /**
   * A call that never returns fails the test after 20 seconds instead of hanging the run.
   */
  @Rule
  public Timeout timeout = Timeout.seconds (20);

  private List <ForestNode> nodes = new ArrayList <ForestNode> ();

  private ForestNode node (int port, String clusterID, String... topics) throws Exception
  {
    ForestNode node = new ForestNode (port, clusterID, topics);
    nodes.add (node);
    return node;
  }

  private static String address (ForestNode node)
  {
    return "127.0.0.1:" + node.getPort ();
  }

  /**
   * getBytes uses the platform default charset, as does new String when the tests decode replies.
   */
  private static byte [] [] messages (String... texts)
  {
    byte [] [] result = new byte [texts.length] [];
    for (int i = 0; i < texts.length; i ++)
    {
      result [i] = texts [i].getBytes ();
    }
    return result;
  }

  @After
  public void stopNodes ()
  {
    for (ForestNode node: nodes)
    {
      node.close ();
    }
  }

  @Test
  public void sendReturnsOneIDPerMessageInOrder () throws Exception
  {
    ForestClient client = new ForestClient ("demo", new String [] {address (node (0, "demo", "t"))});
    // The node gives each message its position in the topic, counting from 1. The first batch
    // therefore gets 1, 2 and 3, and the next send continues at 4, whichever boolean is passed.
    assertArrayEquals (new long [] {1, 2, 3}, client.sendMessages ("t", messages ("a", "b", "c"), true));
    assertArrayEquals (new long [] {4}, client.sendMessages ("t", messages ("d"), false));
    client.close ();
  }

  @Test
  public void receiveReadsFromIDAndWaitsForASend () throws Exception
  {
    ForestClient client = new ForestClient ("demo", new String [] {address (node (0, "demo", "t"))});
    client.sendMessages ("t", messages ("a", "b", "c"), true);
    // Reading one message from ID 2 of "a", "b", "c" returns "b", and nextID is 2 + 1 = 3, the ID
    // to read from next.
    GetMessagesResult result = client.getMessages ("t", 2, 1, false);
    assertEquals ("b", new String (result.receivedMessages [0]));
    assertEquals (1, result.receivedMessages.length);
    assertEquals (3, result.nextID);

    // ID 4 lies past the three stored messages, so with waiting on, the node holds the call, and
    // after 300 ms it must still be pending.
    FutureTask <GetMessagesResult> receive = new FutureTask <GetMessagesResult> (() -> client.getMessages ("t", 4, 10, true));
    new Thread (receive).start ();
    Thread.sleep (300);
    assertFalse (receive.isDone ());
    client.sendMessages ("t", messages ("d", "e"), true);
    result = receive.get ();
    assertEquals ("d", new String (result.receivedMessages [0]));
    // The test leaves open how many of "d" and "e" come back and only ties nextID to the count:
    // two messages, for example, give nextID 6.
    assertEquals (result.nextID - 4, result.receivedMessages.length);
    client.close ();
  }

  @Test
  public void commitIndexIsTheLastStoredID () throws Exception
  {
    ForestClient client = new ForestClient ("demo", new String [] {address (node (0, "demo", "t"))});
    // The node reports the topic's message count as both its last and its commit index, so an
    // empty topic gives 0 and two sends give 2.
    assertEquals (0, client.getTopicMaxAvailableIndex ("t"));
    client.sendMessages ("t", messages ("a", "b"), true);
    assertEquals (2, client.getTopicMaxAvailableIndex ("t"));
    client.close ();
  }

  @Test
  public void clusterMismatchNamesBothIDsAndLeavesNoThreadRunning () throws Exception
  {
    // The client names cluster "other" while the node serves "demo". The node answers with code 1
    // and a description holding its own ID, and the exception message must carry both IDs.
    ForestClient client = new ForestClient ("other", new String [] {address (node (0, "demo", "t"))});
    // Twice: a refused connection is not cached, so the second call is refused the same way.
    for (int i = 0; i < 2; i ++)
    {
      try
      {
        client.sendMessages ("t", messages ("a"), true);
        fail ();
      }
      catch (ClusterIDMismatchException e)
      {
        assertTrue (e.getMessage (), e.getMessage ().contains ("other") && e.getMessage ().contains ("demo"));
      }
    }
    client.close ();
    // A reader thread left behind would keep the caller's program from ending.
    boolean running = true;
    // Polls every 100 ms, for up to 5 seconds, until no live thread has a CBORRpcClient frame on
    // its stack.
    for (int i = 0; i < 50 && running; i ++)
    {
      Thread.sleep (100);
      running = Thread.getAllStackTraces ().values ().stream ().flatMap (Arrays::stream).anyMatch (f -> f.getClassName ().equals (CBORRpcClient.class.getName ()));
    }
    assertFalse (running);
  }

  @Test
  public void unknownTopicAndRefusedSendGiveTheirExceptions () throws Exception
  {
    ForestClient client = new ForestClient ("demo", new String [] {address (node (0, "demo", "t")), address (node (0, "demo", "u"))});
    try
    {
      // Neither node has topic "nope", so both answer code 2. For a read the client raises
      // TopicNotFoundException, while the send below ends with NoNodesAvailableException.
      client.getMessages ("nope", 1, 1, false);
      fail ();
    }
    catch (TopicNotFoundException e)
    {
    }
    try
    {
      client.sendMessages ("nope", messages ("a"), true);
      fail ();
    }
    catch (NoNodesAvailableException e)
    {
    }
    // The second node accepts what the first refuses.
    assertArrayEquals (new long [] {1}, client.sendMessages ("u", messages ("a"), true));
    client.close ();
  }

  @Test
  public void nodeGoneBetweenCallsFailsOverToTheNext () throws Exception
  {
    // Both nodes start with an empty "t", so the index tells which node answered: 1 comes from the
    // first, which took "a", and 0 from the second.
    ForestNode first = node (0, "demo", "t");
    ForestClient client = new ForestClient ("demo", new String [] {address (first), address (node (0, "demo", "t"))});
    client.sendMessages ("t", messages ("a"), true);
    assertEquals (1, client.getTopicMaxAvailableIndex ("t"));
    first.close ();
    // Time for the client to see the connection go, as between two calls.
    Thread.sleep (200);
    assertEquals (0, client.getTopicMaxAvailableIndex ("t"));
    client.close ();
  }

  @Test
  public void unreachableNodesAreSkippedAndSendsStayWithTheirNode () throws Exception
  {
    // The closed node's port leaves an address where nothing listens, so the client's connection
    // there fails and the send has to reach the second address.
    ForestNode down = node (0, "demo", "t");
    int port = down.getPort ();
    down.close ();
    ForestNode second = node (0, "demo", "t");
    ForestClient client = new ForestClient ("demo", new String [] {"127.0.0.1:" + port, address (second)});
    assertArrayEquals (new long [] {1}, client.sendMessages ("t", messages ("a"), true));
    // Once the first node is up, the topic's sends still go first to the node that took the last.
    node (port, "demo", "t");
    // ID 2 shows the send reached the second node, which already holds "a". The new node on the
    // old port has an empty topic and would have answered 1.
    assertArrayEquals (new long [] {2}, client.sendMessages ("t", messages ("b"), true));
    // Closes every node, including the one restarted on the old port, so no address answers.
    stopNodes ();
    try
    {
      client.getTopicMaxAvailableIndex ("t");
      fail ();
    }
    catch (NoNodesAvailableException e)
    {
    }
    client.close ();
  }

  @Test
  public void closeEndsAWaitingReceive () throws Exception
  {
    ForestClient client = new ForestClient ("demo", new String [] {address (node (0, "demo", "t"))});
    client.getTopicMaxAvailableIndex ("t");
    FutureTask <GetMessagesResult> receive = new FutureTask <GetMessagesResult> (() -> client.getMessages ("t", 1, 1, true));
    new Thread (receive).start ();
    // Topic "t" is empty, so the receive from ID 1 waits in the node until close () on this thread
    // ends it. The test expects that waiting call to fail with NoNodesAvailableException within 5
    // seconds.
    Thread.sleep (300);
    client.close ();
    try
    {
      receive.get (5, TimeUnit.SECONDS);
      fail ();
    }
    catch (ExecutionException e)
    {
      assertTrue (e.getCause () instanceof NoNodesAvailableException);
    }
  }
}
