/*
 * Starts the console client: it opens an SSL socket to a fixed host and port and starts a
 * ServerConnection on its own thread. It then copies each line typed on standard input to the
 * server.
 */
package help.desk.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Client Entry Point
 */
public class Client {

    private static int port = 3333;
    private static String host = "localhost";

    private final static Logger log = Logger.getLogger(Client.class);
    private static BufferedReader stdIn;

    public static void main(String[] args) throws IOException {

        // Starts as null so the compiler accepts its use after the try block.
        Socket server = null;

        try {
            /** Use default SSL socket factory. */
            System.getProperties().setProperty("javax.net.ssl.trustStore", "client.public");
            System.getProperties().setProperty("javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
            // The default factory reads the trust store properties when it is first built, so they
            // must be set before this call.
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
            server = sslSocketFactory.createSocket(host, port);
        } catch (UnknownHostException e) {
            log.error(e);
            System.exit(1);
        }

        /** Read from console */
        stdIn = new BufferedReader(new InputStreamReader(System.in));

        // Autoflush is on, so each println is sent at once.
        PrintWriter out = new PrintWriter(server.getOutputStream(), true);

        /** Second argument is null for the console client **/
        ServerConnection sc = new ServerConnection(server, null);

        Thread t = new Thread(sc);
        t.start();

        String msg;
        // readLine returns null at end of input, which ends the loop.
        while ((msg = stdIn.readLine()) != null) {
            out.println(msg);
        }

    }
}
