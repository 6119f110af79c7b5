/*
 * Route of geopop's ECA server replacement (see LocalServer): the rules file of an app,
 * /eca/1.0/<POPINFO_APP_ID>.json from stubs/data/eca, with Last-Modified and 304 for an
 * If-Modified-Since not older than the file.
 */
package localserver;

public class GeopopRoutes {
    static void register(LocalServer server) {
        server.route("/eca/1.0/", exchange -> LocalServer.sendFile(exchange,
                server.data("eca/" + exchange.getRequestURI().getPath().substring("/eca/1.0/".length())), "application/json", false));
    }
}
