/*
 * Routes of the profile server replacement (see LocalServer) under /profile/profiles/<uid>: the
 * profile of a uid is the services linked to it, kept in memory. GET gives it; POST .../links
 * {service_id, force_update} links a service (409 when another uid holds it, unless forced);
 * DELETE .../links unlinks them all (404 when there are none, unless forced).
 */
package localserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRoutes {
    /** The services linked to each uid. */
    public static final Map<String, Set<String>> LINKS = new ConcurrentHashMap<>();

    static void register(LocalServer server) {
        server.route("/profile/profiles/", exchange -> {
            String[] path = exchange.getRequestURI().getRawPath().substring("/profile/profiles/".length()).split("/");
            String uid = URLDecoder.decode(path[0], StandardCharsets.UTF_8);
            Set<String> services = LINKS.computeIfAbsent(uid, key -> new TreeSet<>());
            String method = exchange.getRequestMethod();
            try {
                if (path.length > 1 && method.equals("POST")) {
                    JSONObject request = new JSONObject(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8));
                    String service = request.getString("service_id");
                    for (Map.Entry<String, Set<String>> other : LINKS.entrySet()) {
                        if (!other.getKey().equals(uid) && other.getValue().contains(service)) {
                            if (!request.optBoolean("force_update")) {
                                PopinfoRoutes.reply(exchange, 409, new JSONObject().put("error", "linked to another uid"));
                                return;
                            }
                            other.getValue().remove(service);
                        }
                    }
                    services.add(service);
                } else if (path.length > 1 && method.equals("DELETE")) {
                    if (services.isEmpty() && !LocalServer.params(exchange).getOrDefault("force_update", "false").equals("true")) {
                        PopinfoRoutes.reply(exchange, 404, new JSONObject().put("error", "no links"));
                        return;
                    }
                    services.clear();
                }
                PopinfoRoutes.reply(exchange, 200, new JSONObject().put("uid", uid).put("services", new JSONArray(services)));
            } catch (JSONException e) {
                LocalServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
