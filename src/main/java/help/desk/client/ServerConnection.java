/*
 * Reads lines from the server socket on its own thread and hands them to ClientProtocol, and
 * offers send and idle-time methods used by KeepAlive. The first line is taken as the hex captcha.
 * After that, "." and empty lines count as pings and update lastKeepAlive, while other lines
 * update lastMsgIn and go to processMSG. When the stream fails, the user is told and the program
 * exits, unless already authenticated, in which case the chat window is told and the thread ends.
 */
package help.desk.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ServerConnection implements Runnable {
  private BufferedReader in = null;
  private PrintWriter out = null;

  private ClientProtocol protocol = null;
  private static final Logger log = Logger.getLogger(ServerConnection.class);

  /**
   * volatile because the reader thread writes these while the keep-alive thread reads them.
   */
  private volatile long lastKeepAlive;
  private volatile long lastMsgIn;

  public ServerConnection(Socket server, ClientProtocol cp) throws IOException {
    in = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // Autoflush sends each println at once, so sendMsg needs no explicit flush.
    out = new PrintWriter(server.getOutputStream(), true);
    protocol = cp;
  }

  public void run() {
    try {
      String msg;
      //take the first message because it is the captchaText

      if ((msg = in.readLine()) != null) {
        //if it is not a ping, set the captcha text; the console client has no protocol to keep it
        if (!".".equals(msg) && null != protocol) {
          lastMsgIn = System.currentTimeMillis();
          protocol.setHexCaptchaString(msg);
        } else {
          lastKeepAlive = System.currentTimeMillis();
        }
      }

      // readLine returns null when the server closes the stream, which ends the loop and the
      // thread without any dialog.
      while ((msg = in.readLine()) != null) {
        if (null != protocol) {
          if (!".".equals(msg) && !"".equals(msg)) {
            lastMsgIn = System.currentTimeMillis();
            protocol.processMSG(msg);
          } else {
            lastKeepAlive = System.currentTimeMillis();
          }
        }
      }

    } catch (SSLException e) {
      if (e.getMessage().contains("java.security.")) {
        log.error("Client: problem with your certificate, please check it and restart the application", e);
      } else {
        log.error("Client: Unexpected runtime Exception, see below for more details", e);
      }

      // inform the user
      JOptionPane.showMessageDialog(new JFrame(), "The error has occur. Check the log for more details");
      System.exit(1);

    } catch (SocketException e) {
      if (e.getMessage().contains("java.security.NoSuchAlgorithmException")) {
        log.error("Client: Problems with your keystore file. Please see below for more details", e);
      } else {
        log.error("Client: Problems with your socket. Please see below for more details", e);
      }
      // A reset or dropped link after login is shown in the chat window, as in the IOException case.
      if (null != protocol && protocol.isAuthenticated) {
        protocol.guiController.connectionLost();
        return;
      }
      System.exit(1);

    } catch (IOException e) {
      if (null != protocol && protocol.isAuthenticated) {
        protocol.guiController.connectionLost();
      } else {
        // inform the user
        JOptionPane.showMessageDialog(new JFrame(), "Connection to the server was lost.");
        System.exit(1);
      }
      log.error(e);
    }
  }

  public boolean sendMsg(String msg) {
    out.println(msg);
    // checkError flushes and reports whether any write on this writer has ever failed; the flag
    // stays set, so after one failure every later call returns false.
    return !out.checkError();
  }

  public long getInactiveTime() {
    // Measured from the last "." or empty line, not from ordinary messages.
    return System.currentTimeMillis() - lastKeepAlive;
  }

  public long getTimeSinceMsgIn() {
    return System.currentTimeMillis() - lastMsgIn;
  }
}
