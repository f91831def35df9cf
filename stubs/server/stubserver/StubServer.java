/*
 * Stand-in for the app maker's servers, which can't be had here: the coupon API (with the coupon
 * and shop images), the survey API and the Melbero API, in one small program on the JDK's
 * com.sun.net.httpserver, listening on loopback only. Its state lives in memory, seeded from
 * stub-data.txt beside it; it filters, counts and stores what it is sent. It prints one line per
 * request.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in server of the coupon, survey and Melbero APIs.
 */
public final class StubServer {

	/** One request as the server saw it. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final String body;
		public final String authorization;

		Request(String method, String path, Map<String, String> params, String body, String authorization) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
			this.authorization = authorization;
		}

		public JsonObject json() {
			return JsonParser.parseString(body).getAsJsonObject();
		}
	}

	private static final String MELBERO = "/sdk/0.9.1/";
	private static final double FENCE_RANGE_METERS = 5000;

	private HttpServer server;
	private final int port;
	private final String baseUrl;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, List<Map<String, String>>> data = new HashMap<String, List<Map<String, String>>>();
	/** Melbero users by authorization code. */
	private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();

	private StubServer(int port) throws IOException {
		listen(port);
		this.port = server.getAddress().getPort();
		baseUrl = "http://127.0.0.1:" + this.port;
		reset();
	}

	private void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Starts the server on the port (0: a free one). */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** Stops listening; the state is kept. */
	public void stop() {
		server.stop(0);
	}

	/** Listens again on the same port, with the state it had. */
	public void restart() throws IOException {
		listen(port);
	}

	/** Forgets every request and user and reloads the data file. */
	public synchronized void reset() throws IOException {
		requests.clear();
		users.clear();
		data.clear();
		InputStream in = StubServer.class.getResourceAsStream("stub-data.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Map<String, String> record = null;
		for (String line; (line = reader.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[")) {
				record = new LinkedHashMap<String, String>();
				data.computeIfAbsent(line.substring(1, line.length() - 1), k -> new ArrayList<Map<String, String>>()).add(record);
			} else {
				int eq = line.indexOf('=');
				record.put(line.substring(0, eq), line.substring(eq + 1).replace("${base}", baseUrl));
			}
		}
		reader.close();
	}

	/** The requests made to a path, oldest first. */
	public List<Request> requests(String path) {
		List<Request> list = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(path)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/** How many requests came in since the last reset. */
	public int requestCount() {
		return requests.size();
	}

	/** The shop record with the id, as the server holds it now. */
	public synchronized Map<String, String> shop(String id) {
		for (Map<String, String> shop : data.get("shop")) {
			if (shop.get("id").equals(id)) {
				return new LinkedHashMap<String, String>(shop);
			}
		}
		return null;
	}

	/** The Melbero users, each with its tracking id, profile, device token and what it posted. */
	public synchronized List<JsonObject> users() {
		return new ArrayList<JsonObject>(users.values());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("stub " + method + " " + path + " " + (query != null ? query : body));
		Map<String, String> params = parseForm(query);
		Request request = new Request(method, path, params, body, exchange.getRequestHeaders().getFirst("Authorization"));
		requests.add(request);

		int status = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] reply;
		synchronized (this) {
			if (path.startsWith("/img/")) {
				type = "image/png";
				reply = image(path);
			} else if (path.startsWith("/api/")) {
				if (path.equals("/api/coupon") || path.equals("/api/category") || path.equals("/api/area")) {
					type = "text/xml; charset=UTF-8";
				}
				String text = couponApi(path, "POST".equals(method) ? parseForm(body) : params);
				if (text == null) {
					status = 404;
					text = "not found";
				}
				reply = text.getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith(MELBERO)) {
				type = "application/json; charset=UTF-8";
				String apiKey = exchange.getRequestHeaders().getFirst("MelberoClientKey");
				JsonObject user = request.authorization == null ? null : users.get(request.authorization.replaceFirst("^code=", ""));
				String endpoint = path.substring(MELBERO.length());
				JsonElement json;
				if (apiKey == null || apiKey.isEmpty()) {
					status = 403;
					json = error("no client key");
				} else if (endpoint.equals("user/create")) {
					json = createUser();
				} else if (user == null) {
					status = 401;
					json = error("unauthorized");
				} else {
					json = melberoApi(endpoint, params, body, user);
					if (json == null) {
						status = 404;
						json = error("not found");
					}
				}
				reply = json.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				reply = "not found".getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	private static JsonObject error(String message) {
		JsonObject json = new JsonObject();
		json.addProperty("error", message);
		return json;
	}

	/** A small plain PNG whose colour follows its name. */
	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = path.hashCode() & 0xffffff;
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- coupon and survey APIs

	private String couponApi(String path, Map<String, String> p) {
		switch (path) {
			case "/api/coupon":
				return toXml("coupons", "coupon", findShops(p));
			case "/api/category":
				return toXml("categories", "category", data.get("category"));
			case "/api/area":
				return toXml("areas", "area", data.get("area"));
			case "/api/couponRegist":
				return String.valueOf(regist(p));
			case "/api/shopLog":
				return shop(p.get("shop")) != null ? "0" : "-2";
			case "/api/deviceInstall":
				return isEmpty(p.get("deviceId")) || isEmpty(p.get("deviceType")) ? "-2" : "0";
			case "/api/couponCall": {
				String couponId = p.get("couponId");
				String shopId = p.get("shopId");
				// A coupon id starts with the seven characters of its shop's id.
				return couponId != null && shopId != null && shopId.length() == 7 && couponId.startsWith(shopId) ? "0" : "-3";
			}
			case "/api/questionnaireRegist":
				for (String key : Arrays.asList("appType", "q1", "q2", "q3", "q4", "q5", "deviceId")) {
					if (isEmpty(p.get(key))) {
						return "1";
					}
				}
				return "0";
			default:
				return null;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private List<Map<String, String>> findShops(Map<String, String> p) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		List<String> categories = p.containsKey("categories") ? Arrays.asList(p.get("categories").split("_")) : null;
		for (Map<String, String> shop : data.get("shop")) {
			double lat = Double.parseDouble(shop.get("lat"));
			double lon = Double.parseDouble(shop.get("lon"));
			if (p.containsKey("shopid") && !p.get("shopid").equals(shop.get("id"))) {
				continue;
			}
			if (p.containsKey("freeword") && !matches(shop, p.get("freeword"))) {
				continue;
			}
			if (p.containsKey("north") && (lat > Double.parseDouble(p.get("north")) || lat < Double.parseDouble(p.get("south"))
					|| lon > Double.parseDouble(p.get("east")) || lon < Double.parseDouble(p.get("west")))) {
				continue;
			}
			if (categories != null && !categories.contains(shop.get("categoryId"))) {
				continue;
			}
			found.add(shop);
		}
		return found;
	}

	private static boolean matches(Map<String, String> shop, String word) {
		for (String field : Arrays.asList("name", "name2", "couponTitle", "couponTitle2")) {
			String value = shop.get(field);
			if (value != null && value.contains(word)) {
				return true;
			}
		}
		return false;
	}

	/** Takes one coupon (0, or -1 when none remain) or, with release=1, gives one back. */
	private int regist(Map<String, String> p) {
		for (Map<String, String> shop : data.get("shop")) {
			if (shop.get("id").equals(p.get("shop")) && shop.get("couponId").equals(p.get("coupon"))) {
				int remain = Integer.parseInt(shop.get("couponRemainCount"));
				if ("1".equals(p.get("release"))) {
					shop.put("couponRemainCount", String.valueOf(remain + 1));
					return 0;
				}
				if (remain <= 0) {
					return -1;
				}
				shop.put("couponRemainCount", String.valueOf(remain - 1));
				shop.put("couponDownloadCount", String.valueOf(Integer.parseInt(shop.get("couponDownloadCount")) + 1));
				return 0;
			}
		}
		return -2;
	}

	private static String toXml(String root, String item, List<Map<String, String>> records) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root).append(">\n");
		for (Map<String, String> record : records) {
			sb.append("<").append(item).append(">");
			for (Map.Entry<String, String> e : record.entrySet()) {
				sb.append("<").append(e.getKey()).append(">").append(escape(e.getValue())).append("</").append(e.getKey()).append(">");
			}
			sb.append("</").append(item).append(">\n");
		}
		return sb.append("</").append(root).append(">\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- Melbero API

	private JsonObject createUser() {
		String code = UUID.randomUUID().toString();
		JsonObject user = new JsonObject();
		user.addProperty("tracking_id", UUID.randomUUID().toString());
		user.add("profile", new JsonObject());
		users.put(code, user);
		JsonObject reply = new JsonObject();
		reply.addProperty("tracking_id", user.get("tracking_id").getAsString());
		reply.addProperty("authorization_code", code);
		return reply;
	}

	private JsonElement melberoApi(String endpoint, Map<String, String> p, String body, JsonObject user) {
		JsonObject ok = new JsonObject();
		switch (endpoint) {
			case "program/fence":
				return fences(Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
			case "zone/wifi_ap/ssid": {
				JsonArray list = new JsonArray();
				for (Map<String, String> ssid : data.get("wifi_ssid")) {
					JsonObject json = new JsonObject();
					json.addProperty("ssid", ssid.get("ssid"));
					json.addProperty("send_reports", Boolean.parseBoolean(ssid.get("send_reports")));
					list.add(json);
				}
				return list;
			}
			case "zone/wifi_ap/levels": {
				JsonArray list = new JsonArray();
				for (JsonElement asked : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("wifi_aps")) {
					for (Map<String, String> ap : data.get("wifi_ap")) {
						if (ap.get("bssid").equals(asked.getAsJsonObject().get("bssid").getAsString())) {
							JsonObject json = new JsonObject();
							json.addProperty("ssid", ap.get("ssid"));
							json.addProperty("bssid", ap.get("bssid"));
							json.addProperty("level", Integer.parseInt(ap.get("level")));
							json.addProperty("level_for_sensor", Integer.parseInt(ap.get("level_for_sensor")));
							json.addProperty("bg_time_limit", Long.parseLong(ap.get("bg_time_limit")));
							json.addProperty("send_sensor_reports", Boolean.parseBoolean(ap.get("send_sensor_reports")));
							list.add(json);
						}
					}
				}
				return list;
			}
			case "session/token":
				user.addProperty("device_token", JsonParser.parseString(body).getAsJsonObject().get("device_token").getAsString());
				return ok;
			case "profile/update":
				for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
					user.getAsJsonObject("profile").add(e.getKey(), e.getValue());
				}
				return ok;
			case "user/id/set":
				user.addProperty("tracking_id", JsonParser.parseString(body).getAsJsonObject().get("tracking_id").getAsString());
				return ok;
			case "data/sensor":
			case "data/signal":
			case "zone/offline/activities":
			case "operations/activities": {
				if (!user.has(endpoint)) {
					user.add(endpoint, new JsonArray());
				}
				user.getAsJsonArray(endpoint).add(JsonParser.parseString(body));
				return ok;
			}
			default:
				return null;
		}
	}

	private JsonArray fences(double latitude, double longitude) {
		JsonArray list = new JsonArray();
		long now = System.currentTimeMillis() / 1000;
		for (Map<String, String> fence : data.get("fence")) {
			double lat = Double.parseDouble(fence.get("latitude"));
			double lon = Double.parseDouble(fence.get("longitude"));
			if (distance(latitude, longitude, lat, lon) > FENCE_RANGE_METERS) {
				continue;
			}
			JsonObject json = new JsonObject();
			json.addProperty("id", Long.parseLong(fence.get("id")));
			json.addProperty("latitude", lat);
			json.addProperty("longitude", lon);
			json.addProperty("radius", Float.parseFloat(fence.get("radius")));
			json.addProperty("notification_id", fence.get("notification_id"));
			json.addProperty("alert", fence.get("alert"));
			JsonObject place = new JsonObject();
			place.addProperty("id", Long.parseLong(fence.get("place_id")));
			place.addProperty("name", fence.get("place_name"));
			json.add("place", place);
			JsonObject program = new JsonObject();
			program.addProperty("id", Long.parseLong(fence.get("program_id")));
			program.addProperty("name", fence.get("program_name"));
			program.addProperty("expires_at", now + Long.parseLong(fence.get("expires_in")));
			json.add("program", program);
			json.add("custom_data", new Gson().fromJson(fence.get("custom_data"), JsonObject.class));
			list.add(json);
		}
		return list;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
