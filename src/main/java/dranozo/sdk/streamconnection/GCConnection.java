/*
 * Keeps a binary stream of length-prefixed frames open to a randomly chosen server host,
 * optionally over TLS with hostname checking, and reconnects after failures. A connection thread
 * opens each socket and starts a receiver thread that reads frames and dispatches them by type in
 * onMessage, while onConnect sends the login frame. The shared socketID marks which receiver is
 * current: disconnect resets it to -1 and sets state to disconnected, which ends the connection
 * loop's polling and makes old receivers stop. Outgoing frames go through the synchronized
 * sendIfPossible, directly or from short-lived retry threads.
 */
package dranozo.sdk.streamconnection;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCExperiments;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.ui.ads.GCAds;
import dranozo.sdk.utilities.Log;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotActiveException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class GCConnection {
	/**
	 * Callbacks are invoked from the receiver thread inside onMessage, for frame types 1002, 1004
	 * and 9999.
	 */
	public interface ConnectionListener {
		void onSessionEnd(String sessionToken);
		void onSessionPause(String reason, String url);
		void onDebugMessage(GCMessage msg);
	}
	
	/**
	 * Static counter that gives each connection attempt a new id, so ids are distinct across all
	 * instances of this class.
	 */
	private static int socketCtr = 0;
	private static final Log log = new Log("Stream", true, true, true);
	/**
	 * With a count of 1, sendMessageWithRetries makes at most one write attempt while connected
	 * before giving up.
	 */
	private final static int RETRY_COUNT = 1;
	private final static long RETRY_DELAY = 1000;

	private enum ConnectionState {
		disconnected,
		connecting,
		connected
	}

	/**
	 * Only Eventually adds the 5 second pause before the next connection attempt; the other values
	 * skip it.
	 */
	private enum ReconnectMode {
		Never, Eventually, Immediately
	}

	private final GCAds ads;

	/**
	 * -1 means no current socket; each receiver compares its own connectionId against this to know
	 * whether it is still current.
	 */
	private int socketID = -1;
	private Socket socket;
	private InputStream is;
	private OutputStream os;
	
	private ConnectionState state = ConnectionState.disconnected;
	private ReconnectMode reconnectMode = ReconnectMode.Eventually;

	private GCEventLog eventlog;
	private int eventCnt;
	/**
	 * An open event batch is flushed once its size exceeds 9216 bytes, below the 10 KiB capacity
	 * it is created with.
	 */
	private final static int MAX_EVENT_MESSAGE_SIZE = 1024*9;
	/**
	 * Batch of type 8 event records waiting to be sent; null means no batch is open.
	 */
	private GCMessage eventMessage;

	private ConnectionListener listener;

	private String host;
	private String hostTemplate;
	private int port;
	private String sdkVersion;
	private String apiKey;
	private DranoZo.Mode mode;
	private boolean secureConnection;
	private int deviceWidth;
	private int deviceHeight;
	
	private Thread receiveThread;
	/**
	 * Only one receipt can be pending; its id is matched against the id in a 1005 response.
	 */
	private String waitingTransactionId;
	private TransactionListener waitingTransaction;
	/**
	 * Monitor guarding allowReconnect; setAllowReconnect notifies it to wake a connection loop
	 * that is waiting.
	 */
	private Object allowReconnectSem = new Object();
	private boolean allowReconnect = true;
	
	public interface TransactionListener {
		enum Result {
			Cancelled, Failed, Success
		}

		void onReceiptProcessed(String transactionId, Result result);	
	}
	
	/**
	 * Every field is assigned before the connection thread starts, because that thread reads them
	 * right away.
	 */
	public GCConnection(String hostTemplate, int port, String sdkVersion, DranoZo.Mode mode, String apiKey,
			boolean secureConnection, GCEventLog eventlog, GCAds ads, int deviceWidth, int deviceHeight,
			ConnectionListener listener) {
		this.hostTemplate = hostTemplate;
		// The loop picks a new host on each attempt, so this first pick is only a starting value.
		this.host = pickhost();
		this.port = port;
		this.sdkVersion = sdkVersion;
		this.apiKey = apiKey;
		this.mode = mode;
		this.secureConnection = secureConnection;
		this.eventlog = eventlog;
		this.listener = listener;
		this.ads = ads;
		this.deviceWidth = deviceWidth;
		this.deviceHeight = deviceHeight;
		
		new Thread(() -> runConnectionLoop(), "Connection Thread").start();
	}
	
	/**
	 * Replaces each '#' in the template with a number from 1 to 100, e.g. nextInt returning 41
	 * gives "42"; a template with no '#' comes back unchanged.
	 */
	private String pickhost() {
		Random r = new Random(System.currentTimeMillis());
		int i = r.nextInt(100) + 1;
		return hostTemplate.replace("#", i + "");
	}

	/**
	 * Runs forever on the connection thread: waits while reconnects are disallowed, connects,
	 * starts a receiver, polls until disconnected, then maybe pauses.
	 */
	private void runConnectionLoop() {
		while(true) {
			// The flag is checked again under the lock so a notify that arrives between the two
			// checks is not missed; after waking or an interrupt, continue re-checks from the top.
			if(!allowReconnect) {
				try {
					synchronized(allowReconnectSem) {
						if(!allowReconnect)
							allowReconnectSem.wait();
						continue;
					}
				} catch(InterruptedException ie) {
					continue;
				}
			}
			state = ConnectionState.connecting;
			host = pickhost();
			try {
				// If the emulator check throws, the randomly picked host and the given port are
				// kept.
				if(GCConfig.isEmulator()) {
					host = "192.168.200.1";
					port = 5443;
				}
			} catch (Exception ignored) {}
			
			try {
				log.info("Connecting to " + host + ":" + port);
				// The new id is published before the receiver starts, so any older receiver sees a
				// mismatch on its next read and exits.
				final int connectionId = socketCtr++;
				socketID = connectionId;
				reconnectMode = ReconnectMode.Eventually;
				//Create socket
				if(secureConnection) {
					SSLContext sslcontext = SSLContext.getInstance("TLS");
					// Null arguments make the context use the default key managers, trust managers
					// and random source.
					sslcontext.init(null, null, null);
					SSLSocket sslsocket = (SSLSocket) sslcontext.getSocketFactory().createSocket(host, port);
					// The server's certificate must be issued for host.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						SSLParameters params = sslsocket.getSSLParameters();
						params.setEndpointIdentificationAlgorithm("HTTPS");
						sslsocket.setSSLParameters(params);
					} else if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslsocket.getSession())) {
						sslsocket.close();
						throw new SSLPeerUnverifiedException("Certificate not issued for " + host);
					}
					socket = sslsocket;
				} else {	
					socket = SocketFactory.getDefault().createSocket(host, port);
				}
				socket.setTcpNoDelay(true);
				// A read waits at most 6 seconds; the receiver catches the timeout and keeps
				// reading, which also lets a replaced receiver notice its socket is no longer
				// current.
				socket.setSoTimeout(6000);
				is = new BufferedInputStream(socket.getInputStream());
				// Local copies are captured by the receiver lambda, so it can still close its own
				// streams after disconnect has nulled the fields.
				final OutputStream os = socket.getOutputStream();
				this.os = os;
				final InputStream is = this.is;
				final Socket socket = this.socket; //Freeze parameters
				
				receiveThread = new Thread(() -> {
					// The receiver, not the connection thread, marks the connection as connected;
					// login runs on a separate thread so sending it does not hold up reading.
					state = ConnectionState.connected;
					new Thread(() -> onConnect()).start();

					int msgLen;
					readLoop:
					while(state == ConnectionState.connected) { //Loop as long as we're connected to this socket
						try {
							// The big-endian length counts its own 4 bytes, e.g. 00 00 00 0A gives
							// 10, so 6 payload bytes follow.
							msgLen = 0; //Read length as BE32 integer
							for(int b=0; b<4; b++) {
								msgLen <<= 8;
								msgLen |= (readFromStream(connectionId) & 0xFF);
							}
							// Lengths below 4 or above 10485760 bytes are treated as a broken
							// stream; only the current receiver may call disconnect, so a stale
							// one cannot tear down a newer connection.
							if(msgLen < 4 || msgLen > 10 * 1024 * 1024) {
								if(connectionId == socketID) {
									disconnect(new Exception("Invalid message length (" + msgLen + ") - trying to reconnect!"),
											ReconnectMode.Eventually);
								}
								break;
							} else {
								byte[] recdMsg = new byte[msgLen-4];
								for(int b=0; b<recdMsg.length; b++) {
									recdMsg[b] = (byte) (readFromStream(connectionId) & 0xFF);
								}

								if(connectionId == socketID) {
									onMessage(new GCMessage(recdMsg));
								}
							}
						} catch (SocketTimeoutException e) {
							// An idle timeout is normal for the current socket; a replaced
							// receiver leaves the loop instead.
							if(connectionId != socketID) {
								break readLoop;
							}
						} catch (Exception e) {
							// This also catches the NotActiveException from readFromStream, which
							// stops a receiver after disconnect or end of stream.
							if(connectionId == socketID) {
								disconnect(e, ReconnectMode.Eventually);
							}
							break;
						}
					}
					
					// Close socket if it wasn't closed by disconnect()
					try {
						// The streams and socket are closed only here, by the receiver that owns
						// them; disconnect just drops the references.
						is.close();
					} catch(Exception e) {
						log.error("Failed to close input stream", e);
					}
					try {
						os.close();
					} catch(Exception e) {
						log.error("Failed to close output stream", e);
					}
					try {
						socket.close();
					} catch(Exception e) {
						log.error("Failed to close socket", e);
					}
					log.info("Read thread for socket #" + connectionId + " ended.");
				}, "Receiver Thread");
				receiveThread.setPriority(Thread.MIN_PRIORITY);
				// As a daemon thread, the receiver does not keep the process alive.
				receiveThread.setDaemon(true);
				receiveThread.start();
			} catch (Exception e) {
				disconnect(e, ReconnectMode.Eventually);
			}

			//Keep monitoring until we're disconnected
			while(state != ConnectionState.disconnected) {
				try {
					// Polls every 50 ms; interrupts are ignored, so only disconnect ends this
					// wait.
					Thread.sleep(50);
				} catch(InterruptedException ie) {
					
				}
			}

			//Wait a bit before attempting to reconnect
			if(reconnectMode == ReconnectMode.Eventually) {
				// reconnect() uses Immediately, so a requested reconnect starts without this
				// pause.
				log.debug("waiting 5 seconds before attempting reconnect.");
				try {
					Thread.sleep(5 * 1000);
				} catch(InterruptedException ie) {}
			}
		}
	}
	
	/**
	 * Reads one byte at a time from the buffered stream and throws NotActiveException when the
	 * caller's id is no longer current or the stream has ended.
	 */
	private int readFromStream(int connectionId) throws IOException {
		// Does this read thread still belong to the current socket?
		if(connectionId != socketID) throw new NotActiveException("expired read thread.");
			
		final InputStream is = this.is;
		int b;
		if((b = is.read()) >= 0) {
			return b;
		} else {
			throw new NotActiveException("socket is closed");
		}
	}
	
	/**
	 * Synchronized so frames written by the login thread, retry threads and the event delegate do
	 * not interleave; a failed write disconnects with a delayed reconnect.
	 */
	private synchronized boolean sendIfPossible(GCMessage message) {
		if(state == ConnectionState.connected) {
			try {
				log.debug("Sending " + message.size() + " bytes to " + host + ":" + port);
				os.write(message.getData());
				os.flush();
				return true;
			} catch(Exception e) {
				log.debug("Failed to send " + message.size() + " bytes to " + host + ":" + port + " (" + e.getMessage() + ")");
				disconnect(e, ReconnectMode.Eventually);
				return false;
			}
		}

		return false;
	}

	/**
	 * Runs on its own thread. While not connected it sleeps 1000 ms without using up a retry, so
	 * it waits for a connection as long as needed.
	 */
	private void sendMessageWithRetries(GCMessage message) {
		(new Thread(() -> {
			int retries = RETRY_COUNT;
			while(retries > 0) {
				if (state == ConnectionState.connected) {
					if (sendIfPossible(message)) {
						return;
					}
					if (--retries > 0) {
						log.debug("Retrying send in approximately " + RETRY_DELAY + "ms");
					} else {
						log.debug("Failed to send after " + RETRY_COUNT + " attempts.");
					}
				}

				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException ignored) {
				}
			}
		})).start();
	}

	/**
	 * Setting socketID to -1 makes the current receiver's next read throw, and setting state to
	 * disconnected ends the connection loop's polling wait.
	 */
	private void disconnect(Exception ex, ReconnectMode reconnectMode) {
		log.debug("Disconnecting" + ((ex == null) ? "" : " due to " + ex.getMessage() + " in " + ex.getStackTrace()[1]) + " (Reconnect: " + reconnectMode + ")");
		this.reconnectMode = reconnectMode;
		socketID = -1;
		socket = null;
		is = null;
		os = null;
		state = ConnectionState.disconnected;
	}

	/**
	 * Builds the login frame, type 1, whose field order has to match what the server reads; it
	 * runs once per connection, right after the receiver marks it connected.
	 */
	private void onConnect() {
		log.debug("Logging in");
		
		String userAgent = System.getProperty("http.agent");
		
		GCMessage msg = new GCMessage(256); //bit arbitrary
		
		//Login message, msgtype=1
		msg.writeInt(1);
		msg.writeString(sdkVersion);
		msg.writeString(apiKey);
		msg.writeString(GCState.getSharedSessionToken());
		msg.writeString(GCState.getAccessToken());
		msg.writeString("androidsdk");
		msg.writeString(GCState.getDeviceIdentifier());
		msg.writeString((userAgent == null) ? "Unknown" : userAgent);
		// Modes other than these two write no string at this position.
		switch (mode) {
			case initialPaywall:
				msg.writeString("initialpaywall");
				break;
			case adSupported:
				msg.writeString("adsupported");
				break;
		}
		// Offset from UTC in milliseconds at this moment, including daylight saving, e.g. UTC+2
		// gives 7200000.
		msg.writeInt(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		msg.writeInt(deviceWidth);
		msg.writeInt(deviceHeight);
		msg.writeString("");
		
		sendIfPossible(msg);
	}

	/**
	 * The first int picks the handler; any exception is logged and ends handling of this frame but
	 * does not disconnect.
	 */
	private void onMessage(GCMessage message) {
		//Read message type
		int msgType;
		try {
			msgType = (int)message.readInt();
			
			switch (msgType) {
			case 1001: //Session Accepted
				log.debug("1001: Session accepted!");

				try {
					// Tokens are saved first; the welcome fields that follow are optional, and
					// their absence is only logged.
					DranoZo.saveTokens(message.readString(), false);

					try {
						long welcomeMessageUserId = message.readInt();
						String welcomeMessageVersion = message.readString();
						String welcomeMessage = message.readString();
						log.debug("Welcome !" + welcomeMessageUserId +":"+ welcomeMessageVersion+" here's a URL; "+ welcomeMessage);
					} catch (Exception e) {
						// No more data?
						log.debug("No welcomeMessage in SessionAccepted message!");
					}
				} catch (Exception e) {
					// No more data?
					log.debug("No tokenString in SessionAccepted message!");
				}

				try {
					// Legacy plan activity flags
					GCState.setHadTrial(message.readInt() == 1);
					GCState.setHadPaidSubscription(message.readInt() == 1);

					// Newer plan flags
					GCState.setPlans(message.readString());

					// The delegate is set again on each session acceptance and adds events to the
					// open batch only while connected; events that arrive while disconnected are
					// not added.
					eventlog.setDelegate((event, canBuffer) -> {
						if (state == ConnectionState.connected) {
							if (eventMessage == null) {
								eventMessage = new GCMessage(10 * 1024);
								eventMessage.writeInt(8);
							}

							eventMessage.writeInt(event.id);
							eventMessage.writeString(event.name);
							// Each event record is id, name, argument count, then for each
							// argument a key followed by its value.
							eventMessage.writeInt(event.args.size());

							for (Map.Entry<String, Object> arg : event.args.entrySet()) {
								eventMessage.writeString(arg.getKey());
								Object val = arg.getValue();
								if (val instanceof Boolean) {
									eventMessage.writeInt(((Boolean) val) ? 1L : 0L);
								} else if (val instanceof Integer) {
									// Integer and Long values are both tagged 2; anything else is
									// sent as its toString text with tag 3.
									eventMessage.writeInt(2);
									eventMessage.writeInt((Integer) val);
								} else if (val instanceof Long) {
									eventMessage.writeInt(2);
									eventMessage.writeInt((Long) val);
								} else {
									eventMessage.writeInt(3); // default to string
									eventMessage.writeString(val.toString());
								}
							}

							eventCnt++;

							// Flushes at once when the caller cannot buffer or the batch grows
							// past 9216 bytes, then starts a fresh batch on the next event.
							if (!canBuffer || eventMessage.size() > MAX_EVENT_MESSAGE_SIZE) {
								log.debug("Flushing " + eventCnt + " events");
								sendIfPossible(eventMessage);
								eventMessage = null;
								eventCnt = 0;
							}
						}
					});

					// Requests an ad once the session is set up and the event delegate is in
					// place.
					fetchAd();
				} catch (Exception e) {
					log.error("Failed to read message type", e);
				}
			break;
			
			case 1002: //Session Close
			{
				log.debug("1002: User logged off!");
				String disconnectToken = "";
				try {
					disconnectToken = message.readString();
				} catch (Exception ignored) {}

				listener.onSessionEnd(disconnectToken);
			}
			break;
			
			case 1003: //Events ACK'ed
				log.debug("1003: Events ACK'ed!");
				HashSet<Long> ids = new HashSet<Long>();
				try {
					// The frame has no count, so ids are read until readInt throws at the end of
					// the data; the set drops duplicate ids.
					while(true) { //Read until we get exception
						ids.add(Long.valueOf(message.readInt()));
					}
				} catch (Exception e) { }
				
				log.debug("ACK'ing " + ids.size() + " events!");

				eventlog.removeIds(ids);

			break;
			
			case 1004: //Session Pause
				log.debug("1004: Session pause!");
				String reason = "";
				try {
					reason = message.readString();
				} catch (Exception ignored) {}
				
				String disconnectToken = "";
				try {
					disconnectToken = message.readString();
				} catch (Exception ignored) {}

				listener.onSessionPause(reason, disconnectToken);
			break;
			
			case 1005: //Got response!
				log.debug("1005: Got response!");
				try {
					String id = message.readString();
					long memberType = message.readInt();
					log.debug("1005: ID=" + id + " MemberType=" + memberType + " (Waiting handler = " + waitingTransaction + ":" + waitingTransactionId + ")");
					GCState.setMemberType(Long.toString(memberType));

					DranoZo.events().track("Got Receipt Response", "MemberType", Long.toString(memberType), "ID", id);

					// Ignore responses to previous transactions
					if(waitingTransaction != null && id.equals(waitingTransactionId)) {
						waitingTransaction.onReceiptProcessed(id, memberType == 1 ?
							TransactionListener.Result.Success:
							TransactionListener.Result.Failed
						);
						waitingTransaction = null;
					}
				} catch (Exception e) {
					log.debug("1005: Failed to handle response due to " + e);
				}
			break;
			
			case 1006: //Fetch ads response!
				log.debug("1006: Fetch ads response!");
				// Nine fields are read in order; an unknown enum name makes valueOf throw, and the
				// outer handler logs it.
				ads.load(new GCAds.Ad(
					message.readString(),
					GCAds.Ad.AdType.valueOf(message.readString()),
					(int) message.readInt(),
					message.readString(),
					GCAds.Ad.PresentationType.valueOf(message.readString()),
					GCAds.Ad.ActionType.valueOf(message.readString()),
					message.readString(),
					message.readString(),
					message.readString()
				));
			break;

			case 1010: //Got response!
				log.debug("1010: Got response!");
			break;

			case 1011: //Home tab unread count!
				log.debug("1011: Home tab unread count!");
				try {
					message.readInt(); // Unread count
				} catch (Exception e) {
					log.error("unhandled exception", e);
				}
			break;

			case 1013:
			break;

			case 1014: // Award notification
				log.debug("1014: Award!");
				message.readString();
				String title = message.readString();
				String text = message.readString();
				message.readString();

				byte[] pngData = message.readBytes();

				DranoZo.iconWindow.queueNotification(title, text, 5.0f, pngData,
						true, true, false, false, null);
			break;

			case 1015: // Legacy unlock info
				// The flag is only ever set, and the event is tracked just once, the first time
				// the server reports 1.
				if(message.readInt() == 1 && !GCState.isLegacyUpgrade()) {
					GCState.setIsLegacyUpgrade(true);

					DranoZo.events().track("Backend Legacy Unlock");
				}
			break;

			case 1016: // Experiments Config
				log.debug("1016: experiments");
				long expCount = message.readInt();
				HashMap<String, GCExperiments.Experiment> experiments = new HashMap<>();
				// The count is followed by that many experiment id, variation id and variation value
				// string triples. A repeated experiment id keeps the last triple.
				for(int i=0; i<expCount; i++) {
					String experimentID = message.readString();
					experiments.put(experimentID, new GCExperiments.Experiment(experimentID, message.readString(), message.readString()));
				}
				GCExperiments.setExperiments(experiments);
			break;

			case 1017: // Gates Config
				log.debug("1017: gatesconfig");
				String gatesConfigJSON = message.readString();
				// The JSON is parsed and stored only when it differs from the saved copy.
				if(!gatesConfigJSON.equals(GCState.getGatesConfigJSON())) {
					GCConfig.C.gatesconfig = new GCConfig.GatesConfig(new JSONObject(gatesConfigJSON));
					GCState.setGatesConfigJSON(gatesConfigJSON);
				}
			break;
			
			case 9999: //DEBUG!
				log.debug("9999: Debug!");
				listener.onDebugMessage(message);
			break;
			
			default:
				log.debug("GCConnection.onMessage: unknown type\u00a0" + msgType);
			
			}
		} catch (Exception ex) {
			log.error("Failed to read message type", ex);
			return;
		}
	}

	/**
	 * Disabling does not close a live connection; the loop only waits once it comes back to the
	 * top after a disconnect.
	 */
	public void setAllowReconnect(boolean allow) {
		synchronized(allowReconnectSem) {
			allowReconnect = allow;
			allowReconnectSem.notify();
		}
	}

	/**
	 * Marks the connection as dropped; the receiver exits on its next read and the loop reconnects
	 * without the 5 second pause.
	 */
	public void reconnect() {
		disconnect(null, ReconnectMode.Immediately);
	}

	public void fetchAd() {
		if(state == ConnectionState.connected) {
			GCMessage msg = new GCMessage(9);
			//Fetch ad message, msgtype=6
			msg.writeInt(6);
			sendMessageWithRetries(msg);
		}
	}

	/**
	 * Any pending receipt is first reported as Cancelled; the new id comes from System.nanoTime(),
	 * so a late response to the earlier receipt no longer matches.
	 */
	public void sendReceipt(String packageName, String productID, String data, TransactionListener handler) {
		if(waitingTransaction != null) {
			waitingTransaction.onReceiptProcessed(waitingTransactionId, TransactionListener.Result.Cancelled);
			waitingTransaction = null;
		}

		waitingTransaction = handler;
		waitingTransactionId = Long.toString(System.nanoTime());

		GCMessage msg = new GCMessage(1024);
		//Process receipt message, msgtype=7
		msg.writeInt(7);
		msg.writeString(waitingTransactionId);
		msg.writeString(productID);
		msg.writeString(data);
		msg.writeString(packageName);
		
		sendMessageWithRetries(msg);
	}
}
