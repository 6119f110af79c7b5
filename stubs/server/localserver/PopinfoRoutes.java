/*
 * Routes of the popinfo server replacement (see LocalServer) under /popinfo/: the devices that
 * register (popinfo ID, push token, settings, locations, events, segments) are kept in memory, and
 * the messages come from stubs/data/popinfo/messages.json. Each request is a JSON object with the
 * device's popinfo_id; an unknown ID gets 404.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopinfoRoutes {
    /** The registered devices by popinfo ID; each holds what it sent, by request. */
    public static final Map<String, JSONObject> DEVICES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    static void register(LocalServer server) {
        server.route("/popinfo/icons/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/popinfo/icons/".length());
            LocalServer.sendFile(exchange, server.data("popinfo/icons/" + name + ".png"), "image/png", false);
        });
        server.route("/popinfo/", exchange -> {
            try {
                JSONObject request = new JSONObject(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8));
                String name = exchange.getRequestURI().getPath().substring("/popinfo/".length());
                if (name.equals("register")) {
                    String id = "P" + NEXT_ID.incrementAndGet();
                    DEVICES.put(id, new JSONObject().put("register", request));
                    reply(exchange, 200, new JSONObject().put("popinfo_id", id));
                    return;
                }
                JSONObject device = DEVICES.get(request.optString("popinfo_id"));
                if (device == null) {
                    reply(exchange, 404, new JSONObject().put("error", "unknown popinfo_id"));
                    return;
                }
                device.put(name, request);
                reply(exchange, 200, answer(server, name, request, device));
            } catch (JSONException e) {
                LocalServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static JSONObject answer(LocalServer server, String name, JSONObject request, JSONObject device) throws JSONException, IOException {
        switch (name) {
            case "messages":
                JSONArray messages = messages(server);
                JSONArray found = new JSONArray();
                SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
                time.setTimeZone(TimeZone.getTimeZone("UTC"));
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    if (message.getLong("sent") > request.optLong("since")) {
                        found.put(message.put("message", message.getString("title")).put("time", time.format(new Date(message.getLong("sent")))));
                    }
                }
                return new JSONObject().put("messages", found);
            case "location":
                // a device standing still is asked less often
                return new JSONObject().put("ttl", request.optDouble("speed") > 0 ? 300 : 900);
            case "triggers":
                JSONArray all = messages(server);
                JSONArray beacons = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).has("beacon")) {
                        beacons.put(all.getJSONObject(i).getJSONObject("beacon"));
                    }
                }
                return new JSONObject().put("list", beacons);
            case "whitelist":
                Set<String> packages = new LinkedHashSet<>();
                for (JSONObject other : DEVICES.values()) {
                    packages.add(other.getJSONObject("register").getString("package"));
                }
                packages.remove(device.getJSONObject("register").getString("package"));
                return new JSONObject().put("list", new JSONArray(packages));
            case "time":
                return new JSONObject().put("time", System.currentTimeMillis());
            case "events":
                int received = device.optInt("received_events") + request.getJSONArray("events").length();
                device.put("received_events", received);
                return new JSONObject().put("received", received);
            case "version":
                return new JSONObject().put("api_version", request.getInt("api_version"));
            default:
                return new JSONObject().put("result", true);
        }
    }

    private static JSONArray messages(LocalServer server) throws JSONException, IOException {
        return new JSONArray(new String(Files.readAllBytes(server.data("popinfo/messages.json").toPath()), StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        LocalServer.send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
