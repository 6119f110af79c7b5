// Stand-in for the Facebook SDK's GraphRequest: sends the parameters and access token over HTTP to <graph base URL><path>, the base URL being the app's string resource "facebook_graph_url".
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Sends the request on the calling thread. Strings go as form fields; with a byte[] parameter
     * the body is multipart and each byte[] is a file part. A status of 400 or more, or a failed
     * connection, gives a response whose getError() is set.
     */
    public GraphResponse executeAndWait() {
        GraphResponse response;
        HttpURLConnection connection = null;
        try {
            Context context = FacebookSdk.applicationContext;
            int id = context.getResources().getIdentifier("facebook_graph_url", "string", context.getPackageName());
            // The base URL comes from the app's string resource, whereas the Facebook SDK sends
            // Graph requests to its own Graph API host.
            connection = (HttpURLConnection) new URL(context.getString(id) + graphPath).openConnection();
            connection.setRequestMethod(httpMethod.name());
            connection.setDoOutput(true);
            Bundle fields = new Bundle(parameters);
            fields.putString("access_token", accessToken.token);
            boolean multipart = false;
            for (String key : fields.keySet()) {
                multipart |= fields.get(key) instanceof byte[];
            }
            String boundary = UUID.randomUUID().toString();
            connection.setRequestProperty("Content-Type", multipart
                    ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            StringBuilder form = new StringBuilder();
            for (String key : fields.keySet()) {
                Object value = fields.get(key);
                if (!multipart) {
                    form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                    continue;
                }
                boolean file = value instanceof byte[];
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
                        + (file ? "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream" : "")
                        + "\r\n\r\n").getBytes("UTF-8"));
                out.write(file ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write((multipart ? "--" + boundary + "--\r\n" : form.toString()).getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // On a status of 400 or more, getError() gives a FacebookException naming the status
            // and body, whereas in the Facebook SDK it gives a FacebookRequestError parsed from
            // the body.
            response = new GraphResponse(status, body, status >= 400 ? new FacebookException("HTTP " + status + ": " + body) : null);
        } catch (Exception e) {
            response = new GraphResponse(-1, null, new FacebookException(e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
