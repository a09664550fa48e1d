/*
 * Stand-in for the game's server (a game's server is not rebuilt here): PRegister.php,
 * VRegister.php and LRegister.php under /FlyingDefense/ on 127.0.0.1, on a free port. start()
 * points the system property flyingdefense.server at it. Each request is printed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Serves the three form endpoints on the loopback address from one JDK HttpServer. The purchase
 * codes issued by save, and their single use in verify, are kept only in memory, so they last as
 * long as this object.
 */
public class GameServer {
	private final HttpServer http;
	private final Map<String, String> payloads = new HashMap<String, String>(); // purchase code -> "code payload"
	private final Set<String> usedPurchaseCodes = new HashSet<String>();
	/** The play logs received, oldest first. */
	public final List<Map<String, String>> playLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/FlyingDefense/PRegister.php", this::purchase);
		http.createContext("/FlyingDefense/VRegister.php", this::verifySignature);
		http.createContext("/FlyingDefense/LRegister.php", this::playLog);
	}

	public static GameServer start() throws IOException {
		GameServer server = new GameServer();
		server.http.start();
		System.setProperty("flyingdefense.server", "http://127.0.0.1:" + server.http.getAddress().getPort());
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** param0=save keeps the payload and issues a purchase code; param0=verify accepts each issued code once. */
	public synchronized String save(String code, String payload) {
		String purchaseCode = UUID.randomUUID().toString();
		payloads.put(purchaseCode, code + " " + payload);
		return purchaseCode;
	}

	synchronized boolean verify(String purchaseCode) {
		return payloads.containsKey(purchaseCode) && usedPurchaseCodes.add(purchaseCode);
	}

	private void purchase(HttpExchange exchange) throws IOException {
		Map<String, String> form = read(exchange);
		if ("save".equals(form.get("param0")))
			answer(exchange, "YES", save(form.get("code"), form.get("param1")));
		else
			answer(exchange, "verify".equals(form.get("param0")) && verify(form.get("param1")) ? "YES" : "NO", null);
	}

	private void verifySignature(HttpExchange exchange) throws IOException {
		Map<String, String> form = read(exchange);
		boolean valid;
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(form.get("key")))));
			verifier.update(form.get("json").getBytes(StandardCharsets.UTF_8));
			valid = verifier.verify(Base64.getMimeDecoder().decode(form.get("signature")));
		} catch (Exception e) {
			// Any failure, such as a missing field or a malformed key, counts as a bad signature
			// and gives NO.
			valid = false;
		}
		answer(exchange, valid ? "YES" : "NO", null);
	}

	private void playLog(HttpExchange exchange) throws IOException {
		playLogs.add(read(exchange));
		answer(exchange, "YES", null);
	}

	// The form's fields; the NUL characters that pad the game's code and key are dropped.
	private static Map<String, String> read(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new TreeMap<String, String>();
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2)
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8).replace("\0", ""));
		}
		System.out.println("game server: " + exchange.getRequestURI().getPath() + " " + form);
		return form;
	}

	private static void answer(HttpExchange exchange, String ret1, String param1) throws IOException {
		// RET0 is always "0" whatever the request; only RET1 and the optional PARAM1 vary, as in
		// {"RET0":"0","RET1":"NO"}.
		String json = "{\"RET0\":\"0\",\"RET1\":\"" + ret1 + (param1 == null ? "" : "\",\"PARAM1\":\"" + param1) + "\"}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
