/*
 * Stand-in for the Fenrinia merchant web service, which can't be had here. A small working
 * server on this machine's loopback address: merchant accounts, deals, coupons and sessions,
 * loaded from fenrinia-data.json beside this folder and kept in memory while it runs.
 * The tests start it in-process; `mvn -q test-compile exec:java` runs it by itself.
 */
package fenrinia.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FenriniaServer {
	public static final int DEFAULT_PORT = 8086;
	public static final String DEFAULT_DATA = "stubs/server/fenrinia-data.json";
	private static final int PAGE_SIZE = 5;
	private static final String SESSION_COOKIE = "session";

	static class Merchant { String email, password; }
	static class Deal { long Id; String Merchant, LongTitle, ShortTitle, AvailabilityDate, ExpirationDate; }
	static class Coupon {
		long DealId;
		String Barcode, FenriniaCode, ShortDescription, ProductName, CustomerName, AvailableOn, UseBy, RedeemedOn, RefundedOn;
	}
	static class Data { List<Merchant> merchants; List<Deal> deals; List<Coupon> coupons; }
	static class LoginRequest { String email, password; }

	private final Gson gson = new Gson();
	private final Data data;
	private final Map<String, String> sessions = new HashMap<>(); // session id -> merchant's email
	private final HttpServer server;

	public FenriniaServer(int port, String dataFile) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			this.data = gson.fromJson(r, Data.class);
		}
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String merchant = sessionMerchant(ex);
		JsonObject reply;

		if (path.equals("/sign-in") && ex.getRequestMethod().equals("POST")) {
			reply = signIn(ex);
		} else if (merchant == null) {
			send(ex, 401, "{}");
			return;
		} else if (path.startsWith("/deals.json/")) {
			send(ex, 200, gson.toJson(deals(merchant, Integer.parseInt(tail(path)))));
			return;
		} else if (path.startsWith("/api/fenrinia-by-barcode/")) {
			reply = couponReply(find(merchant, tail(path), false));
		} else if (path.startsWith("/api/redeem/")) {
			reply = redeem(find(merchant, tail(path), false));
		} else if (path.startsWith("/api/unredeem/")) {
			reply = unredeem(find(merchant, tail(path), true));
		} else {
			send(ex, 404, "{}");
			return;
		}
		send(ex, 200, gson.toJson(reply));
	}

	private JsonObject signIn(HttpExchange ex) throws IOException {
		LoginRequest req = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), LoginRequest.class);
		if (req == null || isEmpty(req.email) || isEmpty(req.password)) {
			JsonObject msg = new JsonObject();
			msg.addProperty("ErrorMessage", "Please enter your email and password.");
			JsonArray msgs = new JsonArray();
			msgs.add(msg);
			JsonObject reply = result(false, null);
			reply.add("ErrorMessages", msgs);
			return reply;
		}
		for (Merchant m : data.merchants) {
			if (m.email.equalsIgnoreCase(req.email.trim()) && m.password.equals(req.password)) {
				String id = UUID.randomUUID().toString();
				sessions.put(id, m.email);
				ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
				return result(true, null);
			}
		}
		return result(false, "The email or password is incorrect.");
	}

	// Each Cookie header holds a saved Set-Cookie value: its first part names the session
	private String sessionMerchant(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) for (String cookie : cookies) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
			}
		}
		return null;
	}

	private JsonArray deals(String merchant, int page) {
		JsonArray items = new JsonArray();
		int index = 0;
		for (Deal d : data.deals) {
			if (!d.Merchant.equals(merchant)) continue;
			if (index++ / PAGE_SIZE != page - 1) continue;

			int purchased = 0, redeemed = 0, refunded = 0;
			for (Coupon c : data.coupons) {
				if (c.DealId != d.Id) continue;
				purchased++;
				if (c.RefundedOn != null) refunded++;
				else if (c.RedeemedOn != null) redeemed++;
			}
			JsonObject item = gson.toJsonTree(d).getAsJsonObject();
			item.remove("Merchant");
			item.addProperty("PurchaseCount", purchased);
			item.addProperty("RedemptionCount", redeemed);
			item.addProperty("AdjustmentCount", refunded);
			items.add(item);
		}
		return items;
	}

	// The merchant's coupon with this barcode, or with this Fenrinia code
	private Coupon find(String merchant, String key, boolean byCode) {
		for (Coupon c : data.coupons) {
			if (!key.equals(byCode ? c.FenriniaCode : c.Barcode)) continue;
			for (Deal d : data.deals) {
				if (d.Id == c.DealId && d.Merchant.equals(merchant)) return c;
			}
		}
		return null;
	}

	private JsonObject couponReply(Coupon c) {
		if (c == null) return result(false, "No Fenrinia matches this barcode.");
		JsonObject reply = gson.toJsonTree(c).getAsJsonObject();
		reply.remove("DealId");
		reply.addProperty("DealIdPath", "deals/" + c.DealId);
		reply.addProperty("Success", true);
		return reply;
	}

	private JsonObject redeem(Coupon c) {
		if (c == null) return result(false, "No Fenrinia matches this barcode.");
		if (c.RefundedOn != null) return result(false, "This Fenrinia was refunded and can't be redeemed.");
		if (c.RedeemedOn != null) return result(false, "This Fenrinia has already been redeemed.");
		c.RedeemedOn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
		return result(true, null);
	}

	private JsonObject unredeem(Coupon c) {
		if (c == null) return result(false, "No Fenrinia matches this code.");
		if (c.RefundedOn != null) return result(false, "This Fenrinia was refunded.");
		if (c.RedeemedOn == null) return result(false, "This Fenrinia has not been redeemed.");
		c.RedeemedOn = null;
		return result(true, null);
	}

	private static JsonObject result(boolean success, String errorMessage) {
		JsonObject reply = new JsonObject();
		reply.addProperty("Success", success);
		if (errorMessage != null) reply.addProperty("ErrorMessage", errorMessage);
		return reply;
	}

	private static String tail(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new FenriniaServer(port, args.length > 1 ? args[1] : DEFAULT_DATA).start();
		System.out.println("Fenrinia stand-in server on http://localhost:" + port);
	}
}
