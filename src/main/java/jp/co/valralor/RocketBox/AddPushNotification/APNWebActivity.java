/*
 * Shows a web page in a WebView when opened with a URL extra, and decides what happens to each
 * link the page follows. onCreate configures the WebView and installs a client whose
 * shouldOverrideUrlLoading routes links. It handles box: action links, mail and phone links,
 * external-browser links, preload downloads, media files and local template files, and sends other
 * addresses through WebTask. Content actions store next_action and start APNDetailRequestTask;
 * doAction(BoxItem) then acts on a fetched item according to next_action and clears it, and
 * sharing can continue through BitlyRequestTask into doAction(String, String, BoxItem). Page
 * loading, detail requests and sharing all share one progressDialog field. Leaving by back, Up,
 * box:close or a failed start goes to MainActivity through returnActivity.
 */
package jp.co.valralor.RocketBox.AddPushNotification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import jp.co.valralor.RocketBox.BaseApplication;
import jp.co.valralor.RocketBox.BitlyRequestTask;
import jp.co.valralor.RocketBox.BoxItem;
import jp.co.valralor.RocketBox.ContentDownloadTask;
import jp.co.valralor.RocketBox.CouponActivity;
import jp.co.valralor.RocketBox.DetailActivity;
import jp.co.valralor.RocketBox.GeolocationPrompt;
import jp.co.valralor.RocketBox.MainActivity;
import jp.co.valralor.RocketBox.NavigationActivity;
import jp.co.valralor.RocketBox.R;
import jp.co.valralor.RocketBox.SSLWebViewClient;
import jp.co.valralor.RocketBox.SelectionActivity;
import jp.co.valralor.RocketBox.ShareActivity;
import jp.co.valralor.RocketBox.TrackerManager;
import jp.co.valralor.RocketBox.VideoActivity;
import jp.co.valralor.RocketBox.WebTask;

/*
 * HTMLの表示を行うActivity
 */
public class APNWebActivity extends Activity {

    /**
     * Links starting with this prefix are intercepted instead of loaded. The text after it is
     * split on ':' and ';', and the second field picks the action.
     */
    private static final String SCHEME = "box:";

    protected static final String LOGTAG = "BoxApp";

    //ACTIONの種類
    public static final String DETAIL_SCHEME = "detail";
    /**
     * Together with detail, these names are the param[1] values that take the content-detail path.
     * The matched name is stored in next_action and compared again in doAction once the item
     * arrives.
     */
    public static final String TEL_SCHEME = "tel";
    public static final String GOTOLOCATION_SCHEME = "goto_location";
    public static final String WEB_SCHEME = "web";
    public static final String COUPON_SCHEME = "coupon";
    public static final String SHARE_SCHEME = "share";


    //ロード方式の種類
    private static final int LOAD_NEW = 0;
    /**
     * The literal modes given to WebTask below follow these values: 0 for a new navigation, 1 for
     * a refresh and 2 for a refresh while the error page is shown.
     */
    private static final int LOAD_RE = 1;
    private static final int LOAD_ERROR_RE = 2;

    //ページ読み込み中かどうか
    private static boolean onPageLoading = false;

    //Menuの種類
    private static final int MENU_BACK = 0;
    /**
     * These ids are both the item ids added in onCreateOptionsMenu and the switch cases in
     * onOptionsItemSelected, so they must stay distinct from android.R.id.home.
     */
    private static final int MENU_FORWARD = 1;
    private static final int MENU_STOP = 2;
    private static final int MENU_REFRESH = 3;
    @SuppressWarnings("unused")
    private static final int MENU_CLOSE = 4;

    //次に実行するアクション
    private String next_action = "";

    /**
     * One dialog serves page loads, detail requests and sharing. It is created only when the field
     * is null, so overlapping events reuse it, and each closing path dismisses it and sets it back
     * to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Stays null if the package lookup below fails; it is only used to build the user agent
     * suffix.
     */
    private String versionName;

    /**
     * Last address started or navigated to, excluding the error page. Refresh reloads this value
     * rather than the WebView's current URL, so refreshing from the error page retries the address
     * that failed.
     */
    private String tmp_url = "";

    //ダウンロード
    private ContentDownloadTask task = null;

    //基本URL
    private String mURL = "";

    /**
     * Compared with getSuffix output using String.matches, which must match the whole string and
     * is case-sensitive, so "mp4" matches but "MP4" does not.
     */
    private static final String MP4 = "mp4";
    private static final String M4V = "m4v";
    private static final String MP3 = "mp3";
    private static final String M4A = "m4a";

    private APNIntentKey apnIntentKey;

    /**
     * Called when the activity is first created.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, so the custom title is set up first
        // on older versions. Newer versions show the action bar Up arrow instead, which arrives as
        // android.R.id.home in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        else
            getActionBar().setDisplayHomeAsUpEnabled(true);
        //カスタムタイトルを設定.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        // Must follow the window feature request and precede every findViewById call below.
        setContentView(R.layout.web);

        //version
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // The version is only needed to append a product token to the user agent.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final WebView webView = (WebView) findViewById(R.id.webView);

        //        User-Agent変更
        if (getString(R.string.rocketbox_override_user_agent) != null && getString(R.string.rocketbox_override_user_agent).length() > 0) {
            // The override token and version are appended to the default agent string. For
            // example, base "UA", token "X" and version "1.2" give "UA X/1.2".
            String ua = webView.getSettings().getUserAgentString();
            String useragent = String.format("%s %s/%s", ua, getString(R.string.rocketbox_override_user_agent), versionName);
            webView.getSettings().setUserAgentString(useragent);
        }


        //Web Storage用のデータベースのパスを取得.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        //JavaScriptを有効にする
        webView.getSettings().setJavaScriptEnabled(true);

        //位置情報利用を有効化.
        webView.getSettings().setGeolocationEnabled(true);
        //WebViewにGeolocationのデータベースのパスを知らせる.
        webView.getSettings().setGeolocationDatabasePath(databasePath);

        //位置情報取得の許可ダイアログをだすためにする.
        webView.setWebChromeClient(new WebChromeClient() {

            //位置情報取得の許可ダイアログをだす.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The permission decision is left to GeolocationPrompt, which receives the
                // callback that grants or denies the origin.
                GeolocationPrompt.show(APNWebActivity.this, origin, callback);
            }

            //Web Storageを利用できるようにする.
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

                // Set new quota to 5M.
                quotaUpdater.updateQuota(5 * 1024 * 1024);
            }
        });


        //Web Storageを有効化.
        webView.getSettings().setDatabaseEnabled(true);
        // Database and DOM storage both use the app-private "database" directory computed above,
        // the same directory that geolocation uses.
        webView.getSettings().setDomStorageEnabled(true);

        WebSettings webSettings = webView.getSettings();
        // Enables plugins for embedded content.
        webSettings.setPluginState(WebSettings.PluginState.ON);

        //Web Storage用のデータベースがあるパスをwebViewに教える.
        webView.getSettings().setDatabasePath(databasePath);

        //画像等をリサイズする
        webView.getSettings().setLoadWithOverviewMode(true);
        // Together with overview mode, the page is laid out at its viewport width and then zoomed
        // out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        //スクロールバーの位置調整
        webView.setVerticalScrollbarOverlay(true);
        // Passing true also deletes cached files on disk, so each opening fetches resources again.
        webView.clearCache(true);


        //WEBプレビュー (クリックされた場合の検知・アクション)
        webView.setWebViewClient(new SSLWebViewClient(this, 2) {

            // Shows the loading dialog and records the page for refresh and tracking.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Once returnActivity or another exit path has called finish, no dialog should be
                // shown or state changed.
                if (isFinishing()) return;

                onPageLoading = true;
                // A box: action may already have created the dialog, in which case it is reused.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(APNWebActivity.this);
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }

                // The error page is neither tracked nor kept as the refresh target.
                if (!url.equals(getString(R.string.error_url))) {
                    tmp_url = url;
                    TrackerManager.trackingMovePageNotificationModal(tmp_url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (isFinishing()) return;

                // Clearing the flag switches the menu from Stop back to Refresh in
                // onPrepareOptionsMenu.
                onPageLoading = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                // The page title becomes the subtitle in the layout's title area.
                TextView subTitleTextView = (TextView) findViewById(R.id.subTitleText);
                subTitleTextView.setText(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.i("WEB_VIEW_TEST", "error code:" + errorCode);

                if(failingUrl.startsWith("http")){
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
                else{
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    TrackerManager.trackingStartAppFromNotification();
                    Intent intent = new Intent(APNWebActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    finish();
                    
                    return;
                }
            }

            // Returns true on every path except the course branch when the file is missing; that
            // false lets the WebView load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Checked before the general SCHEME branch because "box:close" also starts with
                // "box:".
                if (url.startsWith("box:close")) {
                    TrackerManager.trackingCloseNotificationModal();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else if (url.startsWith(SCHEME)) {
                    //スキーム経由
                    //ここでactionごとに起動するActivityを変更
                    //detail,tel,goto_location,web,coupon,share
                    String[] param = url.split("[:;]");

                    // For example, "box:detail:42" splits into ["box", "detail", "42"], so
                    // param[1] is the action and param[2] the content id. The link must carry a
                    // numeric id in the third field, because parseInt throws on anything else.
                    if (param[1].equals(DETAIL_SCHEME) || param[1].equals(TEL_SCHEME) || param[1].equals(GOTOLOCATION_SCHEME) || param[1].equals(WEB_SCHEME) || param[1].equals(COUPON_SCHEME) || param[1].equals(SHARE_SCHEME)) {

                        next_action = param[1];
                        String panelId = param[2];

                        //内容詳細取得
                        String api_url = getString(R.string.rocketbox_content_detail_url) + "?media_key=" + getString(R.string.rocketbox_media_key);
                        // parseInt normalises the id, so "007" is sent as "7", giving
                        // "…?media_key=<key>&content_id=7".
                        api_url += "&content_id=" + String.valueOf(Integer.parseInt(panelId));

                        if (api_url != null) {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(APNWebActivity.this);
                                progressDialog.setMessage(getString(R.string.loading));
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                            }

                            // The dialog stays open while the request runs; doAction closes it
                            // when the item arrives or is null.
                            new APNDetailRequestTask(APNWebActivity.this, false).execute(api_url);
                        }

                    } else if (param[1].equals("course")) {

                        // A course link carries a template-relative file and a course id. For
                        // example, "box:course;list.html;5" gives param[2] "list.html" and
                        // param[3] "5", and the file is then looked up under the locale template
                        // folder.
                        String course_id = param[3];
                        String course_path = getFilePath("/" + param[2]);

                        if (course_path == null) {
                            // When no template copy exists, the WebView is left to load the box:
                            // URL itself.
                            return false;
                        }

                        String _url = "file://" + course_path;

                        Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
                        intent.putExtra("query", "course");
                        intent.putExtra("url", _url);
                        intent.putExtra("course_id", course_id);
                        startActivity(intent);
                    } else {
                        //利用するActivityを振り分け
                        Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
                        // substring(4) drops the four-character "box:" prefix, so "box:map;1" is
                        // passed on as the query "map;1".
                        intent.putExtra("query", url.substring(4));
                        startActivity(intent);
                    }
                } else if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    //メール送信・電話処理
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // When no app can handle the link, it is ignored and the page stays where it
                    // is.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (url.startsWith("external-browser:")) {
                    // The prefix is removed wherever it occurs, leaving the target address, which
                    // is opened in an outside app.
                    String _url = url.replaceAll("external-browser:", "");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                    startActivity(i);
                } else {
                    //外部アプリを起動する判定（末尾の文字で判断する）
                    Uri uri = Uri.parse(url);
                    //preloadを含むか
                    if (uri.getPath() != null && uri.getPath().indexOf(getString(R.string.preload)) != -1) {
                        //プレロードダウンロードを実行する
                        task = new ContentDownloadTask(APNWebActivity.this, view, uri);
                        // Links whose path contains the preload string are downloaded by
                        // ContentDownloadTask. On newer versions the thread pool executor is used,
                        // because the default executor there runs tasks one at a time. The task is
                        // kept so that onPause and back can cancel it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            task.execute();
                        return true;
                    }

                    // For example, "a/clip.mp4?x=1" gives "mp4". A URL with no dot yields the
                    // whole address minus its query, which matches none of the extensions.
                    String str_ext = getSuffix(url);
                    // Addresses under the fixed video-host prefix go to the player whatever their
                    // extension; other addresses go only when the extension is one of the four
                    // listed.
                    if (url.startsWith("http://media.example/video/") || str_ext.matches(MP4) || str_ext.matches(M4V) || str_ext.matches(MP3) || str_ext.matches(M4A)) {
                        Intent i = new Intent(getApplicationContext(), VideoActivity.class);
                        String scheme = Uri.parse(url).getScheme();

                        // Streamed addresses go in the "url" extra, and anything else, such as
                        // file:, goes in the "file" extra.
                        if (scheme.matches("https?")) {
                            i.putExtra("url", url);
                        } else {
                            i.putExtra("file", url);
                        }

                        i.putExtra("id", -1);
                        startActivity(i);
                        //トラッキング
                        TrackerManager.resetLastTrack();
                        return true;
                    } else if (url.startsWith("file:")) {
                        String path = url.replace("file://", "");
                        if (path.startsWith("/")) {
                            if (backTemplate(view, path)) {
                                return true;
                            }
                        }
                        view.loadUrl(url);
                        return true;
                    }

                    // Kept so that Refresh can repeat this navigation.
                    tmp_url = url;

                    // ページ遷移
                    new WebTask(APNWebActivity.this, view, url, 0).execute();

                    return true;
                }

                return true;
            }

        });

        // ズームコントロール表示
        webView.getSettings().setBuiltInZoomControls(true);

        // Without extras nothing is loaded, and the activity shows an empty WebView.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            //パラメータ取得
            String url = extras.getString(APNIntentKey.URL.name());

            // A launch without a URL extra has nothing to show, so it goes back to the main
            // screen.
            if (url == null) {
                returnActivity();

                return;
            }

            // URL実行
            if (url.startsWith("http")) {
                // Web addresses are only attempted when online; offline, the user is returned to
                // the main screen instead of seeing a failed load.
                if (!APNUtil.isOnline(getApplicationContext())) {
                    returnActivity();
                    return;
                } else {
                    // ページ遷移
                    new WebTask(this, webView, url, 0).execute();
                }
            } else {
                String filename = url.replace("file:///", "/");

                File file = new File(filename);

                if (file.exists() == false) {
                    returnActivity();
                    return;
                }

                webView.loadUrl(url);
            }
        }

        // Set before the first page starts so that the menu offers Stop until onPageFinished
        // clears it.
        onPageLoading = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel(true) lets the running download be interrupted when the activity leaves the
        // foreground.
        if (this.task != null && this.task.getStatus() == AsyncTask.Status.RUNNING)
            this.task.cancel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {

        WebView webView = (WebView) findViewById(R.id.webView);
        if (webView.canGoBack() == true) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();

            int old_index = webBackForwardList.getCurrentIndex() - 1;

            webBackForwardList.getItemAtIndex(old_index);

            webView.goBack();
        } else {
            BaseApplication baseApplication = BaseApplication.getInstance();
            String initUrl = getIntent().getStringExtra(APNIntentKey.URL.name());
            if(initUrl.startsWith("file://")){
                baseApplication.setTemplateDownloadCheck(false);
            }
            else{
                baseApplication.setTemplateDownloadCheck(true);
            }

            TrackerManager.trackingCloseNotificationModal();

            returnActivity();
        }

        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // When either customization flag resource is "1", returning false hides the menu entirely.
        super.onCreateOptionsMenu(menu);

        //カスタマイズ設定の場合はメニューを出さない.
        if (getString(R.string.customize_for_naratabi).equals("1")) {
            return false;
        } else if (getString(R.string.alt_webview).equals("1")) {
            return false;
        }

        menu.add(0, MENU_BACK, 0, R.string.back)
                .setIcon(R.drawable.ic_menu_back);
        menu.add(0, MENU_FORWARD, 0, R.string.forward)
                .setIcon(R.drawable.ic_menu_forward);
        menu.add(0, MENU_STOP, 0, R.string.stop)
                .setIcon(R.drawable.ic_menu_stop);
        menu.add(0, MENU_REFRESH, 0, R.string.refresh)
                .setIcon(R.drawable.ic_menu_refresh);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads tmp_url with mode 2 if the error page is showing and mode 1 otherwise.
        // Home repeats the no-history branch of onBackPressed. Every item returns true.
        super.onOptionsItemSelected(item);
        WebView webView = (WebView) findViewById(R.id.webView);

        switch (item.getItemId()) {
            case MENU_BACK:
                webView.goBack();
                break;
            case MENU_FORWARD:
                webView.goForward();
                break;
            case MENU_STOP:
                webView.stopLoading();
                break;
            case MENU_REFRESH: {
                String url = webView.getUrl();

                // エラー画面の場合.
                if (url.equals(getString(R.string.error_url))) {
                    new WebTask(APNWebActivity.this, webView, tmp_url, 2).execute();
                } else {
                    new WebTask(APNWebActivity.this, webView, tmp_url, 1).execute();
                }
                break;
            }
            case android.R.id.home:
                TrackerManager.trackingCloseNotificationModal();
                BaseApplication baseApplication = BaseApplication.getInstance();
                String initUrl = getIntent().getStringExtra(APNIntentKey.URL.name());
                if(initUrl.startsWith("file://")){
                    baseApplication.setTemplateDownloadCheck(false);
                }
                else{
                    baseApplication.setTemplateDownloadCheck(true);
                }
                returnActivity();
                break;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        WebView webView = (WebView) findViewById(R.id.webView);

        // Back and forward follow the WebView history. Stop and Refresh are mutually exclusive,
        // based on the static onPageLoading flag.
        if (webView.canGoBack()) {
            menu.findItem(MENU_BACK).setEnabled(true);
        } else {
            menu.findItem(MENU_BACK).setEnabled(false);
        }
        if (webView.canGoForward()) {
            menu.findItem(MENU_FORWARD).setEnabled(true);
        } else {
            menu.findItem(MENU_FORWARD).setEnabled(false);
        }

        if (onPageLoading) {
            menu.findItem(MENU_STOP).setEnabled(true);
            menu.findItem(MENU_REFRESH).setEnabled(false);
        } else {
            menu.findItem(MENU_STOP).setEnabled(false);
            menu.findItem(MENU_REFRESH).setEnabled(true);
        }
        return true;
    }

    //action実行をここで行う
    public void doAction(BoxItem data) {

        //アクション用ダイアログ
        if (progressDialog != null) {
            // For sharing, the dialog stays open until the short URL request ends, and
            // doAction(String, String, BoxItem) dismisses it.
            if(!next_action.equals("share")){                //共有は短縮URL取得完了後に閉じる
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        // A null item ends the pending action; the dialog, possibly kept open for sharing, is
        // closed and next_action is cleared.
        if (data == null) {
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = null;
            next_action = "";
            return;
        }

        if (next_action.equals(DETAIL_SCHEME)) {

            Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
            intent.putExtra("data", data);
            startActivity(intent);

        } else if (next_action.equals(TEL_SCHEME)) {

            // An empty field shows a toast instead of starting an intent; the same applies to web,
            // coupon and share below.
            if (data.tel.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.tel));
                startActivity(intent);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.webview_action_tel_empty_message), Toast.LENGTH_SHORT).show();
            }

        } else if (next_action.equals(GOTOLOCATION_SCHEME)) {
            Intent intent = new Intent(getApplicationContext(), NavigationActivity.class);
            intent.putExtra("data", data);
            startActivity(intent);

        } else if (next_action.equals(WEB_SCHEME)) {
            if (data.pcUrl.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.pcUrl));
                startActivity(intent);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.webview_action_web_empty_message), Toast.LENGTH_SHORT).show();
            }
        } else if (next_action.equals(COUPON_SCHEME)) {
            if (data.extraUrl.length() > 0) {
                startActivity(new Intent(getApplicationContext(), CouponActivity.class).putExtra("url", data.extraUrl));
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.webview_action_coupon_empty_message), Toast.LENGTH_SHORT).show();
            }

        } else if (next_action.equals(SHARE_SCHEME)) {
            if (data.title.length() > 0) {

                // The share page address is the site URL plus "content/show-details/id/" plus the
                // id. For example, id 42 gives "<site>content/show-details/id/42", so the site URL
                // must end with "/". The item is handed to BitlyRequestTask, and the dialog stays
                // open.
                if(getString(R.string.rocketbox_general_site_url) != null && getString(R.string.rocketbox_general_site_url).length() > 0){
                    //URLを短縮して共有
                    String url = getString(R.string.rocketbox_general_site_url) + "content/show-details/id/" + String.valueOf(data.id);
                    BitlyRequestTask dd = new BitlyRequestTask(this);
                    dd.data = data;
                    dd.execute(url);

                }
                else{
                    //URL共有は無し
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = null;

                    Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
                    intent.putExtra("title", data.title);
                    intent.putExtra("id", data.id);

                    startActivity(intent);
                }

            } else {
                Toast.makeText(getBaseContext(), getString(R.string.webview_action_share_empty_message), Toast.LENGTH_SHORT).show();
            }
        }

        // Cleared after every result, so an unmatched or repeated call without a new box: link
        // does nothing.
        next_action = "";
    }

    //URL共有用コンテンツ
    public void doAction(String url1, String url, BoxItem data) {
        // The dialog is always closed first. A null short URL ends sharing without opening
        // ShareActivity; otherwise data must be non-null.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;

        if (url1 == null)
            return;

        Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
        intent.putExtra("title", data.title);
        intent.putExtra("id", data.id);
        intent.putExtra("shortUrl", url1);
        intent.putExtra("url", url);
        intent.putExtra("thumbnailUrl", data.thumbnailLarge);

        startActivity(intent);
    }

    /**
     * Resolves str_url inside the locale template folder and loads it if it exists. The root is
     * the external cache when storage is mounted and internal files otherwise. Folders are
     * "template-<lang>", or "template-zh-r<country>" for Chinese. For example, "/index.html" under
     * Japanese becomes "<root>/template-ja/index.html"; java.io.File collapses the doubled slash
     * after the root.
     */
    private boolean backTemplate(WebView view, String str_url) {

        if (str_url == null)
            return false;

        // ローカルストレージ取得
        File path_dir;

        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED) == true) {
            path_dir = new File(getExternalCacheDir().toString() + "/");
        } else {
            path_dir = new File(getFilesDir().toString() + "/");
        }

        // ロケーション取得
        Locale locale = Locale.getDefault();
        String languege;

        if (locale.getLanguage().equalsIgnoreCase("zh") == true) {
            // 中国語は地域も付ける
            languege = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
        } else {
            languege = "template-" + locale.getLanguage();
        }

        // テンプレート内のファイル指定
        path_dir = new File(path_dir + "/"
                + languege + str_url);
        if(path_dir.exists() == false) {
            return false;
        }

        view.loadUrl("file://" + path_dir);

        return true;
    }

    /**
     * Removes any query, then keeps the text after the last dot. For example, "v/a.b/clip.m4a?t=1"
     * gives "m4a", and "page" gives "page".
     */
    private String getSuffix(String str){
        if(str == null)
            return null;

        String str_ret = str;
        int q = str_ret.indexOf("?");
        if (q != -1) str_ret = str_ret.substring(0, q);
        int temp_last_index = str_ret.lastIndexOf(".");

        if (temp_last_index != -1) {
            str_ret = str_ret.substring(temp_last_index + 1);
        }

        return str_ret;
    }

    /**
     * Uses the same root and locale folder rules as backTemplate, but returns the absolute path
     * instead of loading it, or null when the file is absent.
     */
    private String getFilePath(String str_url){
        if(str_url == null)
            return null;

        // ローカルストレージ取得
        File path_dir;

        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED) == true) {
            path_dir = new File(getExternalCacheDir().toString() + "/");
        } else {
            path_dir = new File(getFilesDir().toString() + "/");
        }

        // ロケーション取得
        Locale locale = Locale.getDefault();
        String languege;

        if (locale.getLanguage().equalsIgnoreCase("zh") == true) {
            // 中国語は地域も付ける
            languege = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
        } else {
            languege = "template-" + locale.getLanguage();
        }

        // テンプレート内のファイル指定
        path_dir = new File(path_dir + "/"
                + languege + str_url);
        if(path_dir.exists() == false) {
            return null;
        }

        return path_dir.toString();
    }

    //メイン画面へ戻る
    private void returnActivity(){

        // CLEAR_TOP brings an existing MainActivity forward and removes activities above it;
        // finish then closes this screen in case it sits below.
        Intent intent = new Intent(APNWebActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();

    }

}
