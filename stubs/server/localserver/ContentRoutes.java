/*
 * Routes of the content server replacement (see LocalServer) for the spots in stubs/data/contents.xml:
 * one content by id, the list of a category around a point or of a sub-category, the free-word
 * search, the URL shortener, and the static pages and images the spots name.
 */
package localserver;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContentRoutes {
    private static final Map<String, String> SHORT_URLS = new ConcurrentHashMap<>();

    static void register(LocalServer server) {
        server.route("/api/content/detail", exchange -> {
            String id = LocalServer.params(exchange).get("content_id");
            List<Element> found = new ArrayList<>();
            for (Element content : contents(server)) {
                if (content.getAttribute("id").equals(id)) {
                    found.add(content);
                }
            }
            sendContents(exchange, found);
        });
        server.route("/api/contents/list", exchange -> {
            Map<String, String> params = LocalServer.params(exchange);
            List<Element> found = new ArrayList<>();
            for (Element content : contents(server)) {
                if (params.containsKey("sub_category_id")) {
                    if (subCategory(content).equals(params.get("sub_category_id"))) {
                        found.add(content);
                    }
                } else if (content.getAttribute("category").equals(params.get("category_id"))
                        && (!params.containsKey("lat") || distance(content, params) <= Double.parseDouble(params.get("r")))) {
                    found.add(content);
                }
            }
            found.sort((a, b) -> Double.compare(distance(a, params), distance(b, params)));
            sendContents(exchange, limit(found, params.get("num")));
        });
        server.route("/api/contents/search", exchange -> {
            Map<String, String> params = LocalServer.params(exchange);
            String keyword = params.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            List<Element> found = new ArrayList<>();
            for (Element content : contents(server)) {
                String text = (text(content, "title") + "\n" + text(content, "outline")).toLowerCase(Locale.ROOT);
                if (!keyword.isEmpty() && content.getAttribute("category").equals(params.get("category_id")) && text.contains(keyword)) {
                    found.add(content);
                }
            }
            sendContents(exchange, found);
        });
        server.route("/shorten", exchange -> {
            String longUrl = LocalServer.params(exchange).get("longUrl");
            if (longUrl == null || !longUrl.startsWith("http")) {
                LocalServer.send(exchange, 400, "text/plain", "longUrl missing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String code = Integer.toString(longUrl.hashCode() & 0x7fffffff, 36);
            SHORT_URLS.put(code, longUrl);
            LocalServer.send(exchange, 200, "text/plain; charset=UTF-8",
                    ("http://127.0.0.1:" + LocalServer.PORT + "/s/" + code).getBytes(StandardCharsets.UTF_8));
        });
        server.route("/s/", exchange -> {
            String longUrl = SHORT_URLS.get(exchange.getRequestURI().getPath().substring(3));
            if (longUrl == null) {
                LocalServer.send(exchange, 404, "text/plain", "unknown".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Location", longUrl);
            LocalServer.send(exchange, 301, null, new byte[0]);
        });
        for (String folder : new String[] {"images", "spots", "coupon"}) {
            server.route("/" + folder + "/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                File file = server.data(path.substring(1));
                String type = path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8";
                LocalServer.sendFile(exchange, file, type, false);
            });
        }
    }

    static List<Element> contents(LocalServer server) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(server.data("contents.xml")).getElementsByTagName("content");
            List<Element> list = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                list.add((Element) nodes.item(i));
            }
            return list;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(Element content, String tag) {
        NodeList nodes = content.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String subCategory(Element content) {
        NodeList nodes = content.getElementsByTagName("sub_category");
        return nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute("id");
    }

    /**
     * The distance in degrees from the request's lat/lon (0 without them). The app's r is compared
     * as degrees: KokocameraActivity asks for rocketbox_kokocamera_m as km x 0.009 x 2 (degrees), and
     * SelectionActivity's r=9000 then leaves the nearest num spots.
     */
    private static double distance(Element content, Map<String, String> params) {
        if (!params.containsKey("lat") || !params.containsKey("lon")) {
            return 0;
        }
        Element location = (Element) content.getElementsByTagName("location").item(0);
        double dLat = Double.parseDouble(location.getAttribute("latitude")) - Double.parseDouble(params.get("lat"));
        double dLon = Double.parseDouble(location.getAttribute("longitude")) - Double.parseDouble(params.get("lon"));
        return Math.sqrt(dLat * dLat + dLon * dLon);
    }

    private static List<Element> limit(List<Element> list, String num) {
        return num == null ? list : list.subList(0, Math.min(list.size(), Integer.parseInt(num)));
    }

    private static void sendContents(com.sun.net.httpserver.HttpExchange exchange, List<Element> contents) throws java.io.IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contents>\n");
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Element content : contents) {
                StringWriter out = new StringWriter();
                transformer.transform(new DOMSource(content), new StreamResult(out));
                xml.append(out).append('\n');
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        xml.append("</contents>\n");
        LocalServer.send(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }
}
