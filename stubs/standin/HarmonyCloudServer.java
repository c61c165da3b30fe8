/*
 * Stand-in for the Logitech Harmony cloud: OAuth, the user's hubs and their activities, and the
 * commands that start or stop an activity on a hub. Listens on 127.0.0.1:18084
 * (R.string.server_harmony); hubs, codes and tokens live in memory.
 *   GET  /oauth/authorize?client_id=..&redirect_uri=..[&state=..]
 *        -> 302 to redirect_uri?code=<code>[&state=..] (the page also links there)
 *   POST /oauth/token  form grant_type=authorization_code&code=<code>
 *        -> {"access_token":..,"token_type":"bearer"}; an unknown or used code -> 400
 *   with "Authorization: Bearer <token>" (else 401):
 *   GET  /hubs -> {"hubs":{"<hubId>":{"name","status","message",
 *                  "response":{"data":{"activities":{"<activityId>":{"name","image"}}}}}}}   (Hubs)
 *   GET  /hubs/<hubId>/state -> {"code":200,"data":{"currentAvActivity":id,"activityStatus":0|2}}
 *        (HubState; currentAvActivity -1 = powered off, activityStatus 2 = started)
 *   POST /hubs/<hubId>/activities/<activityId>/start|stop -> {"code":200} (ActivityState)
 *   GET  /images/<activityId>.png -> the activity's icon
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class HarmonyCloudServer {
    public static final int PORT = 18084;
    private static final String BASE = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    private static final Set<String> codes = ConcurrentHashMap.newKeySet();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** hubId -> hub; activities in each hub are activityId -> name. */
    private static final Map<String, Hub> hubs = new LinkedHashMap<>();

    private static class Hub {
        final String name;
        final Map<String, String> activities = new LinkedHashMap<>();
        String current = "-1";

        Hub(String name, String... idsAndNames) {
            this.name = name;
            for (int i = 0; i < idsAndNames.length; i += 2) activities.put(idsAndNames[i], idsAndNames[i + 1]);
        }
    }

    static {
        hubs.put("hub-living-room", new Hub("Living Room", "20001", "Watch TV", "20002", "Listen to Music"));
        hubs.put("hub-bedroom", new Hub("Bedroom", "30001", "Watch a Movie"));
    }

    public static synchronized void start() {
        if (server == null) server = Http.start("Harmony", PORT, "/", HarmonyCloudServer::handle);
    }

    /** The activity running on a hub, or null when the hub is off. */
    public static synchronized String getCurrentActivity(String hubId) {
        String current = hubs.get(hubId).current;
        return "-1".equals(current) ? null : current;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        String method = ex.getRequestMethod();
        if (path.equals("/oauth/authorize") && method.equals("GET")) {
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String redirect = query.get("redirect_uri");
            if (redirect == null || query.get("client_id") == null) {
                Http.reply(ex, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.add(code);
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "");
            byte[] page = ("<html><body><a href=\"" + location + "\">Allow</a></body></html>").getBytes("UTF-8");
            ex.getResponseHeaders().set("Location", location);
            Http.send(ex, 302, "text/html; charset=utf-8", page);
        } else if (path.equals("/oauth/token") && method.equals("POST")) {
            Map<String, String> body = form(Http.read(ex));
            if (!"authorization_code".equals(body.get("grant_type")) || !codes.remove(String.valueOf(body.get("code")))) {
                Http.reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            Http.reply(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
        } else if (parts.length == 3 && parts[1].equals("images") && parts[2].endsWith(".png")) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((parts[2].hashCode() & 0xff) / 255f, 0.6f, 0.9f);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            Http.send(ex, 200, "image/png", png.toByteArray());
        } else if (!parts[parts.length > 1 ? 1 : 0].equals("hubs")) {
            Http.reply(ex, 404, "{\"code\":404,\"message\":\"not found\"}");
        } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
            Http.reply(ex, 401, "{\"code\":401,\"message\":\"invalid token\"}");
        } else {
            hubs(ex, parts, method);
        }
    }

    private static void hubs(HttpExchange ex, String[] parts, String method) throws IOException {
        synchronized (HarmonyCloudServer.class) {
            Hub hub = parts.length > 2 ? hubs.get(parts[2]) : null;
            JsonObject reply = new JsonObject();
            if (parts.length == 2 && method.equals("GET")) {
                JsonObject all = new JsonObject();
                for (Map.Entry<String, Hub> h : hubs.entrySet()) {
                    JsonObject activities = new JsonObject();
                    for (Map.Entry<String, String> a : h.getValue().activities.entrySet()) {
                        JsonObject activity = new JsonObject();
                        activity.addProperty("name", a.getValue());
                        activity.addProperty("image", BASE + "/images/" + a.getKey() + ".png");
                        activities.add(a.getKey(), activity);
                    }
                    JsonObject data = new JsonObject();
                    data.add("activities", activities);
                    JsonObject response = new JsonObject();
                    response.add("data", data);
                    JsonObject json = new JsonObject();
                    json.addProperty("name", h.getValue().name);
                    json.addProperty("status", 200);
                    json.addProperty("message", "OK");
                    json.add("response", response);
                    all.add(h.getKey(), json);
                }
                reply.add("hubs", all);
            } else if (hub != null && parts.length == 4 && parts[3].equals("state") && method.equals("GET")) {
                JsonObject data = new JsonObject();
                data.addProperty("currentAvActivity", Integer.parseInt(hub.current));
                data.addProperty("activityStatus", "-1".equals(hub.current) ? 0 : 2);
                reply.addProperty("code", 200);
                reply.add("data", data);
            } else if (hub != null && parts.length == 6 && parts[3].equals("activities") && method.equals("POST")
                    && hub.activities.containsKey(parts[4]) && (parts[5].equals("start") || parts[5].equals("stop"))) {
                if (parts[5].equals("start")) {
                    hub.current = parts[4];
                } else if (hub.current.equals(parts[4])) {
                    hub.current = "-1";
                }
                reply.addProperty("code", 200);
            } else {
                Http.reply(ex, 404, "{\"code\":404,\"message\":\"no such hub, activity or command\"}");
                return;
            }
            Http.reply(ex, 200, reply.toString());
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }
}
