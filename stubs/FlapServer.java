/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server (JDK only) that
 * keeps its users in memory and computes its replies from the requests; the data files beside it
 * are served as they are. Run it from the project's root with `java stubs/FlapServer.java [port]`
 * (default 8088); the tests and the start command start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

public final class FlapServer {
	/** The default TOC: section ids and titles. */
	static final String[][] TOC = {{"flipboard", "Cover"}, {"news", "News"}, {"tech", "Technology"}, {"science", "Science"},
			{"sports", "Sports"}, {"travel", "Travel"}, {"food", "Food"}, {"music", "Music"}};

	static final class User {
		final int id;
		int revision = 1;
		final Map<String, Object> accounts = new LinkedHashMap<>();

		User(int id) {
			this.id = id;
		}
	}

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final List<byte[]> images = new ArrayList<>();

	private FlapServer(int port) throws IOException {
		newUser().accounts.put("photos", map("service", "photos", "userId", "alice", "name", "alice", "expired", true));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static FlapServer start(int port) throws IOException {
		return new FlapServer(port);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		start(port);
		System.out.println("FlapServer stand-in on http://localhost:" + port);
	}

	private User newUser() {
		User user = new User(users.size() + 1);
		users.put(user.id, user);
		return user;
	}

	private User user(String id) {
		try {
			return users.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String uid = query.getOrDefault("userid", "");
		User user = user(uid);
		if (path.matches("/\\w+\\.json")) {
			send(exchange, 200, Files.readAllBytes(Path.of("stubs", path)));
		} else if (path.startsWith("/v1/images/")) {
			send(exchange, 200, images.get(Integer.parseInt(path.substring(11))));
		} else if (path.equals("/v1/social/user")) {
			User profile = user(query.getOrDefault("id", ""));
			if (profile == null) {
				send(exchange, 404, new byte[0]);
			} else {
				reply(exchange, map("account", map("service", "social", "userId", String.valueOf(profile.id)),
						"name", "user" + profile.id, "fields", query.getOrDefault("fields", "name")));
			}
		} else if (path.endsWith("/uploadImage") || path.endsWith("/imageURL")) {
			if (body.length == 0) {
				reply(exchange, map("success", false, "errormessage", "The image is empty"));
				return;
			}
			images.add(body);
			Map<String, Object> result = map("success", true, "result",
					"http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/images/" + (images.size() - 1));
			if (query.containsKey("width")) {
				result.put("width", Integer.valueOf(query.get("width")));
				result.put("height", Integer.valueOf(query.get("height")));
			}
			reply(exchange, result);
		} else if (path.equals("/v1/users/updateFeed") && (uid.isEmpty() || uid.equals("0"))) {
			updateFeed(exchange, query, body, newUser(), true);
		} else if (user == null) {
			send(exchange, 418, new byte[0]);
		} else if (path.equals("/v1/users/updateFeed")) {
			updateFeed(exchange, query, body, user, false);
		} else if (path.equals("/v1/flipboard/userInfo")) {
			List<Object> pages = new ArrayList<>();
			for (int i = 0; i < TOC.length; i += 4) {
				pages.add(map("sections", toc().subList(i, Math.min(i + 4, TOC.length))));
			}
			reply(exchange, map("success", true, "myServices", new ArrayList<>(user.accounts.values()), "revision", user.revision,
					"state", map("data", map("tocSectionPages", pages))));
		} else if (path.equals("/v1/flipboard/loginService")) {
			String name = query.getOrDefault("username", "");
			if (name.isEmpty()) {
				reply(exchange, map("success", false, "errormessage", "Please enter your user name"));
				return;
			}
			Object account = map("service", query.get("service"), "userId", name, "name", name, "expired", false);
			user.accounts.put(query.get("service"), account);
			user.revision++;
			reply(exchange, map("success", true, "account", account));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	/**
	 * A stream of JSON values: the user's metadata, then per section a meta item, its items from
	 * the page key's offset on (abbreviated when the body held their key), and an end-of-feed
	 * meta item with the next page key.
	 */
	private void updateFeed(HttpExchange exchange, Map<String, String> query, byte[] body, User user, boolean created) throws IOException {
		if ("deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		List<String> held = new ArrayList<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			held.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		}
		StringBuilder out = new StringBuilder();
		write(out, map("type", "userMetadata", "userMetadata", created ? map("userId", user.id) : map("revisionInfo",
				map("revision", user.revision), "accountState", new ArrayList<>(user.accounts.values()), "sectionState", toc())));
		int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
		int offset = Integer.parseInt(query.getOrDefault("pageKey", "0"));
		for (String id : query.getOrDefault("sections", "").split(",")) {
			write(out, map("type", "meta", "sectionId", id, "title", title(id)));
			List<Map<String, Object>> items = items(id, query.getOrDefault("coverSections", ""));
			for (int i = offset; i < Math.min(offset + limit, items.size()); i++) {
				Map<String, Object> item = items.get(i);
				item.put("sectionId", id);
				write(out, held.contains(item.get("id") + "" + item.get("version")) ? map("id", item.get("id"), "sectionId", id) : item);
			}
			Map<String, Object> end = map("type", "meta", "sectionId", id, "endOfFeed", true);
			if (offset + limit < items.size()) {
				end.put("pageKey", String.valueOf(offset + limit));
			}
			write(out, end);
		}
		send(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static List<Object> toc() {
		List<Object> sections = new ArrayList<>();
		for (String[] entry : TOC) {
			sections.add(map("sectionId", entry[0], "title", entry[1]));
		}
		return sections;
	}

	private static String title(String sectionId) {
		for (String[] entry : TOC) {
			if (entry[0].equals(sectionId)) {
				return entry[1];
			}
		}
		return sectionId;
	}

	/** 25 items of version 1; "flipboard" with cover sections is made of their first items. */
	private static List<Map<String, Object>> items(String sectionId, String coverSections) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (String id : sectionId.equals("flipboard") ? coverSections.split(",") : new String[0]) {
			if (!id.isEmpty() && !id.equals("flipboard")) {
				items.add(items(id, "").get(0));
			}
		}
		if (items.isEmpty()) {
			for (int n = 1; n <= 25; n++) {
				items.add(map("type", "post", "id", sectionId + "-" + n, "version", 1, "title", title(sectionId) + " story " + n));
			}
		}
		return items;
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static void reply(HttpExchange exchange, Map<String, Object> value) throws IOException {
		StringBuilder out = new StringBuilder();
		write(out, value);
		send(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Each reply closes its connection, so no client keeps one to a stopped server. */
	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Writes a value as JSON and a line break. */
	private static void write(StringBuilder out, Object value) {
		json(out, value);
		out.append('\n');
	}

	private static void json(StringBuilder out, Object value) {
		if (value instanceof Map || value instanceof List) {
			boolean isMap = value instanceof Map;
			out.append(isMap ? '{' : '[');
			int i = 0;
			for (Object element : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
				out.append(i++ > 0 ? "," : "");
				if (isMap) {
					json(out, ((Map.Entry<?, ?>) element).getKey());
					out.append(':');
					element = ((Map.Entry<?, ?>) element).getValue();
				}
				json(out, element);
			}
			out.append(isMap ? '}' : ']');
		} else if (value instanceof String) {
			out.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		} else {
			out.append(value);
		}
	}
}
