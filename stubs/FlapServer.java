/*
 * Stand-in for the app's server, which can't be had here. A small HTTP server (JDK only) that
 * keeps its users in memory and computes its replies from the requests; the data files beside it
 * are served as they are. Run it from the project's root with `java stubs/FlapServer.java [port]`
 * (port 8088 by default); the tests and the start command start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class FlapServer {
    /** The default TOC: section ids and titles. */
    static final String[][] TOC = {{"flipboard", "Cover"}, {"news", "News"}, {"tech", "Technology"},
            {"science", "Science"}, {"sports", "Sports"}, {"travel", "Travel"}, {"food", "Food"}, {"music", "Music"}};
    static final int ITEMS_PER_SECTION = 25;

    static final class User {
        final int id;
        int revision = 1;
        final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();

        User(int id) {
            this.id = id;
        }
    }

    private final HttpServer http;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<byte[]> images = new ArrayList<>();

    private FlapServer(int port) throws IOException {
        newUser().accounts.put("photos", map("service", "photos", "userId", "alice", "name", "alice", "expired", true));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, map("success", false, "errormessage", e.toString()));
            }
        });
        http.start();
    }

    public static FlapServer start(int port) throws IOException {
        return new FlapServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port);
        System.out.println("FlapServer stand-in listening on http://localhost:" + port);
    }

    private User newUser() {
        User user = new User(users.size() + 1);
        users.put(user.id, user);
        return user;
    }

    /** The user that the request's userid names, or null. */
    private User user(Map<String, String> query) {
        try {
            return users.get(Integer.valueOf(query.getOrDefault("userid", "")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        switch (path) {
            case "/config.json":
            case "/services.json":
            case "/popularSearches.json":
                send(exchange, 200, Files.readAllBytes(Path.of("stubs", path.substring(1))));
                return;
            case "/v1/users/updateFeed":
                updateFeed(exchange, query, body);
                return;
            case "/v1/flipboard/uploadImage":
            case "/v1/social/imageURL":
                upload(exchange, query, body);
                return;
            case "/v1/social/user": {
                User user = users.get(Integer.valueOf(query.getOrDefault("id", "0")));
                if (user == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    reply(exchange, 200, map("account", map("service", "social", "userId", String.valueOf(user.id)),
                            "name", "user" + user.id, "fields", query.getOrDefault("fields", "name")));
                }
                return;
            }
            default:
        }
        User user = user(query);
        if (path.startsWith("/v1/images/")) {
            send(exchange, 200, images.get(Integer.parseInt(path.substring(11))));
        } else if (user == null) {
            send(exchange, path.startsWith("/v1/") ? 418 : 404, new byte[0]);
        } else if (path.equals("/v1/flipboard/userInfo")) {
            List<Object> pages = new ArrayList<>();
            for (int i = 0; i < TOC.length; i += 4) {
                List<Object> sections = new ArrayList<>();
                for (int j = i; j < Math.min(i + 4, TOC.length); j++) {
                    sections.add(map("sectionId", TOC[j][0], "title", TOC[j][1]));
                }
                pages.add(map("sections", sections));
            }
            reply(exchange, 200, map("success", true, "myServices", new ArrayList<>(user.accounts.values()),
                    "revision", user.revision, "state", map("data", map("tocSectionPages", pages))));
        } else if (path.equals("/v1/flipboard/loginService")) {
            String name = query.getOrDefault("username", "");
            if (name.isEmpty()) {
                reply(exchange, 200, map("success", false, "errormessage", "Please enter your user name"));
                return;
            }
            Map<String, Object> account = map("service", query.get("service"), "userId", name, "name", name, "expired", false);
            user.accounts.put(query.get("service"), account);
            user.revision++;
            reply(exchange, 200, map("success", true, "account", account));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /**
     * A stream of JSON values: the user's metadata, then per section a meta item, its items
     * from the page key's offset on, and an end-of-feed meta item with the next page key.
     */
    private void updateFeed(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String uid = query.getOrDefault("userid", "");
        boolean created = uid.isEmpty() || uid.equals("0");
        User user = created ? newUser() : user(query);
        if (user == null) {
            send(exchange, 418, new byte[0]);
            return;
        }
        if ("deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = inflate(body);
        }
        Set<String> held = new HashSet<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("item=")) {
                held.add(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        if (created) {
            metadata.put("userId", user.id);
        } else {
            List<Object> sections = new ArrayList<>();
            for (String[] entry : TOC) {
                sections.add(map("sectionId", entry[0], "title", entry[1]));
            }
            metadata.put("revisionInfo", map("revision", user.revision));
            metadata.put("accountState", new ArrayList<>(user.accounts.values()));
            metadata.put("sectionState", sections);
        }
        StringBuilder out = new StringBuilder();
        write(out, map("type", "userMetadata", "userMetadata", metadata)).append('\n');
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        int offset = Integer.parseInt(query.getOrDefault("pageKey", "0"));
        String cover = query.getOrDefault("coverSections", "");
        for (String id : query.getOrDefault("sections", "").split(",")) {
            write(out, map("type", "meta", "sectionId", id, "title", title(id))).append('\n');
            List<Map<String, Object>> items = items(id, cover);
            for (int i = offset; i < Math.min(offset + limit, items.size()); i++) {
                Map<String, Object> item = items.get(i);
                item.put("sectionId", id);
                if (held.contains(item.get("id") + "" + item.get("version"))) {
                    item = map("id", item.get("id"), "sectionId", id);
                }
                write(out, item).append('\n');
            }
            Map<String, Object> end = map("type", "meta", "sectionId", id, "endOfFeed", true);
            if (offset + limit < items.size()) {
                end.put("pageKey", String.valueOf(offset + limit));
            }
            write(out, end).append('\n');
        }
        send(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String title(String sectionId) {
        for (String[] entry : TOC) {
            if (entry[0].equals(sectionId)) {
                return entry[1];
            }
        }
        return sectionId;
    }

    /** A section's items; "flipboard" with cover sections is made of their first items. */
    private static List<Map<String, Object>> items(String sectionId, String cover) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (sectionId.equals("flipboard")) {
            for (String id : cover.split(",")) {
                if (!id.isEmpty() && !id.equals("flipboard")) {
                    items.add(items(id, "").get(0));
                }
            }
        }
        if (items.isEmpty()) {
            for (int n = 1; n <= ITEMS_PER_SECTION; n++) {
                items.add(map("type", "post", "id", sectionId + "-" + n, "version", 1, "title", title(sectionId) + " story " + n));
            }
        }
        return items;
    }

    /** Keeps an image body and replies with the URL that serves it back. */
    private void upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        if (body.length == 0) {
            reply(exchange, 200, map("success", false, "errormessage", "The image is empty"));
            return;
        }
        images.add(body);
        Map<String, Object> result = map("success", true, "result",
                "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/images/" + (images.size() - 1));
        if (query.containsKey("width")) {
            result.put("width", Integer.valueOf(query.get("width")));
            result.put("height", Integer.valueOf(query.get("height")));
        }
        reply(exchange, 200, result);
    }

    private static byte[] inflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished() && !inflater.needsInput()) {
                out.write(buffer, 0, inflater.inflate(buffer));
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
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

    private static void reply(HttpExchange exchange, int status, Map<String, Object> value) throws IOException {
        StringBuilder out = new StringBuilder();
        write(out, value);
        send(exchange, status, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every reply closes its connection, so no client keeps one to a server that has stopped. */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static StringBuilder write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(out, e.getKey());
                out.append(':');
                write(out, e.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object element : (List<?>) value) {
                out.append(separator);
                write(out, element);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        } else {
            out.append(value);
        }
        return out;
    }
}
