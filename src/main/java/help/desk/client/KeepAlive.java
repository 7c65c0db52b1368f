/*
 * Background watchdog that pings the server every 5 seconds and ends the program when a ping
 * cannot be written or the server's own pings have stopped. The user is told by a dialog before
 * login, or through the chat window after it.
 */
package help.desk.client;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class KeepAlive implements Runnable {

  private static final Logger log = Logger.getLogger(KeepAlive.class);
  // max time where the connection is inactive
  private final static long inActive = 10000;

  private ServerConnection serverConnection;
  private GuiController guiController;

  public KeepAlive(ServerConnection sc, GuiController gc) {
    serverConnection = sc;
    guiController = gc;
  }

  @Override
  public void run() {

    while (true) {
      try {
        Thread.sleep(5000);
        // println adds a line separator after ".\n", so each ping is "." plus an empty line.
        // lastKeepAlive starts at 0, so a server that has sent no ping line by the first check
        // already counts as inactive.
        if (!serverConnection.sendMsg(".\n") || serverConnection.getInactiveTime() > inActive) {
          log.info("Disconnection by timeout");

          if (guiController.isChatWindowNull()) {
            // no chat window yet, only show a message
            JOptionPane.showMessageDialog(new JFrame(), "Connection to the server was lost.");
          } else {
            guiController.connectionLost();
          }
          System.exit(0);
        }
      } catch (Exception e) {
        // The loop goes on after any exception, so a failed pass is retried 5 seconds later.
        log.error("KeepAlive: problem is detected, I will continue on the next pass");
        // just pass the error
      }
    }
  }
}
