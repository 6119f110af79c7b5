/*
 * Static HTTP helper for the popinfo server. url joins the configured base and a path; post sends
 * a JSON body with popinfo_id added and parses the reply; get returns raw bytes; storeList saves a
 * reply's list array as a preference. Each call first checks for a connected network, uses
 * 20-second timeouts, treats any status other than 200 as an IOException, and disconnects when
 * done.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The popinfo server, at the address of the string popinfo_server_url: each call posts a JSON
 * object that carries this device's popinfo_id and gets a JSON object back.
 */
public final class PopinfoServer {

    private PopinfoServer() {
    }

    /**
     * Plain concatenation, so any separator must come from the base string or the path.
     */
    public static String url(Context context, String path) {
        return ResourceHelper.getString(context, "popinfo_server_url") + path;
    }

    public static JSONObject post(Context context, String path, JSONObject body) throws IOException, JSONException {
        // Changes the caller's own object; if the stored id is null, JSONObject.put removes the
        // key instead of adding it.
        body.put("popinfo_id", PrefsStore.getString(context, "popinfo_id"));
        HttpURLConnection connection = open(context, url(context, path));
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Writing the body and closing the stream sends the request; read then waits for the
            // response.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(read(connection, path), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps the list the server answers ({"list": [...]}) in the preference as JSON.
     */
    static void storeList(Context context, String path, String pref) throws IOException {
        try {
            // Posts an empty object, so the body holds only popinfo_id; a reply with no list array
            // throws JSONException, which is rethrown as IOException.
            PrefsStore.putString(context, pref, post(context, path, new JSONObject()).getJSONArray("list").toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * GETs a file of the server, e.g. an icon.
     */
    public static byte[] get(Context context, String path) throws IOException {
        HttpURLConnection connection = open(context, url(context, path));
        try {
            return read(connection, path);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(Context context, String url) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Checked before opening, so an offline device fails at once with an IOException instead
        // of waiting out the timeout.
        if (network == null || !network.isConnected()) {
            throw new IOException("No network");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection, String path) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + path);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at the end of the stream; read returns 0 only for an
            // empty buffer, which this 4096-byte one never is.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
