/*
 * Stand-in for the e-mail service asynctasks.EmailSender calls (R.string.server_email, 127.0.0.1:18082).
 *   POST /mail  header "Authorization: Bearer <Firebase id token>", body models.EmailModel JSON
 *        {"mailShared":to,"name":device,"shouldAddObserver":bool} -> 200 {"sent":true}; 401 without a token,
 *        400 without a valid address. The mails it "sent" are kept in memory (sent()).
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmailServer {
    public static final int PORT = 18082;

    private static HttpServer server;
    private static final List<JsonObject> sent = Collections.synchronizedList(new ArrayList<JsonObject>());

    public static synchronized void start() {
        if (server == null) server = Http.start("e-mail", PORT, "/mail", EmailServer::handle);
    }

    /** Mails sent so far: the request body plus "subject". */
    public static List<JsonObject> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(ex.getRequestMethod())) {
            Http.reply(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            Http.reply(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        JsonObject mail = Http.json(Http.read(ex));
        if (mail == null || !mail.has("mailShared") || !mail.get("mailShared").getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            Http.reply(ex, 400, "{\"error\":\"no valid address\"}");
            return;
        }
        boolean add = mail.has("shouldAddObserver") && mail.get("shouldAddObserver").getAsBoolean();
        String device = mail.has("name") ? mail.get("name").getAsString() : "a Tecla-e";
        mail.addProperty("subject", add ? device + " has been shared with you" : device + " is no longer shared with you");
        sent.add(mail);
        Http.reply(ex, 200, "{\"sent\":true}");
    }
}
