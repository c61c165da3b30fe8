/*
 * Stand-in for the Tecla-e device cloud (the Losant-style service the devices report to).
 * Listens on 127.0.0.1:18081 (R.string.server_device_cloud); every call needs the header
 * "Authorization: Bearer local-device-cloud-token" (R.string.device_cloud_token), else 401.
 *
 * Contract (TeclaEHardwareManager.postState writes, asynctasks.LoadDeviceInfo reads):
 *   POST <server>/devices/<losantId>/state   body: JSON object
 *        {"bat":int,"tmp":int,"mtn":int,"l8t":int,"lat":double,"lon":double,"fw":int,"hw":int,"time":long ms}
 *        -> 200 and the stored object ("time" is set to the server's clock if absent); 400 if not JSON.
 *   GET  <server>/devices/<losantId>/state   -> 200 with the last stored object, 404 if never posted.
 * State lives in memory for the life of the process.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCloudServer {
    public static final int PORT = 18081;
    public static final String TOKEN = "local-device-cloud-token";

    private static HttpServer server;
    private static final Map<String, String> states = new ConcurrentHashMap<>();

    public static synchronized void start() {
        if (server == null) server = Http.start("device cloud", PORT, "/devices/", DeviceCloudServer::handle);
    }

    /** Last state posted for a device, or null. */
    public static String getState(String id) {
        return states.get(id);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (!("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            Http.reply(ex, 401, "{\"error\":\"unauthorized\"}");
        } else if (parts.length != 4 || !"state".equals(parts[3]) || parts[2].isEmpty()) {
            Http.reply(ex, 404, "{\"error\":\"not found\"}");
        } else if ("POST".equals(ex.getRequestMethod())) {
            JsonObject state = Http.json(Http.read(ex));
            if (state == null) {
                Http.reply(ex, 400, "{\"error\":\"bad json\"}");
                return;
            }
            if (!state.has("time")) state.addProperty("time", System.currentTimeMillis());
            states.put(parts[2], state.toString());
            Http.reply(ex, 200, state.toString());
        } else if ("GET".equals(ex.getRequestMethod())) {
            String state = states.get(parts[2]);
            Http.reply(ex, state == null ? 404 : 200, state == null ? "{\"error\":\"unknown device\"}" : state);
        } else {
            Http.reply(ex, 405, "{\"error\":\"method\"}");
        }
    }
}
