package help.desk.client;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Client class, starts GUI controller, and communication thread
 */
public class AUClient {
    // Variables used to represent server and listening port
    private static int port;
    private static String host;

    private static final Logger log = Logger.getLogger(AUClient.class);

    public static void main(String[] args) throws IOException {
        // Check that the correct number of arguments are given
        if (args.length == 2) {
            host = args[0];
            try {
                // Checks if the given port is an integer of valid range.
                port = Integer.parseInt(args[1]);
                if (port <= 0 || port > 65535) {
                    invalidPortMessage();
                    System.exit(1);
                }
            }
            catch (NumberFormatException nfe) {
                invalidPortMessage();
                System.exit(1);
            }
        } else {
            // Prints error message if invalid number of arguments provided
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Invalid number of arguments. Please provide a valid " +
                    "hostname and portnumber.");
            // Exit if invalid arguments are given
            System.exit(1);
        }

        // Declare socket and initialize to null.
        Socket server = null;

        // Attempt to establish connection
        try {
            System.setProperty("javax.net.ssl.trustStore", "client.public");
            System.setProperty("javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
            log.info(String.format("Connecting to the server on %s:%s", host, port));
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            server = sslSocketFactory.createSocket(host, port);

            // Make a new instance of ClientProtocol, so it can process server's messages
            ClientProtocol cp = new ClientProtocol();

            // Make a new instance of serverConnection, so it can send/receive messages
            ServerConnection sc = new ServerConnection(server, cp);
            cp.addServerConnection(sc);

            // Thread to listen for messages and process them accordingly
            Thread t = new Thread(sc);
            t.start();

            // Initialize GUI controller
            AUGuiController gp = new AUGuiController(cp);
            cp.addGuiController(gp);
            gp.startGui();

            KeepAlive keepAlive = new KeepAlive(sc, gp);
            Thread tt = new Thread(keepAlive);
            tt.start();
        } catch (Exception e) {
            log.error(e);
            System.exit(1);
        }
    }

    /**
     * Prints an error message if an invalid port is chosen.
     */
    public static void invalidPortMessage() {
        JFrame frame = new JFrame();
        JOptionPane.showMessageDialog(frame, "The port was invalid. Please provide a correct port number " +
                "and try again.");
    }
}
