/*
 * The start of the app here: runs the local server replacement, then launches MainActivity under
 * Robolectric (its host on this machine) the way Android does, with the launcher intent, lets its
 * tasks finish and prints what the screen holds. Run: mvn -q test -Dtest=Start
 */
package localserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.valralor.RocketBox.MainActivity;
import jp.co.valralor.RocketBox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        LocalServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.co.brimeria.sapporoinfo", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity: " + activity.getTitle());
        System.out.println("WebView loaded: " + url);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (url != null && url.startsWith("file:")) {
            String page = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
            System.out.println("Page title: " + (title.find() ? title.group(1).trim() : "(none)"));
            Matcher link = Pattern.compile("<a href=\"([^\"]+)\">([^<]+)</a>").matcher(page);
            while (link.find()) {
                System.out.println("  link: " + link.group(2) + " -> " + link.group(1));
            }
        }
    }
}
