/*
 * Stand-in for the tasks web service that agenda.TasksClient calls (its REST paths under
 * tasks/v1/): task lists - list (paged), insert, get, update, delete - and tasks - list with
 * updatedMin, showDeleted, showHidden, showCompleted, maxResults and pageToken, insert, update,
 * delete (which marks the task deleted). Lists and tasks are kept in memory as JSON with ids,
 * selfLinks pointing at this server, etags and `updated` times that grow with every change.
 * A local HTTP server on 127.0.0.1 and a free port: start() it, give getRootUrl() to the client
 * as its root URL, stop() it. A call must carry a bearer token (any is accepted); while refuse(true)
 * is in force, as after the user revoked the app's access, every call is answered 401.
 */
package host;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class TasksServer {
    private final HttpServer server;
    private final Map<String, JsonObject> lists = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> tasks = new HashMap<>();
    private long lastChange;
    private long created;
    private boolean refusing;

    private TasksServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    public static TasksServer start() throws IOException {
        return new TasksServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    /** The root URL for the client, e.g. "http://127.0.0.1:40123/" (paths start with tasks/v1/). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void refuse(boolean refuse) {
        refusing = refuse;
    }

    /** An HTTP error answer. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (refusing || authorization == null || !authorization.startsWith("Bearer "))
                throw new Failure(401, "Invalid Credentials");
            List<String> path = Arrays.asList(exchange.getRequestURI().getPath().split("/"));
            if (path.size() < 4 || !path.get(1).equals("tasks") || !path.get(2).equals("v1"))
                throw new Failure(404, "Not Found");
            answer = route(exchange.getRequestMethod(), path.subList(3, path.size()),
                    query(exchange.getRequestURI().getRawQuery()), body(exchange));
            if (answer == null)
                status = 204;
        } catch (Failure failure) {
            status = failure.status;
            answer = error(status, failure.getMessage());
        } catch (RuntimeException bad) {
            status = 400;
            answer = error(status, String.valueOf(bad));
        }
        byte[] bytes = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes != null)
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        exchange.close();
    }

    private JsonObject route(String method, List<String> path, Map<String, String> query, JsonObject body) {
        String key = method + " " + (path.get(0).equals("users") ? "" : "lists/") + path.size();
        if (path.get(0).equals("users") && path.size() >= 3 && path.get(1).equals("@me") && path.get(2).equals("lists")) {
            switch (key) {
                case "GET 3": return page(new ArrayList<>(lists.values()), query, 1000, "tasks#taskLists");
                case "POST 3": return insertList(body);
                case "GET 4": return found(lists.get(path.get(3)));
                case "PUT 4": return updateList(path.get(3), body);
                case "DELETE 4":
                    found(lists.remove(path.get(3)));
                    tasks.remove(path.get(3));
                    return null;
            }
        } else if (path.get(0).equals("lists") && path.size() >= 3 && path.get(2).equals("tasks")) {
            Map<String, JsonObject> list = found(tasks.get(path.get(1)));
            switch (key) {
                case "GET lists/3": return listTasks(list, query);
                case "POST lists/3": return insertTask(path.get(1), list, body, query.get("parent"));
                case "PUT lists/4": return updateTask(path.get(1), list, path.get(3), body);
                case "DELETE lists/4":
                    stamp(found(list.get(path.get(3))), "tasks#task", null).addProperty("deleted", true);
                    return null;
            }
        }
        throw new Failure(404, method + " " + String.join("/", path) + " is not served here");
    }

    private JsonObject insertList(JsonObject body) {
        String id = "list" + (++created);
        body.addProperty("id", id);
        lists.put(id, stamp(body, "tasks#taskList", "tasks/v1/users/@me/lists/" + id));
        tasks.put(id, new LinkedHashMap<>());
        return body;
    }

    private JsonObject updateList(String id, JsonObject body) {
        found(lists.get(id));
        body.addProperty("id", id);
        lists.put(id, stamp(body, "tasks#taskList", "tasks/v1/users/@me/lists/" + id));
        return body;
    }

    private JsonObject listTasks(Map<String, JsonObject> list, Map<String, String> query) {
        long updatedMin = query.containsKey("updatedMin") ? DateTime.parseRfc3339(query.get("updatedMin")).getValue()
                : Long.MIN_VALUE;
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject task : list.values()) {
            if (DateTime.parseRfc3339(task.get("updated").getAsString()).getValue() >= updatedMin
                    && (flag(query, "showDeleted", false) || !flag(task, "deleted"))
                    && (flag(query, "showHidden", false) || !flag(task, "hidden"))
                    && (flag(query, "showCompleted", true) || !"completed".equals(text(task, "status"))))
                shown.add(task);
        }
        shown.sort(Comparator.comparing(task -> text(task, "position")));
        return page(shown, query, 20, "tasks#tasks");
    }

    /** A new task goes first in its list, as the service puts it. */
    private JsonObject insertTask(String listId, Map<String, JsonObject> list, JsonObject body, String parent) {
        String id = "task" + (++created);
        body.addProperty("id", id);
        if (parent != null)
            body.addProperty("parent", parent);
        body.addProperty("position", String.format("%020d", 1_000_000_000_000L - created));
        list.put(id, completion(stamp(body, "tasks#task", "tasks/v1/lists/" + listId + "/tasks/" + id)));
        return body;
    }

    /** Replaces the task's fields; id, position and parent stay the service's. */
    private JsonObject updateTask(String listId, Map<String, JsonObject> list, String id, JsonObject body) {
        JsonObject old = found(list.get(id));
        body.addProperty("id", id);
        body.add("position", old.get("position"));
        body.remove("parent");
        if (old.has("parent"))
            body.add("parent", old.get("parent"));
        list.put(id, completion(stamp(body, "tasks#task", "tasks/v1/lists/" + listId + "/tasks/" + id)));
        return body;
    }

    /** A task marked completed gets its completion time; one marked needsAction loses it. */
    private static JsonObject completion(JsonObject task) {
        if ("completed".equals(text(task, "status")) && !task.has("completed"))
            task.add("completed", task.get("updated"));
        else if ("needsAction".equals(text(task, "status")))
            task.remove("completed");
        return task;
    }

    /**
     * A change: kind, a new etag and a later `updated`, in whole seconds as the service gives them (the
     * client asks for the changes from one second after the last it saw); selfPath sets the selfLink.
     */
    private JsonObject stamp(JsonObject item, String kind, String selfPath) {
        lastChange = Math.max(System.currentTimeMillis() / 1000 * 1000, lastChange + 1000);
        item.addProperty("kind", kind);
        if (selfPath != null)
            item.addProperty("selfLink", getRootUrl() + selfPath);
        item.addProperty("etag", "\"" + lastChange + "\"");
        item.addProperty("updated", new DateTime(false, lastChange, 0).toStringRfc3339());
        return item;
    }

    private static JsonObject page(List<JsonObject> items, Map<String, String> query, int defaultSize, String kind) {
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : defaultSize;
        JsonArray shown = new JsonArray();
        for (int i = start; i < Math.min(items.size(), start + size); i++)
            shown.add(items.get(i));
        JsonObject page = new JsonObject();
        page.addProperty("kind", kind);
        page.add("items", shown);
        if (start + size < items.size())
            page.addProperty("nextPageToken", String.valueOf(start + size));
        return page;
    }

    private static <T> T found(T item) {
        if (item == null)
            throw new Failure(404, "Not Found");
        return item;
    }

    private static boolean flag(JsonObject item, String name) {
        return item.has(name) && item.get(name).getAsBoolean();
    }

    private static boolean flag(Map<String, String> query, String name, boolean otherwise) {
        return query.containsKey(name) ? Boolean.parseBoolean(query.get(name)) : otherwise;
    }

    private static String text(JsonObject item, String name) {
        JsonElement value = item.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    /** The request's JSON object (the client may gzip it), or an empty object. */
    private static JsonObject body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }
}
