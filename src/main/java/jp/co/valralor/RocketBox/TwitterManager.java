/*
 * Keeps an OAuth access token pair in private shared preferences and uses it to call Twitter's
 * REST API through Apache HttpClient, with requests signed by signpost. Each network method loads
 * the stored pair, signs one request with the consumer key and secret from string resources, runs
 * it on a new DefaultHttpClient, and shuts that client's connection manager down in finally.
 * saveToken must have stored a pair first for the signed calls to authenticate. postTwitpic
 * uploads an image to Twitpic with a signed verify-credentials header, then posts the returned
 * image URL as a status through updateStatus. Failures come back as false or an empty string
 * rather than being thrown.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TwitterManager {

  private static final String PREFERENCE_NAME = "twitter";
  private static final String TOKEN = "token";
  private static final String TOKEN_SECRET = "token_secret";

  /**
   * postTwitpic uses this both as the target of the GET it signs and as the
   * X-Auth-Service-Provider header; getUser reads its URL from a string resource instead.
   */
  private static final String VERIFY_CREDENTIALS_URL =
      "https://api.twitter.com/1.1/account/verify_credentials.json";
  private static final String STATUS_UPDATE_URL =
      "https://api.twitter.com/1.1/statuses/update.json";
  private static final String IMAGE_UPLOAD_URL =
      "https://api.twitter.com/1.1/statuses/update_with_media.json";


  private static final String TWITPIC_UPLOAD_URL =
      "https://api.twitpic.com/2/upload.xml";

  /**
   * Writes both values in one commit to the twitter preference file and returns commit's result,
   * which is false if writing to storage failed.
   */
  public static boolean saveToken(Context context, String token, String secret) {
    SharedPreferences.Editor e = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
    e.putString(TOKEN, token);
    e.putString(TOKEN_SECRET, secret);
    return e.commit();
  }

  /**
   * Always returns a two-element array {token, secret}; an element is null when nothing was saved
   * or after clearToken.
   */
  public static String[] loadToken(Context context) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    String token = pref.getString(TOKEN, null);
    String secret = pref.getString(TOKEN_SECRET, null);

    return new String[] { token, secret };
  }

  /**
   * Removes every key in the twitter preference file, not only the two token keys.
   */
  public static boolean clearToken(Context context) {
    SharedPreferences.Editor e =context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
    e.clear();
    return e.commit();
  }

  /**
   * Returns the name field of the verify-credentials JSON response. It returns an empty string on
   * any non-200 status or any exception.
   */
  public static String getUser(Context context) {
    DefaultHttpClient client = null;
    try {
      HttpGet req = new HttpGet(context.getString(R.string.twitter_verify_credentials_url));
      OAuthConsumer consumer
      = new CommonsHttpOAuthConsumer(context.getString(R.string.twitter_consumer_key),
    		  context.getString(R.string.twitter_consumer_secret));

      String token[] = loadToken(context);
      consumer.setTokenWithSecret(token[0], token[1]);

      // Signing adds the OAuth Authorization header, so it must come after setTokenWithSecret and
      // before execute.
      consumer.sign(req);

      client = new DefaultHttpClient();
      HttpResponse result = client.execute(req);
      if (result.getStatusLine().getStatusCode() == 200) {

        HttpEntity entity = result.getEntity();

        byte[] data = EntityUtils.toByteArray(entity);

        JSONObject json = new JSONObject(new String(data, "UTF-8"));

        return json.getString("name");
      }
    } catch (Exception e) {
      //ignore
    } finally {
      if (client != null) {
        // Each call creates its own client, and shutting it down here releases that client's
        // connections on every path, success or failure.
        client.getConnectionManager().shutdown();
      }
    }
    return "";
  }

  /**
   * Posts status as a UTF-8 form field; returns true only for HTTP 200 and false for any other
   * code or exception.
   */
  public static boolean updateStatus(Context context, String status) {
    DefaultHttpClient client = null;
    try {
      HttpPost post = new HttpPost(context.getString(R.string.twitter_update_url));
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("status", status));
      post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
      // Turns off Expect: 100-continue so the body goes out with the headers without waiting for
      // an interim response.
      post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

      OAuthConsumer consumer = new CommonsHttpOAuthConsumer(context.getString(R.string.twitter_consumer_key),
    		  context.getString(R.string.twitter_consumer_secret));

      String token[] = loadToken(context);
      consumer.setTokenWithSecret(token[0], token[1]);

      consumer.sign(post);

      client = new DefaultHttpClient();

      HttpResponse result = client.execute(post);

      int ret = result.getStatusLine().getStatusCode();

      if (ret == 200) {
        return true;
      }
    } catch (Exception e) {
      //ignore
    } finally {
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
    return false;
  }

  /**
   * Three steps: signs a verify-credentials GET only to get an OAuth header, sends that header
   * with the image to Twitpic, then posts message + space + image URL + url. Returns
   * updateStatus's result, or false if the upload is not HTTP 200, no url element is found, or
   * anything throws.
   */
  public static boolean postTwitpic(Context context, Bitmap bitmap, String message, String url) {
    DefaultHttpClient client = null;
    try {
      HttpGet req = new HttpGet(VERIFY_CREDENTIALS_URL);
      OAuthConsumer consumer = new CommonsHttpOAuthConsumer(context.getString(R.string.twitter_consumer_key),
    		  context.getString(R.string.twitter_consumer_secret));
      String token[] = loadToken(context);
      consumer.setTokenWithSecret(token[0], token[1]);
      consumer.sign(req);

      // Takes the first Authorization header made by signing. Splitting on spaces and dropping the
      // piece containing "OAuth" removes only the scheme word, because the check is case-sensitive
      // and the oauth_ parameters are lowercase. A realm parameter is then put in front.
      String header = req.getHeaders("Authorization")[0].getValue();
      String[] params = header.split(" ");
      StringBuilder sb = new StringBuilder();
      sb.append("OAuth realm=\"http://api.twitter.com/\", ");
      for (String s : params) {
        if (!s.contains("OAuth")) {
          sb.append(s).append(' ');
        }
      }
      header = sb.toString();
      //Post for image
      HttpPost post = new HttpPost(TWITPIC_UPLOAD_URL);
      post.addHeader("X-Verify-Credentials-Authorization", header);
      post.addHeader("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);

      // The boundary is the fixed word boundary; each part below must start with --boundary and
      // the body must end with --boundary--, matching this header.
      post.addHeader("Content-Type", "multipart/form-data; boundary=boundary");
      post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(
          ( "--boundary\r\n" +
            "Content-Disposition: form-data; name=\"key\"\r\n\r\n" +
            context.getString(R.string.twitpic_api_key) + "\r\n" +
            "--boundary\r\n"+
            "Content-Disposition: form-data; name=\"message\"\r\n\r\n" +
            message + "\r\n" +
            "--boundary\r\n" +
            "Content-Disposition: form-data; name=\"media\"; filename=\"media\"\r\n" +
            "Content-Type: image/png\r\n\r\n"
          ).getBytes("UTF-8"));

      // PNG is lossless, so the quality value 60 does not change the encoded bytes.
      bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
      baos.write("\r\n--boundary--\r\n".getBytes("UTF-8"));

      post.setEntity(new ByteArrayEntity(baos.toByteArray()));
      post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

      //Execute
      client = new DefaultHttpClient();
      HttpParams client_params = client.getParams();
      // Both the connect and the socket read timeouts are 180000 ms, three minutes each.
      HttpConnectionParams.setConnectionTimeout(client_params, 180000);
      HttpConnectionParams.setSoTimeout(client_params, 180000);

      HttpResponse result = client.execute(post);
      int ret = result.getStatusLine().getStatusCode();

      if (ret == 200) {
        HttpEntity entity = result.getEntity();
        byte[] data = EntityUtils.toByteArray(entity);
        String xml = new String(data, "UTF-8");

        String imageUrl = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Visits every start tag; if the response holds several url elements, the text of the last
        // one is used.
        for (int eventType = parser.getEventType();
            eventType != XmlPullParser.END_DOCUMENT;
            eventType = parser.next()) {
          if (eventType == XmlPullParser.START_TAG &&
              parser.getName().equalsIgnoreCase("url")) {
            imageUrl = parser.nextText();
          }
        }
        if (imageUrl != null) {
          // url is appended directly after the image URL with no separator, so any space between
          // them must already be at the start of url.
          return updateStatus(context, message + " " + imageUrl + url);
        }
      }
    } catch (Exception e) {
      //ignore
    } finally {
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
    return false;
  }

  /**
   * Sends the status and the app-private file filename as multipart/form-data to the
   * update-with-media URL from resources; a non-empty url is appended after a space. Returns true
   * only on HTTP 200; other codes and exceptions are logged and give false.
   */
  public static boolean updateStatusWithMedia(Context context, String filename, String status, String url) {
    DefaultHttpClient client = null;
    try {
      if (url != null && !url.equals("")) {
        status += " " + url;
      }

      HttpPost post = new HttpPost(context.getString(R.string.twitter_update_with_media_url));

      OAuthConsumer consumer = new CommonsHttpOAuthConsumer(context.getString(R.string.twitter_consumer_key),
    		  context.getString(R.string.twitter_consumer_secret));

      String token[] = loadToken(context);
      consumer.setTokenWithSecret(token[0], token[1]);

      // Signed before any body is attached, so the multipart content is not part of the OAuth
      // signature.
      consumer.sign(post);

      post.addHeader("Content-Type", "multipart/form-data; boundary=boundary");

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      baos.write("--boundary\r\n".getBytes("UTF-8"));

      baos.write("Content-Disposition: form-data; name=\"status\"\r\n".getBytes("UTF-8"));
      baos.write("Content-Type: text/plain; charset=UTF-8\r\n\r\n".getBytes("UTF-8"));
      baos.write(status.getBytes("UTF-8"));
      baos.write("\r\n".getBytes("UTF-8"));

      baos.write("--boundary\r\n".getBytes("UTF-8"));


      baos.write("Content-Disposition: form-data; name=\"media[]\"; filename=\"".getBytes("UTF-8"));
      baos.write(filename.getBytes("UTF-8"));
      baos.write("\"\r\n".getBytes("UTF-8"));
      baos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));

      // openFileInput reads from the app's private files directory, so filename must be a bare
      // name there; a missing file throws, which is logged, and the method returns false.
      InputStream is = context.openFileInput(filename);
      int size = 0;
      byte[] buf = new byte[1024];
      // Copies in 1024-byte chunks until read returns -1 at end of stream.
      while ((size = is.read(buf)) > 0) {
        baos.write(buf, 0, size);
        baos.flush();
      }

      baos.write("\r\n".getBytes("UTF-8"));

      is.close();

      baos.write("--boundary--".getBytes("UTF-8"));

      post.setEntity(new ByteArrayEntity(baos.toByteArray()));

      baos.flush();
      baos.close();

      // Execute
      client = new DefaultHttpClient();
      HttpParams client_params = client.getParams();
      HttpConnectionParams.setConnectionTimeout(client_params, 180000);
      HttpConnectionParams.setSoTimeout(client_params, 180000);

      HttpResponse result = client.execute(post);

      StatusLine statusLine = result.getStatusLine();

      int ret = statusLine.getStatusCode();

      if (ret == 200) {
        return true;
      } else {
        Log.e(TwitterManager.class.getSimpleName(), "Status Error : " + ret);
      }
    } catch (Exception e) {

      Log.e(TwitterManager.class.getSimpleName(), e.getMessage(), e);
    } finally {
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
    return false;
  }
}
