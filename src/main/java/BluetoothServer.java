/*
 * Runs both sides of an L2CAP Bluetooth game link and decodes incoming game-state packets. As
 * server, startAdvertising makes the device discoverable and run blocks until one client connects.
 * As client, startInquiry collects devices of the same device class, repeated searchNextService
 * calls query them one at a time for the service, and connectToDevice opens a chosen record. Once
 * connection is set, a ConnectionMonitor thread polls readPacket, which validates each packet,
 * filters it or replays it through a three-slot history, and merges its fields into lastPacket.
 * Errors go through logError, which marks the link down in GameCanvas; closeConnection resets
 * everything.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

// L2CAP Bluetooth link: device discovery, connection and packet exchange
public final class BluetoothServer implements Runnable, DiscoveryListener {
    
	private LocalDevice localDevice;
	private DeviceClass deviceClass;
	/**
	 * Devices from the current inquiry in discovery order; only the first deviceCount entries are
	 * used.
	 */
	private RemoteDevice[] foundDevices = new RemoteDevice[32];
	/**
	 * Kept in step with serviceRecords and deviceNames by serviceCount: entry i is the device
	 * whose service search returned serviceRecords[i], and connectToDevice takes that same index.
	 */
	private RemoteDevice[] connectedDevices = new RemoteDevice[32];
	private ServiceRecord[][] serviceRecords = new ServiceRecord[32][];
	/**
	 * Friendly names aligned with serviceRecords; static, so every instance shares them.
	 */
	public static String[] deviceNames = new String[32];
	/**
	 * Id of the service search in flight, or -1 when none; callbacks carrying any other id are
	 * ignored.
	 */
	private int searchTransactionId;
	/**
	 * Index in foundDevices being searched; -1 before the first search so the next one starts at
	 * 0.
	 */
	private int searchIndex;
	private int deviceCount;
	public int serviceCount;
	public L2CAPConnection connection;
	private L2CAPConnectionNotifier notifier;
	private String serviceUuid = "05e46f4f160d464abcb00a3aa0b53593";
	private String serviceName = "RF2009";
	/**
	 * The UUID and these MTU suffixes go into both the server URL and the client connection URL,
	 * so both sides must match.
	 */
	private String receiveMtuParam = ";ReceiveMTU=600";
	private String transmitMtuParam = ";TransmitMTU=600";
	private String url;
	public boolean inquiring;
	/**
	 * Set when an inquiry or service search finishes and the next service search may start;
	 * cleared while one runs.
	 */
	private boolean searchPending;
	private Thread thread;
	public static String statusMessage = "";
	/**
	 * Merged game state: fields from accepted packets are copied here at GameCanvas.fieldOffsets,
	 * followed by a 4-byte local receive time at packetLength.
	 */
	public static byte[] lastPacket;
	/**
	 * Raw buffer for connection.receive, allocated lazily at bufferSize, the same 600 bytes as the
	 * receive MTU.
	 */
	public static byte[] receiveBuffer;
	/**
	 * The five flag bytes of the last packet checked; field type p is bit p%8 of byte p/8.
	 */
	private static byte[] header = new byte[5];
	public static boolean packetReady = false;
	/**
	 * True while history mode is collecting bit-34 packets; while set, readPacket replays nothing
	 * when no data is waiting.
	 */
	private static boolean retrying = false;

	/**
	 * Sender time read from field 2 of the last packet longer than 13 bytes, compared with
	 * elapsedMillis to detect a backlog.
	 */
	private static long lastReceiveTime = 0;
  
	// ---- Circular buffer / History system ----
	private static int historySize = 3;  // Cantidad de slots en el buffer circular
	private static int bufferSize = 600; // Tama#241;o de cada slot
	/**
	 * Each slot takes a full copy of receiveBuffer, so a slot must be at least
	 * receiveBuffer.length bytes.
	 */
	private static byte[][] history = new byte[historySize][bufferSize];
	private static int historyCount = 0; // Cantidad de paquetes guardados
	private static int historyIndex = -1; // Índice del próximo slot a escribir
	/**
	 * Set after a packet without bit 34; while set, bit-34 packets only fill the history until it
	 * holds historySize of them.
	 */
	private static boolean historyMode = false; // Indica si estamos leyendo del historial
	

	// Flags for minimum layer log (problems)
	public static boolean errorFlag = false;
	/**
	 * Both cleared by closeConnection; errorFlag records that logError has already stopped the
	 * monitor for this link.
	 */
	public static boolean linkFlag = false;
	
	public BluetoothServer() {
		try {
			// No authentication, authorization or encryption, and a 600-byte MTU each way.
			url = new StringBuffer().append("btl2cap://localhost:").append(serviceUuid).append(receiveMtuParam).append(transmitMtuParam).append(";authenticate=false").append(";authorize=false").append(";encrypt=false").append(";name=").append(serviceName).toString();

			inquiring = false;
			searchPending = false;
			localDevice = LocalDevice.getLocalDevice();
			deviceClass = localDevice.getDeviceClass();
			searchTransactionId = -1;
			// Resets the shared GameCanvas link flags and the counts; any exception in this
			// constructor is swallowed.
			closeConnection(false);
		} catch (Exception exception) {
			return;
		}
	}
	
	// Callback methods for discovery
	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass remoteClass) {
		
		statusMessage = "deviceDiscovered ";
		// Keeps only devices whose major and minor device class equal the local one's, so only
		// peers of the same kind are searched later.
		if (remoteClass.getMajorDeviceClass() == this.deviceClass.getMajorDeviceClass() && remoteClass.getMinorDeviceClass() == this.deviceClass.getMinorDeviceClass()) {
			foundDevices[deviceCount++] = remoteDevice;
			statusMessage = new StringBuffer().append(statusMessage).append(" num=").append(deviceCount).toString();
		}
	}

	/**
	 * With no matching device the inquiry ends; otherwise searchIndex -1 and searchPending true
	 * let the next searchNextService call start with device 0.
	 */
	public final void inquiryCompleted(int discoveryType) {
		if (deviceCount == 0) {
			cancelDiscovery();
			return;
		}
		searchIndex = -1;
		searchPending = true;
	}

	/**
	 * Only one search runs at a time, so a matching transaction id always means the device at
	 * searchIndex.
	 */
	private int findDeviceIndex(int transactionId) {
		if (transactionId == searchTransactionId)
			return searchIndex;
		return -1;
	}

	//	Callback for service discovery 
	public final void servicesDiscovered(int transactionId, ServiceRecord[] serviceRecords) {
		
		int index;
		if ((index = findDeviceIndex(transactionId)) != -1)
			try {
				// Records land at serviceCount, not at the device index, so the list is dense:
				// devices that report no service take no slot.
				this.serviceRecords[serviceCount] = serviceRecords;
				connectedDevices[serviceCount] = foundDevices[index];
				// false reads the cached friendly name rather than forcing a remote query.
				deviceNames[serviceCount] = foundDevices[index].getFriendlyName(false);
				serviceCount++;
				return;
			} catch (Exception exception) {
				exception.printStackTrace();
				logError(4, exception.toString());
				return;
			}
	}

	/**
	 * Any response code counts as done, so a failed or empty search just moves on to the next
	 * device.
	 */
	public final void serviceSearchCompleted(int transactionId, int responseCode) {
		int index = findDeviceIndex(transactionId);
		if (index != -1)
			searchPending = true;
	}
	
	// Lower value = higher priority
	private static int classifyPacket(byte[] packet) {
	    // Ranks by the first rule that matches: field 14 present gives 10; field 8 present and
	    // equal to 207 gives 20; then field 3's type bytes are checked, byte 0 before byte 2
	    // before byte 1, with type 10 ranking above type 8 above any other; 1000 means none.
	    // Example: bytes 5, 0x12, 10 give mask0 = 32, which has neither the 0x400 nor the 0x100
	    // bit but is nonzero, so 50.
	    if (GameStateCodec.isBitSet(14, packet)) {
	        return 10; // ID 14 activo
	    }

	    boolean id8 = GameStateCodec.isBitSet(8, packet);
	    if (id8) {
	        int id8Val = packet[GameCanvas.fieldOffsets[8]] & 0xFF;
	        if (id8Val != 207) {
	            id8 = false;
	        }
	    }

	    if (id8) {
	        return 20; // ID 8 válido
	    }

	    if (GameStateCodec.isBitSet(3, packet)) {
	        int byteOffset = GameCanvas.fieldOffsets[3];
	        int tipo0 = packet[byteOffset] & 0xFF;
	        int tipo1 = packet[byteOffset + 1] & 0xFF;
	        int tipo2 = packet[byteOffset + 2] & 0xFF;

	        // Type 0x12 counts as empty; any other value v becomes bit v, so 0x400 tests for type
	        // 10, 0x100 for type 8, and even type 0 gives mask 1 and counts as another type.
	        int mask0 = (tipo0 == 0x12) ? 0 : (1 << tipo0);
	        int mask1 = (tipo1 == 0x12) ? 0 : (1 << tipo1);
	        int mask2 = (tipo2 == 0x12) ? 0 : (1 << tipo2);

	        if ((mask0 & 0x400) != 0) {
	        	return 30; // tipo 10
	        }
	        if ((mask0 & 0x100) != 0) {
	        	return 40; // tipo 8
	        }
	        if (mask0 != 0) {
	        	return 50; // otros tipos
	        }
	        if ((mask2 & 0x400) != 0) {
	        	return 60; // tipo 10
	        }
	        if ((mask2 & 0x100) != 0) {
	        	return 70; // tipo 8
	        }
	        if (mask2 != 0) {
	        	return 80; // otros tipos
	        }
	        
	        if (mask1 != 0) {
	        	return 90; // tipo1
	        }
	        
	    }


	    return 1000; // ningún tipo relevante
	    
	}

	
	/**
	 * Polled from outside; starts at most one service search per call, and only after the inquiry
	 * or the previous search has set searchPending. After the last device it ends discovery, which
	 * clears inquiring.
	 */
	public final void searchNextService() 
	{
		if (!inquiring || deviceCount <= 0 || !searchPending)
			return;
		if (searchIndex < deviceCount - 1) {
			int next = searchIndex + 1;
			try {
				// Cleared before the call so a poll during the search cannot start a second one;
				// serviceSearchCompleted sets it again.
				searchPending = false;
				UUID[] uuids = new UUID[1];
				uuids[0] = new UUID(serviceUuid, false);
				searchIndex = next;
				searchTransactionId = localDevice.getDiscoveryAgent().searchServices(null, uuids, foundDevices[next], this);
			} catch (Exception exception) {
				exception.printStackTrace();
				logError(3, exception.toString());
				return;
			}
		} else {
			cancelDiscovery();
		}
	}
	
	/**
	 * Returns whether data was waiting, not whether it was valid; ConnectionMonitor treats true as
	 * proof the link is alive. Does nothing while linkState is -1, as set by closeConnection and
	 * logError.
	 */
	public final boolean readPacket() {
		
		if (connection == null ||  GameCanvas.linkState == -1)
			return false;

		boolean result = false;
		
		if (receiveBuffer == null) {
			// Inicializar buffer con tamaño configurable
			receiveBuffer= new byte[bufferSize];
		}
		
		
		try {
			result = connection.ready();	
			if (result) {
				
				int declaredLength = 0;
				int received = connection.receive(receiveBuffer);
				boolean valid = false;
	
				// A packet is 5 flag bytes, a length at offset 5 masked to 16 bits, then data from
				// offset 9. It is valid only if that length equals the bytes received and the low
				// three bits of byte 0 are all set; under 13 bytes leaves declaredLength 0 and
				// fails.
				if (received >= 13) {
					System.arraycopy(receiveBuffer, 0, header, 0, 5);
					declaredLength = GameStateCodec.bytesToInt(receiveBuffer, 5) & 0xFFFF;
				}
	
				valid = (declaredLength > 0 && declaredLength == received && (header[0] & 7) == 7);
				
	
				// Only packets longer than 13 bytes are read for the sender time in field 2.
				if (declaredLength > 13)
					lastReceiveTime = GameStateCodec.bytesToInt(receiveBuffer, GameCanvas.fieldOffsets[2]);
				
				
				// Uso del lastReceiveTime
				if (valid && GameStateCodec.elapsedMillis() - lastReceiveTime >= 500 && GameCanvas.lastKey==103) {
					
				    // Guardar el último mensaje válido en el buffer
				    int attempts = 0;
				    // When a valid packet's sender time is at least 500 ms behind and
				    // GameCanvas.lastKey is 103, up to 100 queued packets are read and dropped,
				    // and only the last one is validated and used.
				    while (attempts < 100 && connection.ready()) {
				        received = connection.receive(receiveBuffer);
				        attempts++;
				    }
	
				    // Reprocesar received y declaredLength basándote en el último mensaje
				    if (received >= 13) {
				        System.arraycopy(receiveBuffer, 0, header, 0, 5);
				        declaredLength = GameStateCodec.bytesToInt(receiveBuffer, 5) & 0xFFFF;
				    }
	
				    valid = (declaredLength > 0 && declaredLength == received && (header[0] & 7) == 7);
				}
				
				
				if (valid) {
					packetReady = false;
					
					// Bit-34 packets go through the history instead of being merged at once.
					if (GameStateCodec.isBitSet(34, receiveBuffer)) {
					    
						// After a non-34 packet, up to historySize bit-34 packets are buffered
						// without merging; retrying blocks idle replays until the buffer is full.
						if (historyMode) {
					            // Guardar el paquete en el circular
								pushHistory();
					            retrying = true;
					            
					            if (historyCount == historySize) {
					                // Buffer circular lleno: salir del modo historial
					                historyMode = false;
					                retrying = false;
					            }
					    } else {
					        // Guardar en el buffer circular
					        pushHistory();
	
							// Outside history mode every bit-34 packet is stored, and the oldest
							// stored one is merged only when GameCanvas has asked for a resend.
							if (GameCanvas.resendPending) {
						        // Procesar el paquete más antiguo del buffer
								processPacket(popHistory());
						    }
					    }
					} else {
						
						
						boolean rcvPacket=false;
						// A resend request or field 14 forces the merge; otherwise the packet is
						// merged only if it ranks at least as high as the state held, so rank 50
						// replaces a held 90 but not the reverse, and with no lastPacket the held
						// rank is 1000 and anything passes.
						if (GameCanvas.resendPending || GameStateCodec.isBitSet(14, receiveBuffer)) {
							// uso "receiveBuffer" directo para o que sigue
							rcvPacket=true;
						} else {
							
							int priority = classifyPacket(receiveBuffer);
							int heldPriority = 1000;
							if (lastPacket != null)  {
								heldPriority = classifyPacket(lastPacket);
							}
							
							if (priority <= heldPriority) {
								rcvPacket=true;
							}
							
						}
						if (rcvPacket) {
							processPacket(receiveBuffer);
						}
					    
					    // Any non-34 packet, merged or not, empties the history and restarts
					    // collection.
					    historyMode = true;
					    historyCount = 0;
					    historyIndex = -1;
					    retrying = false;
					}
					
					// Para GameCanvas
					packetReady = true;
				}
			
		
			} else if (!retrying){
				// No data waiting: on a pending resend, replay the oldest history entry, else
				// receiveBuffer, which passes only if its header is intact, since processPacket
				// zeroes the header of any buffer it handles.
				if (historyCount > 0 && GameCanvas.resendPending) {
					processPacket(popHistory());
				} else if (GameCanvas.resendPending) {
					processPacket(receiveBuffer);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			logError(1, exception.toString());
		}
		
		return result;
	}
	
	// ===== History functions =====
	
	// Inserta un paquete en el circular
	private static void pushHistory() {
	    // Copies all of receiveBuffer into the slot at historyIndex and advances the index modulo
	    // historySize; when full the oldest slot is overwritten and the count stays at 3. Example:
	    // after four pushes historyIndex is 1 and historyCount 3.
	    int size = receiveBuffer.length;
	    if (historyIndex == -1) historyIndex = 0;
	    System.arraycopy(receiveBuffer, 0, history[historyIndex], 0, size);
	    historyIndex = (historyIndex + 1) % historySize;
	    historyCount++;
	    if (historyCount > historySize) historyCount = historySize;
	}
	
	// Saca un paquete del circular
	// Saca el paquete más antiguo
	private static byte[] popHistory() {
	    if (historyCount > 0) {
	        // Índice del paquete más antiguo
	        int idx = (historyIndex + historySize - historyCount) % historySize;
	        historyCount--;
	        return history[idx];
	    }
	    return null; // No hay paquete disponible
	}


	
	// Procesamiento del paquete
	private static void processPacket(byte[] pktSource) {

		// Copies the 9-byte prefix, then walks flag bits 2 to 34 in order, taking each present
		// field from the data in sequence and storing it at its fixed fieldOffsets position. Only
		// when every present field fits is the local time stamped and resendPending cleared.
		if (pktSource==null) {
			return;
		}

		
		int dataPos = 0;
		int segmentLength;
		int size;
		
		
		if (lastPacket == null) {
			// Sized to end with a 4-byte local receive time at packetLength.
			lastPacket= new byte[GameCanvas.packetLength + 4];
		}
		

		size = GameStateCodec.bytesToInt(pktSource, 5) & 0xFFFF;
		System.arraycopy(pktSource, 0, header, 0, 5);
		
		dataPos = 9;

		// Needs the valid-header pattern and a length that fits both the source and lastPacket.
		if ((header[0] & 7) == 7 && size > 0 && size <= lastPacket.length && size <= pktSource.length) {
			
			try {
				System.arraycopy(pktSource, 0, lastPacket, 0, 9);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			boolean complete = true;
			for (int ptype = 2; ptype <= 34; ptype++) {
				int b = header[ptype >> 3];
				int bitpos = ptype % 8;

				if (((b >> bitpos) & 1) == 1) {

					// Field 33 needs four bytes for its length prefix before it can be read.
					if (dataPos >= size || (ptype == 33 && dataPos + 4 > size)) {
						complete = false;
						break;
					}

					if (ptype == 34) {
						// Field 34 is a count byte followed by 7-byte entries, so count 3 gives 22
						// bytes; a negative signed count gives a negative length and is rejected
						// below.
						segmentLength = pktSource[dataPos] * 7 + 1;
					} else if (ptype == 33) {
						// Field 33's length is the int at its position, and copying starts at that
						// prefix itself.
						segmentLength = GameStateCodec.bytesToInt(pktSource, dataPos);
					} else {
						// Fixed fields span exactly the gap to the next field's offset, so
						// fieldOffsets needs an entry past each fixed type.
						segmentLength = GameCanvas.fieldOffsets[ptype + 1] - GameCanvas.fieldOffsets[ptype];
					}

					int destPos = GameCanvas.fieldOffsets[ptype];
					// A field that would overrun the packet or lastPacket stops the merge; fields
					// already copied stay in lastPacket.
					if (segmentLength < 0 || segmentLength > size - dataPos
							|| destPos < 0 || segmentLength > lastPacket.length - destPos) {
						complete = false;
						break;
					}

					try {
						System.arraycopy(pktSource, dataPos, lastPacket, destPos, segmentLength);
					} catch (Exception e) {
						e.printStackTrace();
					}

					dataPos += segmentLength;
				}
			}
			
			
			if (complete) {
				// A packet with no flag bits from 2 to 34 still counts as complete and gets
				// stamped.
				System.arraycopy(GameStateCodec.intToBytes(GameStateCodec.elapsedMillis()), 0, lastPacket, GameCanvas.packetLength, 4);
				
				GameCanvas.resendPending=false;
				packetReady = true;
			}
		}
		
		
		// Borrar el header
		for (int i = 0; i < 5; i++) {
			// A second processPacket on the same buffer then fails the header check, whether or
			// not the merge completed.
			pktSource[i] = 0;
		}		
		
	
	}
	
	/**
	 * Any send failure is reported as error 0, which marks the link down.
	 */
	public final void sendData(byte[] data) {
		try {
			
			connection.send(data);
			
		} catch (Exception exception) {
			exception.printStackTrace();
			logError(0, exception.toString());
			return;
		}
	}

	/**
	 * Resets the link, becomes generally discoverable and starts run on a new thread to wait for a
	 * client.
	 */
	public final void startAdvertising() {
		try {
			closeConnection(false);
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			thread = new Thread(this);
			thread.start();
		} catch (Exception exception) {
			exception.printStackTrace();
			logError(5, exception.toString());
			return;
		}
	}

	/**
	 * Clears the found and service counts; old array entries are simply overwritten later.
	 */
	public final void stopAdvertising() {
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException ioexception) {
			}
			notifier = null;
		}
		try {
			localDevice.setDiscoverable(0);
		} catch (BluetoothStateException bluetoothstateexception) {
			bluetoothstateexception.printStackTrace();
		}
		deviceCount = 0;
		serviceCount = 0;
		thread = null;
	}

	public final void startInquiry() {
		try {
			closeConnection(false);
			inquiring = true;
			searchPending = false;
			// Discoverability is turned off while searching; results arrive through
			// deviceDiscovered and inquiryCompleted.
			localDevice.setDiscoverable(0);
			localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
		} catch (Exception exception) {
			exception.printStackTrace();
			logError(6, exception.toString());
			return;
		}
	}
	
	// Connect to the service found at the given index
	public final void connectToDevice(int index) {
		try {
			cancelDiscovery();
			// index is a position in the list built by servicesDiscovered; only its first record
			// is used, with the same MTU suffixes the server sets.
			String connectionUrl = serviceRecords[index][0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			
			connection = (L2CAPConnection) Connector.open(new StringBuffer().append(connectionUrl).append(receiveMtuParam).append(transmitMtuParam).toString());
			
		} catch (Exception exception) {
			// Check for SecurityException in connect phase
			if (exception.getClass().getName().equals("java.lang.SecurityException")) {
				GameCanvas.securityDenied = true;
			}
			
			exception.printStackTrace();
			logError(7, exception.toString());
			return;
		}
	}

	private void cancelDiscovery() {
		int transactionId;
		// Returns at once unless inquiring, so repeated calls do nothing.
		if (!inquiring)
			return;
		inquiring = false;
		searchPending = false;
		localDevice.getDiscoveryAgent().cancelInquiry(this);
		Thread.yield();
		searchIndex = -1;
		// searchTransactionId is reset before the cancel, so a callback with the old id no longer
		// matches findDeviceIndex; the yields give pending callbacks a chance to run.
		transactionId = searchTransactionId;
		if (searchTransactionId != -1) {
			searchTransactionId = -1;
			localDevice.getDiscoveryAgent().cancelServiceSearch(transactionId);
			Thread.yield();
		}
	}

	public final void drainInput() {

		// Inicializar buffer con tama#241;o adecuado si es necesario
		if (receiveBuffer == null) {
			receiveBuffer= new byte[bufferSize];
		}
		
		try {
			// Reads and drops every waiting packet without touching history or lastPacket.
			while (connection != null && connection.ready()) {
				connection.receive(receiveBuffer);
			}
		} catch (IOException ee) {
			ee.printStackTrace();
		}

	}

	// Close the connection, waiting for the monitor thread to stop
	public final void disconnectAsync() {
		// Blocks the caller: with waiting on, closeConnection sleeps up to 100 ms for the monitor
		// and 1 s after closing an open connection.
		closeConnection(true);
	}

	public final void closeConnection(boolean wait) {
		
		System.out.println("btCloseConnection");
		try {
			
			// Link flags go down first so readPacket stops, then the monitor is told to stop
			// before the connection closes under it; it is dropped after at most 100 ms whether or
			// not it has finished.
			GameCanvas.linkState=-1;
			GameCanvas.linkReady=false;	
			linkFlag=false;
			errorFlag=false;
			//Flag Sync OFF
			GameCanvas.syncActive=false;
			lastReceiveTime=0;
						
			if (GameCanvas.connectionMonitor != null ) {	
				ConnectionMonitor.running=false;
				if (wait) {
					Thread.sleep(50);
				}
				if (!ConnectionMonitor.finished && wait){
					Thread.sleep(50);
				}
				GameCanvas.connectionMonitor=null;
			}
			
			GameCanvas.lastSeenTime=0;
			GameCanvas.connectionAlive=false;
			
			if (connection != null) {
				
				connection.close();
				
				try {
					if (wait) {
						Thread.sleep(1000);
					}
				} catch (Exception e) {}
				
		
				connection = null;
			}

			if (notifier != null) {
				try {
					notifier.close();
				} catch (IOException ioexception) {
				}
				notifier = null;
			}
			// Leaves the device undiscoverable, clears the counts, then ends any running inquiry.
			localDevice.setDiscoverable(0);
			deviceCount = 0;
			serviceCount = 0;
			cancelDiscovery();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	// Error logging
	public static void logError(int errorId, String exceptionMsg) {
		
		// Error ids: 0 send, 1 read, 3 service search start, 4 service record, 5 advertise, 6
		// inquiry, 7 connect, 8 link lost, 9 accept. Each marks the link down; only the first
		// since closeConnection stops the monitor, later ones only print.
		System.out.println("ERR="+errorId + " OC=" + errorFlag + " TD=" + (GameCanvas.connectionMonitor == null ? "null" : "" + ConnectionMonitor.finished));
		System.out.println("EX=" + exceptionMsg);
		
		// If an error occurs, it is deemed that the connection is broken
		GameCanvas.linkState = -1;
		GameCanvas.linkReady=false;
		
		
		if (!errorFlag) {
			errorFlag = true;
			if (GameCanvas.connectionMonitor != null) {
				ConnectionMonitor.running = false;
				Thread.yield();
			}
		}

	}

	// Thread for accepting connections
	public final void run() {
		try {
			// Reuses an existing notifier; acceptAndOpen blocks until one client connects, and
			// that connection is what ConnectionMonitor polls.
			if (notifier == null) {
				notifier = (L2CAPConnectionNotifier) Connector.open(url);
			}
			connection = notifier.acceptAndOpen();
		} catch (Exception exception) {
			// Check for SecurityException in accept phase
			if (exception.getClass().getName().equals("java.lang.SecurityException")) {
				GameCanvas.securityDenied = true;
			}
			
			exception.printStackTrace();
			logError(9, exception.getClass().getName());
		}
	}

}
