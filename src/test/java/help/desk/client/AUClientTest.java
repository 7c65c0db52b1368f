/*
 * Drives one anonymous user's whole session against a FakeServer on a loopback socket. The test
 * fills the login window and checks the registration line the client sends. It then plays server
 * lines that assign an agent, deliver a message, transfer the user and finally reset the link.
 * Server lines are handled by the connection's reader thread, so each result is polled through
 * FakeServer's await rather than checked at once.
 */
package help.desk.client;

import static help.desk.client.FakeServer.await;
import static help.desk.client.FakeServer.button;
import static help.desk.client.FakeServer.chatText;
import static help.desk.client.FakeServer.find;
import static help.desk.client.FakeServer.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Container;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The anonymous user client's jobs through ClientProtocol, AUGuiController and ChatWindow.
 */
public class AUClientTest {

  @Test
  public void userLogsInChatsWithAgentAndIsTransferred() throws Exception {
    FakeServer server = new FakeServer();
    AUGuiController gui = new AUGuiController(server.cp);
    // The protocol must have its controller before the first server line, since the reply to the
    // login calls back into it.
    server.cp.addGuiController(gui);
    gui.startGui();

    Container login = frame("Login").getContentPane();
    List<JTextField> fields = find(login, JTextField.class);
    fields.get(0).setText("bob");
    button(login, "Connect").doClick();
    // The empty verification code is refused in the window itself; the next read returning the
    // second attempt shows that nothing was sent.
    assertEquals("Verification code cannot be empty", find(login, JLabel.class).get(0).getText());
    fields.get(1).setText("abc12");
    button(login, "Connect").doClick();
    // formMSG ends every part with the separator, hence the space after abc12.
    assertEquals("USER-TYPE AU bob abc12 ", server.read());

    // Five parts with AU first and HD third take the assignment branch of processAuthResponse,
    // e.g. [AU, bob, HD, agent1, tok] gives the agent agent1 and the token tok.
    server.send("AU bob HD agent1 tok ");
    frame("bob's Chat Window");
    await("tab for agent1", () -> ChatWindow.tabbedPane.indexOfTab("agent1") == 0);
    server.send("MSG agent1 how can I help? ");
    await("message in agent1's tab", () -> chatText("agent1").contains("agent1: how can I help?"));
    FakeServer.type("agent1", "my printer is broken");
    // The token from the login now leads every line the client sends.
    assertEquals("tok MSG agent1 my printer is broken ", server.read());

    // This controller is not a help desk one, so TRANSFERED reaches hasBeenTransferred; a tab
    // count of one shows agent2's tab took agent1's place.
    server.send("TRANSFERED agent2");
    await("tab for agent2", () -> ChatWindow.tabbedPane.indexOfTab("agent2") == 0);
    assertEquals(1, ChatWindow.tabbedPane.getTabCount());
    await("transfer shown", () -> chatText("agent2").contains("You have been transferred to help desk user agent2."));
    FakeServer.type("agent2", "hello");
    assertEquals("tok MSG agent2 hello ", server.read());

    // A reset rather than a normal close makes the link fail; the Message dialog must be dismissed
    // before the lost-link note is checked.
    server.reset();
    button(frame("Message").getContentPane(), "OK").doClick();
    await("link lost shown", () -> chatText("agent2").contains("CONNECTION WITH SERVER IS LOST"));
    assertFalse(ChatWindow.nameToButton.get("agent2").isEnabled());
  }
}
