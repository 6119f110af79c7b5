/*
 * Runs each profile request on one background thread, in the order send was called, and reports it
 * through the listener on that thread. Each run checks for a connected network, opens the URL,
 * connects through the OCSP wrapper, writes the JSON body if any, then reads the status and, for
 * 2xx, parses the body; IO and JSON errors go to onFailure.
 */
package jp.quavalor.profile.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvano.android.ocsplib.OcspURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quavalor.profile.core.callback.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the profile server, one at a time on a thread of their own: the connection is
 * checked by OCSP (OcspURLConnection) before it connects. The listener gets the status and, for a
 * 2xx answer, its JSON body (else null).
 */
public class HttpClient {

    private final Context context;
    private final String baseUrl;
    /**
     * One worker thread, so a request starts only after the one before it has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public HttpClient(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    public void send(final String method, final String path, final JSONObject body, final ResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                JSONObject answer;
                try {
                    NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // No active or connected network fails the request before any connection is
                    // opened.
                    if (network == null || !network.isConnected()) {
                        throw new IOException("No network");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                    try {
                        connection.setRequestMethod(method);
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(20000);
                        connection.setDoOutput(body != null);
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        // The wrapper's connect comes before getOutputStream, so the body is
                        // written only after that connect has returned.
                        new OcspURLConnection(connection).connect();
                        if (body != null) {
                            try (OutputStream out = connection.getOutputStream()) {
                                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                            }
                        }
                        status = connection.getResponseCode();
                        // Example: 200 parses the body; 404 gives a null answer and onSuccess(404,
                        // null); a 204 with an empty body fails to parse and reaches onFailure.
                        answer = status / 100 == 2 ? new JSONObject(read(connection.getInputStream())) : null;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | JSONException e) {
                    listener.onFailure(e);
                    return;
                }
                // Called outside the try, so an exception thrown by onSuccess is not turned into
                // onFailure.
                listener.onSuccess(status, answer);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1; the stream is closed by try-with-resources.
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
