// Stand-in for the two web services the plugins call, on this machine: Yahoo's currency quote page
// (POST http://quote.yahoo.com/m5, for CurrencyConverterPlugin) and Box's OAuth2 token service
// (POST https://api.box.com/oauth2/token, for JWTBoxPlugin). Reached through stubs/hosts and the self-signed
// certificate for api.box.com in stubs/api.box.com.p12. Usage: WebServicesStandIn CLIENT_ID CLIENT_SECRET

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServicesStandIn {
	public static final String TOKEN_URL = "https://api.box.com/oauth2/token";
	public static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	/** Units of each currency that one US dollar buys. */
	private static final Map<String, BigDecimal> PER_USD = new HashMap<String, BigDecimal>();

	static {
		// The rates come from this fixed table of ten currencies, unlike a real quote service,
		// which gives live market rates.
		String[][] rates = {{"USD", "1"}, {"EUR", "0.92"}, {"GBP", "0.79"}, {"JPY", "151.50"}, {"CAD", "1.36"},
				{"AUD", "1.52"}, {"CHF", "0.88"}, {"INR", "83.30"}, {"CNY", "7.24"}, {"MXN", "17.05"}};
		for (String[] rate : rates) {
			PER_USD.put(rate[0], new BigDecimal(rate[1]));
		}
	}

	private final String clientId;
	private final String clientSecret;
	private final HttpServer http;
	private final HttpsServer https;

	public WebServicesStandIn(String clientId, String clientSecret, File keyStore, char[] password) throws Exception {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/m5", this::quote);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/oauth2/token", this::token);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: WebServicesStandIn CLIENT_ID CLIENT_SECRET");
			System.exit(2);
		}
		new WebServicesStandIn(args[0], args[1], new File("stubs/api.box.com.p12"), "changeit".toCharArray()).start();
		System.out.println("Serving POST http://quote.yahoo.com/m5 and POST " + TOKEN_URL + " on 127.0.0.1");
	}

	public void start() {
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The quote page: the rate from s to t and the amount a converted, in the table the plugin reads. */
	private void quote(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		BigDecimal from = PER_USD.get(form.get("s"));
		BigDecimal to = PER_USD.get(form.get("t"));
		String page;
		try {
			if (from == null || to == null) {
				throw new NumberFormatException("no quote for " + form.get("s") + " to " + form.get("t"));
			}
			BigDecimal rate = to.divide(from, 4, RoundingMode.HALF_UP);
			BigDecimal converted = new BigDecimal(form.get("a")).multiply(rate).setScale(2, RoundingMode.HALF_UP);
			page = "<html><body><h2>Currency Conversion</h2>\n<table border=1 cellpadding=2 cellspacing=0><tr><th>Rate</th><th>"
					+ form.get("t") + "</th></tr>\n<tr><td>" + String.format("%,.4f", rate) + "</td><td><b>"
					+ String.format("%,.2f", converted) + "</b></td></tr></table>\n</body></html>";
		} catch (RuntimeException e) {
			page = "<html><body><p>" + e.getMessage() + "</p></body></html>";
		}
		send(exchange, 200, "text/html", page);
	}

	/** Grants an access token for a JWT bearer assertion of this client. */
	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String error = null;
		if (!JWT_BEARER.equals(form.get("grant_type"))) {
			error = "unsupported_grant_type";
		} else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
			error = "invalid_client";
		} else if (!validAssertion(form.get("assertion"))) {
			error = "invalid_grant";
		}
		JsonObject answer = new JsonObject();
		if (error != null) {
			answer.addProperty("error", error);
		} else {
			answer.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
			answer.addProperty("expires_in", 3600);
			answer.addProperty("token_type", "bearer");
		}
		send(exchange, error != null ? 400 : 200, "application/json", answer.toString());
	}

	/** A signed JWT whose claims name this client, the token URL and an enterprise, and that has not expired. */
	private boolean validAssertion(String assertion) {
		try {
			String[] parts = assertion.split("\\.");
			// Only the presence of a third part is checked, and the signature is never verified.
			// Box, by contrast, verifies the assertion's signature with the public key registered
			// for the app.
			if (parts.length != 3 || parts[2].isEmpty()) {
				return false;
			}
			Base64.Decoder decoder = Base64.getUrlDecoder();
			JsonObject header = new Gson().fromJson(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8), JsonObject.class);
			JsonObject claims = new Gson().fromJson(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
			long now = System.currentTimeMillis() / 1000;
			return header.get("alg").getAsString().startsWith("RS")
					&& clientId.equals(claims.get("iss").getAsString())
					&& TOKEN_URL.equals(claims.get("aud").getAsString())
					&& "enterprise".equals(claims.get("box_sub_type").getAsString())
					&& !claims.get("sub").getAsString().isEmpty()
					&& !claims.get("jti").getAsString().isEmpty()
					&& claims.get("exp").getAsLong() > now && claims.get("exp").getAsLong() <= now + 120;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
