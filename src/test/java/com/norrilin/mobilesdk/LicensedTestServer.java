package com.norrilin.mobilesdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test-only HTTPS server in its own JVM that answers the SDK as the card service answers a licensed
 * key, with answers the test gives. Arguments: port (0 for a free one), PKCS12 key store (password
 * changeit), a directory. Its file "routes" is read on every request: lines "METHOD PATH-PART STATUS
 * BODY" ("-" for no body); the first line with the request's method and a PATH-PART found in its
 * path and query answers, others get 404. Each request is appended to "requests.log" first: method,
 * path and query, Authorization header, and the body's parts as name, file name, size and first 18
 * bytes in hex (the whole body as one part when it is not a multipart form).
 */
public class LicensedTestServer {

	public static void main(String[] args) throws Exception {
		final Path dir = new File(args[2]).toPath();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Listens on loopback only; 16 is the connection backlog.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				answer(dir, exchange);
			} catch (Exception e) {
				// Stack traces go to stdout.txt, because the launcher merges stderr into it.
				e.printStackTrace();
			} finally {
				// Closing in finally ends the exchange even when answer() throws, so the client is
				// not left waiting.
				exchange.close();
			}
		});
		server.start();
		// launch() waits for this line; with port 0 it gives the port actually bound.
		System.out.println("ready " + server.getAddress().getPort());
	}

	private static void answer(Path dir, HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		// The raw path and query are kept, so routes must match the encoded form.
		String target = exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
		// ISO-8859-1 keeps one char per byte
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		// A missing header becomes the string "null", which is never taken as multipart.
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		StringBuilder log = new StringBuilder(method + " " + target + " auth="
				+ exchange.getRequestHeaders().getFirst("Authorization"));
		if (type.startsWith("multipart/")) {
			// 9 is the length of "boundary="; the first piece is the preamble and the last is the
			// closing "--", so the loop skips both.
			String[] parts = body.split("--" + type.substring(type.indexOf("boundary=") + 9));
			for (int i = 1; i < parts.length - 1; i++) {
				// Part headers end at the first blank line; +4 skips it and -2 drops the CRLF
				// before the next delimiter.
				int end = parts[i].indexOf("\r\n\r\n");
				String headers = parts[i].substring(0, end);
				describe(log, attribute(headers, "name") + " " + attribute(headers, "filename"),
						parts[i].substring(end + 4, parts[i].length() - 2));
			}
		} else {
			describe(log, "body", body);
		}
		// The request is logged before routing, so requests answered 404 are logged too.
		Files.write(dir.resolve("requests.log"), (log + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		int status = 404;
		String reply = "-";
		// Routes are read again on every request, so answers added during a test apply at once;
		// the first match wins.
		for (String route : Files.readAllLines(dir.resolve("routes"), StandardCharsets.UTF_8)) {
			// The limit of 4 keeps spaces inside the body.
			String[] f = route.split(" ", 4);
			if (f.length == 4 && f[0].equals(method) && target.contains(f[1])) {
				status = Integer.parseInt(f[2]);
				reply = f[3];
				break;
			}
		}
		byte[] out = reply.equals("-") ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// -1 sends no body; 0 would mean a chunked body of any length.
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			exchange.getResponseBody().write(out);
		}
	}

	private static void describe(StringBuilder log, String name, String content) {
		log.append(" | ").append(name).append(" size=").append(content.length()).append(" head=");
		// At most 18 bytes, so at most 36 hex digits.
		for (int i = 0; i < Math.min(18, content.length()); i++) {
			log.append(String.format("%02x", (int) content.charAt(i)));
		}
	}

	private static String attribute(String headers, String name) {
		int at = headers.indexOf(" " + name + "=\"");
		// +3 skips the space, '=' and opening quote; for name="front", the value starts 7 past the
		// space.
		return at < 0 ? "-" : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---- the test's side ----

	private final Process process;
	private final Path dir;
	private final int port;

	private LicensedTestServer(Process process, Path dir, int port) {
		this.process = process;
		this.dir = dir;
		this.port = port;
	}

	/** Starts the server with the system properties "stub.keystore" and "test.classpath". */
	public static LicensedTestServer launch() throws Exception {
		Path dir = Files.createTempDirectory("licensed-server");
		// An empty routes file makes every request 404 until answers are added.
		Files.write(dir.resolve("routes"), new byte[0]);
		File out = dir.resolve("stdout.txt").toFile();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("test.classpath"), LicensedTestServer.class.getName(), "0",
				System.getProperty("stub.keystore"), dir.toString()).redirectErrorStream(true).redirectOutput(out).start();
		// Polls for up to 30 s and stops early if the process dies; the newline means the port
		// number is complete.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && process.isAlive(); ) {
			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			if (text.startsWith("ready ") && text.endsWith("\n")) {
				return new LicensedTestServer(process, dir, Integer.parseInt(text.substring(6).trim()));
			}
			Thread.sleep(50);
		}
		process.destroyForcibly();
		throw new IllegalStateException("the licensed test server did not start");
	}

	public int port() {
		return port;
	}

	/** Adds an answer after those given before; a null body answers none. */
	public void answer(String method, String pathPart, int status, String body) throws Exception {
		// Appending means an earlier answer wins when both match a request.
		Files.write(dir.resolve("routes"), (method + " " + pathPart + " " + status + " " + (body == null ? "-" : body) + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** Drops the answers and the logged requests. */
	public void clear() throws Exception {
		Files.write(dir.resolve("routes"), new byte[0]);
		Files.deleteIfExists(dir.resolve("requests.log"));
	}

	public List<String> requests() throws Exception {
		Path log = dir.resolve("requests.log");
		return Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/** Ends the server and removes its directory. */
	public void stop() throws Exception {
		// waitFor makes sure the server no longer writes files before they are deleted.
		process.destroyForcibly().waitFor();
		for (File file : dir.toFile().listFiles()) {
			Files.delete(file.toPath());
		}
		Files.delete(dir);
	}
}
