/*
 * Routes of the content server replacement (see LocalServer) for the offline cache: the category
 * XML and the preload contents, each preload/<name>.zip zipped from the folder preload/<name> of the
 * data folder (HEAD and GET with Last-Modified and Content-Length).
 */
package localserver;

import java.nio.charset.StandardCharsets;

public class CacheRoutes {
    static void register(LocalServer server) {
        server.route("/offlinecache.xml", exchange ->
                LocalServer.sendFile(exchange, server.data("offlinecache.xml"), "text/xml; charset=UTF-8", false));
        server.route("/preload/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/preload/".length());
            if (!name.matches("[\\w-]+\\.zip")) {
                LocalServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            LocalServer.sendFile(exchange, server.data("preload/" + name.substring(0, name.length() - 4)), "application/zip", true);
        });
    }
}
