/*
 * Starts the TLS server: sets the keystore properties the default SSLServerSocketFactory reads,
 * picks the port (3333 unless a valid first argument is given), binds, starts the GarbageCollector
 * thread, then accepts clients forever. Each accepted socket gets a ClientConnection, whose
 * constructor registers it and sends the CAPTCHA, and a thread of its own that runs the read loop.
 */
package help.desk.server;

import java.io.IOException;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class Server {
	
  private static final Logger log = Logger.getLogger(Server.class);
  
  public static void main(String[] args) throws IOException {  
    SSLServerSocket serverSocket = null;
    // These must be set before SSLServerSocketFactory.getDefault, since the default factory reads
    // them when it is first created.
    System.getProperties().setProperty("javax.net.ssl.keyStore", "server.private");//this is the path to the keystore.
    System.getProperties().setProperty("javax.net.ssl.keyStorePassword","<KEYSTORE_PASSWORD>");//this is the password of the keystore

    int port = 3333;
    if (args.length > 0) {
      try {
        port = Integer.parseInt(args[0]);
        // Out-of-range values such as 0 or 70000 are turned into the same NumberFormatException as
        // "abc", so every bad port leaves through one path with exit status 1.
        if (port <= 0 || port > 65535) {
          throw new NumberFormatException("Port cannot be less or eq to 0");
        }
      } catch (NumberFormatException e) {
        log.error("Server: Port must be a positive integer. Please try again", e);
        System.exit(1);
      }
    }
    try {
      SSLServerSocketFactory sslserversocketfactory =
            	  (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();

      serverSocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(port);
    } catch (SocketException e) {
      // Keystore problems are told apart from other socket errors by finding
      // NoSuchAlgorithmException in the exception message.
      if (e.getMessage().contains("java.security.NoSuchAlgorithmException")) { 
        log.error("Server: Problems with your keystore file. Please see below for more details", e);
      } else {
        log.error("Server: Problems with your socket. Please see below for more details", e);
      }
      System.exit(1);
    } catch (IOException e){
      log.error(String.format("Server: Could not listen on port: %s. Please provide an other port", port), e);
      System.exit(1);
    }

    // A single collector instance is shared by every connection created below.
    GarbageCollector gc = new GarbageCollector();

    Thread tt = new Thread(gc);
    tt.start();

    log.info(String.format("Waiting for the incoming connection on %d port ...", port));
        
    while(true) { 
      // Each pass has its own socket, so a failure never closes an earlier client's.
      SSLSocket client = null;
      try {
        client = (SSLSocket) serverSocket.accept(); 
        // The constructor throws ProtocolException, an IOException, when the CAPTCHA cannot be
        // sent, which lands in the catch below and closes the socket.
        ClientConnection clientConnection = new ClientConnection(client, gc);
        Thread t = new Thread(clientConnection);
        t.start();
         
      } catch (IOException e) { 
        log.error("Accept failed.", e);
        // When accept itself throws there is no socket to close.
        if (null != client) {
          client.close();
        }
      } 
    } 
  }

}
