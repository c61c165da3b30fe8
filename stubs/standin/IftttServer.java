/*
 * Stand-in for the IFTTT button-trigger service that IFTTTServiceCall posts to.
 * Listens on 127.0.0.1:18085 (R.string.server_ifttt).
 *   POST /trigger/button   body {"preference":"<button id>","action":"<trigger name>"}
 *        -> 200 {"id":<n>,"preference":..,"action":..} when an applet listens to that trigger
 *           (the trigger is recorded); otherwise 400 (empty name) or 404 (no applet) with
 *           {"errors":{"action":{"message":"..."}}}, the shape IFTTTServiceCall reads.
 * Applets (trigger names) are added with addApplet; triggers and applets live in memory.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IftttServer {
    public static final int PORT = 18085;

    private static HttpServer server;
    private static final Set<String> applets = ConcurrentHashMap.newKeySet();
    private static final List<JsonObject> triggers = Collections.synchronizedList(new ArrayList<JsonObject>());

    public static synchronized void start() {
        if (server == null) server = Http.start("IFTTT", PORT, "/trigger/button", IftttServer::handle);
    }

    /** An applet of the user's that fires on the trigger with this name. */
    public static void addApplet(String triggerName) {
        applets.add(triggerName);
    }

    /** The triggers received so far, oldest first. */
    public static List<JsonObject> getTriggers() {
        synchronized (triggers) {
            return new ArrayList<>(triggers);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            Http.reply(ex, 405, error("method", "POST only"));
            return;
        }
        JsonObject body = Http.json(Http.read(ex));
        if (body == null) {
            Http.reply(ex, 400, error("body", "Invalid JSON"));
            return;
        }
        String action = body.has("action") && !body.get("action").isJsonNull() ? body.get("action").getAsString().trim() : "";
        if (action.isEmpty()) {
            Http.reply(ex, 400, error("action", "Trigger name is empty"));
        } else if (!applets.contains(action)) {
            Http.reply(ex, 404, error("action", "No applet uses the trigger " + action));
        } else {
            triggers.add(body);
            JsonObject ok = body.deepCopy();
            ok.addProperty("id", triggers.size());
            Http.reply(ex, 200, ok.toString());
        }
    }

    private static String error(String field, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject errors = new JsonObject();
        errors.add(field, error);
        JsonObject reply = new JsonObject();
        reply.add("errors", errors);
        return reply.toString();
    }
}
