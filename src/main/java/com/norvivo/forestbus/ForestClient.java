/*
 * Client for a cluster of nodes given as "host:port" addresses. Each public operation walks the
 * nodes through a new connectionFactory and makes one RPC. On an RPCException it drops that node's
 * cached connection and tries the next node, until a node answers or the list runs out with
 * NoNodesAvailableException. getRPCClient opens connections lazily and caches them by address
 * after a GetClusterDetails handshake confirms the cluster ID. For sendMessages, the node last
 * recorded in topicLeaders for the topic is tried first. Both maps are guarded by locking on
 * themselves.
 */
package com.norvivo.forestbus;

import com.norvivo.cborrpc.CBORRpcClient;
import com.norvivo.cborrpc.RPCException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ForestClient 
{
  private String clusterID;
  /**
   * Addresses in "host:port" form; their order is the default order in which nodes are tried.
   */
  private String [] nodes;
  private HashMap <String, CBORRpcClient> connections;
  /**
   * Maps a topic to the node address last handed out for sending to it.
   */
  private HashMap <String, String> topicLeaders;
  
  public ForestClient (String clusterID, String [] nodes)
  {
    this.clusterID = clusterID;
    this.nodes = nodes;
    this.connections = new HashMap <String, CBORRpcClient> ();
    this.topicLeaders = new HashMap <String, String> ();
  }
  
  /**
   * Result code 1 becomes ClusterIDMismatchException, 2 becomes TopicNotFoundException, and any
   * other non-zero code becomes ForestBusException. None of these is an RPCException, so they
   * leave the loop at once without trying another node.
   */
  public GetMessagesResult getMessages (String topic, long id, int quantity, boolean waitForMessages) throws ForestBusException
  {
    GetMessagesResult result = null;
    // Each operation gets a new factory, so every request walks the node list from the start.
    connectionFactory connFactory = new connectionFactory ();
    while (true)
    {
      CBORRpcClient client = null;
      try
      {
        // Once every node has been tried, getClient throws NoNodesAvailableException, which ends
        // the loop.
        client = connFactory.getClient();
        ReceiveMessagesArgs args = new ReceiveMessagesArgs ();
        args.clusterID = this.clusterID;
        args.topic = topic;
        args.id = id;
        args.quantity = quantity;
        args.waitForMessages = waitForMessages;
        result = (GetMessagesResult) client.Call("RPCHandler.ReceiveMessages", args, GetMessagesResult.class);
        if (result.result.code == 1)
        {
          throw new ClusterIDMismatchException ();
        }
        if (result.result.code == 2)
        {
          throw new TopicNotFoundException ();
        }
        if (result.result.code != 0)
        {
          throw new ForestBusException (result.result.description);
        }
        break;
      }
      catch (RPCException e)
      {
        // RPC failed - drop this connection and try the next node.
        this.removeConnection(client);
      }
    }
    return result;
  }
  
  /**
   * Returns commitIndex from the first node whose GetTopicDetails call completes.
   */
  public long getTopicMaxAvailableIndex (String topic) throws ForestBusException
  {
    GetTopicDetailsResults results = null;
    connectionFactory connFactory = new connectionFactory ();
    CBORRpcClient client = null;
    while (true)
    {
      try
      {
        client = connFactory.getClient();
        GetTopicDetailsArgs args = new GetTopicDetailsArgs ();
        args.topic = topic;
        results = (GetTopicDetailsResults) client.Call("RPCHandler.GetTopicDetails", args, GetTopicDetailsResults.class);
        break;
      }
      catch (RPCException e)
      {
        // RPC failed - drop this connection and try the next node.
        this.removeConnection(client);
      }
    }
    return results.commitIndex;
  }
  
  /**
   * Returns the ids from the node that accepted the batch. The topic factory tries the recorded
   * leader first.
   */
  public long []  sendMessages (String topic, byte [] [] sentMessages, boolean waitForCommit) throws ForestBusException
  {
    SendMessagesResults results = null;
    connectionFactory connFactory = new connectionFactory (topic);
    CBORRpcClient client = null;
    while (true)
    {
      try
      {
        client = connFactory.getClient();
        SendMessagesArgs args = new SendMessagesArgs ();
        args.clusterID = this.clusterID;
        args.topic = topic;
        args.sentMessages = sentMessages;
        args.waitForCommit = waitForCommit;
        results = (SendMessagesResults) client.Call("RPCHandler.SendMessages", args, SendMessagesResults.class);
        // Take nodes [A,B,C] with B recorded: the order becomes [B,A,C]. If B returns a non-zero
        // code, A is handed out next and recorded as leader, and its connection stays cached.
        if (results.result.code != 0)
        {
          // Not accepted by this node - try the next one.
          continue;
        }
        break;
      }
      catch (RPCException e)
      {
        // RPC failed - drop this connection and try the next node.
        this.removeConnection(client);
      }
    }
    return results.ids;
  }
  
  /**
   * Closes and forgets every cached connection; a later operation reopens connections through
   * getRPCClient.
   */
  public void close()
  {
    synchronized (this.connections)
    {
      for (CBORRpcClient client: this.connections.values())
      {
        try
        {
          client.close();
        }
        catch (Exception e)
        {
          ;
        }
      }
      this.connections.clear();
    }    
  }
  
  /**
   * Finds the connection by identity. The loop breaks right after the removal, because continuing
   * to iterate a HashMap after changing it throws ConcurrentModificationException.
   */
  private void removeConnection (CBORRpcClient client)
  {
    synchronized (this.connections)
    {
      for (Map.Entry<String, CBORRpcClient> entry: this.connections.entrySet())
      {
        if (entry.getValue() == client)
        {
          try
          {
            client.close();
          }
          catch (Exception e)
          {
           ;
          }
          connections.remove(entry.getKey());
          break;
        }
      }
    }
  }
  
  /**
   * Cursor for one operation over a copy of the node list. index only moves forward, so each node
   * is tried at most once per operation.
   */
  class connectionFactory
  {
    private int index;
    private String [] nodeList;
    private String forTopic = null;
    private String preferredNode = null;
    
    public connectionFactory ()
    {
      // A copy, so the leader swap below never reorders the shared nodes array.
      this.nodeList = new String [ForestClient.this.nodes.length];
      int i = 0;
      for (String node: ForestClient.this.nodes)
      {
        this.nodeList [i ++] = node;
      }
    }
    
    public connectionFactory (String forTopic)
    {
      this ();
      this.forTopic = forTopic;
      synchronized (topicLeaders)
      {
        if (topicLeaders.containsKey(forTopic))
        {
          this.preferredNode = topicLeaders.get(forTopic);
          int preferredIndex = Arrays.asList(this.nodeList).indexOf(this.preferredNode);
          // Index 0 is already first, and -1 (leader not in the list) leaves the order as it is.
          // With [A,B,C] and leader C, the order becomes [C,B,A].
          if (preferredIndex > 0)
          {
            String temp = nodeList [0];
            nodeList [0] = nodeList [preferredIndex];
            nodeList [preferredIndex] = temp;
          }
        }
      }
    }
    
    /**
     * Skips nodes for which getRPCClient returns null. A ClusterIDMismatchException from any node
     * passes straight to the caller.
     */
    CBORRpcClient getClient() throws ClusterIDMismatchException, NoNodesAvailableException
    {
      if (this.index >= this.nodeList.length)
      {
        throw new NoNodesAvailableException ();
      }
      while (this.index < this.nodeList.length)
      {
        String node = nodeList [this.index ++];
        CBORRpcClient client = ForestClient.this.getRPCClient(node);        
        if (client != null)
        {
          // The node is recorded as the topic's leader when it is handed out, before anything is
          // known about whether it accepts.
          if (this.forTopic != null && (!node.equals(this.preferredNode)))
          {
            synchronized (ForestClient.this.topicLeaders)
            {
              ForestClient.this.topicLeaders.put(this.forTopic, node);
            }
          }
          return client;
        }
      }
      throw new NoNodesAvailableException ();
    }
  }
  
  /**
   * Returns the cached connection, or opens one, checks its cluster ID and caches it. The
   * connections lock is held through the network handshake, so other threads wait for it. Returns
   * null when the connect or the handshake call fails.
   */
  private CBORRpcClient getRPCClient (String nodeAddress) throws ClusterIDMismatchException
  {
    synchronized (this.connections)
    {
      if (this.connections.containsKey(nodeAddress))
      {
        // A lost connection fails its next Call with an RPCException, and the caller drops it.
        return this.connections.get(nodeAddress);
      }
      else
      {
        CBORRpcClient client = null;
        try
        {
          // The address is split at its first ':', so "host:7000" gives "host" and port 7000.
          // Without a ':', substring throws StringIndexOutOfBoundsException, and a non-numeric
          // port throws NumberFormatException; neither is caught here.
          String hostname = nodeAddress.substring(0, nodeAddress.indexOf(':'));
          String portStr = nodeAddress.substring(nodeAddress.indexOf (':') + 1, nodeAddress.length());
          client = new CBORRpcClient (hostname, Integer.parseInt(portStr));
          // A null argument is sent as an empty object.
          GetClusterDetailsResults results = (GetClusterDetailsResults) client.Call("RPCHandler.GetClusterDetails", null, GetClusterDetailsResults.class);
          if (! results.clusterID.equals(this.clusterID))
          {
            // Not cached, so close() could not reach it: its socket and reader thread end here.
            client.close();
            throw new ClusterIDMismatchException (this.clusterID, results.clusterID);
          }
          this.connections.put(nodeAddress, client);
          return client;
        }
        catch (RPCException e)
        {
          // Node is down or refused the handshake - close its client, as it is not cached, and return null
          client.close();
          return null;
        }
        catch (IOException e)
        {
          // The constructor failed to connect, so there is no client to close.
          return null;
        }
      }
    }
  }
}
