/*
 * Stand-in for the app's outside servers: a small working replacement of the content server (and,
 * through the route classes beside it, of the other servers the app talks to), serving on
 * 127.0.0.1:18080 from the data folder stubs/data. Every answer is computed from that data and the
 * request. Not part of the app: the start and the tests run it.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalServer {
    public static final int PORT = 18080;
    /** Each request as "METHOD /path", for the tests to see what the app asked. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static LocalServer running;

    private final HttpServer server;
    private final File data;

    private LocalServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        TemplateRoutes.register(this);
        ContentRoutes.register(this);
        PushRoutes.register(this);
        ShareRoutes.register(this);
        CacheRoutes.register(this);
        PopinfoRoutes.register(this);
        GeopopRoutes.register(this);
        ProfileRoutes.register(this);
        server.start();
    }

    /** Starts the server once per process (the data folder: -Dlocalserver.data, else stubs/data). */
    public static synchronized LocalServer start() throws IOException {
        if (running == null) {
            running = new LocalServer(new File(System.getProperty("localserver.data", "stubs/data")).getAbsoluteFile());
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Local server on http://127.0.0.1:" + PORT + "/ serving " + running.data);
    }

    public File data(String path) {
        return new File(data, path);
    }

    public void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** Sends a reply; a HEAD request gets the same headers (Content-Length included) and no body. */
    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Sends a file or a folder zipped, with its Last-Modified; If-Modified-Since gives 304. */
    public static void sendFile(HttpExchange exchange, File file, String type, boolean zip) throws IOException {
        if (!file.exists()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long modified = lastModified(file) / 1000 * 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
        if (since != null && parseHttpDate(since) >= modified) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, type, zip ? zip(file) : Files.readAllBytes(file.toPath()));
    }

    /** The newest modification time of a file or of the files in a folder. */
    public static long lastModified(File file) {
        long newest = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                newest = Math.max(newest, lastModified(child));
            }
        }
        return newest;
    }

    public static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            if (!name.isEmpty()) {
                zip.putNextEntry(new ZipEntry(name)); // a folder's own entry first, as zip tools write it
                zip.closeEntry();
            }
            File[] children = file.listFiles();
            java.util.Arrays.sort(children);
            for (File child : children) {
                addToZip(zip, child, name + child.getName() + (child.isDirectory() ? "/" : ""));
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        zip.write(Files.readAllBytes(file.toPath()));
        zip.closeEntry();
    }

    public static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static long parseHttpDate(String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(value).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    /** The query parameters, and for a form POST those of the body too. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(readBody(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }
}
