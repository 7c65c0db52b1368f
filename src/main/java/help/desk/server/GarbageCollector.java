/*
 * Sweeps the registered connections every five seconds and closes those that look dead. A
 * connection is dropped when a "." probe cannot be written, when it is still unauthenticated 15
 * seconds after its last non-keep-alive line, or when no keep-alive has arrived for 25 seconds.
 * Entries arrive through add from the ClientConnection constructor and leave through remove from
 * ClientConnection.close, so the map is shared by the accept thread, the client threads and this
 * one.
 */
package help.desk.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class GarbageCollector implements Runnable {

  private static final Logger log = Logger.getLogger(GarbageCollector.class);
	ConcurrentHashMap<Socket, ClientConnection> allConections = new ConcurrentHashMap<Socket, ClientConnection>();
	/**
	 * Milliseconds without a keep-alive line before any connection, authenticated or not, is
	 * closed.
	 */
	private static final long inActiveDelay = 25000;
  /**
   * Milliseconds an unauthenticated client may go from its last non-keep-alive line (at first, the
   * moment it connected) before being closed.
   */
  private static final long loginInactiveDelay = 15000;
	
	public void run() {
		while (true) {
		  try {
  			try {
  				Thread.sleep(5000);
  			} catch (InterruptedException e) {
  				log.error("Garbage collector sleep is Interrupted", e);
  			}
			   // Iterating a ConcurrentHashMap key set is weakly consistent, so sockets added or
			   // removed during the pass raise no ConcurrentModificationException.
			   for (Socket socket : allConections.keySet()) {
			    ClientConnection clientConnection = allConections.get(socket); 
					try{
					  // getOutputStream throws IOException on a closed socket, which the catch
					  // below turns into a close.
					  OutputStream stream = socket.getOutputStream();
					  PrintWriter pr = new PrintWriter(stream, true);
					  // The probe goes through the connection's writer, so it never lands inside a line
					  // the connection is writing, and a failed write shows as false; pr wraps the same
					  // stream but never writes anything itself.
					  if(!clientConnection.sendMsg(".") || pr.checkError() || (!clientConnection.isAuthenticated() && clientConnection.getInactiveTime() >= loginInactiveDelay) 
							  || clientConnection.getTimeSinceKeepAlive() >= inActiveDelay){
              // close already calls remove on this map, so the removal below usually finds
              // nothing.
              clientConnection.close();
							if(allConections.containsKey(socket)){
								allConections.remove(socket);
							}
				    }
					} catch (IOException e) {
						clientConnection.close();
						if(allConections.containsKey(socket)){
							allConections.remove(socket);
						}
					}
			  }
		  } catch (Exception e){
        // The outer catch keeps the sweeper thread alive after an unexpected error.
        log.error("GarbageCollector Error. It will continue on the next pass.", e);
		  }
	  }
	}

	public void add(Socket socket, ClientConnection clientConnection) {
		allConections.put(socket, clientConnection);
	}

	public void remove(Socket client) {
		allConections.remove(client);
	}

}
