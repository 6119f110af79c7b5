package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.quavalor.popinfo.sdk.PopinfoService;

/**
 * Resources looked up by name, the SDK's service actions, and the message and icon helpers.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The id of the application's resource, or 0 when there is none.
     */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdentifier(Context context, String name, String type) {
        return getResourceId(context, name, type);
    }

    /**
     * The string resource of that name, or null when there is none.
     */
    public static String getString(Context context, String name) {
        int id = getResourceId(context, name, "string");
        return id == 0 ? null : context.getString(id);
    }

    /**
     * The class named by the string resource, or null.
     */
    public static String getClassName(Context context, String resourceName) {
        return resolveClassName(context, getString(context, resourceName));
    }

    /**
     * A class name, ".Name" taken as relative to the package; null when no such class exists.
     */
    public static String resolveClassName(Context context, String className) {
        if (className == null) {
            return null;
        }
        String name = className.startsWith(".") ? context.getPackageName() + className : className;
        try {
            Class.forName(name);
            return name;
        } catch (ClassNotFoundException e) {
            PLog.e("No class " + name);
            return null;
        }
    }

    public static void sendAction(Context context, String action) {
        context.startService(new Intent(context, PopinfoService.class).setAction(action));
    }

    public static void startServiceAction(Context context, String action) {
        sendAction(context, action);
    }

    /**
     * The hash that signs a synchronize broadcast between apps running the SDK: HMAC-SHA256 of the
     * sender's package and time, in hex, keyed by the SDK's string popinfo_synchronize_key.
     */
    public static String createHash(Context context, String packageName, long time) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getString(context, "popinfo_synchronize_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((packageName + ":" + time).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A message as a push carries it: Base64 of its UTF-8 text.
     */
    public static String decodeMessage(String message) {
        return message == null ? null : new String(Base64.decode(message, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String getIconFileName(String icon) {
        return "popinfo_icon_" + icon.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static boolean hasIconFile(Context context, String icon) {
        return context.getFileStreamPath(getIconFileName(icon)).exists();
    }

    /**
     * The message the widget shows: the latest one kept for it, else the string popinfo_widget_empty.
     */
    public static String getWidgetMessage(Context context) {
        String widget = PrefsStore.getString(context, "popinfo_widget");
        return widget != null ? widget.split("\t", -1)[2] : getString(context, "popinfo_widget_empty");
    }

    /**
     * Shows the downloaded icon of that key, else the drawable popinfo_no_icon.
     */
    public static void setIcon(Context context, ImageView imageView, String key) {
        if (key != null && hasIconFile(context, key)) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(context.getFileStreamPath(getIconFileName(key)).getPath()));
        } else {
            imageView.setImageResource(getResourceId(context, "popinfo_no_icon", "drawable"));
        }
    }

    /**
     * Asks for the push token again while push is on and no token is registered.
     */
    public static void checkGcmToken(Context context) {
        if (PrefsStore.getBoolean(context, "popinfo_enabled") && !PrefsStore.isRegistered(context)) {
            sendAction(context, PopinfoService.ACTION_REGISTER_GCM_TOKEN);
        }
    }
}
