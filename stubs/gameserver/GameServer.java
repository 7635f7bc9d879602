/*
 * Serves a Parse-style REST API on the JDK HTTP server. handle parses and logs each request, then
 * route dispatches on the path under /parse/ to in-memory maps of objects, keyed by class and then
 * by objectId. Every access to those maps goes through synchronized methods, and put and get let a
 * test seed and read objects directly.
 */
package gameserver;

import com.parse.ParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the game's server (a Parse Server) on 127.0.0.1: it keeps objects of any class in
 * memory and answers what the Parse Android SDK sends: find (where with equality and $gt, keys,
 * limit), get by id, create, update, delete, sign-up, log-in and log-out.
 */
public class GameServer {
    private final HttpServer http;
    private final Map<String, Map<String, JSONObject>> classes = new LinkedHashMap<>();
    /** Each request as "METHOD path body", for a test to read. */
    public final List<String> requests = new ArrayList<>();

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/parse/", this::handle);
        http.start();
    }

    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    /** Stores an object, with its objectId, createdAt and updatedAt when given; returns its id. */
    public synchronized String put(String className, JSONObject fields) throws JSONException {
        JSONObject object = new JSONObject(fields.toString());
        String now = iso(new Date());
        if (!object.has("objectId")) {
            object.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
        }
        if (!object.has("createdAt")) {
            object.put("createdAt", now);
        }
        if (!object.has("updatedAt")) {
            object.put("updatedAt", object.getString("createdAt"));
        }
        objects(className).put(object.getString("objectId"), object);
        return object.getString("objectId");
    }

    /** A copy of the stored object, or null. */
    public synchronized JSONObject get(String className, String objectId) throws JSONException {
        JSONObject object = objects(className).get(objectId);
        return object == null ? null : new JSONObject(object.toString());
    }

    private Map<String, JSONObject> objects(String className) {
        Map<String, JSONObject> objects = classes.get(className);
        if (objects == null) {
            objects = new LinkedHashMap<>();
            classes.put(className, objects);
        }
        return objects;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply;
        try {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String method = exchange.getRequestMethod();
            if (body.has("_method")) {
                method = (String) body.remove("_method");
            }
            String path = exchange.getRequestURI().getPath().substring("/parse/".length());
            synchronized (this) {
                requests.add(method + " /" + path + " " + body);
            }
            String[] parts = path.split("/");
            Object[] answer = route(method, parts, body);
            status = (Integer) answer[0];
            reply = (JSONObject) answer[1];
        } catch (Exception err) {
            status = 400;
            reply = error(ParseException.INVALID_JSON, String.valueOf(err));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized Object[] route(String method, String[] parts, JSONObject body) throws JSONException {
        if (parts[0].equals("classes") && parts.length == 2) {
            if (method.equals("GET")) {
                return reply(200, new JSONObject().put("results", new JSONArray(find(parts[1], body))));
            }
            return parts[1].equals("_User") ? signUp(body) : reply(201, created(parts[1], body));
        }
        if (parts[0].equals("classes") && parts.length == 3) {
            JSONObject object = objects(parts[1]).get(parts[2]);
            if (object == null) {
                return reply(404, error(ParseException.OBJECT_NOT_FOUND, "Object not found."));
            }
            switch (method) {
                case "GET":
                    return reply(200, visible(object, null));
                case "PUT":
                    // Values are stored as sent, so a Parse operation such as {"__op":"Increment"}
                    // is kept as that object instead of being applied as Parse Server would apply
                    // it. No session or ACL is checked before the change.
                    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        object.put(key, body.get(key));
                    }
                    object.put("updatedAt", iso(new Date()));
                    return reply(200, new JSONObject().put("updatedAt", object.get("updatedAt")));
                case "DELETE":
                    objects(parts[1]).remove(parts[2]);
                    return reply(200, new JSONObject());
            }
        }
        if (parts[0].equals("login")) {
            for (JSONObject user : objects("_User").values()) {
                if (user.optString("username").equals(body.optString("username"))
                        && user.optString("password").equals(body.optString("password"))) {
                    // The session token is made fresh and kept nowhere, so later requests are
                    // never checked against it, unlike on Parse Server.
                    return reply(200, visible(user, null).put("sessionToken", "r:" + UUID.randomUUID()));
                }
            }
            return reply(404, error(ParseException.OBJECT_NOT_FOUND, "Invalid username/password."));
        }
        if (parts[0].equals("logout")) {
            return reply(200, new JSONObject());
        }
        return reply(404, error(ParseException.OPERATION_FORBIDDEN, "Not supported here: " + method + " " + String.join("/", parts)));
    }

    private Object[] signUp(JSONObject body) throws JSONException {
        for (JSONObject user : objects("_User").values()) {
            if (user.optString("username").equals(body.optString("username"))) {
                return reply(400, error(ParseException.USERNAME_TAKEN, "Account already exists for this username."));
            }
        }
        return reply(201, created("_User", body).put("sessionToken", "r:" + UUID.randomUUID()));
    }

    private JSONObject created(String className, JSONObject body) throws JSONException {
        body.remove("objectId");
        body.remove("createdAt");
        body.remove("updatedAt");
        JSONObject object = objects(className).get(put(className, body));
        return new JSONObject().put("objectId", object.get("objectId")).put("createdAt", object.get("createdAt"));
    }

    private List<JSONObject> find(String className, JSONObject body) throws JSONException {
        JSONObject where = new JSONObject(body.optString("where", "{}"));
        List<String> keys = body.has("keys") ? Arrays.asList(body.getString("keys").split(",")) : null;
        // Other find parameters such as order, skip and count are not read here, and results come
        // in insertion order.
        int limit = Integer.parseInt(body.optString("limit", "100"));
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject object : objects(className).values()) {
            if (results.size() < limit && matches(object, where)) {
                results.add(visible(object, keys));
            }
        }
        return results;
    }

    private static boolean matches(JSONObject object, JSONObject where) throws JSONException {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object condition = where.get(key);
            Object value = object.opt(key);
            // Only $gt is read from an operator object. Any other operator, such as $lt or $in,
            // falls through to the equality test below, which compares against the object's text,
            // whereas Parse Server would apply the operator.
            if (condition instanceof JSONObject && ((JSONObject) condition).has("$gt")) {
                if (value == null || compare(value, ((JSONObject) condition).get("$gt")) <= 0) {
                    return false;
                }
            } else if (value == null || compare(value, condition) != 0) {
                return false;
            }
        }
        return true;
    }

    // Numbers by value; dates ({"__type":"Date"} or ISO text) and text by their text
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return plain(a).compareTo(plain(b));
    }

    private static String plain(Object value) {
        if (value instanceof JSONObject && ((JSONObject) value).has("iso")) {
            return ((JSONObject) value).optString("iso");
        }
        return String.valueOf(value);
    }

    private static JSONObject visible(JSONObject object, List<String> keys) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            boolean always = key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt");
            if (!key.equals("password") && (always || keys == null || keys.contains(key))) {
                copy.put(key, object.get(key));
            }
        }
        return copy;
    }

    private static Object[] reply(int status, JSONObject body) {
        return new Object[] {status, body};
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("error", message);
        } catch (JSONException err) {
            throw new IllegalStateException(err);
        }
    }

    public static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
