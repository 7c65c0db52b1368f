package help.desk.client;

import static org.junit.Assert.assertTrue;

import help.desk.utils.MsgUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTextPane;
import javax.swing.RootPaneContainer;

/**
 * The server end of a loopback socket for the client tests: it hands the client a captcha line,
 * writes server lines and reads what the client sends. The client end is joined to a
 * ClientProtocol and its reader thread as HDClient and AUClient join them.
 */
class FakeServer {
  final ClientProtocol cp = new ClientProtocol();
  private final Socket server;
  private final BufferedReader in;
  private final PrintWriter out;

  FakeServer() throws Exception {
    ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
    server = listener.accept();
    listener.close();
    in = new BufferedReader(new InputStreamReader(server.getInputStream()));
    out = new PrintWriter(server.getOutputStream(), true);

    ServerConnection sc = new ServerConnection(client, cp);
    cp.addServerConnection(sc);
    new Thread(sc).start();

    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    send(MsgUtils.bytesToHex(jpeg.toByteArray()));

    // A new chat window starts with no tabs.
    ChatWindow.tabbedPane.removeAll();
    ChatWindow.openTabs.clear();
    ChatWindow.nameToChat.clear();
    ChatWindow.nameToButton.clear();
    ChatWindow.nameToTransfer.clear();
  }

  void send(String line) {
    out.println(line);
  }

  /** Drops the link with a reset, as a failed network does. */
  void reset() throws Exception {
    server.setSoLinger(true, 0);
    server.close();
  }

  /** The next line the client sent, past the user list requests that a help desk GUI makes. */
  String read() throws Exception {
    String line;
    do {
      line = in.readLine();
    } while (line.endsWith(" GET-ALL-HD "));
    return line;
  }

  static void await(String what, Callable<Boolean> condition) throws Exception {
    for (int i = 0; !condition.call(); i++) {
      assertTrue(what, i < 100);
      Thread.sleep(50);
    }
  }

  static String chatText(String tab) {
    JTextPane chat = ChatWindow.nameToChat.get(tab);
    return chat == null ? "" : chat.getText();
  }

  /** Selects the tab, types into its message box and presses Submit. */
  static void type(String tab, String text) {
    int i = ChatWindow.tabbedPane.indexOfTab(tab);
    ChatWindow.tabbedPane.setSelectedIndex(i);
    Container panel = (Container) ChatWindow.tabbedPane.getComponentAt(i);
    find(panel, JTextPane.class).get(1).setText(text);
    button(panel, "Submit").doClick();
  }

  /** The visible frame or dialog with this title; the transfer frame has none. */
  static RootPaneContainer frame(String title) throws Exception {
    RootPaneContainer[] found = new RootPaneContainer[1];
    await("frame " + title, () -> {
      for (Window w : Window.getWindows()) {
        String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
        if (w.isVisible() && title.equals(t)) {
          found[0] = (RootPaneContainer) w;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  static JButton button(Container root, String text) {
    for (JButton b : find(root, JButton.class)) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    throw new AssertionError("no button " + text);
  }

  @SuppressWarnings("unchecked")
  static <T extends Component> List<T> find(Container root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) {
        found.add((T) c);
      }
      if (c instanceof Container) {
        found.addAll(find((Container) c, type));
      }
    }
    return found;
  }
}
