/*
 * Stand-in routes (see LocalServer) of the share services' servers: Twitter's OAuth 1.0a
 * sign-in (request token, authorize page, access token) and its account and status calls, the
 * Facebook Graph edges me/feed and me/photos, and Weibo's uid, user, update and upload calls.
 * Tokens are issued and checked here; every accepted post is kept in POSTS for the tests.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Twitter, Facebook and Weibo, which check each token against the account it was issued
 * for, these routes accept any non-empty Facebook or Weibo token, and any Twitter token issued
 * here, which is never dropped.
 */
public class ShareRoutes {
    /** Each accepted post: "to" (the path) and its fields; a file part as its size in bytes. */
    public static final List<Map<String, String>> POSTS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> CALLBACKS = new ConcurrentHashMap<>();
    private static final Map<String, String> VERIFIERS = new ConcurrentHashMap<>();
    private static final Map<String, String> TWITTER_USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> WEIBO_UIDS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    static void register(LocalServer server) {
        // Twitter verifies the oauth_signature, nonce and timestamp of every OAuth 1.0a request,
        // but this stub checks only that a consumer key and callback are present, so any key or
        // signature passes.
        server.route("/twitter/oauth/request_token", exchange -> {
            Map<String, String> oauth = oauth(exchange);
            if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
                send(exchange, 401, "text/plain", "oauth_problem=parameter_absent");
                return;
            }
            String token = newToken();
            CALLBACKS.put(token, oauth.get("oauth_callback"));
            send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + newToken()
                    + "&oauth_callback_confirmed=true");
        });
        server.route("/twitter/oauth/authorize", exchange -> {
            String token = LocalServer.params(exchange).get("oauth_token");
            String callback = token == null ? null : CALLBACKS.get(token);
            if (callback == null) {
                send(exchange, 401, "text/plain", "unknown request token");
                return;
            }
            String verifier = newToken();
            VERIFIERS.put(token, verifier);
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + verifier);
            LocalServer.send(exchange, 302, null, new byte[0]);
        });
        server.route("/twitter/oauth/access_token", exchange -> {
            Map<String, String> oauth = oauth(exchange);
            String token = oauth.get("oauth_token");
            String verifier = token == null ? null : VERIFIERS.get(token);
            if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                send(exchange, 401, "text/plain", "oauth_problem=token_rejected");
                return;
            }
            VERIFIERS.remove(token);
            CALLBACKS.remove(token);
            String access = newToken();
            String name = "Twitter user " + IDS.incrementAndGet();
            TWITTER_USERS.put(access, name);
            send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + newToken()
                    + "&screen_name=" + name.replace(' ', '_'));
        });
        server.route("/twitter/1.1/account/verify_credentials.json", exchange -> {
            String name = TWITTER_USERS.get(String.valueOf(oauth(exchange).get("oauth_token")));
            if (name == null) {
                // Twitter gives "errors" as an array of objects, each with a code and a message,
                // but here it is a single string.
                send(exchange, 401, "application/json", json("errors", "Invalid or expired token."));
                return;
            }
            send(exchange, 200, "application/json", json("name", name));
        });
        for (String path : new String[] {"/twitter/1.1/statuses/update.json", "/twitter/1.1/statuses/update_with_media.json"}) {
            server.route(path, exchange -> {
                String name = TWITTER_USERS.get(String.valueOf(oauth(exchange).get("oauth_token")));
                if (name == null) {
                    send(exchange, 401, "application/json", json("errors", "Invalid or expired token."));
                    return;
                }
                Map<String, String> fields = fields(exchange);
                if (fields.getOrDefault("status", "").isEmpty() || (path.endsWith("media.json") && !fields.containsKey("media[]"))) {
                    send(exchange, 403, "application/json", json("errors", "Missing required parameter."));
                    return;
                }
                send(exchange, 200, "application/json", json("id", record(path, fields), "text", fields.get("status"), "user", name));
            });
        }
        for (String path : new String[] {"/facebook/me/feed", "/facebook/me/photos"}) {
            server.route(path, exchange -> {
                Map<String, String> fields = fields(exchange);
                // The Graph API validates the token and gives "error" as an object with a message,
                // type and code, but this stub takes any non-empty access_token and gives "error"
                // as a plain string.
                if (fields.getOrDefault("access_token", "").isEmpty()) {
                    send(exchange, 400, "application/json", json("error", "An active access token must be used."));
                    return;
                }
                if (!fields.containsKey(path.endsWith("feed") ? "message" : "source")) {
                    send(exchange, 400, "application/json", json("error", "Missing required parameter."));
                    return;
                }
                send(exchange, 200, "application/json", json("id", record(path, fields)));
            });
        }
        server.route("/weibo/account/get_uid.json", exchange -> {
            String token = LocalServer.params(exchange).getOrDefault("access_token", "");
            if (token.isEmpty()) {
                send(exchange, 400, "application/json", json("error", "invalid_access_token"));
                return;
            }
            // Weibo returns the uid of the account that authorized the token, but here any
            // non-empty token gets a new number on first use and keeps it.
            send(exchange, 200, "application/json", json("uid", WEIBO_UIDS.computeIfAbsent(token, t -> String.valueOf(IDS.incrementAndGet()))));
        });
        server.route("/weibo/users/show.json", exchange -> {
            Map<String, String> params = LocalServer.params(exchange);
            String uid = WEIBO_UIDS.get(params.getOrDefault("access_token", ""));
            if (uid == null || !uid.equals(params.get("uid"))) {
                send(exchange, 400, "application/json", json("error", "User does not exists!"));
                return;
            }
            send(exchange, 200, "application/json", json("id", uid, "name", "Weibo user " + uid));
        });
        for (String path : new String[] {"/weibo/statuses/update.json", "/weibo/statuses/upload.json"}) {
            server.route(path, exchange -> {
                Map<String, String> fields = fields(exchange);
                if (fields.getOrDefault("access_token", "").isEmpty()) {
                    send(exchange, 400, "application/json", json("error", "invalid_access_token"));
                } else if (fields.getOrDefault("status", "").isEmpty() || (path.endsWith("upload.json") && !fields.containsKey("pic"))) {
                    send(exchange, 400, "application/json", json("error", "miss required parameter"));
                } else {
                    send(exchange, 200, "application/json", json("id", record(path, fields), "text", fields.get("status")));
                }
            });
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String record(String path, Map<String, String> fields) {
        Map<String, String> post = new LinkedHashMap<>(fields);
        post.put("to", path);
        POSTS.add(post);
        return String.valueOf(IDS.incrementAndGet());
    }

    /** The parameters of the request's OAuth Authorization header. */
    private static Map<String, String> oauth(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (Matcher m = OAUTH_PARAM.matcher(header); m.find(); ) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The form or multipart fields of a request (with the query); a file part gives its size. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return LocalServer.params(exchange);
        }
        Map<String, String> fields = LocalServer.params(exchange);
        String body = new String(LocalServer.readBody(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (end < 0 || !name.find() || name.start() > end) {
                continue;
            }
            String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            fields.put(name.group(1), part.substring(0, end).contains("filename=") ? String.valueOf(value.length())
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** A JSON object of the given names and values, each value a string. */
    private static String json(String... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        LocalServer.send(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
