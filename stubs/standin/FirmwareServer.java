/*
 * Stand-in for the Tecla-e firmware server (R.string.server_firmware, 127.0.0.1:18083).
 *   GET /manifest?hw=N        -> {"version":fw,"notes":url,"firmware":url,"mandatory":minimum fw} or 404
 *   GET /notes/<hw>/<fw>.html -> release notes
 *   GET /firmware/<hw>/<fw>.bin -> image: "TECLA-E FIRMWARE hw=<hw> fw=<fw>\n" + payload bytes
 * Releases live in memory (latest firmware per hardware version).
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareServer {
    public static final int PORT = 18083;
    private static final String BASE = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    private static final Map<Integer, Integer> latest = new ConcurrentHashMap<>();    // hw -> fw
    private static final Map<Integer, Integer> mandatory = new ConcurrentHashMap<>(); // hw -> minimum fw

    public static synchronized void start() {
        if (server != null) return;
        publish(3, 9, 7);
        publish(4, 13, 10);
        server = Http.start("firmware", PORT, "/", FirmwareServer::handle);
    }

    private static void publish(int hw, int fw, int minimum) {
        latest.put(hw, fw);
        mandatory.put(hw, minimum);
    }

    private static byte[] image(int hw, int fw) {
        byte[] header = ("TECLA-E FIRMWARE hw=" + hw + " fw=" + fw + "\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] image = new byte[header.length + 6000];
        new Random(hw * 1000L + fw).nextBytes(image);
        System.arraycopy(header, 0, image, 0, header.length);
        return image;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
        Matcher m;
        if (path.equals("/manifest") && query != null && (m = Pattern.compile("hw=(\\d+)").matcher(query)).find()
                && latest.containsKey(Integer.parseInt(m.group(1)))) {
            int hw = Integer.parseInt(m.group(1)), fw = latest.get(hw);
            JsonObject manifest = new JsonObject();
            manifest.addProperty("version", fw);
            manifest.addProperty("notes", BASE + "/notes/" + hw + "/" + fw + ".html");
            manifest.addProperty("firmware", BASE + "/firmware/" + hw + "/" + fw + ".bin");
            manifest.addProperty("mandatory", mandatory.get(hw));
            Http.send(ex, 200, "application/json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        } else if ((m = Pattern.compile("^/notes/(\\d+)/(\\d+)\\.html$").matcher(path)).find() && released(m)) {
            String html = "<html><body><h2>Tecla-e firmware " + m.group(2) + "</h2><ul><li>Hardware version "
                    + m.group(1) + "</li><li>Faster switch response and Wi-Fi reconnection</li></ul></body></html>";
            Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if ((m = Pattern.compile("^/firmware/(\\d+)/(\\d+)\\.bin$").matcher(path)).find() && released(m)) {
            Http.send(ex, 200, "application/octet-stream", image(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
        } else {
            Http.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean released(Matcher m) {
        Integer fw = latest.get(Integer.parseInt(m.group(1)));
        return fw != null && fw == Integer.parseInt(m.group(2));
    }
}
