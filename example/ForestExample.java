/*
 * Sends every command-line argument after the third to one topic of the given cluster as a UTF-8
 * message. It prints the IDs the client returns and the topic's highest available index, then
 * reads as many messages back as were sent, starting from the first returned ID, and prints them
 * as text.
 */
import com.norvivo.forestbus.ForestClient;
import com.norvivo.forestbus.GetMessagesResult;

import java.nio.charset.StandardCharsets;

/**
 * Arguments: clusterID host:port,host:port topic message [message ...]
 * Sends the messages, prints the commit index, reads the messages back and closes the client.
 */
public class ForestExample
{
  public static void main (String [] args) throws Exception
  {
    ForestClient client = new ForestClient (args [0], args [1].split (","));
    String topic = args [2];
    byte [] [] messages = new byte [args.length - 3] [];
    for (int i = 3; i < args.length; i ++)
    {
      messages [i - 3] = args [i].getBytes (StandardCharsets.UTF_8);
    }
    long [] ids = client.sendMessages (topic, messages, true);
    for (long id: ids)
    {
      System.out.println ("Sent ID " + id);
    }
    System.out.println ("Commit index: " + client.getTopicMaxAvailableIndex (topic));
    // With false the read does not wait for more messages, so it returns with what the node holds
    // from ids [0] on.
    GetMessagesResult result = client.getMessages (topic, ids [0], messages.length, false);
    for (byte [] message: result.receivedMessages)
    {
      System.out.println ("Received: " + new String (message, StandardCharsets.UTF_8));
    }
    client.close ();
  }
}
