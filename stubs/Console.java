/*
 * Stand-in for the IsWaf management console, the maker's server that registers
 * agents, collects their logs and commands them. It is not rebuilt here: this is
 * a plain replacement that lets the agent run against this machine.
 *
 * Serve:  java -cp target/classes stubs/Console.java
 *   listens on the port of system.iswaf_connect_api and system.iswaf_log_api
 *   (SysConfig.properties on the class path; both share one port):
 *   - connect API, POST ?s=Api-Index-regByInstall: new rc4Key and connectKey,
 *     kept in target/console-keys.properties;
 *   - connect API, GET: ok (the agent's reachability check);
 *   - log API, POST: the agent's access-log lines, decrypted and appended to
 *     target/console-access-log.txt.
 * Call:   java -cp target/classes stubs/Console.java call <agent>/iswaf.api '<json>'
 *   adds the connect key, posts the JSON encrypted as __LINGXEConnectData__ and
 *   prints the reply, decrypted where it comes encrypted.
 */

import com.ellerel.lingxe.util.RC4;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Console {

	static final File KEYS = new File("target/console-keys.properties");

	static final File LOGS = new File("target/console-access-log.txt");

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && "call".equals(args[0])) {
			call(args[1], args[2]);
			return;
		}
		Properties conf = new Properties();
		conf.load(Console.class.getResourceAsStream("/SysConfig.properties"));
		URL connect = new URL(conf.getProperty("system.iswaf_connect_api"));
		URL log = new URL(conf.getProperty("system.iswaf_log_api"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", connect.getPort()), 0);
		server.createContext(connect.getPath(), Console::connect);
		server.createContext(log.getPath(), Console::log);
		server.start();
		System.out.println("Console stand-in on " + connect + " and " + log);
	}

	static void connect(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		if ("GET".equals(ex.getRequestMethod())) {
			reply(ex, 200, "ok");
		} else if (query != null && query.contains("s=Api-Index-regByInstall")) {
			Properties keys = new Properties();
			keys.setProperty("rc4Key", randomKey());
			keys.setProperty("connectKey", randomKey());
			try (OutputStream out = new FileOutputStream(KEYS)) {
				keys.store(out, "keys of the registered agent");
			}
			System.out.println("registered an agent, connect key " + keys.getProperty("connectKey"));
			reply(ex, 200, "{\"rc4Key\":\"" + keys.getProperty("rc4Key") + "\",\"connectKey\":\"" + keys.getProperty("connectKey") + "\"}");
		} else {
			reply(ex, 404, "");
		}
	}

	static void log(HttpExchange ex) throws IOException {
		Properties keys = keys();
		Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String rc4Key = keys.getProperty("rc4Key");
		if (rc4Key == null) {
			reply(ex, 403, "not registered");
			return;
		}
		boolean status = keys.getProperty("connectKey").equals(form.get("connectkey"));
		if (status && form.get("__LXLOGUploadCode__") != null) {
			Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(form.get("__LXLOGUploadCode__"));
			try (FileWriter out = new FileWriter(LOGS, true)) {
				while (m.find()) {
					String line = RC4.decryptionRC4(Base64.getDecoder().decode(m.group(1)), rc4Key);
					out.write(line + "\n");
					System.out.println("log: " + line);
				}
			}
		}
		reply(ex, 200, encrypt("{\"status\":" + status + "}", rc4Key));
	}

	static void call(String agent, String json) throws IOException {
		Properties keys = keys();
		String body = json.trim().substring(1).trim();
		String data = "{\"connectkey\":\"" + keys.getProperty("connectKey") + "\"" + (body.startsWith("}") ? "" : ",") + body;
		HttpURLConnection conn = (HttpURLConnection) new URL(agent).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("__LINGXEConnectData__=" + URLEncoder.encode(encrypt(data, keys.getProperty("rc4Key")), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			System.out.println(RC4.decryptionRC4(Base64.getDecoder().decode(reply.trim()), keys.getProperty("rc4Key")));
		} catch (IllegalArgumentException e) { // not Base64: the agent answered in HTML
			System.out.println(reply);
		}
	}

	static String encrypt(String text, String rc4Key) {
		return Base64.getEncoder().encodeToString(RC4.encryptionRC4Byte(text, rc4Key));
	}

	static String randomKey() {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	static Properties keys() throws IOException {
		Properties keys = new Properties();
		if (KEYS.exists()) {
			try (InputStream in = new FileInputStream(KEYS)) {
				keys.load(in);
			}
		}
		return keys;
	}

	static Map<String, String> form(String body) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
