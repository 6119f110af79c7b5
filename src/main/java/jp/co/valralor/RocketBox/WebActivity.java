/*
 * Shows web pages and locally stored template pages in a WebView, and routes each clicked link by
 * its form. Custom "box:" links either request a content's details or open a selection screen.
 * Mail, phone and external links go to other apps, media links open a player, and local file links
 * are looked up in a template directory chosen by locale. Any other URL is first checked by
 * WebTask before it loads. progressDialog, next_action and tmp_url are shared across the link
 * handler, the page callbacks, the menu and both doAction methods, which finish the detail
 * request.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class WebActivity extends Activity {

	/**
	 * Prefix of in-app action links; splitting on ':' or ';' gives the action name in field 1,
	 * e.g. "box:detail:12" becomes ["box", "detail", "12"].
	 */
	private static final String SCHEME = "box:"; 
	public static final String DETAIL_SCHEME = "detail"; 
	public static final String TEL_SCHEME = "tel"; 
	public static final String GOTOLOCATION_SCHEME = "goto_location"; 
	public static final String WEB_SCHEME = "web"; 	
	public static final String COUPON_SCHEME = "coupon"; 
	public static final String SHARE_SCHEME = "share"; 
	private ProgressDialog progressDialog;
	/**
	 * Action name kept between the link click and the asynchronous doAction callback; an empty
	 * string means no action is pending.
	 */
	private String next_action = "";

	/**
	 * Static, so every instance of this activity shares it; onPrepareOptionsMenu uses it to choose
	 * whether stop or refresh is enabled.
	 */
	private static boolean onPageLoading;

	private static final int MENU_BACK = 0;
	private static final int MENU_FORWARD = 1;
	private static final int MENU_STOP = 2;
	private static final int MENU_REFRESH = 3;

	/**
	 * Load modes passed to WebTask, which switches on the literal values 0, 1 and 2, so these
	 * numbers must stay in step with it.
	 */
	private static final int LOAD_NEW = 0;
	private static final int LOAD_RE = 1;
	private static final int LOAD_ERROR_RE = 2;

	/**
	 * Compared with String.matches, so they act as regular expressions; none contains a
	 * metacharacter, so each matches only that exact suffix.
	 */
	private static final String MP4 = "mp4";
	private static final String M4V = "m4v";
	private static final String MP3 = "mp3";
	private static final String M4A = "m4a";

	/**
	 * Last URL requested or started, never the error page; refresh retries it after an error page
	 * has been shown.
	 */
	private String tmp_url = "";
	private ContentDownloadTask task = null;
	protected static final String LOGTAG = "BoxApp";
	private String versionName;

	private String mURL = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before Honeycomb the custom title must be requested before setContentView, and its
		// layout is set only after it; later versions use the action bar's up button instead.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.web);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		}
		
		PackageManager packageManager = this.getPackageManager();
		try {
			// versionName stays null if the lookup fails.
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		WebView webView = (WebView)findViewById(R.id.webView);

		// Appends the configured token and app version to the default agent, e.g. "<default agent>
		// Token/1.2"; nothing is appended when the token resource is empty.
		if ((getString(R.string.rocketbox_override_user_agent) != null) && (getString(R.string.rocketbox_override_user_agent).length() > 0)) {
			// ユーザーエージェントの追記
			webView.getSettings().setUserAgentString(String.format(
					"%s %s/%s",
					webView.getSettings().getUserAgentString(),
					getString(R.string.rocketbox_override_user_agent),
					this.versionName));
		}

		// One private directory serves both the geolocation database and the web database.
		String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setGeolocationDatabasePath(databasePath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				GeolocationPrompt.show(WebActivity.this, origin, callback);
			}
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants a fixed 5 MB (5 * 1024 * 1024 = 5,242,880 bytes) whatever size the page
                // estimated.
                long newQuota = 1024 * 1024 * 5;
                quotaUpdater.updateQuota(newQuota);
            }
		});
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setVerticalScrollbarOverlay(true);

		// キャッシュをクリアする
		webView.clearCache(true);

		// シンプルなWebViewのコンテントを表示する
		webView.setWebViewClient(new SSLWebViewClient(this, 1) {
			// URLのスキームに応じて遷移先を振り分ける
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(SCHEME)) {
					String [] schemeData = url.split("[:;]");
					// For these six actions field 2 is the content id. The action is stored for
					// doAction, the detail URL is built with the media key, and a loading dialog
					// is shown unless one exists. DetailRequestTask then fetches the details.
					if ((schemeData[1].equals(DETAIL_SCHEME)) || 
						(schemeData[1].equals(TEL_SCHEME)) ||
						(schemeData[1].equals(GOTOLOCATION_SCHEME)) ||
						(schemeData[1].equals(WEB_SCHEME)) ||
						(schemeData[1].equals(COUPON_SCHEME)) ||
						(schemeData[1].equals(SHARE_SCHEME))) {
						next_action = schemeData[1];
						int id = Integer.parseInt(schemeData[2]);

						// URLの生成
						String urlStr = getString(R.string.rocketbox_content_detail_url)
								+ "?media_key=" + getString(R.string.rocketbox_media_key)
								+ "&content_id=" + String.valueOf(id);
						if (urlStr != null && progressDialog == null) {
							progressDialog = new ProgressDialog(WebActivity.this);
							progressDialog.setMessage(getString(R.string.loading));
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
						}
						new DetailRequestTask(WebActivity.this, false).execute(urlStr);
					} else if (schemeData[1].equals("course")) {
						String ja_path = getFilePath("/" + schemeData[2]);
						if (ja_path==null) {
							return false;
						}
						url = "file://" + ja_path;
						Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
						intent.putExtra("query", "course");
						intent.putExtra("url", url);
						intent.putExtra("course_id", schemeData[3]);
						startActivity(intent);
					} else {
						// Any other box: link passes everything after the 4-character "box:"
						// prefix as the query, e.g. "box:area;3" gives "area;3".
						Intent intent = new Intent(getApplicationContext(), SelectionActivity.class);
						intent.putExtra("query", url.substring(4));
						startActivity(intent);
					}
					return true;
				} else if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
		            return true;
				} else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
		            return true;
				} else if (url.startsWith("external-browser:")) {
					// replaceAll removes every occurrence of the prefix; it has no regex
					// metacharacters, so it is matched literally.
					url = url.replaceAll("external-browser:", "");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					TrackerManager.trackingPageEBrowserInfo(url);
					return true;
				} else if (url.startsWith("external-app:")) {
					url = url.replaceAll("external-app:", "");
					// Each parsed entry is a string array: index 1 is compared with the link,
					// index 2 is a package name and index 3 a store URL. The XML sits in the
					// download directory saved in preferences. The loop does not stop at a match,
					// so every matching entry is acted on.
					ArrayList<String[]> list = new ArrayList<String[]>();
					XMLParseTask task = new XMLParseTask();
					SharedPreferences pref = getApplication().getSharedPreferences("sapporo_pref", Context.MODE_PRIVATE);
					File fobj = new File(pref.getString("download_dir", ""));
					File xml = new File(fobj.getAbsoluteFile(), fobj.getName() + ".xml");
					list = task.parseXML(xml);
					if (list == null) {
						return true;
					}
					for (int i = 0; i < list.size(); i++) {
						String[] app_info = list.get(i);
						if (url.equals(app_info[1])) {
							// An installed app is launched directly; otherwise the store URL is
							// opened, and an empty store URL does nothing.
							if (task.isInstalledApp(WebActivity.this, app_info[2])) {
								TrackerManager.trackingOpenApp(app_info[1]);
								Intent intent = getPackageManager().getLaunchIntentForPackage(app_info[2]);
								startActivity(intent);
							} else {
								if ("".equals(app_info[3])) {
									// googleplayURLがない場合は何もしない
									return true;
								}
								TrackerManager.trackingOpenStore(app_info[1]);
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_info[3]));
								startActivity(intent);
							}
						}
					}
					return true;
				} else {
					Uri uri = Uri.parse(url);

					// preloadへの遷移はContentDownloadTaskで処理する
					if (uri.getPath() != null && uri.getPath().indexOf(getString(R.string.preload)) != -1) {
						task = new ContentDownloadTask(WebActivity.this, view, uri);
						task.execute();
						TrackerManager.trackingPreload(url);
						return true;

					// 動画再生処理の実装
					} else {
						// getSuffix drops the query and takes the text after the last dot, e.g.
						// "a/b.mp4?x=1" gives "mp4". An http or https link is passed to the player
						// as "url", anything else as "file", with id -1.
						String suffix = getSuffix(url);
						if (url.startsWith("http://rbrb.jp/video/") || suffix.matches(MP4) || suffix.matches(M4V) || suffix.matches(MP3) || suffix.matches(M4A)) {
							// Intentの作成
							Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
							// intentのパラメタに再生動画のURLを設定
							if(Uri.parse(url).getScheme().matches("https?")){
								intent.putExtra("url", url);
							}else{
								intent.putExtra("file", url);
							}
							intent.putExtra("id", -1);
							startActivity(intent);
							TrackerManager.resetLastTrack();
							return true;
						} else if (url.startsWith("file:")) {
							// ZIPファイル内のHTMLの場合、テンプレート処理を開始する
							String path = url.replace("file://", "");
							// Absolute file paths are first looked up in the locale's template
							// directory. If the file is not there, the original file URL is loaded
							// unchanged.
							if (path.startsWith("/")) {
								// トラッキング処理(file)
								TrackerManager.trackingTemplateja(url);
								if (backTemplate(view, path)) {
									return true;
								}
							}
							view.loadUrl(url);
							return true;
						}
						// Remaining URLs are remembered for refresh and checked by WebTask before
						// loading, so an unreachable page shows the error page.
						tmp_url = url;
						new WebTask(WebActivity.this, view, url, LOAD_NEW).execute();
						return true;
					}
				}
			}

			// ページ読み込み開始時の処理
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Sets the loading flag and shows a dialog if none is open. The error page is not
				// stored in tmp_url, so refresh can still retry the real page.
				onPageLoading = true;
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(WebActivity.this);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
				if (!url.equals(getString(R.string.error_url))) {
					tmp_url = url;
				}

				// トラッキング処理
				if (url.indexOf("template") != -1 || url.indexOf("preload") != -1) {
					// テンプレートだったらtrackingpageviewは送らない
				} else {
					TrackerManager.trackingPageIBrowser(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Clears the loading flag and dismisses the dialog. Nulling the field lets the
				// next page start create a new dialog. The page title becomes the subtitle.
				onPageLoading = false;
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				((TextView)findViewById(R.id.subTitleText)).setText(view.getTitle());
			}
		});
		// ズームコントロールを有効にする
		webView.getSettings().setBuiltInZoomControls(true);

		// An initial URL from the intent is loaded directly if it is a file URL; otherwise WebTask
		// checks it first.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// IntentにURLの指定がある場合
			String url = bundle.getString("url");
			if (url != null) {
				tmp_url = url;
				if( url.startsWith("file:")) {
					webView.loadUrl(url);
				} else {
					new WebTask(WebActivity.this, webView, url, LOAD_NEW).execute();
				}
			}
		}
		// Starts in the loading state, so the first menu shows stop enabled and refresh disabled.
		onPageLoading = true;
	}
	
	/** onPause  */
	@Override
	protected void onPause() {
		super.onPause();

		// Cancels a running content download when the activity leaves the foreground.
		if(task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
	}

	/** onResume  */
	@Override
	protected void onResume() {
		super.onResume();

		// Tracks the current history entry or, when there is no history yet, the intent's URL.
		// Without either, nothing is sent.
		String url = "";
		WebView view = (WebView)findViewById(R.id.webView);
		WebBackForwardList historyList = view.copyBackForwardList();
		WebHistoryItem currentItem = historyList.getCurrentItem();
		if(currentItem != null) {
			url = currentItem.getUrl();
		}
		else {
			Bundle bundle = getIntent().getExtras();
			if(bundle != null) {
				url = bundle.getString("url");
			}else{
				return;
			}
		}

		// トラッキング処理
		if(url == null || url.length() == 0) return;

		// Same tracking rules as onBackPressed: preload paths are reported as preload, absolute
		// file URLs as template views, and other non-file URLs as page views.
		if (Uri.parse(url).getPath() != null && Uri.parse(url).getPath().indexOf(getString(R.string.preload)) != -1) {
			// preloadだったらtrackingpageviewは送らない
			TrackerManager.trackingPreload(url);
		} else {
			if(url.startsWith("file:")) {
				if (url.replace("file://", "").startsWith("/")) {
					TrackerManager.trackingTemplateja(url);
				}
			} else {
				TrackerManager.trackingPageIBrowser(url);
			}
		}
	}

	@Override
	public void onBackPressed() {
		String url;
		WebView view = (WebView)findViewById(R.id.webView);
		if(view.canGoBack()){
			WebBackForwardList historyList = view.copyBackForwardList();
			// The previous entry is read before goBack, so the URL tracked is the page being
			// returned to.
			WebHistoryItem historyItem = historyList.getItemAtIndex(historyList.getCurrentIndex()-1);
			view.goBack();
			url = historyItem.getUrl();
		
			// トラッキング処理
			if (Uri.parse(url).getPath() != null && Uri.parse(url).getPath().indexOf(getString(R.string.preload)) != -1) {
				// preloadだったらtrackingpageviewは送らない
				TrackerManager.trackingPreload(url);
			} else {
				if(url.startsWith("file:")) {
					if (url.replace("file://", "").startsWith("/")) {
						TrackerManager.trackingTemplateja(url);
					}
				} else {
					TrackerManager.trackingPageIBrowser(url);
				}
			}
		} else {
			// With no history left, the default back action runs and closes the activity.
			super.onBackPressed();
		}
		// A running download is cancelled whether the user navigated back or left.
		if(task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
	}

	/** options_menu  */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		/** menu.add(groupId, menuItemId, order, title);  */
		if(getString(R.string.customize_for_naratabi).equals("1")) {
			return false;
		}
		if(getString(R.string.alt_webview).equals("1")) {
			return false;
		}

		menu.add(Menu.NONE, MENU_BACK, Menu.NONE, R.string.back)
			.setIcon(R.drawable.ic_menu_back);
		menu.add(Menu.NONE, MENU_FORWARD, Menu.NONE, R.string.forward)
			.setIcon(R.drawable.ic_menu_forward);
		menu.add(Menu.NONE, MENU_STOP, Menu.NONE, R.string.stop)
			.setIcon(R.drawable.ic_menu_stop);
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh)
			.setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		WebView view = (WebView)findViewById(R.id.webView);

		switch (item.getItemId()) {
		case MENU_BACK:
			view.goBack();
			break;
		case MENU_FORWARD:
			view.goForward();
			break;
		case MENU_STOP:
			view.stopLoading();
			break;
		case MENU_REFRESH:
			// From the error page, mode 2 loads tmp_url afresh; from any other page, mode 1
			// reloads the current page if tmp_url is reachable.
			if (view.getUrl().equals(getString(R.string.error_url))) {
				new WebTask(WebActivity.this, view, tmp_url, LOAD_ERROR_RE).execute();
			} else {
				new WebTask(WebActivity.this, view, tmp_url, LOAD_RE).execute();
			}
			break;
		// The action-bar up button closes this screen.
		case android.R.id.home:
			this.finish();
			break;
		default:
			return true;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// 戻る
		WebView view = (WebView)findViewById(R.id.webView);
		if(view.canGoBack()) {
			menu.findItem(MENU_BACK).setEnabled(true);
		} else {
			menu.findItem(MENU_BACK).setEnabled(false);
		}
		// 進む
		if(view.canGoForward()) {
			menu.findItem(MENU_FORWARD).setEnabled(true);
		} else {
			menu.findItem(MENU_FORWARD).setEnabled(false);
		}
		// 停止
		if(onPageLoading) {
			menu.findItem(MENU_STOP).setEnabled(true);
			menu.findItem(MENU_REFRESH).setEnabled(false);
		} else {
			menu.findItem(MENU_STOP).setEnabled(false);
			menu.findItem(MENU_REFRESH).setEnabled(true);
		}

		return true;
	}

	/**
	 * Receives the fetched detail item for the action saved in next_action. For share, the dialog
	 * stays open because a link-shortening request may follow. A null item returns before
	 * next_action is cleared.
	 */
	public void doAction(BoxItem data) {
		if ((progressDialog != null) && (!next_action.equals(SHARE_SCHEME))) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (data == null) {
			return;
		}

		// 遷移先に応じてintentを生成して遷移
		if (next_action.equals(DETAIL_SCHEME)) {
			Intent intent= new Intent(getApplicationContext(), DetailActivity.class);
			intent.putExtra("data", data);
			startActivity(intent);
		} else if (next_action.equals(TEL_SCHEME)) {
			// 電話番号が設定されていない場合はメッセージを表示
			if (data.tel.length() > 0) {
				startActivity(
						new Intent(
								Intent.ACTION_DIAL,
								Uri.parse("tel:".concat(data.tel))));
			} else {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.webview_action_tel_empty_message),
						Toast.LENGTH_SHORT).show();
			}
		} else if (next_action.equals(GOTOLOCATION_SCHEME)) {
			Intent intent= new Intent(getApplicationContext(), NavigationActivity.class);
			intent.putExtra("data", data);
			startActivity(intent);
		} else if (next_action.equals(WEB_SCHEME)) {
			if (data.pcUrl.length() > 0) {
				startActivity(
						new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(data.pcUrl)));
			} else {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.webview_action_web_empty_message),
						Toast.LENGTH_SHORT).show();
			}
		} else if (next_action.equals(COUPON_SCHEME)) {
			if (data.extraUrl.length() > 0) {
				startActivity(
						new Intent(
								getApplicationContext(),
								CouponActivity.class)
								.putExtra("url", data.extraUrl));
			} else {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.webview_action_coupon_empty_message),
						Toast.LENGTH_SHORT).show();
			}
		} else if (next_action.equals(SHARE_SCHEME)) {
			if (data.title.length() > 0) {
				// With a site URL configured, a share link such as
				// "<site>content/show-details/id/42" goes to BitlyRequestTask, which also carries
				// the item. Otherwise ShareActivity opens at once with the title and id.
				if ((getString(R.string.rocketbox_general_site_url) != null) && (getString(R.string.rocketbox_general_site_url).length() > 0)) {
					// サイトが独自URLでbitlyからのURL取得
					String url = getString(R.string.rocketbox_general_site_url) + 
							"content/show-details/id/" + String.valueOf(data.id);
					BitlyRequestTask task = new BitlyRequestTask(this);
					task.data = data;
					task.execute(url);
				} else {
					// サイトURLが未設定の場合は直接共有画面へ
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;
					Intent intent= new Intent(getApplicationContext(), ShareActivity.class);
					intent.putExtra("title", data.title);
					intent.putExtra("id", data.id);
					startActivity(intent);
				}
			} else {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.webview_action_share_empty_message),
						Toast.LENGTH_SHORT).show();
			}
		}
		// Clearing the action means a later callback without a new click opens nothing.
		next_action = "";
	}

	/**
	 * Closes the share flow: it dismisses the dialog and opens ShareActivity with the short URL,
	 * page URL and large thumbnail. A null short URL stops it without opening anything.
	 */
	public void doAction(String locationUrl, String htmlUrl, BoxItem data) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		if (locationUrl == null) {
			return;
		}

		Intent intent= new Intent(getApplicationContext(), ShareActivity.class);
		intent.putExtra("title", data.title);
		intent.putExtra("id", data.id);
		intent.putExtra("shortUrl", locationUrl);
		intent.putExtra("url", htmlUrl);
		intent.putExtra("thumbnailUrl", data.thumbnailLarge);
		startActivity(intent);
	}

	/**
	 * テンプレート処理
	 */
	private boolean backTemplate(WebView view, String url) {
		// Template files live in the external cache if storage is mounted, otherwise in internal
		// files. The subdirectory is "template-<language>", and Chinese adds the region, e.g.
		// "template-zh-rTW". The page is loaded and true returned only if the file exists.
		if(url == null) return false;

	    String langstr = Locale.getDefault().getLanguage();
	    String ccstr = Locale.getDefault().getCountry();
	    String dir = "/";

	    if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
	    	dir = getExternalCacheDir().toString() + dir;
	    } else {
	    	dir = getFilesDir().toString() + dir;
	    }
	    if (langstr.equalsIgnoreCase("zh")) {
	    	dir += "template-" + langstr + "-r" + ccstr;
	    } else {
	        dir += "template-" + langstr;
	    }
	    url = dir + url;
	    if (new File(url).exists() == true) {
	    		url = "file://" + url;
	    		view.loadUrl(url);
	    		return true;
	    	}
		return false;
	}

	// 外部コンテンツの拡張子を取得
	private String getSuffix(String url) {
		// Without a dot the whole query-stripped URL is returned, so the media matches fail.
		if(url == null) return null;

		String suffix = url;
		int q = suffix.indexOf("?");
		if(q != -1) suffix = suffix.substring(0, q);
		int pos = suffix.lastIndexOf(".");
		if(pos != -1) suffix = suffix.substring(pos + 1);
		return suffix;
	}

	// ZIPファイル内に含まれるコンテンツのパスを取得
	private String getFilePath(String url) {
		// Builds the same locale template path as backTemplate, but returns the plain path, or
		// null when no file exists there.
		if(url == null) return null;

		String langstr = Locale.getDefault().getLanguage();
		String ccstr = Locale.getDefault().getCountry();
		String dir = "/";
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			dir = getExternalCacheDir().toString() + dir;
		} else {
			dir = getFilesDir().toString() + dir;
		}
		if (langstr.equalsIgnoreCase("zh")) {
			dir += "template-" + langstr + "-r" + ccstr;
		} else {
			dir += "template-" + langstr;
		}
		url = dir + url;
		if (new File(url).exists() == false) {
			return null;
		}
		return url;
	}

	// 指定されたパッケージ名のアプリが端末にインストールされているかチェック
	private boolean isInstalledApp(Context context, String packageName) {
		boolean isInstalled;
		// getApplicationInfo throws NameNotFoundException for a package that is not installed,
		// which yields false.
		PackageManager manager = context.getPackageManager();
		try {
			manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}
}
