/*
 * Shows a push-notification popup: a WebView with back and close buttons, built by inflating a
 * layout through createInstance. createInstance stores the context and runs init, which sets up
 * the WebView settings, clients and button listeners before any URL is loaded. Close requests,
 * whether from the close button or from a page navigating to a rocketbox:close URL, go to the
 * callbacks registered with setCallbacks. setLoadUrl loads a remote URL as given, or resolves a
 * relative one against the locale's template download directory and loads it only if the file
 * exists inside that directory. Detaching from the window clears drawables down the whole view
 * tree.
 */
package jp.co.valralor.RocketBox.AddPushNotification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jp.co.valralor.RocketBox.GeolocationPrompt;
import jp.co.valralor.RocketBox.R;
import jp.co.valralor.RocketBox.SSLWebViewClient;

/**
 * Apnポップアップ用Viewクラス
 *
 */
public class APNPopupView extends RelativeLayout {
    // コールバックインターフェイス
    public interface APNPopupViewCallbacks {
        /**
         * Called when the user asks to close the popup, either with the close button or through a
         * page link.
         */
        void onTappedAPNPopupCloseButton();
    }

    private static final String TAG = "APNPopupView";

    private WebView webView;
    private Button backButton;
    private Button closeButton;
    /**
     * Set only by createInstance; init and every listener read it, so an instance made through the
     * plain constructors has none.
     */
    private Context mContext;
    private APNPopupViewCallbacks mCallbacks;

    public APNPopupView(Context context) {
        super(context);
    }

    public APNPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The inflated root must be an APNPopupView for this cast to hold. setContext has to run
     * before init, because init reads mContext for strings, directories and the theme.
     */
    public static APNPopupView createInstance(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        APNPopupView view = (APNPopupView)inflater.inflate(R.layout.apn_popup_view, null);
        view.setContext(context);
        view.init();
        return view;
    }

    private void setContext(Context context) {
        this.mContext = context;
    }

    public void setCallbacks(APNPopupViewCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    private void init() {
        // WebView
        webView = (WebView) findViewById(R.id.APN_popupView_webView);

        // ユーザーエージェント
        if (mContext.getString(R.string.rocketbox_override_user_agent) != null &&
            mContext.getString(R.string.rocketbox_override_user_agent).length() > 0){
            // Appends the configured string and the app version to the WebView's default user
            // agent, as "<default> <string>/<version>". This runs only when the string resource is
            // non-empty.
            webView.getSettings().setUserAgentString(String.format("%s %s/%s", webView.getSettings().getUserAgentString(), mContext.getString(R.string.rocketbox_override_user_agent), getVersionName()));
        }

        // Zoomに対応させない
        webView.getSettings().setSupportZoom(false);

        // 位置情報・DBの保存先
        String geolocationPathSp = mContext.getDir("database", android.content.Context.MODE_PRIVATE).getPath();

        // Turns on JavaScript and geolocation. The geolocation database shares the app-private
        // "database" directory with the web database set below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(geolocationPathSp);
        webView.setWebChromeClient(new WebChromeClient() {
            // Hands geolocation permission requests to GeolocationPrompt together with the
            // WebView's callback, which answers the page.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                GeolocationPrompt.show(mContext, origin, callback);
            };

            // Answers every request to grow a database quota with the same fixed size, whatever
            // size the page estimates.
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // 5M（5*1024*1024）に設定
                quotaUpdater.updateQuota(5*1024*1024);
            };
        });

        // WebView DBの有効化
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDatabasePath(geolocationPathSp);
        webView.setVerticalScrollbarOverlay(true);

        // キャッシュクリア
        webView.clearCache(true);

        // WebViewClient
        webView.setWebViewClient(new SSLWebViewClient(mContext) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL starting with rocketbox:close closes the popup instead of navigating.
                // Every other URL is loaded in this same WebView, and returning true tells the
                // WebView the load is handled here.
                if (url.startsWith("rocketbox:close")) {
                    // CLOSEボタン
                    mCallbacks.onTappedAPNPopupCloseButton();
                } else {
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 特になにもしない
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 戻るボタン表示切替
                if (webView.canGoBack()) {
                    // After each page load, shows the back button only while the WebView has
                    // history to go back to.
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
            }
        });

        // ActionBarの高さ
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Converts the theme's action bar size into pixels and logs it; the value stays 0 when the
        // theme does not resolve the attribute.
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,mContext.getResources().getDisplayMetrics());
            Log.d("", "actionBar height : " + actionBarHeight);
        }

        // BACKボタン
        backButton = (Button)this.findViewById(R.id.APN_popupView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        // Starts hidden; onPageFinished shows it once the WebView can go back.
        backButton.setVisibility(View.GONE);

        // Closeボタン
        closeButton = (Button)this.findViewById(R.id.APN_popupView_button_close);
        // Routes to the same callback as a rocketbox:close link.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLOSEボタン
                mCallbacks.onTappedAPNPopupCloseButton();
            }
        });
    }

    /**
     * URLをロードする<br>
     *
     * @param url String アクセスするURL（相対URLの場合、ダウンロードディレクトリが付与されたファイルパスがロードされる）<br>
     * @param isRemote boolean リモートアクセス
     */
    public void setLoadUrl(String url, boolean isRemote) {
        Log.d(TAG, "load url : " + url);

        if (isRemote) {
            // Remote Access
            webView.loadUrl(url);
        } else {
            // Local Access
            String filePath = getFilePath(url);
            if (filePath != null) {
                String fileUrl = "file://" + filePath;
                webView.loadUrl(fileUrl);
            }
        }
    }

    /**
     * Returns this app's versionName for the user agent, or null when the package lookup fails.
     */
    private String getVersionName() {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo packageinfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            return packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears drawables in the whole tree after the superclass finishes its own detach work.
        cleanupView(this);
    }

    /**
     * Works depth-first: it clears the image drawable of an ImageButton or ImageView, clears the
     * background of every view, then recurses into each child of a ViewGroup.
     */
    private void cleanupView(View view) {
        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }

        // BG設定解除
        view.setBackgroundDrawable(null);

        // 配下のViewがViewGroupの場合はさらに再帰処理
        if (view instanceof ViewGroup) {
            ViewGroup cp = null;
            cp = (ViewGroup) view;
            int n = cp.getChildCount();
            for (int i = 0; i < n; i++) {
                cleanupView(cp.getChildAt(i));
            }
        }
    }

    /**
     * Joins the url onto the directory name with no separator added. For example, "/a.html" gives
     * .../template-en/a.html, while "a.html" gives .../template-ena.html.
     */
    private String getFilePath(String url) {
        if (url == null) {
            Log.e(TAG, "url is null");
            return null;
        }

        String dirName;
        String externalPath;
        Locale fullLoc;
        String language;

        // 言語・地域を取得
        fullLoc = Locale.getDefault();
        language = fullLoc.getLanguage();

        // ダウンロードディレクトリを検索
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            externalPath =  mContext.getExternalCacheDir().toString() + "/";
        } else {
            externalPath =  mContext.getFilesDir().toString() + "/";
        }

        // ダウンロードディレクトリ名の設定
        if (fullLoc.getLanguage().equalsIgnoreCase("zh")) {
            // Chinese locales add the country as a region qualifier, so zh_TW gives
            // template-zh-rTW. Other languages use only the language, as in template-ja.
            dirName = externalPath + "template-" + language + "-r" + fullLoc.getCountry();
        } else {
            dirName = externalPath + "template-" + language;
        }

        url = dirName + url;

        Log.d("", "dirName:" + url);

        File targetFile = new File(url);
        // Returns null when the file is missing or resolves outside the template directory; only a
        // path that passes both checks is returned.
        if( !targetFile.exists() ){
            Log.e(TAG, "file not exist");
            return null;
        }

        if (!isInsideDirectory(new File(dirName), targetFile)) {
            Log.e(TAG, "file not in template directory");
            return null;
        }

        return url;
    }

    private boolean isInsideDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Compares canonical paths, so ".." segments and links are resolved first. Appending
            // the separator stops a sibling such as template-en2 from matching template-en. A path
            // that fails to resolve counts as outside.
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "failed to resolve path", e);
            return false;
        }
    }
}
