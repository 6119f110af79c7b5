/*
 * Shows the user's bookmarked items either as a list sorted by distance or as pins on a Google
 * map, switched through title-bar buttons on old Android versions and action-bar items on newer
 * ones. Each onResume reloads bookmarks from SQLiteDatabaseManager, restores the last mode and,
 * until a first location result arrives, looks for the device location through the last known fix
 * or GPS and network updates with a 60-second timeout. onLocationChanged ends that search and
 * drives updateList and, once the asynchronously loaded map exists, updateMap. markerMap ties each
 * drawn marker to its position in items so info-window taps open DetailActivity, and the camera
 * position saved in onPause is restored on the next redraw unless the delete screen was opened.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the LocationListener registered with the gps and network providers in
 * onResume; it is unregistered again in onPause and after the first result in onLocationChanged.
 */
public class BookmarkActivity extends FragmentActivity
implements LocationListener {

	/**
	 * Values for setMode; mIsMap records which one is current so onResume can restore it.
	 */
	private static final int MODE_LIST = 0;
	private static final int MODE_MAP = 1;

	// Modes for Google Analytics
	private static final int GA_BOOKMARK_MAP  = 0;
	/**
	 * Stored in mGoogleAnalyticsType by setMode, which then sends the matching page view through
	 * TrackerManager.
	 */
	private static final int GA_BOOKMARK_LIST = 1;

	// Item ids for Options Menu
	private static final int MENU_DELETE = 0;
	/**
	 * onPrepareOptionsMenu reaches these items by position (getItem 0, 1, 2), which lines up with
	 * these ids because onCreateOptionsMenu adds them in delete, list, map order.
	 */
	private static final int MENU_LIST   = 1;
	private static final int MENU_MAP    = 2;

	/**
	 * Non-null only while waiting for a first location; the null check in onResume keeps a second
	 * dialog from being stacked.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set in onCreate and set to null by onLocationChanged after the first result, so later
	 * onResume calls skip the location search and only refresh views with the stored myLocation.
	 */
	private LocationManager locationManager;
	/**
	 * Non-null only while the 60-second timeout is pending; onPause and onLocationChanged cancel
	 * it and reset it to null.
	 */
	private Timer locationTimeout;
	/**
	 * Created on the main thread in onResume so the timer thread can post the timeout back onto
	 * the UI thread.
	 */
	private Handler locationTimeoutHandler;
	/**
	 * Null means the location is unknown, in which case updateList marks every distance as -1 and
	 * updateMap centers on a default point.
	 */
	private Location myLocation;

	/**
	 * btnList and btnMap exist only below Honeycomb; every use is guarded by the same SDK check.
	 */
	private LinearLayout btnList;
	private LinearLayout btnMap;
	private LinearLayout bookmarkList;
	private LinearLayout bookmarkMap;

	/**
	 * Index positions in this list are what markerMap stores, so it must not be reordered without
	 * redrawing the markers; updateList sorts it and is always followed by updateMap when a map
	 * exists.
	 */
	private List<BoxItem> items;
	/**
	 * bookmarkId and kokocameraId are only used by updateMap to choose the pin icon.
	 */
	private List<Integer> bookmarkId;
	private List<Integer> kokocameraId;

	private BoxItemAdapter listAdapter;
	private ListView listView;

	/**
	 * Starts at -2, matching neither GA constant, so no page view is sent until setMode assigns a
	 * real type.
	 */
	private int mGoogleAnalyticsType = -2;
	/**
	 * Set when the delete screen is opened; onPause then drops the saved camera position so the
	 * next updateMap fits the changed set of pins.
	 */
	private boolean mIsDelete = false;
	/**
	 * Forced to false by onResume when there are no bookmarks, so an empty set always opens in
	 * list mode.
	 */
	private boolean mIsMap = false;

	private GoogleMap mMap;
	/**
	 * Created once in onCreate; the Nara icons below stay null unless customize_for_naratabi is
	 * "1", the same flag updateMap checks before using them.
	 */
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
	 * Saved in onPause; when non-null, updateMap restores it instead of fitting all pins and skips
	 * opening the first item's info window.
	 */
	private CameraPosition currentCameraPosition;
	/**
	 * Marker to index in items, rebuilt on every updateMap and read when an info window is tapped.
	 */
	private HashMap<Marker, Integer> markerMap;
	/**
	 * The item whose info window was last tapped; updateMap reopens that marker's window after
	 * redrawing, and a tap on the map clears it.
	 */
	private BoxItem lastInfoItem;

	private SupportMapFragment mapFragment;
	/**
	 * Requested only by setupMap while mMap is null; it installs the map listeners and then draws
	 * the current bookmarks.
	 */
	private OnMapReadyCallback mapCallback = new OnMapReadyCallback() {

		@Override
		public void onMapReady(GoogleMap map) {

			mMap = map;
			mMap.setMyLocationEnabled(true);

			// Set up a handler for buttons on each markers
			mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {

					// The index comes from markerMap as built by the latest updateMap, so it
					// refers to the items list as it was then.
					BoxItem item = items.get(markerMap.get(marker));
					lastInfoItem = item;

					// Open the detail page
					Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
					intent.putExtra("data", item);
					startActivity(intent);
				}
			});

			// A plain map tap closes the open info window, so it is no longer reopened on the next
			// redraw.
			mMap.setOnMapClickListener(new OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					// Forget the last opened info window
					lastInfoItem = null;
				}
			});

			// Set customized view on each markers
			mMap.setInfoWindowAdapter(new InfoWindowAdapter() {
				@Override
				public View getInfoContents(Marker marker) {
					// getInfoWindow below always returns a view, so the Maps API never falls back
					// to this method.
					return null;
				}

				@Override
				public View getInfoWindow(Marker marker) {

					// specify XML
					View view = getLayoutInflater().inflate(R.layout.info_window, null);

					TextView textViewTitle = (TextView) view.findViewById(R.id.item_title);
					TextView textViewSnippet = (TextView) view.findViewById(R.id.item_snippet);

					textViewTitle.setText(marker.getTitle());

					// Hide snippet field if there's no snippet
					if (marker.getSnippet() != null) {
						textViewSnippet.setText(marker.getSnippet());
					} else {
						textViewSnippet.setVisibility(View.GONE);
					}
					return view;
				}
			});

			// Draws immediately because earlier onResume or onLocationChanged calls skipped
			// updateMap while mMap was still null.
			updateMap();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A custom title must be requested before setContentView, which is why the title setup is
		// split around that call with the same SDK check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			// Display back button for ActionBar
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.bookmark);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			// Title
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

			LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title);
			TitleRightLayout titleRightLayout = new TitleRightLayout(this);
			titleLayout.addView(titleRightLayout);

			// These title buttons are the mode switch on old versions; newer versions use the
			// MENU_LIST and MENU_MAP action items instead.
			btnList = titleRightLayout.addButton(R.drawable.title_icon_list, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setMode(MODE_LIST);
				}
			});

			btnMap = titleRightLayout.addButton(R.drawable.title_icon_map, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setMode(MODE_MAP);
				}
			});
		}

		TextView subTitleText = (TextView) findViewById(R.id.subTitleText);
		subTitleText.setText(R.string.bookmark);

		bookmarkList = (LinearLayout) findViewById(R.id.bookmarkList);

		// ListView
		listAdapter = new BoxItemAdapter(getApplicationContext(), R.layout.box_item_row);
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		// Rows hold BoxItem objects, so the tapped one is passed to DetailActivity under the
		// "data" extra, as the map's info-window click also does.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Open up the corresponded page
				Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
				intent.putExtra("data", (BoxItem) parent.getItemAtPosition(position));
				startActivity(intent);
			}
		});

		// MapView
		bookmarkMap = (LinearLayout) findViewById(R.id.bookmarkMap);

		iconNormal    = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_normal);
		iconBookmark  = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_bookmark);
		iconKokocamera = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_kokocamera);

		// The string resource acts as a flag; only the value "1" enables the category-specific
		// Nara pins.
		if (getString(R.string.customize_for_naratabi).equals("1")) {
			iconNaraTemple         = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_temple);
			iconNaraPark           = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_park);
			iconNaraCar            = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_car);
			iconNaraCultural       = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_cultural);
			iconNaraEvent          = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_event);
			iconNaraGourmet        = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_gourmet);
			iconNaraInformation    = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_information);
			iconNaraToilet         = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_toilet);
			iconNaraTumulus        = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_nara_tumulus);
		}

		// Do not display ActionButton for this class
		findViewById(R.id.actionArea).setVisibility(View.GONE);

		// Unknown until onLocationChanged stores a result.
		myLocation = null;

		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Obtain an array that consists of bookmarked ids
		bookmarkId = SQLiteDatabaseManager.selectBookmarkId(getApplicationContext());

		// Obtain an array that consists of "kokocamera" ids
		if (getString(R.string.rocketbox_kokocamera_enable).equals("1")) {
			kokocameraId = SQLiteDatabaseManager.selectKokocameraId(getApplicationContext());
		} else {
			kokocameraId = new ArrayList<Integer>();
		}

		// Obtain bookmarked items
		items = SQLiteDatabaseManager.selectBookmark(getApplicationContext());
		// A null result is treated as an error and replaced by an empty list so the later code can
		// iterate it; an empty result forces list mode and shows a notice.
		if (items != null) {

			if (items.size() == 0) {
				mIsMap = false;
				Toast.makeText(this, getString(R.string.bookmark_empty_message), Toast.LENGTH_SHORT).show();
			}

		} else {
			items = new ArrayList<BoxItem>();
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}

		if (mIsMap) {
			setMode(MODE_MAP);
		} else {
			setMode(MODE_LIST);
		}

		// Obtain my location after displaying lists/map
		if (locationManager != null) {

			// Runs only until the first location result. Example: after a fix, onLocationChanged
			// has nulled locationManager, so a later resume takes the else branch and re-sorts and
			// redraws with the stored location.
			if (myLocation == null) {
				// update the last known location
				Location lastKnownLocation = BestLocationManager.getLastKnownLocation(locationManager);

				// A cached fix ends the search at once without showing the progress dialog.
				if (lastKnownLocation != null) {
					// use the last location
					onLocationChanged(lastKnownLocation);
				} else {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.searching));
						progressDialog.show();
					}

					// Keep trying to obtain my location for a minute(1000ms*60s)
					locationTimeoutHandler = new Handler();
					// A daemon timer; after 60000 ms it posts onLocationChanged(null) through the
					// handler, ending the search on the UI thread with an unknown location if no
					// provider has answered.
					locationTimeout = new Timer(true);
					locationTimeout.schedule(new TimerTask() {
						@Override
						public void run() {
							locationTimeoutHandler.post(new Runnable(){
								@Override
								public void run() {
									onLocationChanged((Location) null);
								}
							});
						}
					}, 60000);

					// Scan a location with using GPS and network
					boolean granted = BestLocationManager.hasLocationPermission(this);
					// Read as !granted || (no gps && no network): without permission or with both
					// providers off, the search ends immediately with a null location, which
					// dismisses the dialog and shows unknown distances.
					if (!granted || !locationManager.isProviderEnabled("gps") &&
							!locationManager.isProviderEnabled("network")) {
						// draw marker again when GPS and Network are turned-off
						onLocationChanged((Location) null);
					} else {
						if (locationManager.isProviderEnabled("gps")) {
							// Asks for updates at most every 10000 ms or 10 m; the first result
							// from either provider reaches onLocationChanged, which removes both
							// registrations.
							locationManager.requestLocationUpdates("gps", 10000, 10, this);
						}
						if (locationManager.isProviderEnabled("network")) {
							locationManager.requestLocationUpdates("network", 10000, 10, this);
						}
					}
				}
			}
		} else {
			// Location handling has already finished, so only the views are refreshed with the
			// stored myLocation.
			updateList();
			if (mMap != null) {
				updateMap();
			}
		}

		// Reloads the bookmark ids for the adapter's rows and asks for the options menu to be
		// rebuilt so onPrepareOptionsMenu sees the new items.
		listAdapter.setBookmarkId(SQLiteDatabaseManager.selectBookmarkId(getApplicationContext()));
		listView.invalidateViews();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			invalidateOptionsMenu();
		}
	}

	/**
	 * Requires mMap to be non-null; every caller checks it. The center is the first item, else the
	 * device location, else the default coordinates from string resources; centerX holds the
	 * latitude and centerY the longitude.
	 */
	private void updateMap() {

		double centerX;
		double centerY;
		if (items.size() > 0) {

			// set map center to the first bookmark
			BoxItem latestItem = items.get(0);
			centerX = latestItem.latitude;
			centerY = latestItem.longitude;

		} else {

			if (myLocation != null) {
				centerX = myLocation.getLatitude();
				centerY = myLocation.getLongitude();
			} else {
				centerX = Double.valueOf(getString(R.string.mapview_default_latitude));
				centerY = Double.valueOf(getString(R.string.mapview_default_longitude));
			}
		}

		Log.i("nara", "updateMap item(" + items.size() + ") myLocation=" + myLocation);

		CameraPosition cameraPosition = new CameraPosition.Builder()
		.target(new LatLng(centerX, centerY))
		.build();

		CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
		mMap.moveCamera(update);

		// Set an appropriated camera position
		// Move camera to the center, adjusted by the largest distance between the center and locations
		double maxRadius = 0;
		double vx;
		double vy;
		double distance;
		// maxRadius becomes the largest latitude or longitude difference from the center. Example:
		// center (34.68, 135.80) and an item at (34.70, 135.78) give 0.02 degrees.
		for (BoxItem item : items) {
			vx = Math.abs(centerX - item.latitude);
			if (vx > maxRadius) {
				maxRadius = vx;
			}
			vy = Math.abs(centerY - item.longitude);
			if (vy > maxRadius) {
				maxRadius = vy;
			}
		}

		distance = maxRadius;
		// With a single bookmark maxRadius is 0, so a floor of 0.01 degrees keeps the fitted box
		// from collapsing to a point.
		if (distance < 0.01f) {
			distance = 0.01f;
		}

		// Zoom to a fixed size if assigned
		if (getResources().getInteger(R.integer.fixed_map_zoom) > 0) {

			// A positive fixed_map_zoom resource overrides both the saved camera and the
			// fit-to-pins logic.
			mMap.moveCamera(CameraUpdateFactory.zoomTo(getResources().getInteger(R.integer.fixed_map_zoom)));

		} else if (currentCameraPosition != null) {

			// Maintain previous camera position
			CameraUpdate previousCameraPos = CameraUpdateFactory.newCameraPosition(currentCameraPosition);
			mMap.moveCamera(previousCameraPos);

		} else {

			// A square of 2 × distance degrees around the center; with distance 0.02 around
			// (34.68, 135.80) it spans 34.66 to 34.70 and 135.78 to 135.82.
			final LatLngBounds bounds = new LatLngBounds.Builder()
			.include(new LatLng(centerX - distance, centerY - distance))
			.include(new LatLng(centerX + distance, centerY + distance))
			.build();

			// The fit runs on the first camera change after this point and then removes its own
			// listener, so later pans by the user are not undone.
			mMap.setOnCameraChangeListener(new OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition cameraPos) {
					// Zoom out to show all pin
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
					mMap.moveCamera(cameraUpdate);
					// Disable the camera-change listener
					mMap.setOnCameraChangeListener(null);
				}

			});
		}

		// If there's any bookmark, display infoWindow of a latest marker
		int selectId = 0;
		// selectId marks the marker whose info window opens on first display: the first item,
		// which is also the map center; it stays 0 when a saved camera position exists.
		if (items.size() > 0) {
			if (currentCameraPosition == null) {
				selectId = items.get(0).id;
			}
		}

		// Removes every marker, so markerMap is emptied to match before the pins are drawn again.
		mMap.clear();

		Marker marker;
		if (markerMap == null) {
			markerMap = new HashMap<Marker, Integer>();
		} else {
			markerMap.clear();
		}

		// el counts in step with the loop, giving each marker the position of its item in items.
		Integer el = 0;
		for (BoxItem item : items) {

			// Set color of a pin for each category
			if (getString(R.string.customize_for_naratabi).equals("1")) {

				// Nara mode picks the icon by subCategoryId only: 1 to 101 give the event pin, 200
				// to 207 give one icon each, any other value the normal pin; the kokocamera and
				// bookmark checks below are not applied in this mode.
				if (item.subCategoryId > 0 && item.subCategoryId <= 101) {
					marker = addMarkerItem(item, iconNaraEvent, mMap);
				} else {
					switch(item.subCategoryId) {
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
				// This location is registered in "Kokocamera"
				marker = addMarkerItem(item, iconKokocamera, mMap);
			} else if (bookmarkId.indexOf(item.id) != -1) {
				// This location is registered in "Bookmark"
				marker = addMarkerItem(item, iconBookmark, mMap, getApplicationContext().getString(R.string.bookmark_done));
			} else {
				// Default color
				marker = addMarkerItem(item, iconNormal, mMap);
			}
			markerMap.put(marker, el);

			// On first display the first item's window opens; after that, the window the user last
			// tapped is reopened.
			if ((item.id == selectId) && currentCameraPosition == null) {
				marker.showInfoWindow();
			} else if(lastInfoItem != null && lastInfoItem.id == item.id){
				marker.showInfoWindow();
			}
			el++;
		}
	}

	/**
	 * Switches visible layouts, updates buttons or menu, and sends the page view; map mode first
	 * calls setupMap so the map is requested on first use.
	 */
	private void setMode(int mode) {

		if (mode == MODE_LIST) {

			mIsMap = false;

			bookmarkList.setVisibility(View.VISIBLE);
			bookmarkMap.setVisibility(View.GONE);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Show the map button only when there's any item
				btnList.setVisibility(View.GONE);
				// Map mode is offered only when there is at least one item.
				if (items == null || items.size() <= 0) {
					btnMap.setVisibility(View.GONE);
				} else {
					btnMap.setVisibility(View.VISIBLE);
				}
			}

			setGoogleAnalyticsType(GA_BOOKMARK_LIST);

		} else if (mode ==  MODE_MAP) {

			// Generate MapView
			setupMap();

			mIsMap = true;

			bookmarkList.setVisibility(View.GONE);
			bookmarkMap.setVisibility(View.VISIBLE);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				btnList.setVisibility(View.VISIBLE);
				btnMap.setVisibility(View.GONE);
			}

			setGoogleAnalyticsType(GA_BOOKMARK_MAP);
		}

		// Rebuilds the action-bar menu so the list/map item that is shown matches the new mode.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			invalidateOptionsMenu();
		}

		// Send the screen view type for Google Analytics
		switch (mGoogleAnalyticsType) {
		case GA_BOOKMARK_MAP:
			TrackerManager.trackingPageBookmarkMap();
			break;
		case GA_BOOKMARK_LIST:
			TrackerManager.trackingPageBookmarkList();
			break;
		}
	}

	private void setGoogleAnalyticsType(int googleAnalyticsType) {
		mGoogleAnalyticsType = googleAnalyticsType;
	}

	@Override
	protected void onPause() {

		// Return GPS to power-saving mode
		if (locationManager != null) {
			// Stops location updates while paused; locationManager is kept, so the next onResume
			// restarts the search if no location has arrived yet.
			locationManager.removeUpdates(this);
		}

		// Cancelled so the timeout cannot post onLocationChanged while the activity is paused.
		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}

		// After a deletion the saved camera is dropped so the next updateMap re-fits the remaining
		// pins; otherwise the current view is kept.
		if (mIsDelete) {
			currentCameraPosition = null;
			mIsDelete = false;
		} else if (mMap != null) {
			currentCameraPosition = mMap.getCameraPosition();
		}

		super.onPause();
	}

	// Clear image cache at the end of this class
	@Override
	protected void onDestroy() {
		// Clears ImageDownloadTask's cache when this screen is destroyed.
		ImageDownloadTask.clearCache();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// update views when "delete" is executed
		if (resultCode == RESULT_OK) {
			// RESULT_OK from BookmarkDeleteActivity means bookmarks were removed; the list is
			// reloaded and views are redrawn, or an error notice is shown if the reload returns
			// null.
			Toast.makeText(this, getString(R.string.bookmark_delete_message), Toast.LENGTH_SHORT).show();

			// Obtain bookmarked items again
			items = SQLiteDatabaseManager.selectBookmark(getApplicationContext());
			if (items != null) {

				updateList();
				if (mMap != null) {
					updateMap();
				}

			} else {
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}

		return;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Items are added in delete, list, map order, which the position-based getItem calls in
		// onPrepareOptionsMenu depend on; below Honeycomb only the delete item exists.
		menu.add(0, MENU_DELETE, 0, R.string.delete)
		.setIcon(R.drawable.menu_icon_delete);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			menu.add(0, MENU_LIST, 1, "List").setIcon(R.drawable.title_icon_list)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_MAP, 2, "Map").setIcon(R.drawable.title_icon_map)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Position 1 is the list item and position 2 the map item; only the one for the other
			// mode is shown, and both are hidden when there are no items.
			if (items == null || items.size() <= 0) {
				// Do not display any list/map button when there's no item
				menu.getItem(2).setVisible(false);
				menu.getItem(1).setVisible(false);
			} else {
				if (mIsMap) {
					menu.getItem(2).setVisible(false);
					menu.getItem(1).setVisible(true);
				} else {
					menu.getItem(2).setVisible(true);
					menu.getItem(1).setVisible(false);
				}
			}
		}
		// Position 0 is the delete item on all versions.
		if (items == null || items.size() == 0) {
			// do not display delete button when there's no item
			menu.getItem(0).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		switch(item.getItemId())
		{
		case MENU_DELETE:
			// Open up the delete page
			mIsDelete = true;
			Intent intent = new Intent(getApplicationContext(), BookmarkDeleteActivity.class);
			// The coordinates are passed only when a location is known.
			if (myLocation != null) {
				intent.putExtra("latitude", myLocation.getLatitude());
				intent.putExtra("longitude", myLocation.getLongitude());
			}
			// onActivityResult reacts to RESULT_OK whatever the request code.
			startActivityForResult(intent, 0);
			break;
		case MENU_LIST:
			setMode(MODE_LIST);
			break;
		case MENU_MAP:
			setMode(MODE_MAP);
			break;
		case android.R.id.home:
			// "Back" button of ActionBar
			finish();
			break;
		}

		return true;
	}

	/**
	 * Reached from provider updates, from onResume with the last known fix, and with null from the
	 * timeout or when no provider can be used. Every call ends the search for good: the timer is
	 * cancelled, updates are removed, the dialog is dismissed and the result is stored, then list
	 * and map are refreshed.
	 */
	@Override
	public void onLocationChanged(Location myLocation) {

		if (locationTimeout != null) {
			locationTimeout.cancel();
			locationTimeout = null;
		}

		if (locationManager != null) {
			// Return GPS to power-saving mode
			locationManager.removeUpdates(this);
		}
		// A null manager is what makes later onResume calls skip the location search.
		locationManager = null;

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		this.myLocation = myLocation;

		updateList();
		if (mMap != null) {
			updateMap();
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
	 * With a known location each item's distance is recomputed and items is re-sorted through
	 * BoxItem's Comparable ordering; otherwise every distance becomes -1. The adapter is then
	 * refilled from items.
	 */
	private void updateList() {

		if (myLocation != null) {
			// "distance" of each BoxItem
			for (BoxItem item : items) {
				// Location.distanceBetween writes the distance in metres to results[0], which is
				// truncated to an int.
				float[] results = {0, 0, 0};
				Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(),
						item.latitude, item.longitude,
						results);
				item.distance = (int)results[0];
			}

			// Sort according to the distance
			Collections.sort(items);
		} else {
			// if myLocation is unavailable, mark each distance as unknown
			for (BoxItem item : items) {
				item.distance = -1;
			}
		}

		// Update ListView
		listAdapter.clear();
		// The adapter is emptied and refilled so its row order follows the order of items.
		for (BoxItem item : items) {
			listAdapter.add(item);
		}
		listView.invalidateViews();
	}

	/**
	 * Passes a null snippet, so getInfoWindow hides the snippet row for these pins.
	 */
	public Marker addMarkerItem(BoxItem item, BitmapDescriptor icon ,GoogleMap map){

		return addMarkerItem(item, icon, map, null);
	}

	/**
	 * Both overloads add the marker to mMap, the map stored by mapCallback; anchor (0.5, 0.5) puts
	 * the centre of the icon on the item's coordinates.
	 */
	public Marker addMarkerItem(BoxItem item, BitmapDescriptor icon ,GoogleMap map, String snippet){

		return mMap.addMarker(
				new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(new LatLng(item.latitude,item.longitude))
				.title(item.title)
				.snippet(snippet)
				.icon(icon)
				);

	}

	/**
	 * Generate MapView
	 */
	private void setupMap() {
		// Requests the map only while mMap is null, so switching to map mode again reuses the map
		// obtained by mapCallback.
		if (mMap == null) {
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView2);
			mapFragment.getMapAsync(mapCallback);
		}
	}
}
