/*
 * Runs the server's ClientConnection and ServerProtocol against plain loopback sockets, with the
 * captcha answer fixed, so each test can log agents and users in and compare exact reply lines.
 * Peer pairs the server-side connection with the test's own reader and writer. connect skips the
 * captcha line and sets the known answer by reflection, and only then starts the connection
 * thread. Agent passwords are taken to be the agent's name followed by -pass. Every Peer's
 * connection and the listener are closed after each test. One test instead starts the real Server
 * over TLS to check that its first line is a readable image.
 */
package help.desk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import help.desk.utils.MsgUtils;
import help.desk.utils.PasswordUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Server jobs over loopback sockets, each accepted socket joined to a ClientConnection and its
 * ServerProtocol as the Server joins them.
 */
public class ServerProtocolTest {
  /**
   * The same value is set as each connection's answer and sent in every login.
   */
  private static final String ANSWER = "abc12";

  private final GarbageCollector gc = new GarbageCollector();
  private final List<Peer> peers = new ArrayList<Peer>();
  private ServerSocket listener;

  private static class Peer {
    ClientConnection conn;
    BufferedReader in;
    PrintWriter out;
    String name;
    String token;

    /**
     * The next line read is taken as the reply, so any line the server pushed earlier must be read
     * off first, as the tests do with readLine.
     */
    String send(String... parts) throws Exception {
      out.println(MsgUtils.formMSG(parts));
      return in.readLine();
    }
  }

  @Before
  public void listen() throws Exception {
    listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
  }

  @After
  public void leaveAll() throws Exception {
    for (Peer p : peers) {
      p.conn.close();
    }
    listener.close();
  }

  private Peer connect() throws Exception {
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
    socket.setSoTimeout(5000); // a line that never comes fails the test
    Peer p = new Peer();
    p.conn = new ClientConnection(listener.accept(), gc);
    p.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    p.out = new PrintWriter(socket.getOutputStream(), true);
    // Each connection writes the captcha line first; it must be consumed before replies can be
    // read.
    p.in.readLine(); // the captcha line
    // The answer is replaced before the thread below starts, so no login line is checked against
    // the answer the connection made.
    Field protocol = ClientConnection.class.getDeclaredField("protocol");
    protocol.setAccessible(true);
    ((ServerProtocol) protocol.get(p.conn)).setCaptchaCorrectAnswer(ANSWER);
    new Thread(p.conn).start();
    peers.add(p);
    return p;
  }

  private Peer agent(String name) throws Exception {
    Peer p = connect();
    String reply = p.send("USER-TYPE", "HD", name, PasswordUtil.getMD5String(name + "-pass"), ANSWER);
    assertTrue(reply, reply.startsWith("REGISTRATION OK "));
    p.name = name;
    // The reply is REGISTRATION, OK and the token, so part 2 is the token.
    p.token = reply.split(" ")[2];
    return p;
  }

  /** agent1 and agent2 online, agent1 told of agent2. */
  private Peer[] twoAgents() throws Exception {
    Peer[] agents = {agent("agent1"), agent("agent2")};
    // agent1 was online when agent2 logged in, so it gets this line; reading it here keeps it from
    // being taken as a later reply.
    assertEquals("NEW-HD-CONNECTION agent2 ", agents[0].in.readLine());
    return agents;
  }

  /** Logs a user in and returns the agent, of the given ones, that it was assigned to. */
  private static Peer assign(Peer user, String name, Peer... agents) throws Exception {
    // The reply is AU, the name, HD, the agent and the token, e.g. "AU bob HD agent1 t" gives the
    // agent agent1 and the token t.
    String[] reply = user.send("USER-TYPE", "AU", name, ANSWER).split(" ");
    String assigned = reply[3];
    user.token = reply[4];
    for (Peer agent : agents) {
      if (agent.name.equals(assigned)) {
        // Only the chosen agent gets ASSIGN-AD, so only that agent's reader is consumed.
        assertEquals("ASSIGN-AD " + name, agent.in.readLine());
        return agent;
      }
    }
    throw new AssertionError("assigned to " + assigned);
  }

  @Test
  public void serverHandsTlsClientCaptchaImageAsHexLine() throws Exception {
    // The shipped stores, as the clients and the server read them from the working directory.
    System.setProperty("javax.net.ssl.trustStore", "client.public");
    final int port = listener.getLocalPort();
    // The port is freed so Server.main can bind it; the loop below retries until the server
    // listens.
    listener.close();
    Thread server = new Thread(new Runnable() {
      public void run() {
        try {
          Server.main(new String[] {String.valueOf(port)});
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    // As a daemon, the server thread cannot keep the test JVM running.
    server.setDaemon(true);
    server.start();

    Socket socket = null;
    for (int i = 0; socket == null; i++) {
      try {
        socket = SSLSocketFactory.getDefault().createSocket("localhost", port);
      } catch (ConnectException e) {
        // This allows 50 refused attempts 100 ms apart, about five seconds, before the test fails.
        assertTrue("server did not start", i < 50);
        Thread.sleep(100);
      }
    }
    // The first line over TLS is the captcha JPEG as hex, and it must decode to an image.
    String hex = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    assertNotNull(ImageIO.read(new ByteArrayInputStream(MsgUtils.hexStringToByteArray(hex))));
    socket.close();
  }

  @Test
  public void agentLogInChecksPasswordAndRefusesSecondLogIn() throws Exception {
    Peer p = connect();
    // A wrong password and an unknown name get the same reply.
    assertEquals("REGISTRATION INVALID USER NAME/PASSWORD ",
        p.send("USER-TYPE", "HD", "agent1", PasswordUtil.getMD5String("wrong"), ANSWER));
    assertEquals("REGISTRATION INVALID USER NAME/PASSWORD ",
        p.send("USER-TYPE", "HD", "nobody", PasswordUtil.getMD5String("nobody-pass"), ANSWER));

    Peer first = agent("agent1");
    // Each login gets its own token.
    assertNotEquals(first.token, agent("agent2").token);
    assertEquals("NEW-HD-CONNECTION agent2 ", first.in.readLine());
    // A second login for an agent already online gets INVALID COMMAND, which unlike the other
    // replies has no trailing space.
    assertEquals("INVALID COMMAND",
        connect().send("USER-TYPE", "HD", "agent1", PasswordUtil.getMD5String("agent1-pass"), ANSWER));
  }

  @Test
  public void wrongCaptchaIsRefusedAndConnectionClosed() throws Exception {
    Peer p = connect();
    assertEquals("INVALID-CAPTCHA", p.send("USER-TYPE", "AU", "bob", "wrong"));
    // After a wrong captcha the server closes the link, so the reader gets end of stream.
    assertNull(p.in.readLine());

    // The captcha is checked for agents as well, even when the password is right.
    Peer hd = connect();
    assertEquals("INVALID-CAPTCHA",
        hd.send("USER-TYPE", "HD", "agent1", PasswordUtil.getMD5String("agent1-pass"), "wrong"));
  }

  @Test
  public void userWithNoAgentOnlineGetsNoAgentError() throws Exception {
    assertEquals("ERROR NOAGENT", connect().send("USER-TYPE", "AU", "bob", ANSWER));
  }

  @Test
  public void userIsAssignedToAgentUnderUniqueName() throws Exception {
    Peer hd = agent("agent1");
    Peer bob = connect();
    String reply = bob.send("USER-TYPE", "AU", "bob", ANSWER);
    // The token is lower-case hex digits and hyphens only.
    assertTrue(reply, reply.matches("AU bob HD agent1 [0-9a-f-]+ "));
    assertEquals("ASSIGN-AD bob", hd.in.readLine());

    // A second bob is given a different name that still starts with bob.
    String second = connect().send("USER-TYPE", "AU", "bob", ANSWER);
    String secondName = second.split(" ")[1];
    assertTrue(secondName, secondName.startsWith("bob") && !secondName.equals("bob"));
    assertEquals("ASSIGN-AD " + secondName, hd.in.readLine());

    // agent2 is not online in this test, yet a user still may not take that name.
    String asAgent = connect().send("USER-TYPE", "AU", "agent2", ANSWER);
    assertNotEquals("agent2", asAgent.split(" ")[1]);
  }

  @Test
  public void messagesAreRelayedOnlyBetweenAssignedPeers() throws Exception {
    Peer hd = agent("agent1");
    Peer bob = connect();
    assign(bob, "bob", hd);

    // The sender gets OK, and the other side gets MSG, the sender's name and the text.
    assertEquals("OK", bob.send(bob.token, "MSG", "agent1", "my printer is broken"));
    assertEquals("MSG bob my printer is broken ", hd.in.readLine());
    assertEquals("OK", hd.send(hd.token, "MSG", "bob", "try turning it on"));
    assertEquals("MSG agent1 try turning it on ", bob.in.readLine());

    // A user may write only to its own agent.
    assertEquals("ERROR INVALID COMMAND", bob.send(bob.token, "MSG", "agent2", "hi"));
    assign(connect(), "carol", hd);
    Peer other = agent("agent2");
    hd.in.readLine(); // NEW-HD-CONNECTION agent2
    // An agent may not write to another agent's user, though messages between agents are relayed.
    assertEquals("ERROR You don't have permission to send this msg", other.send(other.token, "MSG", "bob", "hi"));
    assertEquals("OK", other.send(other.token, "MSG", "agent1", "coffee?"));
    assertEquals("MSG agent2 coffee? ", hd.in.readLine());
  }

  @Test
  public void agentTransfersUserToAnotherAgent() throws Exception {
    Peer[] agents = twoAgents();
    Peer bob = connect();
    Peer owner = assign(bob, "bob", agents);
    Peer target = owner == agents[0] ? agents[1] : agents[0];

    // The first name in a transfer must be a user; naming an agent is refused.
    assertEquals("YOU-CANNOT-TRANSFER-HD-USER", owner.send(owner.token, "TRANSFER", target.name, owner.name));
    // After the transfer the target is assigned bob, bob is told of his new agent, and the old
    // agent loses the right to write to him.
    assertEquals("OK", owner.send(owner.token, "TRANSFER", "bob", target.name));
    assertEquals("ASSIGN-AD bob", target.in.readLine());
    assertEquals("TRANSFERED " + target.name, bob.in.readLine());
    assertEquals("ERROR You don't have permission to send this msg", owner.send(owner.token, "MSG", "bob", "hi"));
  }

  @Test
  public void getAllHdListsOnlineAgents() throws Exception {
    Peer a1 = twoAgents()[0];
    String reply = a1.send(a1.token, "GET-ALL-HD");
    // Compared as sets, because this test does not fix the order of the agents.
    assertEquals(new HashSet<String>(Arrays.asList("ALL-HD", "agent1", "agent2")),
        new HashSet<String>(Arrays.asList(reply.split(" "))));
  }

  @Test
  public void lineWithoutSessionTokenIsRefused() throws Exception {
    Peer hd = agent("agent1");
    Peer bob = connect();
    assign(bob, "bob", hd);
    // A wrong token is refused for agents and users alike.
    assertEquals("ERROR INVALID TOKEN ", hd.send("not-the-token", "GET-ALL-HD"));
    assertEquals("ERROR INVALID TOKEN ", bob.send("not-the-token", "MSG", "agent1", "hi"));
  }

  @Test
  public void leavingIsNotifiedToTheOtherSide() throws Exception {
    Peer[] agents = twoAgents();
    Peer bob = connect();
    Peer owner = assign(bob, "bob", agents);
    Peer carol = connect();
    Peer carolsAgent = assign(carol, "carol", agents);

    // Closing a user's server-side connection tells that user's agent.
    bob.conn.close();
    assertEquals("DISCONNECTED bob ", owner.in.readLine());

    Peer erin = connect();
    Peer erinsAgent = assign(erin, "erin", agents);
    // EXIT closes the user's own link and tells the agent, who then may no longer write to erin.
    erin.out.println(MsgUtils.formMSG(erin.token, "EXIT"));
    assertNull(erin.in.readLine());
    assertEquals("DISCONNECTED erin ", erinsAgent.in.readLine());
    assertEquals("ERROR You don't have permission to send this msg", erinsAgent.send(erinsAgent.token, "MSG", "erin", "hi"));

    Peer stays = carolsAgent == agents[0] ? agents[1] : agents[0];
    // When an agent leaves, its user is told and then cut off, and the remaining agent gets
    // HD-DISCONNECTED.
    carolsAgent.conn.close();
    assertEquals("DISCONNECTED YOUR HD IS DISCONNECTED ", carol.in.readLine());
    assertNull(carol.in.readLine());
    assertEquals("HD-DISCONNECTED " + carolsAgent.name + " ", stays.in.readLine());
  }
}
