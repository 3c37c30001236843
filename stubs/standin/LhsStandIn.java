/*
 * Stand-in for the LHS proxy: the handle-registry HTTP service that HRRegister and UserRegister
 * call at GlobalConfigUtils.LHS_Address. It keeps do, dou and service records in memory:
 * GET resolve?identifier=ID answers the stored record (an empty JSON object when unknown); a POST
 * to do/, dou/ or service/ with the form field action register (a new identifier
 * 86.5000.470/<do|dou|doip>.<suffix>), reregister, forceRegister or unregister.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.LhsStandIn [-Dexec.args=PORT]
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LhsStandIn {
    public final Map<String, JsonObject> records = new ConcurrentHashMap<>();
    HttpServer server;

    public static LhsStandIn start(int port) throws IOException {
        LhsStandIn lhs = new LhsStandIn();
        lhs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        lhs.server.createContext("/resolve", lhs::resolve);
        lhs.server.createContext("/do/", exchange -> lhs.post(exchange, "do"));
        lhs.server.createContext("/dou/", exchange -> lhs.post(exchange, "dou"));
        lhs.server.createContext("/service/", exchange -> lhs.post(exchange, "doip"));
        lhs.server.start();
        return lhs;
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return map;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    void resolve(HttpExchange exchange) throws IOException {
        JsonObject record = records.get(form(exchange.getRequestURI().getRawQuery()).getOrDefault("identifier", ""));
        answer(exchange, record == null ? new JsonObject() : record);
    }

    void post(HttpExchange exchange, String type) throws IOException {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String action = fields.remove("action");
        String id = fields.get("identifier");
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        if ("register".equals(action)) {
            id = "86.5000.470/" + type + "." + UUID.randomUUID().toString().substring(0, 8);
        } else if ("unregister".equals(action)) {
            if (id == null || records.remove(id) == null)
                reply.addProperty("status", "failed");
            answer(exchange, reply);
            return;
        } else if (!"reregister".equals(action) && !"forceRegister".equals(action) || id == null) {
            reply.addProperty("status", "failed");
            answer(exchange, reply);
            return;
        }
        JsonObject record = new JsonObject();
        fields.remove("signature");
        fields.remove("password");
        fields.remove("dou");
        fields.forEach(record::addProperty);
        record.addProperty("identifier", id);
        records.put(id, record);
        reply.addProperty("identifier", id);
        answer(exchange, reply);
    }

    static void answer(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10001;
        start(port);
        System.out.println("LHS stand-in on http://127.0.0.1:" + port + "/");
    }
}
