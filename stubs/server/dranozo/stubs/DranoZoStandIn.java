// Stand-in for the DranoZo servers (stream and HTTPS API) on this machine: see the class comment.
package dranozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the DranoZo servers (sign-in, ads and billing), replacing them for tests and local runs.
 * It is a plain stand-in, not a rebuild: users and sessions live in memory and every answer is computed
 * from the request, as the SDK's GCConnection, GCMessage and GCApi use them.
 * - HTTPS API on api.localtest:443: POST /dranozo/emaillogin, /dranozo/emailloginpincode, /dranozo/wishlistset,
 *   GET /ads/ad1.mp4 (a small placeholder video it makes itself) and /ads/ad1/more (the ad's action page).
 * - TLS stream on stream.localtest:443: login (1 → 1001, then 1016/1017 if started with them), fetch ad (6 → 1006),
 *   receipt (7 → 1005, "not a member" unless setMember(true)), events (8 → 1003).
 * A test's setMember(true) also makes the tokens of later logins say member. Event ids (milliseconds) and
 * integer event arguments are kept as the varint the client wrote, a Long.
 * Both names resolve through the JVM's jdk.net.hosts.file and the certificate comes from
 * target/standin/keystore.p12 (system property dranozo.standin.keystore); stubs/server/make-certs writes them.
 * Command line, as root from the project folder: java -cp target/test-classes dranozo.stubs.DranoZoStandIn
 */
public class DranoZoStandIn {
	public static final String PASSWORD = "standin";
	public static final String VIDEO_URL = "https://api.localtest/ads/ad1.mp4";
	public static final String ACTION_URL = "https://api.localtest/ads/ad1/more";

	public static class Event {
		public final long id;
		public final String name;
		public final Map<String, Object> args;

		Event(long id, String name, Map<String, Object> args) {
			this.id = id;
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return "#" + id + " " + name + " " + args;
		}
	}

	private static class Session {
		final String sessionId, sessionToken, accessToken, userId;
		final boolean hasEmail;

		Session(String sessionId, String userId, boolean hasEmail) {
			this.sessionId = sessionId;
			this.sessionToken = UUID.randomUUID().toString().replace("-", "");
			this.accessToken = UUID.randomUUID().toString().replace("-", "");
			this.userId = userId;
			this.hasEmail = hasEmail;
		}
	}

	private final Map<String, String> experiments;
	private final String gatesConfigJson;
	private final HttpsServer api;
	private final SSLServerSocket stream;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final List<Event> events = new CopyOnWriteArrayList<>();
	private final List<String> receipts = new CopyOnWriteArrayList<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();   // by access token
	private final Map<String, String> codes = new ConcurrentHashMap<>();       // by e-mail
	private final Map<String, String> emailUsers = new ConcurrentHashMap<>();  // user id by e-mail
	private final AtomicInteger ids = new AtomicInteger(1000);
	private final AtomicInteger adRequests = new AtomicInteger();
	private final AtomicInteger logins = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private final byte[] video = placeholderVideo();
	private volatile boolean member;

	public static DranoZoStandIn start(Map<String, String> experiments, String gatesConfigJson) throws Exception {
		return new DranoZoStandIn(experiments, gatesConfigJson);
	}

	private DranoZoStandIn(Map<String, String> experiments, String gatesConfigJson) throws Exception {
		this.experiments = experiments;
		this.gatesConfigJson = gatesConfigJson;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("dranozo.standin.keystore", "target/standin/keystore.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		stream = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
		stream.setReuseAddress(true);
		stream.bind(new InetSocketAddress(InetAddress.getByName("stream.localtest"), 443));
		Thread t = new Thread(this::acceptLoop, "stand-in stream");
		t.setDaemon(true);
		t.start();

		api = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.localtest"), 443), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(ssl));
		api.createContext("/dranozo/", this::handleApi);
		api.createContext("/ads/", this::handleAd);
		api.start();
		log("listening: api " + api.getAddress() + ", stream " + stream.getLocalSocketAddress());
	}

	public void stop() {
		try {
			stream.close();
		} catch (IOException ignored) {}
		for (Socket s : clients) {
			try {
				s.close();
			} catch (IOException ignored) {}
		}
		api.stop(0);
		log("stopped");
	}

	// ===== for tests

	public List<Event> events() { return new ArrayList<>(events); }
	public String codeFor(String email) { return codes.get(email); }
	public int adRequests() { return adRequests.get(); }
	public List<String> receipts() { return new ArrayList<>(receipts); }
	public void setMember(boolean member) { this.member = member; }
	public int logins() { return logins.get(); }

	public void sendLogout() { pushAll(new Out(1002)); }
	public void sendPause(String reason, String url) { pushAll(new Out(1004).str(reason).str(url)); }
	public void sendAward(String title, String text, byte[] png) { pushAll(new Out(1014).str("award").str(title).str(text).str("").bytes(png)); }
	public void sendLegacyUnlock() { pushAll(new Out(1015).num(1)); }
	public void sendExperiments(Map<String, String> experiments) { pushAll(experimentsMessage(experiments)); }
	public void sendGatesConfig(String json) { pushAll(new Out(1017).str(json)); }

	private void pushAll(Out msg) {
		for (Socket s : clients) send(s, msg);
	}

	// ===== stream

	private void acceptLoop() {
		while (!stream.isClosed()) {
			try {
				Socket s = stream.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!stream.isClosed()) log("accept failed: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] payload = new byte[in.readInt() - 4];
				in.readFully(payload);
				onMessage(s, new In(payload));
			}
		} catch (Exception e) {
			log("stream client gone: " + e);
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException ignored) {}
		}
	}

	private void onMessage(Socket s, In m) throws IOException {
		int type = (int) m.num();
		switch (type) {
			case 1: {
				String sdkVersion = m.str(), apiKey = m.str(), sharedSessionToken = m.str(), accessToken = m.str();
				String platform = m.str(), deviceId = m.str(), userAgent = m.str();
				String rest;
				try {
					rest = "mode=" + m.str() + " tz=" + (int) m.num() + " size=" + m.num() + "x" + m.num();
				} catch (IOException e) {
					rest = "(no mode)";
				}
				log("stream <- 1 login sdk=" + sdkVersion + " key=" + apiKey + " shared=" + sharedSessionToken + " access=" + accessToken
						+ " platform=" + platform + " device=" + deviceId + " agent=" + userAgent + " " + rest);
				Session session = sessions.get(accessToken);
				if (session == null) session = newSession(String.valueOf(ids.incrementAndGet()), false);
				logins.incrementAndGet();
				send(s, new Out(1001).str(tokens(session)).num(0).str("").str("").num(0).num(0).str(""));
				if (experiments != null && !experiments.isEmpty()) send(s, experimentsMessage(experiments));
				if (gatesConfigJson != null && !gatesConfigJson.isEmpty()) send(s, new Out(1017).str(gatesConfigJson));
				break;
			}
			case 6:
				log("stream <- 6 fetch ad");
				adRequests.incrementAndGet();
				send(s, new Out(1006).str("ad1").str("video").num(5).str(VIDEO_URL).str("fullscreencover")
						.str("url").str(ACTION_URL).str("Learn more").str("Opens the advertiser's page"));
				break;
			case 7: {
				String transactionId = m.str(), productId = m.str(), purchaseToken = m.str(), packageName = m.str();
				log("stream <- 7 receipt " + transactionId + " product=" + productId + " token=" + purchaseToken + " package=" + packageName);
				receipts.add(transactionId);
				send(s, new Out(1005).str(transactionId).num(member ? 1 : 0));
				break;
			}
			case 8: {
				Out ack = new Out(1003);
				while (m.more()) {
					long id = m.num();
					String name = m.str();
					long argCount = m.num();
					Map<String, Object> args = new LinkedHashMap<>();
					for (long i = 0; i < argCount; i++) {
						String key = m.str();
						int tag = (int) m.num();
						args.put(key, tag == 0 ? Boolean.FALSE : tag == 1 ? Boolean.TRUE : tag == 2 ? (Object) m.num() : m.str());
					}
					Event e = new Event(id, name, args);
					log("stream <- 8 event " + e);
					events.add(e);
					ack.num(id);
				}
				send(s, ack);
				break;
			}
			default:
				log("stream <- " + type + " (not handled)");
		}
	}

	private Out experimentsMessage(Map<String, String> experiments) {
		Out msg = new Out(1016).num(experiments.size());
		for (Map.Entry<String, String> e : experiments.entrySet()) msg.str(e.getKey()).str(e.getValue()).str(e.getKey() + "-variation");
		return msg;
	}

	private void send(Socket s, Out msg) {
		try {
			synchronized (s) {
				OutputStream os = s.getOutputStream();
				os.write(msg.frame());
				os.flush();
			}
			log("stream -> " + msg.text);
		} catch (IOException e) {
			log("stream send failed: " + e);
		}
	}

	private Session newSession(String userId, boolean hasEmail) {
		Session session = new Session("s" + ids.incrementAndGet(), userId, hasEmail);
		sessions.put(session.accessToken, session);
		return session;
	}

	private String tokens(Session s) {
		return "x|" + s.sessionId + "|" + s.sessionToken + "|" + s.accessToken + "|" + (member ? 1 : 0) + "|" + s.userId + "|" + (s.hasEmail ? 1 : 0);
	}

	// ===== HTTPS API

	private void handleApi(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring("/dranozo/".length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		if (sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Access-Token"))) == null) {
			answer = error("no_session", "You are not signed in. Please try again.");
		} else if (method.equals("emaillogin")) {
			String email = jsonString(body, "email");
			if (email == null || !plausibleEmail(email)) {
				answer = error("invalid_email", "Please enter a valid e-mail address.");
			} else {
				String code = String.format("%04d", random.nextInt(10000));
				codes.put(email, code);
				System.out.println("[stand-in] code for " + email + ": " + code);
				answer = "{\"need_code\":true,\"code_length\":4,\"tokens\":\"\"}";
			}
		} else if (method.equals("emailloginpincode")) {
			String email = jsonString(body, "email"), code = codes.get(String.valueOf(email));
			if (code == null || !code.equals(jsonString(body, "pincode"))) {
				answer = error("wrong_code", "That code is not right. Please check the e-mail and try again.");
			} else {
				codes.remove(email);
				String userId = emailUsers.computeIfAbsent(email, k -> String.valueOf(ids.incrementAndGet()));
				answer = "{\"tokens\":" + quote(tokens(newSession(userId, true))) + "}";
			}
		} else if (method.equals("wishlistset")) {
			answer = "{}";
		} else {
			answer = error("unknown_method", "Unknown method: " + method);
		}
		log("api <- " + method + " " + body);
		log("api -> " + answer);
		reply(ex, "application/json", answer.getBytes(StandardCharsets.UTF_8));
	}

	private void handleAd(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		log("api <- GET " + path);
		if (path.equals("/ads/ad1.mp4")) {
			reply(ex, "video/mp4", video);
		} else {
			reply(ex, "text/html", "<html><body><h1>The advertiser's page</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static boolean plausibleEmail(String email) {
		int at = email.indexOf('@');
		return at > 0 && at == email.lastIndexOf('@') && email.indexOf('.', at + 2) > 0 && !email.endsWith(".") && !email.contains(" ");
	}

	private static String error(String code, String message) {
		return "{\"error_code\":" + quote(code) + ",\"error_message\":" + quote(message) + "}";
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** The string value of a top-level key in a flat JSON object, or null. */
	static String jsonString(String json, String key) {
		int i = json.indexOf(quote(key));
		if (i < 0) return null;
		i = json.indexOf(':', i + key.length() + 2) + 1;
		while (i > 0 && i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
		if (i <= 0 || i >= json.length() || json.charAt(i) != '"') return null;
		StringBuilder b = new StringBuilder();
		for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\' && ++i < json.length()) {
				c = json.charAt(i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') c = '\n';
				else if (c == 't') c = '\t';
				else if (c == 'r') c = '\r';
				else if (c == 'b') c = '\b';
				else if (c == 'f') c = '\f';
			}
			b.append(c);
		}
		return b.toString();
	}

	/** An ftyp box, a free box and an empty mdat box: mp4-like, nothing decodes it. */
	private static byte[] placeholderVideo() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		box(o, "ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1));
		box(o, "free", new byte[256]);
		box(o, "mdat", new byte[0]);
		return o.toByteArray();
	}

	private static void box(ByteArrayOutputStream o, String type, byte[] content) {
		int size = 8 + content.length;
		o.write(size >>> 24); o.write(size >>> 16); o.write(size >>> 8); o.write(size);
		o.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
		o.writeBytes(content);
	}

	private static void log(String line) {
		System.out.println("[stand-in] " + line);
	}

	// ===== stream messages: varints (7 bits a byte, low group first), strings and bytes with a varint length

	private static class In {
		private final byte[] data;
		private int pos;

		In(byte[] data) { this.data = data; }

		boolean more() { return pos < data.length; }

		long num() throws IOException {
			long v = 0;
			for (int shift = 0; shift < 64; shift += 7) {
				if (pos >= data.length) throw new IOException("message ends inside a varint");
				int b = data[pos++] & 0xFF;
				v |= (long) (b & 0x7F) << shift;
				if (b < 0x80) return v;
			}
			throw new IOException("varint too long");
		}

		String str() throws IOException {
			int len = (int) num();
			if (len < 0 || len > data.length - pos) throw new IOException("string runs past the message");
			String s = new String(data, pos, len, StandardCharsets.UTF_8);
			pos += len;
			return s;
		}

	}

	private static class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final StringBuilder text = new StringBuilder();

		Out(int type) {
			num(type);
		}

		private void varint(long v) {
			while ((v & ~0x7FL) != 0) {
				b.write((int) (v & 0x7F) | 0x80);
				v >>>= 7;
			}
			b.write((int) v);
		}

		Out num(long v) {
			varint(v);
			text.append(v).append(' ');
			return this;
		}

		Out str(String s) {
			byte[] data = s.getBytes(StandardCharsets.UTF_8);
			varint(data.length);
			b.writeBytes(data);
			text.append(quote(s)).append(' ');
			return this;
		}

		Out bytes(byte[] data) {
			varint(data.length);
			b.writeBytes(data);
			text.append('[').append(data.length).append(" bytes] ");
			return this;
		}

		byte[] frame() {
			int len = b.size() + 4;
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(len >>> 24); f.write(len >>> 16); f.write(len >>> 8); f.write(len);
			f.writeBytes(b.toByteArray());
			return f.toByteArray();
		}
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("jdk.net.hosts.file") == null) System.setProperty("jdk.net.hosts.file", "target/standin/hosts");
		start(null, null);
		Thread.currentThread().join();
	}
}
