// Stand-in for the Weibo SDK's Weibo: sign-in shows no dialog and grants a locally made token at once; request() sends real HTTP requests.
package com.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Weibo {

    private static final long EXPIRES_IN_SECONDS = 24 * 60 * 60;

    private static Weibo instance;
    private static String appKey;

    private AccessToken accessToken;

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    public static String getAppKey() {
        return appKey;
    }

    /** The secret only signs the SDK's dialog, which the stand-in does not show. */
    public void setupConsumerConfig(String consumerKey, String consumerSecret) {
        appKey = consumerKey;
    }

    /** The redirect URL only ends the SDK's dialog, which the stand-in does not show. */
    public void setRedirectUrl(String redirectUrl) {
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isSessionValid() {
        return accessToken != null && !TextUtils.isEmpty(accessToken.getToken())
                && System.currentTimeMillis() < accessToken.getExpiresIn();
    }

    /** Grants a new token and reports it, as the dialog would, on the main looper. */
    public void authorize(Activity activity, final WeiboDialogListener listener) {
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), null);
        token.setExpiresIn(System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000);
        new Handler(Looper.getMainLooper()).post(() -> {
            setAccessToken(token);
            Bundle values = new Bundle();
            values.putString("access_token", token.getToken());
            values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
            listener.onComplete(values);
        });
    }

    /**
     * Sends the parameters, plus the token as "access_token" if they lack one, as the query of a
     * GET or the form of a POST. A POST parameter "pic" names a file that is sent as a multipart
     * file part. Returns the body; a status of 400 or more or an I/O error throws.
     */
    public String request(Context context, String url, WeiboParameters params, String httpMethod, AccessToken token)
            throws WeiboException {
        Map<String, String> fields = new LinkedHashMap<String, String>(params.values);
        if (token != null && token.getToken() != null && !fields.containsKey("access_token")) {
            fields.put("access_token", token.getToken());
        }
        boolean get = "GET".equals(httpMethod);
        String pic = get ? null : fields.remove("pic");
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(get ? url + (url.contains("?") ? "&" : "?") + form : url).openConnection();
            connection.setRequestMethod(httpMethod);
            if (!get) {
                connection.setDoOutput(true);
                String boundary = UUID.randomUUID().toString();
                connection.setRequestProperty("Content-Type", pic != null
                        ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                if (pic == null) {
                    out.write(form.toString().getBytes("UTF-8"));
                } else {
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                                + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                    }
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
                            + new File(pic).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    InputStream file = new FileInputStream(pic);
                    copy(file, out);
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                }
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body);
            }
            if (status >= 400) {
                throw new WeiboException("HTTP " + status + ": " + body.toString("UTF-8"));
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new WeiboException(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
        in.close();
    }
}
