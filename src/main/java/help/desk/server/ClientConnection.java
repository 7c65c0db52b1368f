/*
 * Serves one client socket on its own thread. The two-argument constructor registers the
 * connection with the GarbageCollector, sends a CAPTCHA image as one hex-encoded line, and hands
 * the CAPTCHA's answer to a ServerProtocol. run then reads lines until the stream ends: lines that
 * are "." or empty only refresh the keep-alive time, and every other line refreshes the activity
 * time, goes to the protocol, and gets the protocol's reply written back. The GarbageCollector
 * thread reads both volatile timestamps and may call close from outside; close unregisters the
 * socket, removes the user from the protocol's shared maps and closes the socket.
 */
package help.desk.server;

import help.desk.utils.MsgUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ProtocolException;
import java.net.Socket;

import javax.imageio.ImageIO;

import jj.play.ns.nl.captcha.Captcha;
import jj.play.ns.nl.captcha.backgrounds.FlatColorBackgroundProducer;
import jj.play.ns.nl.captcha.text.producer.DefaultTextProducer;

import org.apache.log4j.Logger;

class ClientConnection implements Runnable {
	private Socket client;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private ServerProtocol protocol;
	private GarbageCollector gc;
	/**
	 * Written by the reading thread and read by the GarbageCollector thread, hence volatile;
	 * lastKeepAlive tracks dot or empty lines, lastMsgIn every other line.
	 */
	private volatile long lastKeepAlive;
	private volatile long lastMsgIn;

	private static final Logger log = Logger.getLogger(ClientConnection.class);
	
	/**
	 * Opens a reader and an auto-flushing writer on the socket; on IOException it only prints the
	 * error, so in or out may stay null.
	 */
	ClientConnection(Socket client) {
	  this.client = client;
	  try {
	    protocol = new ServerProtocol(this);
	    in = new BufferedReader(new InputStreamReader(client.getInputStream()));
	    out = new PrintWriter(client.getOutputStream(), true);
	    lastKeepAlive = System.currentTimeMillis();
	    lastMsgIn = System.currentTimeMillis();
	  } catch (IOException e) {
	    System.err.println(e);
	  }
	}

	ClientConnection(Socket socket, GarbageCollector gc) throws ProtocolException {
		this(socket);
		this.gc = gc;
		// Registered before the CAPTCHA is sent, so a client that never answers still falls under
		// the collector's login timeout.
		gc.add(socket, this);
		
		Captcha captcha = new Captcha.Builder(150, 50)
        .addText(new DefaultTextProducer())
        .addBackground(new FlatColorBackgroundProducer())
        .addNoise()
        .build();
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ImageIO.write(captcha.getImage(), "jpg", baos);
      baos.flush();
			// The JPEG bytes are sent as one hex text line so they fit the line-based protocol.
			String hexString = MsgUtils.bytesToHex(baos.toByteArray());
      sendMsg(hexString);
    } catch (IOException e) {
      throw new ProtocolException("Fail to send captcha");
    }
    
    // Set only once the image has gone out; if sending throws, the constructor fails before the
    // answer is stored.
    protocol.setCaptchaCorrectAnswer(captcha.getAnswer());
	}
	
  /**
   * Reassigns this user from the help desk user oldHID to newHID.
   * @return `true` in case of success
   */
  public boolean updateAssignedUserId(String oldHID, String newHID) {
    return protocol.updateHDId(oldHID, newHID);
  }

	public void run() {
		String msg;
	  try {
		  // readLine returns null when the client closes its side; that ends the loop without
		  // calling close, and cleanup is left to the collector's timeouts.
		  while ((msg = in.readLine()) != null) {
		    if (".".equals(msg) || "".equals(msg)) {
		      lastKeepAlive = System.currentTimeMillis();
		    } else {
		      lastMsgIn = System.currentTimeMillis();
		      String response = protocol.process(msg);
		      if (null != response) {
		        out.println(response);
		      } else {
		        // A null reply means the protocol has already closed this connection (wrong
		        // CAPTCHA or EXIT), so the thread just stops.
		        return;
		      }
		    }
		  }
	  } catch(Exception e){
		  // Any exception goes here, including the IOException readLine throws once another thread
		  // has closed the socket.
		  close();
	  }
	}
	
	/**
	 * May run more than once for one connection (from the collector, the protocol or run); the map
	 * removals find nothing the second time, and closing a closed socket has no effect.
	 */
	public void close(){
	  try {
        log.error(String.format("Connection lost with %s:%s", client.getInetAddress().getHostAddress(), client.getPort()));
        gc.remove(client);
        protocol.removeUser();
	    client.close();
	  } catch (IOException e) {
	    log.error("Error while closing connection with the user", e);
	  }
	}


	public boolean sendMsg(String msg){
	  out.println(msg);
	  // PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only way to
	  // learn that a write failed; false tells callers the peer is gone.
	  return !out.checkError();
	}

	protected String getConnectionInformation() {
		return client.getInetAddress().getHostAddress()+":"+client.getPort();
	}

	public boolean isAuthenticated(){
	  return protocol.isAuthenticated();
	}
	
	/**
	 * Milliseconds since the last keep-alive.
	 */
	public long getTimeSinceKeepAlive(){
	  return System.currentTimeMillis() - lastKeepAlive;
	}
	
  public long getInactiveTime() {
    return System.currentTimeMillis() - lastMsgIn;
  }


}
