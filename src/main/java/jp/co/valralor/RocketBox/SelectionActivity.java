/*
 * Shows content items from a remote server as a list or as map pins, and the intent chooses which
 * items: a keyword search, a sub-category, items near the device, or a course. A course shows a
 * local HTML page in a WebView and loads a comma-separated set of content ids one by one for the
 * map. onCreate builds the request URL. The first location result, which may be a cached fix, a
 * live fix or a null after a 60 second timeout, passes through onLocationChanged, which adds
 * coordinates when needed and starts SelectionRequestTask. updateBoxItems takes a new item list
 * and redraws both views. doAction handles a fetched item according to next_action, the field
 * shared with WebView link handling and setMode, while progressDialog is shared by the page,
 * location and course loading flows.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LocationListener so LocationManager can deliver fixes here; onLocationChanged is also
 * called directly with a cached fix, or with null when no fix can be had.
 */
public class SelectionActivity extends FragmentActivity
		implements LocationListener {
	protected static final String LOGTAG = "BoxApp";
	/**
	 * Menu item ids are also used as the menu order, and onOptionsItemSelected matches on them, so
	 * they must stay distinct from android.R.id.home.
	 */
	private static final int MENU_BOOKMARK = 0;
	private static final int MENU_KOKOCAMERA = 1;
	private static final int MENU_PREFERENCE = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_LIST = 4;
	private static final int MENU_MAP = 5;
	/**
	 * Values passed to setMode; onResume picks one of them from mIsMap.
	 */
	private static final int MODE_LIST = 0;
	private static final int MODE_MAP = 1;
	/**
	 * WebView links with this prefix are split on ':' and ';'; the second field must be one of the
	 * action names below and the third a numeric content id.
	 */
	private static final String SCHEME = "box:";
	public static final String DETAIL_SCHEME = "detail";
	public static final String GOTOLOCATION_SCHEME = "goto_location";
	public static final String WEB_SCHEME = "web";
	public static final String TEL_SCHEME = "tel";
	public static final String COUPON_SCHEME = "coupon";
	public static final String SHARE_SCHEME = "share";
	/**
	 * Page types for TrackerManager, stored in mGoogleAnalyticsType; the switch at the end of
	 * setMode turns the stored type into a tracking call.
	 */
	private static final int GA_VICINITY_MAP = 0;
	private static final int GA_VICINITY_SEARCH_MAP = 1;
	private static final int GA_SEARCH_LIST = 2;
	private static final int GA_SEARCH_MAP = 3;
	private static final int GA_CATEGORY_LIST = 4;
	private static final int GA_CATEGORY_MAP = 5;
	private static final int GA_COURSE_MAP = 6;
	private static final int GA_COURSE_VIEW = 7;

	/**
	 * -2 matches none of the page types, so the closing switch of setMode does nothing until a
	 * type has been chosen.
	 */
	private int mGoogleAnalyticsType = -2;
	/**
	 * True while the current URL came from a keyword search; it picks the search page types and is
	 * cleared by non-search intents in onNewIntent.
	 */
	private boolean mIsSearch = false;
	/**
	 * Which view onResume restores; setMode keeps it in step with the visible panel.
	 */
	private boolean mIsMap = false;
	private String mKeyword = "";

	// UI
	private List<BoxItem> items;
	/**
	 * Set to null by the first onLocationChanged call, which stops onResume from ever requesting
	 * location again in this activity instance.
	 */
	private LocationManager locationManager;
	private LinearLayout selectionList;
	private ListView listView;
	private BoxItemAdapter listAdapter;
	private LinearLayout selectionMap;
	/**
	 * Null means no fix; updateList then sets every distance to -1 and updateMap cannot centre on
	 * the device.
	 */
	private Location myLocation;
	private TextView subTitle;
	/**
	 * Item whose info window was last clicked; updateMap reopens its window after rebuilding
	 * markers, and a tap on the bare map clears it.
	 */
	private BoxItem lastInfoItem;
	private LinearLayout btnSearch;
	private LinearLayout btnList;
	private LinearLayout btnMap;
	/**
	 * Filled in initWebView and appended to the WebView user agent.
	 */
	private String versionName;

	// Dialog
	private ProgressDialog progressDialog;

	// GoogleMap
	private CameraPosition currentCameraPosition;
	/**
	 * mMap stays null until onMapReady runs, and every updateMap call is guarded on it.
	 */
	private SupportMapFragment mapFragment;
	private GoogleMap mMap;
	private BitmapDescriptor iconNormal;
	private BitmapDescriptor iconBookmark;
	private BitmapDescriptor iconKokocamera;
	private BitmapDescriptor iconNaraTemple;
	private BitmapDescriptor iconNaraPark;
	private BitmapDescriptor iconNaraCar;
	private BitmapDescriptor iconNaraCultural;
	private BitmapDescriptor iconNaraEvent;
	private BitmapDescriptor iconNaraGourmet;
	private BitmapDescriptor iconNaraInformation;
	private BitmapDescriptor iconNaraToilet;
	private BitmapDescriptor iconNaraTumulus;
	/**
	 * Maps each marker to its index in items, so the info-window click can find its item; it is
	 * rebuilt on every updateMap and is only valid for the current items list.
	 */
	private HashMap<Marker, Integer> markerMap;
	/**
	 * Reloaded on each onResume so pins and rows reflect bookmarks changed on other screens.
	 */
	private List<Integer> bookmarkId;
	
	/**
	 * Left as an empty list when the feature is off, so indexOf in updateMap returns -1 and no pin
	 * takes this icon.
	 */
	private List<Integer> kokocameraId;

	// Timer
	private Timer locationTimeout;
	/**
	 * Created on the main thread in onResume; the Timer thread posts through it so
	 * onLocationChanged runs on the UI thread.
	 */
	private Handler locationTimeoutHandler;

	// Intent parameter
	private String url;
	/**
	 * True only for the "map" query; the URL then gets coordinates appended, and without a fix
	 * nothing is loaded.
	 */
	private boolean isWithLocation;
	/**
	 * Queue of course content ids still to fetch; its head is the id of the detail request in
	 * flight.
	 */
	private ArrayList<Integer> courseLoadList;
	/**
	 * Course items fetched so far; null means the course load has not started, and setMode starts
	 * it on the first switch to the map.
	 */
	private ArrayList<BoxItem> contentsList;
	/**
	 * Sub-category id reported to tracking; being static, it is shared by all instances and keeps
	 * its last value when a later intent carries no sub_category.
	 */
	private static int nID;
	// WebView
	private WebView webView = null;

	/**
	 * Action doAction performs on the next fetched item; link handling sets it from the link,
	 * setMode sets it to "course", and it is reset to "" after use.
	 */
	private String next_action = "";

	private boolean mIsCourseMode = false;

	/**
	 * The file: URL loaded in course mode, used as the tracking page name, with "/map" appended
	 * for the course map.
	 */
	private String courseHtml = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; on older platforms a custom title
		// replaces the action bar, and newer ones show an up arrow handled as android.R.id.home in
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.selection);

		// set title text
		subTitle = (TextView) findViewById(R.id.subTitleText);

		// getStringExtra returns null when "query" is missing; the equals call then throws, the
		// catch swallows it, and course mode stays off.
		try {
			if (getIntent().getStringExtra("query").equals("course"))
				mIsCourseMode = true;
		} catch (Exception e) {

		}

		// Title bar buttons (API 10 or less)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Title-bar buttons stand in for action-bar menu items before Honeycomb, so btnSearch,
			// btnList and btnMap are only non-null there and setMode guards each use with the same
			// version check.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title);
			TitleRightLayout titleRightLayout = new TitleRightLayout(this);
			titleLayout.addView(titleRightLayout);
			btnSearch = titleRightLayout.addButton(R.drawable.title_icon_search,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onSearchRequested();
						}
					});
			btnList = titleRightLayout.addButton(R.drawable.title_icon_list,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setMode(MODE_LIST);
						}
					});
			btnMap = titleRightLayout.addButton(R.drawable.title_icon_map,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setMode(MODE_MAP);
						}
					});
		}

		// prepare list
		items = new ArrayList<BoxItem>();
		selectionList = (LinearLayout) findViewById(R.id.selectionList);
		listAdapter = new BoxItemAdapter(getApplicationContext(),
				R.layout.box_item_row);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		// A tapped row opens DetailActivity with the chosen BoxItem as the "data" extra.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(),
						DetailActivity.class);
				intent.putExtra("data", (BoxItem) parent.getItemAtPosition(position));
				startActivity(intent);
			}
		});

		// prepare map
		try {
			// The Maps library has to be initialized before BitmapDescriptorFactory can make the
			// pin icons below; a failure is only printed.
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		selectionMap = (LinearLayout) findViewById(R.id.selectionMap);
		iconNormal = BitmapDescriptorFactory.fromResource(
				R.drawable.map_pin_normal);
		iconBookmark = BitmapDescriptorFactory.fromResource(
				R.drawable.map_pin_bookmark);
		iconKokocamera = BitmapDescriptorFactory.fromResource(
				R.drawable.map_pin_kokocamera);

		// prepare specific icons
		if (getString(R.string.customize_for_naratabi).equals("1")) {
			iconNaraTemple = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_temple);
			iconNaraPark = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_park);
			iconNaraCar = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_car);
			iconNaraCultural = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_cultural);
			iconNaraEvent = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_event);
			iconNaraGourmet = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_gourmet);
			iconNaraInformation = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_information);
			iconNaraToilet = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_toilet);
			iconNaraTumulus = BitmapDescriptorFactory.fromResource(
					R.drawable.map_pin_nara_tumulus);
		}

		// prepare intent
		isWithLocation = false;
		mIsMap = false;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A search intent builds the free-word URL; the one-argument URLEncoder.encode uses the
		// platform default charset, turning "a b" into "a+b", and "&pe=off" is added when preview
		// mode is "1".
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mKeyword = intent.getStringExtra(SearchManager.QUERY);
			subTitle.setText(R.string.search_results);
			url = getString(R.string.rocketbox_free_word_url)
					+ "?media_key=" + getString(R.string.rocketbox_media_key)
					+ "&category_id=" + getString(R.string.rocketbox_category_id)
					+ "&keyword=" + URLEncoder.encode(mKeyword);
			if (getString(R.string.rocketbox_contents_preview_mode).equals("1"))
				url += "&pe=off";
			mIsSearch = true;
		} else {
			mIsSearch = false;
			if (extras != null) {
				String query = extras.getString(SearchManager.QUERY);

				if (query != null) {
					// sub category request
					if (query.startsWith("sub_category:")) {
						// For "sub_category:12;name:Foo%20Bar", sp[0] is "sub_category:12" and
						// substring(13) drops the 13-character prefix, leaving "12"; sp[1] becomes
						// the title "Foo Bar" after URL decoding. The split limit of 2 keeps any
						// further ';' inside the name.
						String[] sp = query.split(";", 2);
						String subCategoryId = sp[0].substring(13);
						if (sp[1].startsWith("name:"))
						{
							String name = sp[1].substring(5);
							try {
								name = URLDecoder.decode(name, "UTF-8");
							} catch (Exception e) {
							}
							subTitle.setText(name);
						}
						url = getString(R.string.rocketbox_contents_list_url)
								+ "?media_key="
								+ getString(R.string.rocketbox_media_key)
								+ "&sub_category_id=" + subCategoryId;
						if (getString(R.string.rocketbox_contents_preview_mode).equals("1"))
							url += "&pe=off";
						nID = Integer.valueOf(subCategoryId);
					}
					// items around the current location
					else if (query.equals("map")) {
						url = getString(R.string.rocketbox_contents_list_url)
								+ "?media_key="
								+ getString(R.string.rocketbox_media_key)
								+ "&category_id="
								+ getString(R.string.rocketbox_category_id);
						if (getString(R.string.rocketbox_contents_preview_mode).equals("1"))
							url += "&pe=off";
						isWithLocation = true;
						mIsMap = true;
						Log.i("nara", url);
					}
					else if (query.equals("course")) {
					}
				}
			}
		}
		// Only course mode uses the WebView; in other modes it is hidden and the webView field
		// stays null.
		if (mIsCourseMode) {
			initWebView();
		} else {
			WebView web = (WebView) findViewById(R.id.webView);
			web.setVisibility(View.INVISIBLE);
		}

		// start location -> show list
		myLocation = null;
		locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Location cachedLocation = BestLocationManager.getLastKnownLocation(
					locationManager);
			if (cachedLocation != null) {
				onLocationChanged(cachedLocation);
			}
		}

	}

	/**
	 * Sets up the course WebView: user agent suffix, JavaScript, geolocation and storage paths, a
	 * client that intercepts custom links, and finally loads the "url" extra, but only when it is
	 * a file: URL.
	 */
	private void initWebView() {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final WebView web = (WebView) findViewById(R.id.webView);

		// UserAgent指定
		if (getString(R.string.rocketbox_override_user_agent) != null
				&& getString(R.string.rocketbox_override_user_agent).length() > 0) {
			web.getSettings().setUserAgentString(
					String.format("%s %s/%s",
							web.getSettings().getUserAgentString(),
							getString(R.string.rocketbox_override_user_agent),
							versionName
							));
		}

		// WebViews
		String p = getApplicationContext().getDir("database", MODE_PRIVATE)
				.getPath();
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setGeolocationEnabled(true);
		web.getSettings().setGeolocationDatabasePath(p);
		// for HTML5LocalStorage!!
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Geolocation is granted only to origins with the file scheme, and never retained;
				// a null origin gives a null scheme and is denied.
				String originScheme = origin != null ? Uri.parse(origin).getScheme() : null;
				callback.invoke(origin, "file".equalsIgnoreCase(originScheme), false);
			}

			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier,
					long currentQuota,
					long estimatedSize,
					long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Always raises the quota to 5 * 1024 * 1024 = 5242880 bytes, whatever size was
				// estimated.
				long MB = 1024 * 1024;
				long MAX_SIZE = MB * 5;
				quotaUpdater.updateQuota(MAX_SIZE);
			}
		});
		web.getSettings().setDatabaseEnabled(true);
		// for HTML5LocalStorage!!

		web.getSettings().setDomStorageEnabled(true);
		// for enable flash plugin!!
		web.getSettings().setPluginState(WebSettings.PluginState.ON);

		web.getSettings().setDatabasePath(p);
		// for view size auto!
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);

		web.setVerticalScrollbarOverlay(true);
		// Passing true also deletes cached files on disk, so each course page load starts without
		// cached resources.
		web.clearCache(true);
		final SelectionActivity sa = this;
		web.setWebViewClient(new SSLWebViewClient(this, 1) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL returns true, so the WebView never navigates on its own. A "box:" link
				// with a known action stores the action in next_action and fetches the item
				// detail, and doAction later performs that action.
				if (url.startsWith(SCHEME)) {
					String[] sp = url.split("[:;]");
					// [0][1][2 3]... [0]->"box" [1]->"detail"
					// [2]->"contents_id"
					// box:detail;10000433
					// [0][1][2]...
					if (sp[1].equals(DETAIL_SCHEME) ||
							sp[1].equals(TEL_SCHEME) ||
							sp[1].equals(GOTOLOCATION_SCHEME) ||
							sp[1].equals(WEB_SCHEME) ||
							sp[1].equals(COUPON_SCHEME) ||
							sp[1].equals(SHARE_SCHEME)) {
						next_action = sp[1];
						// parseInt throws for a non-numeric third field.
						Integer itemId = Integer.parseInt(sp[2]);

						String requestUrl = null;

						requestUrl = getString(
								R.string.rocketbox_content_detail_url)
								+ "?media_key="
								+ getString(R.string.rocketbox_media_key)
								+ "&content_id=" + String.valueOf(itemId);

						if (requestUrl != null) {
							new DetailRequestTask(sa).execute(requestUrl);
						}
					} else if (sp[1].equals("course")) {
						return true;
					}
				} else if (url.startsWith("external-browser:")) {
					// replaceAll takes a regex, but this prefix contains no special characters, so
					// it removes every literal occurrence before the remaining URL opens in an
					// external viewer.
					String external_url = url.replaceAll("external-browser:", "");
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(external_url));
					startActivity(i);
					TrackerManager.trackingPageEBrowserInfo(external_url);
					return true;
				} else if (url.startsWith("external-app:")) {
					// The app list comes from an XML file named after the download folder inside
					// that folder, e.g. ".../apps/apps.xml", read from the "download_dir"
					// preference. In each row, ql[1] is compared with the link, ql[2] is the
					// package to launch, and ql[3] is a store URL opened when the package is not
					// installed.
					url = url.replaceAll("external-app:", "");
					XMLParseTask xpt = new XMLParseTask();
					SharedPreferences pref = getApplication().getSharedPreferences(
							"sapporo_pref",
							Context.MODE_PRIVATE);
					File folder = new File(pref.getString("download_dir", ""));
					File file = new File(folder.getAbsoluteFile(), folder.getName() + ".xml");

					ArrayList<String[]> dllist = xpt.parseXML(file);
					if (dllist == null) {
						return true;
					}
					// The loop does not stop at the first match, so each matching row starts its
					// own activity.
					for (int i = 0; i < dllist.size(); i++) {

						String[] ql = dllist.get(i);
						// 購入URLが一致したらアプリ一覧から検索
						if (url.equals(ql[1])) {
							if (xpt.isInstalledApp(SelectionActivity.this,
									ql[2])) {
								Intent intent = getPackageManager()
										.getLaunchIntentForPackage(ql[2]);
								startActivity(intent);
							}
							// インストールされていない場合はplayストアへ誘導する
							else {
								if (!"".equals(ql[3])) {
									Intent storeIntent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(ql[3]));
									startActivity(storeIntent);
								} else {
									return true;
								}
							}
						}
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.i("nara", "onPageStarted");
				// The loading dialog is shared with the other flows, so one is only created when
				// none is showing; onPageFinished dismisses it and puts the page title in the
				// subtitle.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(SelectionActivity.this);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.i("nara", "onPageFinished");
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				TextView subTitle = (TextView) findViewById(R.id.subTitleText);
				subTitle.setText(view.getTitle());
			}
		});

		web.getSettings().setBuiltInZoomControls(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String url = extras.getString("url");
			Log.i("nara", String.valueOf(url));
			if (url != null) {
				if (url.startsWith("file:")) {
					web.loadUrl(url);
					courseHtml = url;
				}
			}
		}
		webView = web;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the last view; setMode also updates tracking and, in course map mode, may start
		// the course load.
		if (mIsMap)
			setMode(MODE_MAP);
		else
			setMode(MODE_LIST);
		// Start updating location
		if (locationManager != null) {
			// Runs only until the first fix, because onLocationChanged nulls locationManager;
			// course mode gets no "searching" dialog.
			if (myLocation == null) {
				if (progressDialog == null && mIsCourseMode == false) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.searching));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
				locationTimeoutHandler = new Handler();
				// A daemon timer fires after 60000 ms = 60 s and delivers a null location if no
				// fix has arrived; onPause cancels it and the next onResume schedules a new one.
				locationTimeout = new Timer(true);
				locationTimeout.schedule(new TimerTask() {
					@Override
					public void run() {
						locationTimeoutHandler.post(
								new Runnable() {
									@Override
									public void run() {
										onLocationChanged((Location) null);
									}
								}
								);
					}
				}, 60000);
				boolean granted = BestLocationManager.hasLocationPermission(this);
				// && binds tighter than ||, so the test reads !granted || (GPS off && network
				// off): no permission or no enabled provider reports a null location at once.
				// Otherwise each enabled provider sends updates at most every 10000 ms or 10 m.
				if (!granted || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&&
						!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					onLocationChanged((Location) null);
				} else {
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								10000, 10.0f, this);
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								10000, 10.0f, this);
				}
			}
		}

		// get bookmark info
		bookmarkId = SQLiteDatabaseManager.selectBookmarkId(getApplicationContext());

		// get kokocamera info
		if (getString(R.string.rocketbox_kokocamera_enable).equals("1"))
			kokocameraId = SQLiteDatabaseManager.selectKokocameraId(getApplicationContext());
		else
			kokocameraId = new ArrayList<Integer>();

		// update list
		listAdapter.setBookmarkId(bookmarkId);
		// Redraws from the current items so new bookmark and kokocamera state shows; the map only
		// redraws once onMapReady has set mMap.
		updateList();
		if (mMap != null) {
			updateMap();
		}

	}

	@Override
	protected void onPause() {
		// Stop updating location
		if (locationManager != null){
			// Stops location updates and the timeout while paused; both are set up again in
			// onResume if still no fix exists.
			locationManager.removeUpdates(this);
		}
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}
		// Save camera position for recovering from background
		if (myLocation != null && items.size()>0 && mMap != null) {
			currentCameraPosition = mMap.getCameraPosition();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears ImageDownloadTask's cache when this screen is destroyed.
		ImageDownloadTask.clearCache();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A new search into an existing instance starts loading at once without waiting for
		// location; getIntent() still returns the original intent because setIntent is not called.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mIsSearch = true;
			mKeyword = intent.getStringExtra(SearchManager.QUERY);
			subTitle.setText(R.string.search_results);
			url = getString(R.string.rocketbox_free_word_url)
					+ "?media_key=" + getString(R.string.rocketbox_media_key)
					+ "&category_id=" + getString(R.string.rocketbox_category_id)
					+ "&keyword=" + URLEncoder.encode(mKeyword);
			if (getString(R.string.rocketbox_contents_preview_mode).equals("1"))
				url += "&pe=off";
			SelectionRequestTask task = new SelectionRequestTask(this);
			task.execute(url);
		} else {
			mIsSearch = false;
		}
		return;
	}

	// OPTIONS MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BOOKMARK, 0,  R.string.bookmark)
				.setIcon(R.drawable.menu_icon_bookmark);
		// The kokocamera entry only exists when its resource flag is "1".
		if (getResources().getString(R.string.rocketbox_kokocamera_enable).equals("1")) {
			menu.add(0, MENU_KOKOCAMERA, 1, R.string.kokocamera)
					.setIcon(R.drawable.menu_icon_kokocamera);
		}
		menu.add(0, MENU_PREFERENCE, 2, R.string.preference)
				.setIcon(R.drawable.menu_icon_preference);
		// Search, list and map become action-bar items only on Honeycomb and later; older
		// platforms use the title-bar buttons made in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			menu.add(0, MENU_SEARCH, 3, R.string.search_label)
					.setIcon(R.drawable.title_icon_search)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_LIST, 4, "List")
					.setIcon(R.drawable.title_icon_list)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_MAP, 5, "Map")
					.setIcon(R.drawable.title_icon_map)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The map view hides Map and Search, and also List for the nearby-items map, which has
			// no list counterpart; the list view offers Map, and course mode hides Search.
			if (mIsMap) {
				menu.findItem(MENU_MAP).setVisible(false);
				menu.findItem(MENU_SEARCH).setVisible(false);
				if (isWithLocation) {
					menu.findItem(MENU_LIST).setVisible(false);
				} else {
					menu.findItem(MENU_LIST).setVisible(true);
				}
			} else {
				menu.findItem(MENU_MAP).setVisible(true);
				menu.findItem(MENU_LIST).setVisible(false);
				if (mIsCourseMode)
					menu.findItem(MENU_SEARCH).setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Intent intent;
		switch (item.getItemId()) {
		case MENU_BOOKMARK:
			intent = new Intent(getApplicationContext(), BookmarkActivity.class);
			startActivity(intent);
			break;

		case MENU_KOKOCAMERA:
			intent = new Intent(getApplicationContext(), KokocameraActivity.class);
			startActivity(intent);
			break;

		case MENU_PREFERENCE:
			intent = new Intent(getApplicationContext(), PreferenceActivityEx.class);
			startActivity(intent);
			break;

		case MENU_SEARCH:
			onSearchRequested();
			break;

		case MENU_LIST:
			setMode(MODE_LIST);
			break;

		case MENU_MAP:
			setMode(MODE_MAP);
			break;

		// The up arrow in the action bar simply closes this screen.
		case android.R.id.home:
			finish();
		}
		// Always reports the item as handled, including unknown ids.
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Handles the one location result per instance: it cancels the timeout, stops updates,
		// nulls locationManager and dismisses the "searching" dialog.
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}
		Log.i("nara", "onLocationChanged " + location);

		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		locationManager = null;

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		myLocation = location;
		if (myLocation == null && mIsCourseMode == false) {
			Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
		}
		// For nearby items a fix such as 35.0, 135.0 adds "&lat=35.0&lon=135.0&r=9000&num=" plus
		// the configured count; with no fix url becomes null and nothing loads. Other modes load
		// whether or not a fix exists.
		if (isWithLocation) {
			if (myLocation != null) {
				url += "&lat=" + myLocation.getLatitude()
						+ "&lon=" + myLocation.getLongitude()
						+ "&r=9000"
						+ "&num=" + getString(R.string.rocketbox_around_items);
			} else { // do not try to load items
				url = null;
			}
		}
		if (url != null) {
			SelectionRequestTask rt = new SelectionRequestTask(this);
			rt.execute(url);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Replaces the item list, writes the nearby count into the subtitle through the
	 * "around_location" format, and redraws the list and, when ready, the map.
	 */
	public void updateBoxItems(List<BoxItem> items) {
		this.items = items;
		if (isWithLocation) {
			subTitle.setText(String.format(getString(R.string.around_location), items.size()));
		}
		updateList();
		if (mMap != null) {
			updateMap();
		}
		// The no-results toast depends on the subtitle still showing the search-results text and
		// the list being empty.
		if (subTitle.getText().toString().equals(getString(R.string.search_results))
				&& items.size() == 0) {
			Toast.makeText(this, getString(R.string.no_search_results), Toast.LENGTH_SHORT).show();
		}
		return;
	}

	/**
	 * With a fix, each item gets its distance in whole metres from Location.distanceBetween
	 * (results[0], truncated by the int cast), and the list is sorted by BoxItem's natural order;
	 * without a fix distance is -1. The adapter is then refilled from items.
	 */
	private void updateList() {
		// calculate distances
		if (myLocation != null) {
			for (BoxItem item : items) {
				float[] results = { 0, 0, 0 };
				Location.distanceBetween(myLocation.getLatitude(),
						myLocation.getLongitude(),
						item.latitude, item.longitude,
						results);
				item.distance = (int) results[0];
			}
			Collections.sort(items);
		} else {
			for (BoxItem item : items) {
				item.distance = -1;
			}
		}

		listAdapter.clear();
		for (BoxItem item : items) {
			listAdapter.add(item);
		}
		listView.invalidateViews();
	}

	/**
	 * Centres on the first item, else on the device, else on the default coordinates from
	 * resources, then chooses zoom, rebuilds all markers and reopens one info window.
	 */
	private void updateMap() {
		double centerLatitude = 0;
		double centerLongitude = 0;
		double diffLatitude = 0;
		double diffLongitude = 0;
		double zoomRatio = 0.01f;

		if (items.size() > 0) {
			centerLatitude = items.get(0).latitude;
			centerLongitude = items.get(0).longitude;
		} else if (myLocation != null) {
			centerLatitude = myLocation.getLatitude();
			centerLongitude = myLocation.getLongitude();
		} else {
			centerLatitude = Double.valueOf(
					getString(R.string.mapview_default_latitude));
			centerLongitude = Double.valueOf(
					getString(R.string.mapview_default_longitude));
		}
		Log.i("nara", "updateMap item(" + items.size() + ") myLocation=" + myLocation);
		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(
						new CameraPosition.Builder()
								.target(new LatLng(centerLatitude, centerLongitude))
								.build());
		mMap.moveCamera(cameraUpdate);

		// For nearby or course results the half-width of the view box is the largest latitude or
		// longitude offset of any item from the centre, at least 0.01 degrees; items 0.02 and 0.05
		// degrees away give a box of ±0.05 degrees. Other modes keep 0.01.
		if (isWithLocation || mIsCourseMode) {
			for (BoxItem item : items) {
				double latiDiff = Math.abs(centerLatitude - item.latitude);
				if (latiDiff > diffLatitude)
					diffLatitude = latiDiff;
				double longDiff = Math.abs(centerLongitude - item.longitude);
				if (longDiff > diffLongitude)
					diffLongitude = longDiff;
			}

			zoomRatio = (diffLatitude > diffLongitude) ? diffLatitude
					: diffLongitude;
			if (zoomRatio < 0.01f)
				zoomRatio = 0.01f;
		}

		// A positive fixed_map_zoom overrides all fitting, with a separate fixed zoom for nearby
		// results.
		if (getResources().getInteger(R.integer.fixed_map_zoom) > 0) {
			if (isWithLocation) {
				mMap.moveCamera(CameraUpdateFactory
						.zoomTo(getResources().getInteger(R.integer.fixed_around_map_zoom)));
			} else {
				mMap.moveCamera(CameraUpdateFactory
						.zoomTo(getResources().getInteger(R.integer.fixed_map_zoom)));
			}
		} else {
			if (currentCameraPosition != null) {
				if (mMap != null) {
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentCameraPosition));
				}
			} else {
				final LatLngBounds bounds = new LatLngBounds.Builder()
						.include(new LatLng(
								centerLatitude - zoomRatio,
								centerLongitude - zoomRatio))
						.include(new LatLng(
								centerLatitude + zoomRatio,
								centerLongitude + zoomRatio))
						.build();
				// newLatLngBounds needs the map to be laid out, so the fit waits for the first
				// camera change, keeps 50 px padding and removes its own listener so it runs once.
				mMap.setOnCameraChangeListener(
						new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition position) {
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
										bounds, 50));
								mMap.setOnCameraChangeListener(null);
							}
						});
			}
		}

		// Without a saved camera, the first item's info window is opened; 0 is used when the list
		// is empty.
		int focusItemId = 0;
		if (items.size() > 0 && currentCameraPosition == null)
			focusItemId = items.get(0).id;

		// Markers are recreated from scratch each time, and markerMap records each marker's
		// position in items for the info-window click handler.
		mMap.clear();
		if (markerMap == null)
			markerMap = new HashMap<Marker, Integer>();
		else
			markerMap.clear();
		Integer idx = 0;
		for (BoxItem item : items) {
			Marker marker = null;
			if (getString(R.string.customize_for_naratabi).equals("1")) {
				// Under the custom flag, sub-categories 1 to 101 get the event pin, 200 to 207 get
				// their own pins, and anything else gets the normal pin.
				if (item.subCategoryId > 0 && item.subCategoryId <= 101) // event
				{
					marker = addMarkerItem(item, iconNaraEvent, mMap);
				} else {
					switch (item.subCategoryId) {
					case 200:
						marker = addMarkerItem(item, iconNaraTemple, mMap);
						break;
					case 201:
						marker = addMarkerItem(item, iconNaraCultural, mMap);
						break;
					case 202:
						marker = addMarkerItem(item, iconNaraPark, mMap);
						break;
					case 203:
						marker = addMarkerItem(item, iconNaraTumulus, mMap);
						break;
					case 204:
						marker = addMarkerItem(item, iconNaraInformation, mMap);
						break;
					case 205:
						marker = addMarkerItem(item, iconNaraToilet, mMap);
						break;
					case 206:
						marker = addMarkerItem(item, iconNaraCar, mMap);
						break;
					case 207:
						marker = addMarkerItem(item, iconNaraGourmet, mMap);
						break;
					default:
						marker = addMarkerItem(item, iconNormal, mMap);
						break;
					}
				}
			} else if (kokocameraId.indexOf(item.id) != -1) {
				marker = addMarkerItem(item, iconKokocamera, mMap);
			} else if (bookmarkId.indexOf(item.id) != -1) {
				marker = addMarkerItem(item, iconBookmark, mMap,
						getApplicationContext().getString(R.string.bookmark_done));
			} else {
				marker = addMarkerItem(item, iconNormal, mMap);
			}
			markerMap.put(marker, idx);
			if (item.id == focusItemId && currentCameraPosition == null)
				marker.showInfoWindow();
			else if (lastInfoItem != null && lastInfoItem.id == item.id)
				marker.showInfoWindow();
			idx++;
		}

	}

	/**
	 * Switches between list, map and WebView, updates title buttons or the menu, and sends the
	 * tracking call for the resulting page type.
	 */
	private void setMode(int mode) {
		Log.i("nara", "setMode " + mode + ",course " + mIsCourseMode);
		// Makes doAction treat the next fetched item as a course entry; link clicks overwrite it
		// before starting their own fetch.
		next_action = "course";
		WebView web;
		boolean isGASkip = false;

		// The first course-map request loads the items before showing anything. A course_id of
		// "101,102" queues both ids and fetches 101, then returns early; doAction fetches the rest
		// and calls setMode(MODE_MAP) again once contentsList is complete.
		if (mode == MODE_MAP && mIsCourseMode == true) {
			setupMap();
			if (contentsList == null) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
				contentsList = new ArrayList<BoxItem>();
				courseLoadList = new ArrayList<Integer>();

				String course_id = getIntent().getStringExtra("course_id");
				Log.i("nara", course_id);
				String[] course = course_id.split(",");
				for (int i = 0; i < course.length; i++) {
					courseLoadList.add(Integer.parseInt(course[i]));
				}

				String requestUrl = null;
				Integer itemId = courseLoadList.get(0);

				requestUrl = getString(R.string.rocketbox_content_detail_url)
						+ "?media_key="
						+ getString(R.string.rocketbox_media_key)
						+ "&content_id=" + String.valueOf(itemId);

				if (requestUrl != null) {
					new DetailRequestTask(this, false).execute(requestUrl);
				}
				return;
			}
		}

		if (mode == MODE_LIST) {
			mIsMap = false;
			// In course mode the "list" view is the WebView page itself, with the list and map
			// panels hidden.
			if (mIsCourseMode == true) {
				selectionList.setVisibility(View.GONE);
				selectionMap.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					btnList.setVisibility(View.GONE);
					btnMap.setVisibility(View.VISIBLE);
					btnSearch.setVisibility(View.GONE);
				}
			} else {
				selectionList.setVisibility(View.VISIBLE);
				selectionMap.setVisibility(View.INVISIBLE);
				web = webView;
				if (web != null)
					web.setVisibility(View.INVISIBLE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					btnList.setVisibility(View.GONE);
					btnMap.setVisibility(View.VISIBLE);
					btnSearch.setVisibility(View.VISIBLE);
				}
			}

			// Once the nearby map type is set it is kept, so later list switches do not change the
			// tracking type.
			if (mGoogleAnalyticsType != GA_VICINITY_MAP) {
				if (mIsSearch) {
					setGoogleAnalyticsType(GA_SEARCH_LIST);
				} else if (mIsCourseMode) {
					setGoogleAnalyticsType(GA_COURSE_VIEW);
				} else {
					setGoogleAnalyticsType(GA_CATEGORY_LIST);
				}
			}

		} else if (mode == MODE_MAP) {
			setupMap();
			mIsMap = true;
			selectionList.setVisibility(View.INVISIBLE);
			selectionMap.setVisibility(View.VISIBLE);
			web = webView;
			if (web != null)
				web.setVisibility(View.INVISIBLE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnSearch.setVisibility(View.GONE);
			}

			// The nearby map has no list to return to, so its list button stays hidden; a nearby
			// search is tracked under its own type, and isGASkip stops the general search type
			// from replacing it.
			if (isWithLocation) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					btnList.setVisibility(View.GONE);
				}
				if (mIsSearch) {
					setGoogleAnalyticsType(GA_VICINITY_SEARCH_MAP);
					isGASkip = true;
				} else {
					setGoogleAnalyticsType(GA_VICINITY_MAP);
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					btnList.setVisibility(View.VISIBLE);
				}
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnMap.setVisibility(View.GONE);
			}

			if (mGoogleAnalyticsType != GA_VICINITY_MAP && !isGASkip) {
				if (mIsSearch) {
					setGoogleAnalyticsType(GA_SEARCH_MAP);
				} else if (mIsCourseMode) {
					setGoogleAnalyticsType(GA_COURSE_MAP);
				} else {
					setGoogleAnalyticsType(GA_CATEGORY_MAP);
				}
			}
		}

		// Reruns onPrepareOptionsMenu so the action-bar items match the new mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}

		// Sends one tracking call for the current type on every mode switch; the nearby-search map
		// type sends none.
		switch (mGoogleAnalyticsType) {
		case GA_VICINITY_MAP:
			TrackerManager.trackingPageVicinity_map();
			break;
		case GA_VICINITY_SEARCH_MAP:
			break;
		case GA_SEARCH_LIST:
			TrackerManager.trackingPageSearchList(mKeyword);
			break;
		case GA_SEARCH_MAP:
			TrackerManager.trackingPageSearchMap(mKeyword);
			break;
		case GA_CATEGORY_LIST:
			TrackerManager.trackingPageCategoryList(nID);
			break;
		case GA_CATEGORY_MAP:
			TrackerManager.trackingPageCategoryMap(nID);
			break;
		case GA_COURSE_MAP:
			Log.i("nara", "coursemap ga " + courseHtml);
			TrackerManager.trackingTemplateja(courseHtml + "/map");
			break;
		case GA_COURSE_VIEW:
			TrackerManager.trackingTemplateja(courseHtml);
			break;
		}
	}

	private void setGoogleAnalyticsType(int type) {
		mGoogleAnalyticsType = type;
	}

	/**
	 * Takes an item fetched for next_action. A null item only matters in the course flow, where it
	 * closes the dialog and drops both course lists so the next map switch starts the load again;
	 * otherwise null returns with next_action unchanged.
	 */
	public void doAction(BoxItem item) {
		Log.i("nara", "doAction " + next_action);
		if (item == null) {
			if (next_action.equals("course")) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				courseLoadList = null;
				contentsList = null;
				next_action = "";
			}
			return;
		} else if (next_action.equals("course")) {
			// Drops the head id, whose item just arrived, keeps the item, and either shows the
			// finished course on the map or requests the new head.
			courseLoadList.remove(0);
			Log.i("nara", "doaction " + item.toString() + ",nokori  " + courseLoadList.size());
			contentsList.add(item);
			if (courseLoadList.size() == 0) {
				updateBoxItems(contentsList);
				setMode(MODE_MAP);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				next_action = "";
			} else {
				String requestUrl = null;
				Integer itemId = courseLoadList.get(0);
				requestUrl = getString(R.string.rocketbox_content_detail_url)
						+ "?media_key="
						+ getString(R.string.rocketbox_media_key)
						+ "&content_id=" + String.valueOf(itemId);
				if (requestUrl != null)
					new DetailRequestTask(this, false).execute(requestUrl);
			}
			return;
		} else if (next_action.equals(DETAIL_SCHEME)) {
			Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
			intent.putExtra("data", item);
			startActivity(intent);
		} else if (next_action.equals(TEL_SCHEME)) {
			// Dial, web, coupon and share each need a non-empty field and otherwise show a toast;
			// the tel action opens the dialer with "tel:" plus the number.
			if (item.tel.length() > 0) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.tel)));
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.webview_action_tel_empty_message), Toast.LENGTH_SHORT).show();
			}
		} else if (next_action.equals(GOTOLOCATION_SCHEME)) {
			Intent intent = new Intent(getApplicationContext(), NavigationActivity.class);
			intent.putExtra("data", item);
			startActivity(intent);
		} else if (next_action.equals(WEB_SCHEME)) {
			if (item.pcUrl.length() > 0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.pcUrl)));
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.webview_action_web_empty_message), Toast.LENGTH_SHORT).show();
			}
		} else if (next_action.equals(COUPON_SCHEME)) {
			if (item.extraUrl.length() > 0) {
				startActivity(new Intent(getApplicationContext(), CouponActivity.class).putExtra("url", item.extraUrl));
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.webview_action_coupon_empty_message), Toast.LENGTH_SHORT).show();
			}
		} else if (next_action.equals(SHARE_SCHEME)) {
			if (item.title.length() > 0) {
				Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
				intent.putExtra("title", item.title);
				// The id and large thumbnail go to ShareActivity only when the general site URL
				// resource is non-empty.
				if (getString(R.string.rocketbox_general_site_url) != null
						&& getString(R.string.rocketbox_general_site_url).length() > 0) {
					intent.putExtra("id", item.id);
					intent.putExtra("thumbnailUrl", item.thumbnailLarge);
				}
				startActivity(intent);
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.webview_action_share_empty_message), Toast.LENGTH_SHORT).show();
			}
		}
		// Clears the action so a later fetched item does not repeat it.
		next_action = "";
	}

	/**
	 * An anchor of 0.5, 0.5 puts the centre of the icon on the item's coordinate; a null snippet
	 * makes the info window hide its snippet line.
	 */
	public Marker addMarkerItem(BoxItem item, BitmapDescriptor icon, GoogleMap mapView, String snippet) {
		return mMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(new LatLng(item.latitude, item.longitude))
				.title(item.title)
				.snippet(snippet)
				.icon(icon));
	}

	public Marker addMarkerItem(BoxItem item, BitmapDescriptor icon, GoogleMap mapView) {
		return addMarkerItem(item, icon, mapView, null);
	}

	/**
	 * Asks for the map only while mMap is null; mapCallback sets it later, and until then
	 * updateMap is skipped.
	 */
	private void setupMap() {
		if (mMap == null) {
			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapView2);
			mapFragment.getMapAsync(mapCallback);
		}
	}
	
	private OnMapReadyCallback mapCallback = new OnMapReadyCallback() {
		
		@Override
		public void onMapReady(GoogleMap gmap) {
			// Once the map exists, it sets up click handling and the custom info window, then
			// draws the current items right away.
			mMap = gmap;
			mMap.setMyLocationEnabled(true);
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Finds the clicked item through markerMap and remembers it, so updateMap
					// reopens its window when the user comes back.
					BoxItem item = items.get(markerMap.get(marker));
					lastInfoItem = item;
					Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
					intent.putExtra("data", item);
					startActivity(intent);
				}
			});
			
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng ll) {
					lastInfoItem = null;
				}
			});
			
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				
				@Override
				public View getInfoWindow(Marker marker) {
					// getInfoWindow returns a full custom window, so getInfoContents is never used
					// and returns null.
					View v  = getLayoutInflater().inflate(R.layout.info_window, null);
					
					TextView tvTitle = (TextView) v.findViewById(R.id.item_title) ;
					TextView tvSnippet = (TextView) v.findViewById(R.id.item_snippet);
					
					tvTitle.setText(marker.getTitle());
					
					if (marker.getSnippet()!=null) {
						tvSnippet.setText(marker.getSnippet());
					} else {
						tvSnippet.setVisibility(View.GONE);
					}
	
					return v;
				}
				
				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}
			});
			
			updateMap();
		}
	};

}
