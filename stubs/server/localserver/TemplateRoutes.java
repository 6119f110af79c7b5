/*
 * Routes of the content server replacement (see LocalServer) for the start: the template zip (HEAD
 * and GET with Last-Modified and Content-Length), the template's index page and the external-apps
 * XML, each made from the data folder.
 */
package localserver;

import java.io.File;

public class TemplateRoutes {
    static void register(LocalServer server) {
        server.route("/template/template.zip", exchange ->
                LocalServer.sendFile(exchange, server.data("template"), "application/zip", true));
        server.route("/template/index.html", exchange ->
                LocalServer.sendFile(exchange, server.data("template/index.html"), "text/html; charset=UTF-8", false));
        server.route("/external-apps.xml", exchange ->
                LocalServer.sendFile(exchange, server.data("external-apps.xml"), "text/xml; charset=UTF-8", false));
        server.route("/error.html", exchange ->
                LocalServer.sendFile(exchange, server.data("error.html"), "text/html; charset=UTF-8", false));
    }
}
