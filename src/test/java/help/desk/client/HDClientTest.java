/*
 * Tests the help desk client against one FakeServer shared by all tests in the class. logIn runs
 * once: it sends the hashed registration, answers with a session token and fills the agent list.
 * Every test after it shares that session, its chat window and the static ChatWindow tables. Each
 * test therefore opens a tab for its own user name (bob, carol, dave, erin), so no test depends on
 * another's tabs. Two tests step outside the shared link: one feeds a bare ClientProtocol, the
 * other reads raw lines with no protocol at all.
 */
package help.desk.client;

import static help.desk.client.FakeServer.await;
import static help.desk.client.FakeServer.button;
import static help.desk.client.FakeServer.chatText;
import static help.desk.client.FakeServer.find;
import static help.desk.client.FakeServer.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import help.desk.utils.PasswordUtil;

import java.awt.Container;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The help desk client's jobs through ClientProtocol, HDGuiController and ChatWindow, logged in
 * once through the login window.
 */
public class HDClientTest {
  private static FakeServer server;
  private static JList<?> agents;
  private static HDGuiController gui;

  @BeforeClass
  public static void logIn() throws Exception {
    server = new FakeServer();
    gui = new HDGuiController(server.cp);
    server.cp.addGuiController(gui);
    gui.startGui();

    Container login = frame("Login").getContentPane();
    List<JTextField> fields = find(login, JTextField.class);
    fields.get(0).setText("agent1");
    fields.get(1).setText("secret");
    fields.get(2).setText("abc12");
    button(login, "Connect").doClick();
    // The password leaves the client only as its MD5 hex, and the captcha answer follows it.
    assertEquals("USER-TYPE HD agent1 " + PasswordUtil.getMD5String("secret") + " abc12 ", server.read());

    // Three parts with OK second authenticate the client: the third part, tok, becomes the token
    // and the chat window opens.
    server.send("REGISTRATION OK tok ");
    agents = find(frame("agent1's Chat Window").getContentPane(), JList.class).get(0);
    // The client drops its own name from ALL-HD, so agent2 is the list's single entry.
    server.send("ALL-HD agent1 agent2");
    await("agent list", () -> agents.getModel().getSize() == 1 && "agent2".equals(agents.getModel().getElementAt(0)));
  }

  /** The server assigns a user; its tab opens and is selected. */
  private static void assign(String user) throws Exception {
    server.send("ASSIGN-AD " + user);
    await("tab for " + user, () -> ChatWindow.tabbedPane.indexOfTab(user) >= 0);
    // The buttons pressed later are looked up in the selected tab, so the new tab is selected
    // explicitly.
    ChatWindow.tabbedPane.setSelectedIndex(ChatWindow.tabbedPane.indexOfTab(user));
  }

  @Test
  public void assignedUserGetsTabAndMessagesGoBothWays() throws Exception {
    assign("bob");
    server.send("MSG bob my printer is broken ");
    // The pattern allows the hh:mm:ss stamp before the sender's name, and (?s) lets .* span line
    // breaks.
    await("message in bob's tab", () -> chatText("bob").matches("(?s).*\\d\\d:\\d\\d:\\d\\d bob: my printer is broken.*"));

    // sendMessage gives false for this non-ASCII text; the next read returning the typed line
    // shows that nothing went out for it.
    assertFalse(gui.chatWindow.sendMessage("bob", "naïve café ☺"));
    FakeServer.type("bob", "try turning it on");
    assertEquals("tok MSG bob try turning it on ", server.read());
    // The agent's own line is echoed into the tab under its own name.
    assertTrue(chatText("bob").contains("agent1: try turning it on"));
  }

  @Test
  public void transferSendsUserToChosenAgentAndDropsTab() throws Exception {
    assign("carol");
    button(ChatWindow.tabbedPane, "Transfer").doClick();

    // The transfer frame has no title, so it is found by the empty one.
    Container choice = frame("").getContentPane();
    assertEquals("Transfer carol to:", find(choice, JLabel.class).get(0).getText());
    // The request must still name carol after erin's tab is selected, so the dialog keeps the user
    // it was opened for.
    assign("erin"); // another tab is chosen while the dialog is open
    find(choice, JList.class).get(0).setSelectedIndex(0);
    button(choice, "OK").doClick();
    assertEquals("tok TRANSFER carol agent2 ", server.read());
    assertEquals(-1, ChatWindow.tabbedPane.indexOfTab("carol"));
    assertTrue(ChatWindow.tabbedPane.indexOfTab("erin") >= 0);
  }

  @Test
  public void userLeavingMarksTabAndCloseRemovesIt() throws Exception {
    assign("dave");
    // For a help desk client DISCONNECTED hands the user name to connectionLost, which marks that
    // user's tab and disables its button.
    server.send("DISCONNECTED dave ");
    await("dave marked", () -> chatText("dave").contains("THE USER dave HAS DISCONNECTED"));
    assertFalse(ChatWindow.nameToButton.get("dave").isEnabled());

    // Close removes the tab outright.
    button((Container) ChatWindow.tabbedPane.getSelectedComponent(), "Close").doClick();
    assertEquals(-1, ChatWindow.tabbedPane.indexOfTab("dave"));
  }

  @Test
  public void agentListFollowsAgentsComingAndGoing() throws Exception {
    // agent2 stays listed, so the size goes from 1 to 2 and back to 1 as agent3 comes and goes.
    server.send("NEW-HD-CONNECTION agent3 ");
    await("agent3 listed", () -> agents.getModel().getSize() == 2);
    server.send("HD-DISCONNECTED agent3 ");
    await("agent3 dropped", () -> agents.getModel().getSize() == 1);
  }

  @Test
  public void refusedSecondLogInSaysAlreadyLoggedIn() throws Exception {
    // A fresh protocol is not authenticated, so this line goes through processAuthResponse and
    // must show as a refused second log-in.
    ClientProtocol cp = new ClientProtocol();
    cp.addGuiController(new HDGuiController(cp));
    cp.processMSG("INVALID COMMAND");
    // lblDisplay is static, hence the get(null).
    Field label = HDGuiController.class.getDeclaredField("lblDisplay");
    label.setAccessible(true);
    assertEquals("User is already logged in.", ((JLabel) label.get(null)).getText());
  }

  @Test
  public void consoleClientReadsServerLinesWithoutProtocol() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        Socket accepted = listener.accept()) {
      PrintWriter out = new PrintWriter(accepted.getOutputStream(), true);
      // A hex captcha line and then a server line, with output shut down afterwards so the client
      // reaches end of stream.
      out.println("0a1b2c");
      out.println("INVALID COMMAND");
      accepted.shutdownOutput();
      // Client hands ServerConnection no protocol; its reader must get to the end of the stream.
      new ServerConnection(client, null).run();
    }
  }
}
