/*
 * Client entry point: checks the host and port arguments, opens a TLS socket to the server and
 * wires the pieces together. ClientProtocol is given a ServerConnection, which reads the socket on
 * its own thread, and an HDGuiController, and each is linked back to the protocol before the login
 * window is shown. KeepAlive then pings the server in the background. Any failure during start-up
 * shows a dialog and exits with status 1.
 */
package help.desk.client;

import java.io.IOException;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class HDClient {
  private static int port;
  private static String host;
  private static final Logger log = Logger.getLogger(HDClient.class);

  /**
   * Process the input arguments. If the arguments are invalid - System exit.
   */
  public static void main(String args[]) throws IOException {

    // Exactly two arguments are accepted, host then port; anything else ends the program.
    if (args.length == 2) {
      host = args[0];
      try {
        port = Integer.parseInt(args[1]);
        // The range check accepts 0 to 65535; both "70000" and "abc" end with the same dialog.
        if (port < 0 || port > 65535) {
          invalidPortMessage();
          System.exit(1);
        }
      } catch (NumberFormatException nfe) {
        invalidPortMessage();
        System.exit(1);
      }
    } else {
      System.getProperties().setProperty("javax.net.debug", "all");

      JFrame frame = new JFrame();
      JOptionPane.showMessageDialog(frame,
          "Invalid number of arguments. Please provide a valid hostname and portnumber.");
      System.exit(1);
    }
    SSLSocket server = null;

    try {

      // These properties are set before SSLSocketFactory.getDefault, which reads the trust store
      // settings when the default factory is first built.
      System.getProperties().setProperty("javax.net.ssl.trustStore", "client.public");
      System.getProperties().setProperty("javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");

      log.info(String.format("Connecting to the server on %s:%s", host, port));
      SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      server = (SSLSocket) sslSocketFactory.createSocket(host, port);

      ClientProtocol cp = new ClientProtocol();

      ServerConnection sc = new ServerConnection(server, cp);
      // The connection is attached to the protocol before its reader thread starts, so the
      // protocol can reach it as soon as messages arrive.
      cp.addServerConnection(sc);

      Thread t = new Thread(sc);
      // The reader runs before the GUI is built so the captcha line can arrive while the login
      // window polls for it.
      t.start();

      HDGuiController gp = new HDGuiController(cp);
      cp.addGuiController(gp);

      gp.startGui();

      // Started only after startGui returns, once the login window has been built.
      KeepAlive keepAlive = new KeepAlive(sc, gp);
      Thread tt = new Thread(keepAlive);
      tt.start();

    } catch (SocketException e) {
      if (e.getMessage().contains("java.security.NoSuchAlgorithmException")) {
        log.error("Client: Problems with your keystore file. Please see below for more details", e);
      } else {
        log.error("Client: Problems with your socket. Please see below for more details", e);
      }
      errorOccur();

      System.exit(1);

    } catch (Exception e) {
      errorOccur();
      log.error("There is a problem on the start up See below for more details", e);
      System.exit(1);
    }
  }

  /**
   * Alerts the user that the given port is invalid
   */
  public static void invalidPortMessage() {
    JFrame frame = new JFrame();
    JOptionPane.showMessageDialog(frame,
        "The port was invalid. Please provide a correct port number and try again.");
  }

  private static void errorOccur() {
    JFrame frame = new JFrame();
    JOptionPane.showMessageDialog(frame, "A problem on ctartup. Check log for more details");
  }

}
