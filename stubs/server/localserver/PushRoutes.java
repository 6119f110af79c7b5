/*
 * Routes of the app's push server replacement (see LocalServer): /push/register stores the GCM
 * registration id a device POSTs (registration_id) and answers with the ids it holds, one a line.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class PushRoutes {
    /** The registration ids the devices sent. */
    public static final Set<String> REGISTRATION_IDS = new ConcurrentSkipListSet<>();

    static void register(LocalServer server) {
        server.route("/push/register", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String id = LocalServer.params(exchange).get("registration_id");
                if (id == null || id.isEmpty()) {
                    LocalServer.send(exchange, 400, "text/plain", "registration_id missing".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                REGISTRATION_IDS.add(id);
            }
            LocalServer.send(exchange, 200, "text/plain; charset=UTF-8", String.join("\n", REGISTRATION_IDS).getBytes(StandardCharsets.UTF_8));
        });
    }
}
