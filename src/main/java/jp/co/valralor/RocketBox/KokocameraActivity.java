/*
 * Finds the device location once, asks a content server for frames near it, and shows those frames
 * together with the user's saved photos, either as cover-flow lists or as Google Map markers.
 * onResume starts GPS and network updates with a 60-second fallback, and the first fix, the
 * timeout or a refusal lands in onLocationChanged, which builds the request URL and starts a
 * KokocameraRequestTask. updateKokocameraItems takes a list of items, keeps those within range,
 * and refreshes the list and the map through updateList and updateMap. A radio group chooses which
 * list, frames or saved photos, both the cover flow and the map show, and setMode swaps the list
 * and map panes, requesting the map on first use. Results from the camera and photo screens arrive
 * in onActivityResult, which reloads saved photos from SQLiteDatabaseManager and switches to the
 * photo tab, while isOninit keeps these programmatic changes from sending extra analytics page
 * hits.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/* 現在地ここかめらメイン画面 */
public class KokocameraActivity extends FragmentActivity implements
		LocationListener {

	/* コンテキストメニューID */
	private static final int MENU_LIST = 0;
	private static final int MENU_MAP = 1;
	
	/* 動作モード */
	private static final int MODE_LIST = 0;
	private static final int MODE_MAP = 1;
	private static final int MODE_NOMAP = 2;
	
	/* startActivityForResult リクエストコード */
	private static final int REQUEST_FRAME = 0;
	private static final int REQUEST_TAKED = 1;
	
	/* Google Analytics 保存値 */
	private static final int GA_FRAME_MAP = 0;
	private static final int GA_FRAME_LIST = 1;
	private static final int GA_PHOTO_MAP = 2;
	private static final int GA_PHOTO_LIST = 3;
	/**
	 * Which of the four analytics pages onResume reports; every list/map or frame/photo switch
	 * rewrites it, so the next resume repeats the page the user last saw.
	 */
	private int mGoogleAnalyticsType = GA_FRAME_LIST;
	
    /* 状態保存値 （static） */
	// リスト表示と地図表示をインスタンス変化で維持
	private static boolean bListFlag = true; // LIST表示をデフォルト
	// フレーム選択と撮影画像選択をインスタンス変化で維持
	private static boolean bFrameFlag = true;
	// 取得フレーム0件かどうかをインスタンス変化で維持
	private static boolean noFrame = false;

	// オンメモリインスタンスの状態判別
	private boolean isOninit = false;
	
	// onActivtyResultを呼び出されたかどうか
	private boolean isOnActivityResult = true;
	
	/* 位置情報 */
	private LocationManager locationManager;
	/**
	 * Fires once after 60 seconds if no location has arrived; it is a daemon Timer, so its task
	 * runs off the UI thread and only posts to locationTimeoutHandler.
	 */
	private Timer locationTimeout;
	/**
	 * Created in onResume on the main thread, so the runnable posted by the timer task calls
	 * onLocationChanged(null) on that thread; onPause drops any post still pending.
	 */
	private Handler locationTimeoutHandler;

	/* ProgressDialog */
	private ProgressDialog progressDialog;

	/* 現在地ここまーで取得したフレームリスト、撮影画像リスト */
	private List<KokocameraItem> items;
	private List<KokocameraItem> frameListItems;
	private List<KokocameraItem> takedPictureItems;
	private KokocameraItemAdapter frameListAdapter;
	private KokocameraItemAdapter takedPictureAdapter;

	/* マーカー種別判定用 */
	private List<Integer> bookmarkId;
	/**
	 * Item ids reloaded from SQLiteDatabaseManager on every onResume; updateMap checks membership
	 * in these to choose the non-Nara marker icon.
	 */
	private List<Integer> kokocameraId;

	/* 視界画像とタイトル */
	private CoverFlow frameList;
	private CoverFlow takedPicture;
	private TextView coverFlowTitle;

	/* SNS共有可能かどうかの表示 */
	private LinearLayout shareLayout;
	private ImageView twitterMark;
	private ImageView facebookMark;
	private ImageView weiboMark;

	/* リスト表示と地図表示 */
	private LinearLayout kokocameraList;
	private LinearLayout kokocameraMap;
	private LinearLayout btnList;
	private LinearLayout btnMap;

	/* 現在の表示状態 */
	private int currentMode = MODE_LIST;

	/* フレーム選択と撮影画像選択 */
	private RadioGroup radioGroup;

	/* GoogleMap */
	private GoogleMap mMap;
	private SupportMapFragment mapFragment;
	/**
	 * Maps each marker to its index in the list updateMap drew from; the info window click applies
	 * that index to the list picked by the radio button, so both must be the same list.
	 */
	private HashMap<Marker, Integer> markerMap;
	/**
	 * Item whose info window was last tapped; updateMap reopens that marker's window after
	 * redrawing, and a tap on empty map clears it.
	 */
	private KokocameraItem lastInfoItem;
	/**
	 * Stays null if onLocationChanged ran from the timeout or without permission;
	 * updateKokocameraItems keeps no items while it is null.
	 */
	private Location myLocation;

	/* マーカーアイコン（通常時、ブックマーク済み、ここかめら撮影済み） */
	private BitmapDescriptor iconNormal;
	private BitmapDescriptor iconBookmark;
	private BitmapDescriptor iconKokocamera;
	
	// 以下は奈良用アイコン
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
	 * Saved in onPause; once set, updateMap restores it instead of fitting the markers and does
	 * not auto-open the first item's window. Nothing in this class sets it back to null.
	 */
	private CameraPosition currentCameraPosition;

    /**
     * Builds the views and adapters, loads saved photos, picks the starting mode and checks the
     * frame tab. A non-null last known location is handled at the end as if it had just arrived,
     * which also nulls locationManager, so onResume will then neither show the progress dialog nor
     * request updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Set so the setMode and radio check calls below send no page hits; onResume clears it at
		// its end.
		isOninit=true;

		// Before Honeycomb the screen uses a custom title bar with its own list and map buttons;
		// from Honeycomb on, the action bar and the options menu take that role, so btnList and
		// btnMap stay null there.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
    	setContentView(R.layout.kokocamera); // must place after 'requestFeature'
        
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title);
			TitleRightLayout rightLayout = new TitleRightLayout(this);
			titleLayout.addView(rightLayout);
			
			// Each title button switches the pane, records the analytics page chosen from
			// bFrameFlag, and saves the choice in the static bListFlag, the same steps
			// onOptionsItemSelected takes on newer versions.
			btnList = rightLayout.addButton(R.drawable.title_icon_list,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setMode(MODE_LIST);
							if (!isOninit){
								if(bFrameFlag){
									mGoogleAnalyticsType = GA_FRAME_LIST;
									TrackerManager.trackingPageCamera_frameList();
								}else{
									mGoogleAnalyticsType = GA_PHOTO_LIST;
									TrackerManager.trackingPageCamera_photoList();
								}
							}
							bListFlag = true;
						}
					});
			btnMap = rightLayout.addButton(R.drawable.title_icon_map,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setMode(MODE_MAP);
							if (!isOninit){
								if(bFrameFlag){
									mGoogleAnalyticsType = GA_FRAME_MAP;
									TrackerManager.trackingPageCamera_frameMap();
								}else{
									mGoogleAnalyticsType = GA_PHOTO_MAP;
									TrackerManager.trackingPageCamera_photoMap();
								}
							}
							bListFlag = false;
						}
					});		
		}
		
		TextView subTitleText = (TextView)findViewById(R.id.subTitleText);
		subTitleText.setText(R.string.kokocamera);

        /* フレームリストまわり */
		kokocameraList = (LinearLayout) findViewById(R.id.kokocameraList);		
		coverFlowTitle = (TextView) findViewById(R.id.coverFlowTitle);

        shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		twitterMark = (ImageView) findViewById(R.id.twitterMark);
		facebookMark = (ImageView) findViewById(R.id.facebookMark);
		// When this resource is "1", a Weibo mark and a spacer copying the layout params of
		// intervalView are appended to the share row; otherwise weiboMark stays null and the photo
		// selection listener skips it.
		if (getString(R.string.weibo_use).matches("1")) {
			weiboMark = new ImageView(getApplicationContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			weiboMark.setLayoutParams(lp);
			weiboMark.setImageResource(R.drawable.share_weibo_off);
			View intervalView = new View(getApplicationContext());
			intervalView.setLayoutParams(findViewById(R.id.intervalView).getLayoutParams());
			shareLayout.addView(intervalView);
			shareLayout.addView(weiboMark);
		} else {
			weiboMark = null;
		}
		frameListItems = new ArrayList<KokocameraItem>();
		frameListAdapter = new KokocameraItemAdapterFrame(this,
				frameListItems);
		frameList = (CoverFlow) findViewById(R.id.frameList);
		frameList.setAdapter(frameListAdapter);
		frameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a tap on the item that is already selected opens CameraActivity; a tap on
				// any other item does nothing here.
				if (id == frameList.getSelectedItemId()) {
					Intent intent = new Intent(getApplicationContext(),
							CameraActivity.class);
					intent.putExtra("data", (Serializable) frameListItems.get(position));
					startActivityForResult(intent,REQUEST_FRAME);
				}
			}
		});
		frameList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				coverFlowTitle.setText(frameListItems.get(position)
						.getFrameTitle());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        /* 撮影画像リストまわり */
		takedPictureItems = SQLiteDatabaseManager.selectKokocamera(getApplicationContext());
		if (takedPictureItems == null) {
			takedPictureItems = new ArrayList<KokocameraItem>();
		}

		takedPictureAdapter = new KokocameraItemAdapterTaked(this,
				takedPictureItems);

		takedPicture = (CoverFlow) findViewById(R.id.takedPicture);
		takedPicture.setAdapter(takedPictureAdapter);
		takedPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (id == takedPicture.getSelectedItemId()) {
					Intent intent = new Intent(getApplicationContext(),
							KokocameraPictureActivity.class);
					intent.putExtra("data", (Serializable) takedPictureItems
							.get(position));
					startActivityForResult(intent, REQUEST_TAKED);
				}
			}
		});
		takedPicture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each share mark switches between its on and off drawable according to the flags
				// stored on the selected photo.
				KokocameraItem item = takedPictureItems.get(position);
				coverFlowTitle.setText(item.getFrameTitle());
				twitterMark
						.setImageResource(item.isTwitter ? R.drawable.share_twitter_on
								: R.drawable.share_twitter_off);
				facebookMark
						.setImageResource(item.isFacebook ? R.drawable.share_facebook_on
								: R.drawable.share_facebook_off);
				if (weiboMark != null) {
					weiboMark.setImageResource(item.isWeibo ? R.drawable.share_weibo_on : R.drawable.share_weibo_off);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        /* GoogleMap */
		kokocameraMap = (LinearLayout) findViewById(R.id.kokocameraMap);

		/* Marker Icon */
		iconNormal = BitmapDescriptorFactory
				.fromResource(R.drawable.map_pin_normal);
		iconBookmark = BitmapDescriptorFactory
				.fromResource(R.drawable.map_pin_bookmark);
		iconKokocamera = BitmapDescriptorFactory
				.fromResource(R.drawable.map_pin_kokocamera);
		
		/* setting for NARA */
		if (getString(R.string.customize_for_naratabi).equals("1")) {
			iconNaraTemple = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_temple);
			iconNaraPark = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_park);
			iconNaraCar = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_car);
			iconNaraCultural = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_cultural);
			iconNaraEvent = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_event);
			iconNaraGourmet = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_gourmet);
			iconNaraInformation = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_information);
			iconNaraToilet = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_toilet);
			iconNaraTumulus = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_nara_tumulus);
		}
		
		// When the activation-disable resource is "1" the screen stays in MODE_NOMAP: list pane
		// only, with no map buttons or map menu items.
		if (getString(R.string.rocketbox_kokocamera_activation_disable).equals("1")) {
			setMode(MODE_NOMAP);
		} else {
			setMode(MODE_LIST);
		}

        /* フレームリストと撮影画像の切替え */
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// Swaps the frame and photo cover flows, updates the title and share row for the list now
		// shown, and redraws the map so it shows the same list. mGoogleAnalyticsType is always
		// updated, but a page hit is sent only when isOninit is false, that is for a user's own
		// tap.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radioFrameList) {
							frameList.setVisibility(View.VISIBLE);
							takedPicture.setVisibility(View.GONE);
							if (bListFlag) {
								mGoogleAnalyticsType = GA_FRAME_LIST;
							} else {
								mGoogleAnalyticsType = GA_FRAME_MAP;
							}
							if (!isOninit){
								if (bListFlag) {
									TrackerManager.trackingPageCamera_frameList();
									mGoogleAnalyticsType = GA_FRAME_LIST;
								} else {
									TrackerManager.trackingPageCamera_frameMap();
									mGoogleAnalyticsType = GA_FRAME_MAP;
								}
							}
							bFrameFlag = true;
							// The title follows the cover flow's current selection; with no
							// frames, the empty toast appears only once a fetch has set noFrame,
							// not on the initial check made in onCreate.
							if (frameListItems.size() > 0) {
								coverFlowTitle
										.setText(frameListItems.get(
												frameList.getSelectedItemPosition())
												.getFrameTitle());
							} else {
								coverFlowTitle.setText("");
								if (noFrame) {
									Toast.makeText(
											KokocameraActivity.this,
											getString(R.string.kokocamera_take_empty_message),
											Toast.LENGTH_SHORT).show();
								}
							}
							// The share row is shown only on the photo tab, and only while at
							// least one photo exists.
							shareLayout.setVisibility(View.INVISIBLE);
						} else if (checkedId == R.id.radioTakedPicture) {
							frameList.setVisibility(View.GONE);
							takedPicture.setVisibility(View.VISIBLE);
							if (bListFlag) {
								mGoogleAnalyticsType = GA_PHOTO_LIST;
							} else {
								mGoogleAnalyticsType = GA_PHOTO_MAP;
							}
							if (!isOninit){
								if (bListFlag) {
									mGoogleAnalyticsType = GA_PHOTO_LIST;
									TrackerManager.trackingPageCamera_photoList();
								} else {
									TrackerManager.trackingPageCamera_photoMap();
									mGoogleAnalyticsType = GA_PHOTO_MAP;
								}
							}
							bFrameFlag = false;
							if (takedPictureItems.size() > 0) {
								coverFlowTitle
										.setText(takedPictureItems.get(
												takedPicture
														.getSelectedItemPosition())
												.getFrameTitle());
								shareLayout.setVisibility(View.VISIBLE);
							} else {
								coverFlowTitle.setText("");
								shareLayout.setVisibility(View.INVISIBLE);
								Toast.makeText(
										KokocameraActivity.this,
										getString(R.string.kokocamera_taked_enpty_message),
										Toast.LENGTH_SHORT).show();
							}
						}
						// updateMap calls mMap directly, so it runs only after onMapReady has
						// stored the map.
						if (mMap != null){
							updateMap();
						}
					}
				});
		// 現在地ここまー更新の抑制フラグ初期化
		noFrame = false;
		// 初期表示はフレームリスト
		radioGroup.check(R.id.radioFrameList);

        /* 現在地ここかめら */
			myLocation = null;

			// GPS取得開始
			locationManager = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);
			if (locationManager != null) {
				Location loc = BestLocationManager.getLastKnownLocation(locationManager);
				if (loc != null) onLocationChanged(loc);
			}
    }

	/**
	 * Reports the page held in mGoogleAnalyticsType, starts location tracking while no location
	 * has been handled, reloads bookmark and photographed ids, and refreshes the list and the map.
	 * isOninit stays true throughout, so nothing called from here sends a second page hit.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isOninit=true;

		/* Google Analytics */
		switch (mGoogleAnalyticsType) {
			case GA_FRAME_MAP:
				TrackerManager.trackingPageCamera_frameMap();
				break;
			case GA_FRAME_LIST:
				TrackerManager.trackingPageCamera_frameList();
				break;
			case GA_PHOTO_MAP:
				TrackerManager.trackingPageCamera_photoMap();
				break;
			case GA_PHOTO_LIST:
				TrackerManager.trackingPageCamera_photoList();
				break;
		}
        
        /* GPS取得開始 */
		if (locationManager != null && myLocation == null) {
			// A dialog left from an earlier resume is kept rather than stacked, since onPause does
			// not dismiss it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.searching));
				progressDialog.setCanceledOnTouchOutside(false);	// 不正・予期せぬ処理終了を防ぐ
				progressDialog.show();
			}
			locationTimeoutHandler = new Handler();
			// Sixty seconds without a fix ends the wait with a null location, which dismisses the
			// dialog and takes the null path in onLocationChanged.
			locationTimeout = new Timer(true);
			locationTimeout.schedule(new TimerTask() {
				@Override
				public void run() {
					locationTimeoutHandler.post(new Runnable() {
						@Override
						public void run() {
							onLocationChanged((Location) null);
						}
					});
				}
			}, 60 * 1000);
			boolean granted = BestLocationManager.hasLocationPermission(this);
			// Updates are requested from each enabled provider with a 10 s minimum time and a 10 m
			// minimum distance; whichever reports first wins, because onLocationChanged removes
			// all updates. Without permission, or with both providers off, the null path runs at
			// once.
			if (granted && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
					locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) locationManager
					.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							10 * 1000, 10,
							KokocameraActivity.this);
				if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) locationManager
					.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							10 * 1000, 10,
							KokocameraActivity.this);
			} else {
				onLocationChanged((Location) null);
			}
		}

		// Re-read on every resume so marker icons reflect bookmarks and photos changed on other
		// screens.
		bookmarkId = SQLiteDatabaseManager
				.selectBookmarkId(getApplicationContext());
		kokocameraId = SQLiteDatabaseManager
				.selectKokocameraId(getApplicationContext());

		// 地図とリスト表示個別更新
		updateList();
		if (mMap != null){
			updateMap();
		}
		// Cleared last, so that only user actions from here on send page hits.
		isOninit=false;
		isOnActivityResult=false;
	}

	/**
	 * Stops both providers, the timeout timer and any timeout already posted, so no location
	 * callback reaches a paused screen, and keeps the camera so that updateMap can restore it.
	 */
	@Override
	protected void onPause() {
		if (locationManager != null) locationManager.removeUpdates(this);
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}
		if (locationTimeoutHandler != null) locationTimeoutHandler.removeCallbacksAndMessages(null);

		if (mMap != null){
			currentCameraPosition = mMap.getCameraPosition();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the caches of ImageDownloadTask and KokocameraItemAdapterTaked when this screen
		// is destroyed.
		ImageDownloadTask.clearCache();
		KokocameraItemAdapterTaked.clearCache();
		super.onDestroy();
	}

    /* サブメニュー */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu items exist only from Honeycomb on; each constant serves as both id and order,
		// which lets onPrepareOptionsMenu fetch the items with getItem by the same number.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			menu.add(0, MENU_LIST, MENU_LIST, "List").setIcon(R.drawable.title_icon_list)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    menu.add(0, MENU_MAP, MENU_MAP, "Map").setIcon(R.drawable.title_icon_map)
		    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Only the button for the other mode is shown, and both are hidden in MODE_NOMAP;
			// setMode invalidates the menu so this runs again after each switch.
			if (currentMode == MODE_LIST) {
				menu.getItem(MENU_LIST).setVisible(false);
				menu.getItem(MENU_MAP).setVisible(true);
			} else if (currentMode == MODE_MAP){
				menu.getItem(MENU_LIST).setVisible(true);
				menu.getItem(MENU_MAP).setVisible(false);
			} else {
				menu.getItem(MENU_LIST).setVisible(false);
				menu.getItem(MENU_MAP).setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// List and Map mirror the pre-Honeycomb title buttons, Home finishes the activity, and any
		// other id is reported as handled.
		switch (item.getItemId()) {
			case MENU_LIST:
				setMode(MODE_LIST);
				if (!isOninit){
					if(bFrameFlag){
						mGoogleAnalyticsType = GA_FRAME_LIST;
						TrackerManager.trackingPageCamera_frameList();
					}else{
						mGoogleAnalyticsType = GA_PHOTO_LIST;
						TrackerManager.trackingPageCamera_photoList();
					}
				}
				bListFlag = true;
				return true;
			case MENU_MAP:
				setMode(MODE_MAP);
				if (!isOninit){
					if(bFrameFlag){
						mGoogleAnalyticsType = GA_FRAME_MAP;
						TrackerManager.trackingPageCamera_frameMap();
					}else{
						mGoogleAnalyticsType = GA_PHOTO_MAP;
						TrackerManager.trackingPageCamera_photoMap();
					}
				}
				bListFlag = false;
				return true;
				
			case android.R.id.home:
				this.finish();
				return true;
				
			default:
				return true;
		}
	}
	
	/* 各画面終了時の遷移処理 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android delivers this before onResume, so setting isOninit here keeps the mode switch
		// and radio check below from sending page hits, and onResume then reports the page stored
		// in mGoogleAnalyticsType. A result other than RESULT_OK only sets the flags.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK) {
			isOnActivityResult = true;
		}
		Log.d("KokocameraActivity","onActivityResult");
		isOninit = true;
		
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_FRAME) {
				// The camera screen returns the id of the photo just saved, and after the reload
				// the new photo is selected by id; for example, with ids [12, 15, 20] and id 15
				// the cover flow moves to position 1.
				int id = data.getExtras().getInt("id");
				takedPictureItems = SQLiteDatabaseManager
						.selectKokocamera(getApplicationContext());
				if (takedPictureItems == null) {
					takedPictureItems = new ArrayList<KokocameraItem>();
				}
				// A new adapter is needed because takedPictureItems now points to a freshly loaded
				// list, while the old adapter still holds the previous one.
				takedPictureAdapter = new KokocameraItemAdapterTaked(
						KokocameraActivity.this, takedPictureItems);
				takedPicture.setAdapter(takedPictureAdapter);
				takedPicture.invalidate();
				
				if (getString(R.string.rocketbox_kokocamera_activation_disable).equals("1")) {
					setMode(MODE_NOMAP);
				} else {
					setMode(MODE_LIST);
					// Switches to the photo tab in list mode and records that as the page to
					// report on resume.
					mGoogleAnalyticsType = GA_PHOTO_LIST;
					bFrameFlag = false;
					bListFlag = true;
				}
				
				radioGroup.check(R.id.radioTakedPicture);
				
				// 撮影画像リストで選択位置をシフト
				int size = takedPictureItems.size();
				for (int i = 0; i < size; i++) {
					if (takedPictureItems.get(i).id == id) {
						takedPicture.setSelection(i);
						break;
					}
				}
				Toast.makeText(
						KokocameraActivity.this,
						getString(R.string.kokocamera_complete),
						Toast.LENGTH_SHORT).show();
			} else if (requestCode == REQUEST_TAKED) {
				takedPictureItems = SQLiteDatabaseManager
						.selectKokocamera(getApplicationContext());
				if (takedPictureItems == null) {
					takedPictureItems = new ArrayList<KokocameraItem>();
				}
				takedPictureAdapter = new KokocameraItemAdapterTaked(
						KokocameraActivity.this, takedPictureItems);
				takedPicture.setAdapter(takedPictureAdapter);
				takedPicture.invalidate();
				if (getString(R.string.rocketbox_kokocamera_activation_disable).equals("1")) {
					setMode(MODE_NOMAP);
				} else {
					setMode(MODE_LIST);
				}
				bListFlag = true;
				mGoogleAnalyticsType = GA_PHOTO_LIST;
				radioGroup.check(R.id.radioTakedPicture);
				if (takedPictureItems.size() == 0) {
					coverFlowTitle.setText("");
					shareLayout.setVisibility(View.INVISIBLE);
				} 
				Toast.makeText(KokocameraActivity.this,
						getString(R.string.kokocamera_delete_message),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handles the first fix, and also the timeout or a refusal with null: it ends tracking for
	 * good by removing updates and nulling locationManager, closes the dialog, then builds the
	 * content-list URL and starts a KokocameraRequestTask.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}
		if (locationManager != null) locationManager.removeUpdates(this);
		locationManager = null;
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;

		myLocation = loc;
		
		// カテゴリ77は場所に関係なくサブカテゴリ713をすべて取得する
		if (getString(R.string.rocketbox_category_id).equals("77")) {
			// This request carries no position, so it is sent even when loc is null.
			KokocameraRequestTask task = new KokocameraRequestTask(this);
			String tmpUrl = getString(R.string.rocketbox_contents_list_url)
					+ "?media_key=" + getString(R.string.rocketbox_media_key)
					+ "&category_id="
					+ getString(R.string.rocketbox_category_id)
					+ "&sub_category_id=713";
			// Preview mode appends pe=off to either request.
			if (getString(R.string.rocketbox_contents_preview_mode).equals("1"))
				tmpUrl += "&pe=off";
			task.execute(tmpUrl);
		// その他は現在地周辺を取得する
		} else {
			if (myLocation != null) {
				KokocameraRequestTask task = new KokocameraRequestTask(this);
				
				// r is derived from the rocketbox_kokocamera_m resource; for example, 500 gives
				// 500 / 1000 * 0.009 * 2 = 0.009. updateKokocameraItems filters by the same
				// resource read as metres.
				String tmpUrl = getString(R.string.rocketbox_contents_list_url)
						+ "?media_key=" + getString(R.string.rocketbox_media_key)
						+ "&category_id="
						+ getString(R.string.rocketbox_category_id) + "&lat="
						+ myLocation.getLatitude() + "&lon="
						+ myLocation.getLongitude() + "&r="
						+ (Double.parseDouble(getString(R.string.rocketbox_kokocamera_m)) / 1000 * 0.009 * 2);
				if (getString(R.string.rocketbox_contents_preview_mode).equals("1"))
					tmpUrl += "&pe=off";
				task.execute(tmpUrl);
			}  else {
				// Outside category 77 nothing is requested without a position, and only this toast
				// is shown.
				Toast.makeText(KokocameraActivity.this,
						getString(R.string.no_location), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * Keeps items whose distance from myLocation, measured in metres by Location.distanceBetween,
	 * is at most rocketbox_kokocamera_m after truncation to int; with a limit of 500, an item at
	 * 500.7 m is kept and one at 501.2 m is dropped. The resource must parse as an integer here.
	 */
	public void updateKokocameraItems(List<KokocameraItem> list) {
		List<KokocameraItem> tmp = new ArrayList<KokocameraItem>();
		int rocketbox_kokocamera_m = Integer.valueOf(getString(R.string.rocketbox_kokocamera_m));
		float[] result = new float[] { 0, 0, 0 };
		if (myLocation != null) {
			for (KokocameraItem item : list) {
				Location.distanceBetween(myLocation.getLatitude(),
						myLocation.getLongitude(), item.latitude,
						item.longitude, result);
				if ((int) result[0] <= rocketbox_kokocamera_m) {
					tmp.add(item);
				}
			}
		}
			// frameListItems is replaced rather than edited, so updateList builds a new adapter,
			// and the map is redrawn only if it exists.
			frameListItems = tmp;
			updateList();
			if (mMap != null){
				updateMap();
			}
		// noFrame records an empty result, so the frame tab can repeat this toast later.
		if (tmp.size() == 0) {
			noFrame = true;
			Toast.makeText(
					KokocameraActivity.this,
					getString(R.string.kokocamera_take_empty_message),
					Toast.LENGTH_SHORT).show();
		} else {
			noFrame = false;
		}
		// A non-zero navigation extra on the launching intent names a frame id, and a missing
		// extra reads as 0 and is ignored. If that id is among the kept frames, it is selected and
		// CameraActivity opens straight away.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			int navigation_id = bd.getInt("navigation");
			if (navigation_id != 0) {
				// 現在地ここまー指定IDの選択位置をシフト and CameraActivityを呼ぶ
				int size = frameListItems.size();
				for (int i = 0; i < size; i++) {
					if (navigation_id == frameListItems.get(i).id) {
						frameList.setSelection(i);

						Intent i_camera = new Intent(getApplicationContext(),CameraActivity.class);
						i_camera.putExtra("data", frameListItems.get(i));
						startActivityForResult(i_camera,REQUEST_FRAME);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Rebinds frameList to a new adapter over the current frameListItems; this is needed whenever
	 * that field points to a new list.
	 */
	public void updateList() {
		frameListAdapter = new KokocameraItemAdapterFrame(KokocameraActivity.this,
				frameListItems);
		frameList.setAdapter(frameListAdapter);
	}
	
	/**
	 * Redraws the map for the list chosen by the radio button: it picks a centre, fits the markers
	 * or restores the saved camera, then clears the map and adds every marker again with an icon
	 * chosen per item. It requires mMap to be set.
	 */
	private void updateMap() {
		Double tmpLat = 0.0, tmpLon = 0.0; 
		List<KokocameraItem> list = new ArrayList<KokocameraItem>();
		if (radioGroup.getCheckedRadioButtonId() == R.id.radioFrameList) {
			list = frameListItems;
		} else if (radioGroup.getCheckedRadioButtonId() == R.id.radioTakedPicture) {
			list = takedPictureItems;
		}
		// The centre is the first item, else the device location, else the default coordinates
		// from resources.
		if (list.size() > 0) {
			tmpLat = list.get(0).latitude;
			tmpLon = list.get(0).longitude;
			// [Google Maps Window表示]
			// 初回のみ画面中央表示＆全てのマーカー含む範囲に拡大
		} else if (myLocation != null) {
			tmpLat = myLocation.getLatitude();
			tmpLon = myLocation.getLongitude();
		} else {
			tmpLat = Double.valueOf(getString(R.string.mapview_default_latitude));
			tmpLon = Double.valueOf(getString(R.string.mapview_default_longitude));
		}
		final double latCenter = tmpLat;
		final double lonCenter = tmpLon;
		CameraUpdate camera = CameraUpdateFactory
				.newCameraPosition(new CameraPosition.Builder()
				.target(new LatLng(latCenter, lonCenter)).build());
		mMap.moveCamera(camera);
		// max is the largest latitude or longitude offset of any item from the centre, floored at
		// 0.01. With centre (34.680, 135.800) and an item at (34.700, 135.830), the offsets are
		// 0.02 and 0.03, so max is 0.03 and the bounds run from (34.650, 135.770) to (34.710,
		// 135.830).
		Double a, b, max = 0.0;
		for (KokocameraItem item : list) {
			a = Math.abs(latCenter - item.latitude);
			if (a > max) max = a;
			b = Math.abs(lonCenter - item.longitude);
			if (b > max) max = b;
		}
		// 0.01は約1km
		if (max < 0.01f) max = (double) 0.01f;
	 	
		if (currentCameraPosition != null){
			// 回転で再表示
			CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(currentCameraPosition);
			mMap.moveCamera(cameraPosition);
		}else{
			// The bounds, with 50 px padding, are applied on the next camera change rather than at
			// once, and the listener then removes itself so later camera moves are left alone.
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newLatLngBounds(
							new LatLngBounds.Builder().include(new LatLng(latCenter - max, lonCenter - max))
									.include(new LatLng(latCenter + max, lonCenter + max)).build(),
							50);
			final CameraUpdate updateFinal = cameraUpdate;
	 		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					mMap.moveCamera(updateFinal);
					mMap.setOnCameraChangeListener(null);
				}
			});
	 	}

		// 新規アイテム取得後は最初のアイテム選択&ウィンドウ表示
		int selectId = 0;
		if ((list.size() > 0) && (currentCameraPosition == null)) {
			selectId = list.get(0).id;
		}
		
		// マーカー後付け
		mMap.clear();
		if (markerMap == null) {
			markerMap = new HashMap<Marker, Integer>();
		} else {
			markerMap.clear();
		}
		
		Integer count = 0;
		for (KokocameraItem item : list) {
			Marker marker = null;
			// In the Nara build, sub-categories 1 to 101 get the event pin, 200 to 207 each get
			// their own pin, and any other value gets the normal pin. Otherwise a photographed
			// item takes priority over a bookmarked one, and only bookmarked markers get a
			// snippet, the bookmark_done text.
			if (getString(R.string.customize_for_naratabi).equals("1")) {
				if (item.subCategoryId > 0 && 101 >= item.subCategoryId) {
					marker =addMarkerItem(item, iconNaraEvent, mMap);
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
			} else {
				if (kokocameraId.indexOf(item.id) != -1) {
					marker = addMarkerItem(item, iconKokocamera, mMap);
				} else if (bookmarkId.indexOf(item.id) != -1) {
					marker = addMarkerItem(item, iconBookmark, mMap,
							getApplicationContext().getString(R.string.bookmark_done));
				} else {
					marker = addMarkerItem(item, iconNormal, mMap);
				}
			}
			markerMap.put(marker, count);
			// Opens the window for the auto-selected first item, or for the item that was tapped
			// before this redraw.
			if (item.id == selectId && currentCameraPosition == null) {
				marker.showInfoWindow();
			} else if (lastInfoItem != null && lastInfoItem.id == item.id) {
				marker.showInfoWindow();
			}
			count++;
		}
	}
	
	/**
	 * Records the mode and shows the matching pane, and MODE_MAP also requests the map if none is
	 * stored yet. Before Honeycomb it toggles the title buttons; on later versions it invalidates
	 * the options menu so that onPrepareOptionsMenu runs again.
	 */
	private void setMode(int mode) {
		currentMode = mode;
		if (mode == MODE_LIST){
			kokocameraList.setVisibility(View.VISIBLE);
			kokocameraMap.setVisibility(View.GONE);	
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				btnList.setVisibility(View.GONE);
				btnMap.setVisibility(View.VISIBLE);
			}

		} else if (mode == MODE_MAP){
			setupMap();
			kokocameraList.setVisibility(View.GONE);
			kokocameraMap.setVisibility(View.VISIBLE);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				btnList.setVisibility(View.VISIBLE);
				btnMap.setVisibility(View.GONE);
			}
		} else if (mode == MODE_NOMAP) {
			kokocameraList.setVisibility(View.VISIBLE);
			kokocameraMap.setVisibility(View.GONE);	
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				btnList.setVisibility(View.GONE);
				btnMap.setVisibility(View.GONE);
			}
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Returns the id of the checked button in the frame/photo radio group.
	 */
	public int getRadioGroup() {
		return radioGroup.getCheckedRadioButtonId();
	}
	
	/**
	 * Adds a pin centred on the item's coordinates (anchor 0.5, 0.5) to the activity's map, titled
	 * with the item's title; a null bookmarkTitle leaves no snippet, and the info window adapter
	 * then hides that line.
	 */
	public Marker addMarkerItem(KokocameraItem item, BitmapDescriptor icon, GoogleMap map, String bookmarkTitle) {
		return mMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(new LatLng(item.latitude, item.longitude))
				.title(item.title)
                .snippet(bookmarkTitle)
                .icon(icon)
             );	
	}
	
	/**
	 * Same as the four-argument form, with no snippet.
	 */
	public Marker addMarkerItem(KokocameraItem item, BitmapDescriptor icon, GoogleMap map) {
		return addMarkerItem(item, icon, map, null);
	}

	/* 地図準備完了コールバック処理 */
	private OnMapReadyCallback mapCallback = new OnMapReadyCallback() {
		// Runs once the fragment's map is ready: it stores the map in mMap, turns on the
		// my-location layer, sets up the info window click, map click and custom window adapter,
		// then draws the current list.
		@Override
		@SuppressWarnings("deprecation")
		public void onMapReady(GoogleMap googleMap) {
			mMap = googleMap;
			mMap.setMyLocationEnabled(true);
	        
            /* GoogleMap Click Event */
	        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					 // The tapped marker's index is looked up in the list the radio button
					 // currently shows, and the matching screen opens, CameraActivity for frames
					 // or KokocameraPictureActivity for photos, with a request code that
					 // onActivityResult tells apart.
					 List<KokocameraItem> items = new ArrayList<KokocameraItem>();
					 Intent intent = null;
					 if (radioGroup.getCheckedRadioButtonId() == R.id.radioFrameList) {
						 items = frameListItems;
						 intent = new Intent(getApplicationContext(), CameraActivity.class);
					 } else if (radioGroup.getCheckedRadioButtonId() == R.id.radioTakedPicture) {
						 items = takedPictureItems;
						 intent = new Intent(getApplicationContext(), KokocameraPictureActivity.class);
					 }
					 KokocameraItem currentItem = items.get(markerMap.get(marker));
					 lastInfoItem = currentItem;
					 if (intent != null) {
						 intent.putExtra("data", currentItem);
						 startActivityForResult(intent, radioGroup.getCheckedRadioButtonId() == R.id.radioTakedPicture ? REQUEST_TAKED : REQUEST_FRAME);
					 }
				}
			});
	        
	        // 地図クリックで選択中アイテムを解除
	        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latlng) {
					lastInfoItem = null;
				}
			});
	        
	        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
	            // Returning a full view here replaces the whole default window, so getInfoContents
	            // is not used, and the snippet line is hidden for markers that have no snippet.
	            @Override
	            public View getInfoWindow(Marker marker) {
	                // ここで InfoWindow のレイアウトを指定
	                View v = getLayoutInflater().inflate(R.layout.info_window, null);

	                // テキストをセット
	                TextView txtTitle = (TextView) v.findViewById(R.id.item_title);
	                txtTitle.setText(marker.getTitle());
	                TextView txtSnippet = (TextView) v.findViewById(R.id.item_snippet);
	                if (marker.getSnippet() != null) {
		                txtSnippet.setText(marker.getSnippet());
	                } else {
	                	txtSnippet.setVisibility(View.GONE);
	                }

	                return v;
	            }

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}

	        });
	        
            /* 現在地ここまー更新 */
	        updateMap();
		}
	};
	
	/* Google Map */
	private void setupMap() {
		// Asks for the map only while none is stored; mapCallback then fills mMap and draws the
		// markers.
		if (mMap == null) {
			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapView2);
			mapFragment.getMapAsync(mapCallback);
		}
	}
}
