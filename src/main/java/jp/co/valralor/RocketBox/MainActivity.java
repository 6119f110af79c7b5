/*
 * Hosts the app's main WebView screen. onCreate asks for any runtime permissions not yet granted,
 * starts analytics, configures the WebView and installs a link interceptor. The interceptor sends
 * almost every navigation to a native screen, an external app, a background download or a video
 * player instead of loading it in place. Push registration runs three seconds later, and
 * checkTemplateDownload either starts the template download or, when a notification supplied a
 * URL, opens the notification web screen. Detail-style box: links store next_action and start a
 * content request; doAction(BoxItem) reads next_action to pick the follow-up screen, and the
 * shared progressDialog is dismissed there.
 */
package jp.co.valralor.RocketBox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.valralor.RocketBox.AddPushNotification.APNIntentKey;
import jp.co.valralor.RocketBox.AddPushNotification.APNWebActivity;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheActivityExtra;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheCategoryArrayList;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheXMLLoader;

public class MainActivity extends Activity {
	private static final String APN_TAG = "MainActivity";

	/**
	 * URLs with this prefix are split on ':' and ';', and the second piece picks the action; for
	 * example "box:detail:42" becomes ["box", "detail", "42"].
	 */
	private static final String SCHEME = "box:";
	/**
	 * The six action names below are matched against that second piece; each one starts a content
	 * request and is later handled in doAction.
	 */
	public static final String DETAIL_SCHEME = "detail";
	public static final String COUPON_SCHEME = "coupon";
	public static final String TEL_SCHEME = "tel";
	public static final String GOTOLOCATION_SCHEME = "goto_location";
	public static final String WEB_SCHEME = "web";
	public static final String SHARE_SCHEME = "share";
	/**
	 * Menu item ids, also passed as the order argument to menu.add, so their values fix the order
	 * of the items.
	 */
	private static final int MENU_BOOKMARK = 0;
	private static final int MENU_KOKOCAMERA = 1;
	private static final int MENU_PREFERENCE = 2;
	private static final int MENU_OFFLINECACHE = 3;
	private static final int MENU_SEARCH = 4;
	private static final int MENU_MAP = 5;
	/**
	 * Compared with getSuffix's result to send a link to VideoActivity; matches() with these plain
	 * strings is an exact, case-sensitive comparison, so "MP4" does not match.
	 */
	private static final String MP4 = "mp4";
	private static final String M4V = "m4v";
	private static final String MP3 = "mp3";
	private static final String M4A = "m4a";
	
	private String versionName;
	
	/**
	 * While true, checkTemplateDownload starts no new template download; it is set before the task
	 * is built and can be reset from outside through setDownloading.
	 */
	private boolean isDownloading;
	
	/**
	 * Action name from the last box: link, waiting for doAction; an empty string means nothing is
	 * pending, and doAction resets it after each non-null item.
	 */
	private String next_action = "";

	/**
	 * Preload download started from a link; onPause and onBackPressed cancel it while it is
	 * running.
	 */
	private ContentDownloadTask task = null;
	private TemplateDownloadTask downloadTask;
	private XMLDownloadTask xmlDownloadTask;
	private ProgressDialog progressDialog;
	private OfflineCacheXMLLoader mOfflineCacheTask = null;
	/**
	 * Template page URL last loaded by onNewIntent; onResume reports it to the tracker whenever it
	 * is not empty.
	 */
	private String mUrl = "";
	private String mPackageName = "";

	public void setUrl(String url) {
		this.mUrl = url;
	}
	/* 1. アドレスコールバック */
	private String intentReferer;
	/**
	 * Extras from the launching or new intent, keyed by APNIntentKey names; checkTemplateDownload
	 * consumes them and then sets all three back to null.
	 */
	private String intentUrl;
	private String intentTemplate;

	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	   // From Android M on, these permissions must be granted at run time; only the ones not yet
	   // granted are collected and requested together in one call with request code 10, and no
	   // request is made when all are granted.
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

		    List<String> permissions = new ArrayList<>(5);

			if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				permissions.add("android.permission.ACCESS_FINE_LOCATION");
			}
			if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
				permissions.add("android.permission.RECORD_AUDIO");
			}
			if (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				permissions.add("android.permission.ACCESS_COARSE_LOCATION");
			}
			if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				permissions.add("android.permission.READ_EXTERNAL_STORAGE");
			}
			if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
			}
			if (checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
				permissions.add("android.permission.CAMERA");
			}
			   String[] permissionsStrings = permissions.toArray(new String[permissions.size()]);
		    int len = permissionsStrings.length;
		    if (len > 0)
		    {
				requestPermissions(permissionsStrings ,10);
		    }
	   }


		// The analytics instance is stored in a static field before any tracking call, because
		// later tracking and convertLanguageToSegmentId read it through TrackerManager.
		TrackerManager.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		TrackerManager.mFirebaseAnalytics.setUserProperty("key", "value");
		TrackerManager.FBtrackingStart(getApplicationContext());
		TrackerManager.trackingPageSplash(this);
		
		// Marks a template check as pending so that checkTemplateDownload at the end of onCreate
		// starts TemplateDownloadTask.
		BaseApplication.getInstance().setTemplateDownloadCheck(true);
		
		// Before Honeycomb there is no action bar, so a custom title is requested before
		// setContentView and filled in after it; later versions get the same buttons as action
		// items in onCreateOptionsMenu.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		setContentView(R.layout.main);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

			LinearLayout title = (LinearLayout)findViewById(R.id.title);
			TitleRightLayout titleRightLayout = new TitleRightLayout(this);
			title.addView(titleRightLayout);

			// The cache button appears only when the flag resource is "1" and the cache XML URL is
			// not empty, the same test used in onCreateOptionsMenu.
			if (getString(R.string.is_cache_enable).equals("1") && getString(R.string.offlinecache_xml_url).length() != 0)
				titleRightLayout.addButton(R.drawable.title_icon_cache, new View.OnClickListener(){
				@Override
				public void onClick(final View view) {
					offlineCacheRequest();
				} });

			titleRightLayout.addButton(R.drawable.title_icon_search, new View.OnClickListener(){
				@Override
				public void onClick(final View view) {
					onSearchRequested();
				} });

			titleRightLayout.addButton(R.drawable.title_icon_map, new View.OnClickListener(){
				@Override
				public void onClick(final View view) {
					Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
					intent.putExtra("query", "map");
					startActivity(intent);
				} });
		}
		
		PackageManager pm = this.getPackageManager();
		try {
			// versionName is used only as the suffix of the user agent below; if the lookup fails
			// it stays null.
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			this.versionName = pi.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final WebView webView = (WebView) findViewById(R.id.webView);

		// UserAgent に独自のデータを付加
		if (getString(R.string.rocketbox_override_user_agent) != null && getString(R.string.rocketbox_override_user_agent).length() > 0) {
			// Appends "<resource>/<version>" to the default agent; a default agent "UA", resource
			// "App" and version "1.2" give "UA App/1.2".
			String override_agent = String.format("%s", webView.getSettings().getUserAgentString());
			String userAgent = String.format("%s %s/%s", override_agent, getString(R.string.rocketbox_override_user_agent), versionName);

			webView.getSettings().setUserAgentString(userAgent);
		}

		// WebViewのズーム対策
		webView.getSettings().setSupportZoom(false);

		// ための設定↓ WEBVIEW用のJAVASCRIPT(位置情報などに使用)を有効にする
		final File dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE);
		// One private "database" directory serves both as the geolocation database path and as the
		// WebView database path.
		final String databasePath = dir.getPath();

		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setGeolocationDatabasePath(databasePath);

		
		// 位置情報の許可とデータベース容量の拡張
		webView.setWebChromeClient(new WebChromeClient() {
		    // Grants location to every origin without retaining the choice (third argument false),
		    // so the prompt callback runs again on the next request.
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {                
		        callback.invoke(origin, true, false);
		    }
		    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
		        // Any page that exceeds its storage quota is raised to 5 * 1024 * 1024 = 5,242,880
		        // bytes.
		        quotaUpdater.updateQuota(5 * 1024 * 1024);  
		    }
		});
		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// ここまで↑
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setAllowFileAccess(true);
		
		webView.setVerticalScrollbarOverlay(true);

		
		// Passing true also removes the disk cache, so cached pages are dropped on every launch.
		webView.clearCache(true);

		// The checks below run in order: box: links, mail and phone, external browser, external
		// app, preload, video, and finally WebActivity; returning true tells the WebView not to
		// load the URL itself.
		webView.setWebViewClient(new SSLWebViewClient(this) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, 
					final String url) {
				Log.i("nara", url);
				
				// RocketBoxスキームコード
				if (url.startsWith(SCHEME) == true) {
					// For a detail-style action paths[2] must be an integer content id, for
					// example "box:tel;15" gives ["box", "tel", "15"] and boxId 15.
					String[] paths = url.split("[:;]");
					Log.i("nara", paths[1]);
					if (paths[1].equals(DETAIL_SCHEME) || paths[1].equals(TEL_SCHEME) || paths[1].equals(GOTOLOCATION_SCHEME)
							|| paths[1].equals(WEB_SCHEME) || paths[1].equals(COUPON_SCHEME) || paths[1].equals(SHARE_SCHEME)) {
						next_action = paths[1];
					    int boxId = Integer.parseInt(paths[2]);
					    
						// For example, with id 42 this becomes the detail URL followed by
						// "?media_key=<key>&content_id=42".
						String apiUrl = getString(R.string.rocketbox_content_detail_url) + "?media_key=" + getString(R.string.rocketbox_media_key) + "&content_id=" + String.valueOf(boxId);
						Log.i("nara", "box " + apiUrl);
					    // The dialog is created only if none is showing, so repeated taps share
					    // one spinner; doAction dismisses it.
					    if (progressDialog == null) {
							progressDialog = new ProgressDialog(MainActivity.this);
							progressDialog.setMessage(MainActivity.this.getString(R.string.loading));
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
						}
						
						// ASyncTaskを呼ぶ
						if (apiUrl != null) {
							ContentRequestTask task = new ContentRequestTask(MainActivity.this);
							task.execute(apiUrl);
						}
					}
					else if (paths[1].equals("course")) {
						// コース表示
						String path = getFilePath("/" + paths[2]);
						if (path == null)
							return false;
						
						String courseUrl = "file://" + path;
						Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
						intent.putExtra("query", "course");
						intent.putExtra("url", courseUrl);
						intent.putExtra("course_id", paths[3]);
						startActivity(intent);
					}
					else {
						// その他はSelectionActivityへ
						Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
						// substring(4) drops only "box:", so "box:map" passes "map" and any later
						// separators stay in the query.
						intent.putExtra("query", url.substring(4));
						startActivity(intent);
					}
					return true;
				}

				// メーラー
				if (url.startsWith("mailto:") == true || url.startsWith("tel:") == true) {
					// Mail and phone links go to whatever app handles them; if none is installed
					// the exception is ignored and the link is still consumed.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}

				// コンテンツの分岐処理
				if (url.startsWith("external-browser:")) {
					// ExternalWebBrowser
					String mUrl = url.replaceAll("external-browser:", "");
					// The prefix has no regex metacharacters, so replaceAll simply removes every
					// literal occurrence of it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
					startActivity(intent);
					TrackerManager.trackingPageEBrowserInfo(mUrl);
					return true;
				} else if (url.startsWith("external-app:")) {
					// アプリチェックして
					// インストールされていれば起動する
					// インストールされていなければストアに飛ばす
					String clickId = url.replaceAll("external-app:", "");
					
					// Each parsed row is used by index: [1] is compared with the clicked id, [2]
					// is the package to launch, [3] is the URL opened when that package is not
					// installed.
					ArrayList<String[]> appList = new ArrayList<String[]>();
					XMLParseTask parse = new XMLParseTask();
					
					SharedPreferences pref = MainActivity.this.getApplication().getSharedPreferences("sapporo_pref", Activity.MODE_PRIVATE);
					// The XML file is named after the download directory, so a directory ending in
					// "abc" gives "abc/abc.xml"; an empty preference yields a relative empty path.
					File rootDirectory = new File(pref.getString("download_dir", ""));
					File xmlFile = new File(rootDirectory.getAbsoluteFile(), rootDirectory.getName() + ".xml");
					
					appList = parse.parseXML(xmlFile);
					if (appList == null)
						return true;

					// The loop does not stop at the first match, so every row with the same id is
					// acted on; a row with an empty store URL ends the whole handler.
					for (int i = 0; i < appList.size(); i++) {
						String[] appDetail = appList.get(i);
						if (!clickId.equals(appDetail[1]))
							continue;
						
						if (parse.isInstalledApp(MainActivity.this, appDetail[2]) == true) {
							Intent intent = getPackageManager().getLaunchIntentForPackage(appDetail[2]);
							startActivity(intent);
						} else if ("".equals(appDetail[3])) {
							return true;
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appDetail[3]));
							startActivity(intent);
						}
					}

					return true;
				}
				
				// プリロード
				Uri uri = Uri.parse(url);
				// The first path segment is used as the string and the preload resource, with its
				// slashes removed, as the regex; a resource "/preload/" and a URL path
				// "/preload/x" match.
				List<String> pathSegments = uri.getPathSegments();
				String firstPath = pathSegments.isEmpty() ? "" : pathSegments.get(0);
				if (firstPath.matches(getString(R.string.preload).replace("/", "")) == true) {
					// Kept in the task field so that onPause and onBackPressed can cancel it.
					task = new ContentDownloadTask(MainActivity.this, null, uri);
					task.execute();
					
					TrackerManager.trackingPreload(url);
					return true;
				}
				
				// VideoActivityへ
				String suffix = getSuffix(url);

				// Any URL under the fixed video prefix, or with one of the four media extensions,
				// opens VideoActivity.
				if (url.startsWith("http://rbrb.jp/video/") || suffix.matches(MP4) || suffix.matches(M4V) || suffix.matches(MP3) || suffix.matches(M4A)) {
					Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
					// テンプレートに含まれている動画か否かでURLにするかファイルにするか変える
					if (Uri.parse(url).getScheme().matches("https?"))
						intent.putExtra("url", url);
					else
						intent.putExtra("file", url);
					intent.putExtra("id", -1);
					
					startActivity(intent);
					TrackerManager.resetLastTrack();
					return true;
				}
				
				// デフォルトWebViewへ
				Intent intent = new Intent(getApplicationContext(), WebActivity.class);
				// Every remaining URL opens in WebActivity, so the main WebView never leaves its
				// template page through a link.
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}
		});

        // Runs on the main thread 3000 ms after onCreate and only when the push resource is "1";
        // if a check throws, the error is logged and register is skipped.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
        		/* 1. プッシュ通知 */
            	if (getString(R.string.push_notification).equals("1")) {
		        	try {
						// デバイスでのGCMのチェック
		        		GCMRegistrar.checkDevice(MainActivity.this);
		        				        		
						// Manifestでのチェック (パーミッション、broadcastなど) 
						GCMRegistrar.checkManifest(MainActivity.this);
						
						// registrationID を取得
						GCMRegistrar.getRegistrationId(MainActivity.this);
					} catch (Exception e) {
						Log.w(APN_TAG, e.getMessage(), e);
						return;
					}
					
					GCMRegistrar.register(MainActivity.this, getString(R.string.apn_project_id));
            	}
            }
        }, 3000);

		/* 1. アドレスコールバック */
		Intent intent = getIntent();
		// Reading the extras must come before checkTemplateDownload, which consumes and clears
		// them.
		intentReferer = intent.getStringExtra(APNIntentKey.REFERER.name());
		intentUrl = intent.getStringExtra(APNIntentKey.URL.name());
		intentTemplate = intent.getStringExtra(APNIntentKey.TEMPLATE.name());
		if (intentReferer != null) {
			TrackerManager.trackingStartAppFromNotification();
		}
		checkTemplateDownload();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground reports the last template URL again and sends the
		// language.
		if(mUrl != "")
		{
			TrackerManager.trackingTemplateja(mUrl);
		}
		MainActivity.sendLanguage(getApplicationContext());
	}

	
	
	
	/**
	 * 端末の言語情報を非同期で送信する
	 * @param context
	 */
	public static void sendLanguage(Context context) {
		// The lookup runs in an AsyncTask off the main thread; context is captured by the
		// anonymous class, so it must stay effectively final.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				MainActivity.sendLanguageSegment(context);
				return null;
			}
		}.execute();
	}

	
	/**
	 * Permissionリクエスト結果(ユーザ選択)のコールバック
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case 0:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					}
				}
			}
		}
	}
		
	/**
	 * 端末のロケールから言語情報を取得し、送信する
	 *
	 * @param context
	 * @return
	 */
	private static boolean sendLanguageSegment(Context context) {

		// Locale.toString gives forms such as "ja_JP" or "zh_CN"; replacing '-' with '_' keeps any
		// hyphenated form in the same shape for the prefix tests.
		String lang = Locale.getDefault().toString();

		lang = lang.replaceAll("-", "_");

		convertLanguageToSegmentId(lang);
		return true;
	}

	/**
	 * 言語を渡すとid化してくれるメソッド
	 *
	 * @param language
	 * @return
	 */
	private static String convertLanguageToSegmentId(String language) {
		String native_language;

		// Order matters: "zh_CN" and "zh_SG" are tested before plain "zh", so "zh_CN" gives 1004
		// and "zh_TW" gives 1005; "th_TH" and "in_ID" need the country part, so a bare "th" falls
		// through to 1252.
		if (language.startsWith("ja")) {
			native_language = "1001";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Japanese");
		} else if (language.startsWith("en")) {
			native_language = "1002";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "English");
		} else if (language.startsWith("ko")) {
			native_language = "1003";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Korean");
		} else if (language.startsWith("zh_CN") || language.startsWith("zh_SG")) {
			native_language = "1004";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "SimplifiedChinese");
		} else if (language.startsWith("zh")) {
			native_language = "1005";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "TraditionalChinese");
		} else if (language.startsWith("th_TH")) {
			native_language = "1006";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Thai");
		} else if (language.startsWith("de")) {
			native_language = "1007";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "German");
		} else if (language.startsWith("es")) {
			native_language = "1008";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Spanish");
		} else if (language.startsWith("pt")) {
			native_language = "1009";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Portuguese");
		} else if (language.startsWith("it")) {
			native_language = "1010";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Italian");
		} else if (language.startsWith("in_ID")) {
			native_language = "1011";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Indonesian");
		}else if (language.startsWith("fr")) {
			native_language = "1251";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "French");
		} else {
			native_language = "1252";
			TrackerManager.mFirebaseAnalytics.setUserProperty("Language", "Otherlanguages");
		}

		return native_language;
	}


	
	@Override
	protected void onPause() {
		super.onPause();

		// Each time the activity leaves the foreground, a running preload task and the offline
		// cache loader are cancelled.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}

		cancelOfflineCacheTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// ダウンロード中の場合強制終了
		SharedPreferences pref = MainActivity.this.getSharedPreferences("sapporo_pref",MODE_PRIVATE);
		// The stored value defaults to 1; the template download is cancelled only when it reads 2
		// and a task exists.
		if(pref.getInt("template_downloaded", 1) == 2 && downloadTask != null) {
			downloadTask.cancel(true);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("GCM", "TEST確認");
		
		// ダウンロード完了済みなら
		SharedPreferences pref = MainActivity.this.getSharedPreferences("sapporo_pref",MODE_PRIVATE);
		// When the stored value is 3, the main WebView reloads index.html from the template
		// directory and the URL is kept in mUrl for tracking in onResume.
		if(pref.getInt("template_downloaded", 1) == 3) {
			File dataDirectory = getTemplateDir();
			final WebView webView = (WebView) findViewById(R.id.webView);
			webView.loadUrl("file://" + dataDirectory.toString() + "/index.html");
			TrackerManager.trackingTemplateja("file://" + dataDirectory.toString() + "/index.html");
			setUrl("file://" + dataDirectory.toString() + "/index.html");
		}
		
		/* 1. アドレスコールバック */
		intentReferer = intent.getStringExtra(APNIntentKey.REFERER.name());
		intentUrl = intent.getStringExtra(APNIntentKey.URL.name());
		intentTemplate = intent.getStringExtra(APNIntentKey.TEMPLATE.name());
		// A template extra re-arms the download check, so checkTemplateDownload starts a new
		// download as long as no URL came with it and none is running.
		if (intentTemplate != null) {
			BaseApplication.getInstance().setTemplateDownloadCheck(true);
		}
		if (intentReferer != null) {
			TrackerManager.trackingStartAppFromNotification();
		}
		checkTemplateDownload();
		
	}
	
	private File getTemplateDir() {
		// External cache is used when external storage is mounted, otherwise the internal files
		// directory; Chinese adds the region, so zh_TW gives "template-zh-rTW" and ja gives
		// "template-ja", the same rule as getFilePath.
		boolean isSDCARDMOUNTED = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
		String dirString = (isSDCARDMOUNTED) ? getExternalCacheDir().toString() + "/"
		: getFilesDir().toString() + "/";
		
		String dirName;
		Locale locale = Locale.getDefault();
		if(locale.getLanguage().equalsIgnoreCase("zh")) {
			dirName = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
			dirName = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
		}
		else { 
			dirName = "template-" + locale.getLanguage();
			dirName = "template-" + locale.getLanguage();
		}
		return new File(dirString + dirName);

	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// On Honeycomb and later these action items take the place of the title buttons built in
		// onCreate, with the same cache condition.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (getString(R.string.is_cache_enable).equals("1") && getString(R.string.offlinecache_xml_url).length() != 0)
				menu.add(Menu.NONE, MENU_OFFLINECACHE, MENU_OFFLINECACHE, "キャッシュ").setIcon(R.drawable.title_icon_cache).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, MENU_MAP, MENU_MAP, R.string.map).setIcon(R.drawable.title_icon_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, R.string.search_label).setIcon(R.drawable.title_icon_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		menu.add(Menu.NONE, MENU_BOOKMARK, MENU_BOOKMARK, R.string.bookmark).setIcon(R.drawable.menu_icon_bookmark);
		// The camera item is added only when its enable resource is "1".
		if (getResources().getString(R.string.rocketbox_kokocamera_enable).equals("1"))
		{
			menu.add(0, MENU_KOKOCAMERA, MENU_KOKOCAMERA, R.string.kokocamera).setIcon(R.drawable.menu_icon_kokocamera);
		}
		menu.add(Menu.NONE, MENU_PREFERENCE, MENU_PREFERENCE, R.string.preference).setIcon(R.drawable.menu_icon_preference);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);

		// Ids not listed here are ignored, and true is still returned.
		switch (item.getItemId()) {
		case MENU_SEARCH:
			onSearchRequested();
			break;
		case MENU_KOKOCAMERA:
			startActivity(new Intent(getApplicationContext(), KokocameraActivity.class));
			break;
		case MENU_BOOKMARK:
			startActivity(new Intent(getApplicationContext(), BookmarkActivity.class));
			break;
		case MENU_PREFERENCE:
			startActivity(new Intent(getApplicationContext(), PreferenceActivityEx.class));
			break;

		case MENU_MAP:
			Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
			intent.putExtra("query", "map");
			startActivity(intent);
			break;
		case MENU_OFFLINECACHE:
			offlineCacheRequest();
			break;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back cancels the running tasks, deletes the preload directory under the files directory
		// and every sibling entry whose name begins with "tmp_", then finishes.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}

		cancelOfflineCacheTask();

		// テンポラリファイルを削除する
		File tempDir = new File(getFilesDir() + "/" + getString(R.string.preload));
		if (tempDir.exists()) {
			deleteDir(tempDir);
		}
		
		// The parent of the preload directory is the files directory when the preload resource
		// contains no slash.
		for (File file : tempDir.getParentFile().listFiles()) {
			String fileName = file.getName();
			if (fileName.startsWith("tmp_"))
				deleteDir(file);
		}
		
		super.onBackPressed();
	}

	public void doAction(final BoxItem data) {
		// The spinner stays up only for a share with a non-null item, because that case goes on to
		// a short-URL request and is dismissed later.
		if (progressDialog != null && (data == null || !next_action.equals(SHARE_SCHEME))) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// コールバックから呼ばれるので、dataがnullの場合は終了する
		if (data == null) return;

		// 次のアクションへ…
		if (next_action.equals(DETAIL_SCHEME)) {
			Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
			intent.putExtra("data", data);
			startActivity(intent);

		} else if (next_action.equals(TEL_SCHEME)) {
			// tel, pcUrl, extraUrl and title are read as non-null strings here; an empty value
			// shows a toast instead of opening a screen.
			if (data.tel.length() > 0) {
				Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + data.tel));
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
				Intent intent = new Intent(getApplicationContext(), CouponActivity.class)
					.putExtra("url", data.extraUrl);
				startActivity(intent);
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.webview_action_coupon_empty_message), Toast.LENGTH_SHORT).show();
			}
			
		} else if (next_action.equals(SHARE_SCHEME)) {
			if (data.title.length() > 0) {
				// BITLY
				if (getString(R.string.rocketbox_general_site_url) != null && getString(R.string.rocketbox_general_site_url).length() > 0) {
					// Built from the site URL and the item id; id 42 gives
					// "<site>content/show-details/id/42", so the site URL needs its trailing
					// slash.
					String shareUrl = getString(R.string.rocketbox_general_site_url) + "content/show-details/id/" + String.valueOf(data.id);
					
					// The item travels on the task's data field; the overload below takes a short
					// URL, a URL and an item and opens ShareActivity with them.
					BitlyRequestTask task = new BitlyRequestTask(this);
					task.data = data;
					task.execute(shareUrl);
				}
				// BITLYなし
				else {
					if (progressDialog != null) progressDialog.dismiss();
					progressDialog = null;
					Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
					intent.putExtra("title", data.title);
					intent.putExtra("id", data.id);
					startActivity(intent);
				}
			} else {
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				Toast.makeText(getBaseContext(), getString(R.string.webview_action_share_empty_message), Toast.LENGTH_SHORT).show();
			}
		}
		
		// Cleared so that a later call without a new link only dismisses the dialog.
		next_action = "";
	}
	
	/**
	 * Always clears the dialog first; a null short URL ends the share, otherwise ShareActivity
	 * gets the title, id, both URLs and the large thumbnail.
	 */
	public void doAction(final String shortUrl, final String url, final BoxItem item){

		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		progressDialog = null;

		if (shortUrl == null)
			return;
		
		// 次のアクションへ…
	    Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
		intent.putExtra("title", item.title);
		intent.putExtra("id", item.id);
		intent.putExtra("shortUrl", shortUrl);
		intent.putExtra("url", url);
		intent.putExtra("thumbnailUrl", item.thumbnailLarge);
	    startActivity(intent);
	}

	/**
	 * Cuts any query at the first '?' and returns what follows the last dot; "a/b.mp4?x=1" gives
	 * "mp4", "a/b" with no dot comes back unchanged, and null gives null.
	 */
	private String getSuffix(String filename) {
		if (filename == null) {
			return null;
		}

		int q = filename.indexOf("?");
		if (q != -1) filename = filename.substring(0, q);
		int index = filename.lastIndexOf(".");

		if (index != -1) {
			filename = filename.substring(index + 1);
		}

		return filename;
	}
	
	/**
	 * Deletes depth-first so that each directory is empty before its own delete; it stops at the
	 * first child that fails and returns false for a path that does not exist.
	 */
	private boolean deleteDir(File dir) {
	    if (dir.exists()) {
	        if (dir.isDirectory()) {
	            final File[] children = dir.listFiles();
	            
	            for (final  File child: children) {
	                final boolean success = deleteDir(child);
	                if (!success) {
	                    return false;
	                }
	            }
	        }
	        return dir.delete();
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Resolves a name inside the locale's template directory and returns null when the canonical
	 * path leaves the storage base directory (as "/../x" can) or the file is missing.
	 */
	private String getFilePath(String fileName) {
		if (fileName == null)
			return null;
		
		Locale locale = Locale.getDefault();
		String dirString = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ? getExternalCacheDir().toString() + "/"
				: getFilesDir().toString() + "/";

		String dirName;
		if(locale.getLanguage().equalsIgnoreCase("zh"))
			dirName = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
		else
			dirName = "template-" + locale.getLanguage();

		String retString = dirString + dirName + fileName;
		File file = new File(retString);
		
		try {
			String basePath = new File(dirString).getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath))
				return null;
		} catch (IOException e) {
			return null;
		}
		
		if (!file.exists())
			return null;
		
		return retString;
	}
	
	/**
	 * The loader reports back through mOfflineCacheXmlLoaderListener, which dismisses the spinner
	 * shown here.
	 */
	private void offlineCacheRequest() {
		mOfflineCacheTask = new OfflineCacheXMLLoader();
		mOfflineCacheTask.start(this, mOfflineCacheXmlLoaderListener);
		
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	/**
	 * The reference is always dropped, and the loader is cancelled only while it is still running.
	 */
	private void cancelOfflineCacheTask() {
		if (mOfflineCacheTask != null) {
			if (mOfflineCacheTask.getStatus() == AsyncTask.Status.RUNNING) {
				mOfflineCacheTask.cancel(true);
			}
			mOfflineCacheTask = null;
		}
	}
	
	/**
	 * Null categories mean the load failed and show a toast; otherwise the list is wrapped in an
	 * extra for OfflineCacheCategoryList.
	 */
	private OfflineCacheXMLLoader.OfflineCacheXMLLoaderListenerInterface mOfflineCacheXmlLoaderListener = new OfflineCacheXMLLoader.OfflineCacheXMLLoaderListenerInterface() {
		public void onRequestComplete(OfflineCacheXMLLoader task, OfflineCacheCategoryArrayList categories) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (categories == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
			}
			else {
				Intent intent = new Intent(getApplicationContext(), OfflineCacheCategoryList.class);
				OfflineCacheActivityExtra extra = new OfflineCacheActivityExtra();
				extra.setCategories(categories);
				intent.putExtra("offlinecache", extra);
				startActivity(intent);
			}
		}
	};

	/**
	 * Clears the pending flag, keeps the stored URL only if its scheme is http or https, and
	 * otherwise falls back to the stored template file; with neither available nothing is opened.
	 */
	private void showApnWebView() {
		BaseApplication application = BaseApplication.getInstance();
		application.setToApnWebActivity(false);
		
		String url = application.getUrl();
		if (url != null) {
			String scheme = Uri.parse(url).getScheme();
			if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
				url = null;
			}
		}
		if (url == null) {
			String path = getFilePath(application.getTemplate());
			if (path == null)
				return;
			url = "file://" + path;
		}
		
		Intent intent = new Intent(getApplicationContext(), APNWebActivity.class);
		intent.putExtra(APNIntentKey.URL.name(), url);
		startActivity(intent);
	}
	
	/**
	 * A "push" referer copies the template and URL into the application and flags the notification
	 * screen when either one is set.
	 */
	private void checkTemplateDownload() {
		BaseApplication application = BaseApplication.getInstance();
		if(intentReferer != null && intentReferer.equals("push")) {
    		// pushの情報を保存
    		application.setTemplate(intentTemplate);
    		application.setUrl(intentUrl);
			if (intentTemplate != null || intentUrl != null) {
				application.setToApnWebActivity(true);
			}
		}
		
		// Without a URL, a template download starts only if none is running and a check is
		// pending; with a URL the notification web screen opens instead.
		if (intentUrl == null) {
			if(!isDownloading)
	    	{
	    		isDownloading = true;
				// 2. HTMLダウンロード
				//初回起動時の場合はダウンロードが発生するので非同期化する
				if(application.isTemplateDownloadCheck()) {
					application.setTemplateDownloadCheck(false);
					downloadTask = new TemplateDownloadTask(this);
					downloadTask.setAsyncListener(new AsyncListener() {
						@Override
						public void postExecuteFinished(Boolean result) {
						}
					});
					// HONEYCOMB以降の場合は並列実行可能に
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// executeOnExecutor with the thread pool lets this run alongside the XML
						// download, since plain execute runs tasks one at a time on Honeycomb and
						// later.
						downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					} else {
						downloadTask.execute();    	
					}
					
				} else {
					// No check was pending, so the flag is cleared at once and a later call can
					// start a download.
					isDownloading = false;
				}
	    	}
		}
		else {
			showApnWebView();
		}

		// Clearing the extras stops a later call, such as the one from onNewIntent, from acting on
		// the same notification twice.
		intentReferer = null;
		intentTemplate = null;
		intentUrl = null;

		// 3. XMLヘッダー情報のダウンロード
		if (getString(R.string.xml_download).equals("1")) {
			xmlDownloadTask = new XMLDownloadTask(this);
			xmlDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
		}
	}
}
