package avgserver;

import com.ixvozo.vault.avgserver.AvgServerXml;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

/**
 * STAND-IN for the account server, which can't be had. HTTPS on loopback only, with the key pair
 * of stubs/avgserver/server.p12 (the certificate res/raw/cyber trusts). It checks the service
 * form fields AvgAccountClient posts, keeps accounts (e-mail, password, user data) and sessions in
 * memory and answers the four commands in AvgServerXml's format.
 */
public class AccountServerStub {
	private final Map<String, String[]> accounts = new HashMap<>(); // e-mail -> {password, user data}
	private final Map<String, String> sessions = new HashMap<>(); // session id -> e-mail

	/**
	 * Starts a server with no accounts on the loopback port (0: any free one), points the client
	 * at it (system property "account.server.url") and returns its URL.
	 */
	public static String start(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/avgserver/server.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/login-server", new AccountServerStub()::handle);
		server.start();
		String url = "https://localhost:" + server.getAddress().getPort() + "/login-server";
		System.setProperty("account.server.url", url);
		return url;
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1));
		}
		if (!"SERVICE_USERNAME".equals(form.get("username")) || !"SERVICE_PASSWORD".equals(form.get("password")) || !form.containsKey("xmldata")) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		byte[] reply = answer(AvgServerXml.parse(new ByteArrayInputStream(form.get("xmldata").getBytes(StandardCharsets.UTF_8))))
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	synchronized String answer(Element command) throws IOException {
		String email = AvgServerXml.field(command, "email");
		String password = AvgServerXml.field(command, "password");
		String[] account = accounts.get(email);
		switch (command.getTagName()) {
		case "register":
			if (account != null) {
				return reply("Success", "1");
			}
			accounts.put(email, new String[] { password, "" });
			return reply("Success", "0");
		case "auth":
			if (account == null || !account[0].equals(password)) {
				return reply("Wrong e-mail or password", "");
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, email);
			return reply("Success", session);
		case "getUserData":
		case "putUserData":
			account = accounts.get(sessions.get(AvgServerXml.field(command, "session")));
			if (account == null) {
				return reply("Invalid session", "");
			}
			if (command.getTagName().equals("getUserData")) {
				return reply("Success", account[1]);
			}
			account[1] = AvgServerXml.field(command, "userData");
			return reply("Success", "");
		}
		return reply("Unknown command", "");
	}

	static String reply(String status, String body) throws IOException {
		return AvgServerXml.build("response", "status", status, "body", body);
	}
}
