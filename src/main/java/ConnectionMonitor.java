// Connection monitoring thread
public final class ConnectionMonitor extends Thread{
	
	private BluetoothServer btserver;
	private volatile Thread thread;
	/**
	 * Shared with BluetoothServer, which clears running to stop the loop and checks finished while
	 * closing.
	 */
	public static volatile boolean running;
	public static volatile boolean finished=false;
	private static int created=0;
	
	
	public ConnectionMonitor(BluetoothServer btserver) {
		this.btserver = btserver;
		this.running=true;
		this.finished=false;
		this.created++;
		GameCanvas.connectionAlive = false;
	}
	
	public ConnectionMonitor() {
	}
	
	// Maintain connection alive
	public final void run() {
		
		
			// Polls readPacket every 10 ms; after a poll with no data, the link is declared lost
			// once when more than timeoutMs has passed since data was last seen.
			while (running) {	
			    
				if (btserver==null) {
					continue;
				}
				
				try {
					if (btserver.connection != null ) {
						
							if (btserver.readPacket()) {
								// Connected
								GameCanvas.lastSeenTime = GameCanvas.currentTime;
								GameCanvas.connectionAlive = true; 
							} else {
								// Lost connection
								if (GameCanvas.connectionAlive && (GameCanvas.currentTime - GameCanvas.lastSeenTime) > GameCanvas.timeoutMs) {
									GameCanvas.connectionAlive = false;
									BluetoothServer.logError(8, " CONNECT LOST");
									
								}
							}
			            
					}
					  // Sleep for a short time to avoid busy waiting
		            Thread.sleep(10);
					
				} catch (Exception e) {
					
					// Any exception counts as a lost link; logError may then clear running and end
					// the loop.
					GameCanvas.connectionAlive = false;
					BluetoothServer.logError(8, " CONNECT LOST");
	
					continue;
				}
				
			}

			// Loop ended
			finished=true;
			
	}
	
	
	// Start thread
	public final void start() {
		// Runs this object on a separate new Thread.
		thread = new Thread(this);
		thread.start();
	}
	
}
