/*
 * Guides the user toward a box's stored coordinates with a rotating arrow and a progress meter,
 * then offers an arrival dialog. onCreate reads the BoxItem extra and fills in the title and
 * address. It takes a first fix from the last known location, or waits up to 60 seconds behind a
 * progress dialog. onResume registers location and orientation listeners and starts a timer that
 * eases the arrow toward the bearing minus the compass azimuth; onPause stops all three.
 * onLocationChanged uses its first fix to fix the goal distance, and later accepted fixes advance
 * the meter and raise the dialog once within range.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Navigation画面
public class NavigationActivity extends Activity implements LocationListener, SensorEventListener {
	/**
	 * Read from string resources on each onCreate; they decide whether the arrival dialog may
	 * offer camera or video content.
	 */
	static private boolean kokocameraEnable;
	static private boolean kokocameraActivationDisable;
	static private boolean kokovideoEnable;
	static private boolean kokovideoActivationDisable;

	private LocationManager locationManager;
	private BoxItem data = null;
	private ImageView arrow;
	private int arrowCenterX;
	private int arrowCenterY;
	/**
	 * Angle the arrow currently shows, kept in [0, 360) by the timer, which moves it a fraction of
	 * the way toward the target on each tick.
	 */
	private double arrowDegrees;
	private ProgressDialog progressDialog;
	private Timer locationTimeout;
	private Handler locationTimeoutHandler;
	private NavigationMeterView meterView;
	/**
	 * Distance in metres at or below which the arrival dialog is raised; parsed from a string
	 * resource, so a non-numeric value throws in onCreate.
	 */
	private int alertScope;
	/**
	 * Set when the arrival dialog is raised, so later fixes never show it again.
	 */
	private boolean usedAlert;
	/**
	 * Null until the first fix; onLocationChanged uses null to tell the starting fix from later
	 * ones.
	 */
	private Location myLocation;
	/**
	 * Latest distance to the box in whole metres, truncated from distanceBetween's float.
	 */
	private int distance;
	/**
	 * Distance at the starting fix, used as the full length of the meter.
	 */
	private int goal;

	private SensorManager sensorManager;
	private Sensor orientationSensor;
	/**
	 * Initial bearing from the current position to the box, in degrees, from distanceBetween.
	 */
	private double bearing;
	/**
	 * Latest compass heading, values[0] of the orientation sensor.
	 */
	private double azimuth;
	private Timer orientationTimer;
	private Handler orientationHandler;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before Honeycomb a custom title must be requested before setContentView; later versions
		// show the action bar's up button, handled in onOptionsItemSelected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.navigation);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		}
        

		// The caller must supply the "data" extra, because every later step dereferences it.
		data = (BoxItem) getIntent().getSerializableExtra("data");
		// Logs are written only when the log_accrue_flag resource equals "1".
		if(getString(R.string.log_accrue_flag).equals("1")) {
			String log = "コンパス画面-データ受け取り時\n";
			log += "タイトル:" + data.title + "\n";
			log += "ID:" + data.id + "\n";
			log += "緯度:" + data.latitude + ",　経度:" + data.longitude + "\n";
			log += "ココカメラURL:" + data.cameraUrl + "\n";
			WriteLogUtil.writeLog(log, true, getApplicationContext());
		}

		arrow = (ImageView) findViewById(R.id.arrow);

		arrowDegrees = 0.0;
        // The cast requires the arrow's drawable to be a BitmapDrawable.
        Bitmap bmp = ((BitmapDrawable)arrow.getDrawable()).getBitmap();
		arrowCenterX = bmp.getWidth() / 2;
		arrowCenterY = bmp.getHeight() / 2;

		// タイトル
		TextView txtView = (TextView) findViewById(R.id.navigationTitle);
		txtView.setText(data.title);

		// 住所
		txtView = (TextView) findViewById(R.id.navigationAddress);
		// Address, building and floor must be non-null. Example: address "A", building "B", floor
		// "3" shows "A B 3F"; an empty address leaves the view untouched.
		if( 0 < data.address.length() ) {
			String address = data.address;	// ボックスに住所が登録されている
			if( 0 < data.building.length() ){
				address += " " + data.building;
			}
			if( 0 < data.floor.length() ){
				address += " " + data.floor + "F";
			}
			txtView.setText(address);
		}

		meterView = (NavigationMeterView) findViewById(R.id.navigationMeter);

		alertScope = Integer.parseInt(getString(R.string.rocketbox_kokocamera_navigation_m));

		usedAlert = false;

		kokocameraEnable = getResources().getString(R.string.rocketbox_kokocamera_enable).equals("1");
		kokocameraActivationDisable = getResources().getString(R.string.rocketbox_kokocamera_activation_disable).equals("1");
		kokovideoEnable = getResources().getString(R.string.rocketbox_kokovideo_enable).equals("1");
		kokovideoActivationDisable = getResources().getString(R.string.rocketbox_kokovideo_activation_disable).equals("1");


		// センサ関係の準備
		azimuth = bearing = 0;
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			// The first sensor listed for the legacy orientation type is used; if there is none,
			// the arrow never follows the compass.
			List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			if (sensorList != null && sensorList.size() > 0) {
				orientationSensor = sensorList.get(0);
			}
		}

		myLocation = null;
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if( locationManager != null ){
			// A last known fix becomes the starting position at once, without waiting for updates.
			Location lastKnownLocation = BestLocationManager.getLastKnownLocation(locationManager);
			if( lastKnownLocation != null ){
				// ラストロケーションが利用できる時
				onLocationChanged(lastKnownLocation);
			}else{
				// ラストロケーション無し
				if( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
					// GPSまたはNETWORKのいずれか有効である時
					if( progressDialog == null ){
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.searching));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					}

					// The Timer thread cannot touch views, so it posts to a Handler made on the
					// main thread; passing null to onLocationChanged means giving up, and a real
					// fix arriving first cancels this timer.
					locationTimeoutHandler = new Handler();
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
					}, 60*1000);	// 60秒後にタイムアウト
				}else{
					// GPSもNETWORKも無効である時
					onLocationChanged((Location) null);
				}
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Also records the page view with the box id on each resume.
		TrackerManager.trackingPageNavi(data.id);

		// 現在地情報の取得を開始する
		if( locationManager != null ){
			// If GPS is enabled but permission is missing, the method returns here, skipping
			// network updates, sensor registration and the arrow timer.
			boolean granted = BestLocationManager.hasLocationPermission(this);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (!granted) {
					return;
				}
				// Updates come at most every 10 seconds and only after at least 1 metre of
				// movement.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 1.0f, this);
			}
			if( granted && locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
				locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 10*1000, 1.0f, this );
			}
		}

		// 現在のコンパスの値の取得を開始する
		if( orientationSensor != null ){
			sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		// コンパスの矢印をUIスレッド上で回転させるためのタイマーを設置する
		orientationHandler = new Handler();
		// The task posts through this captured handler, so onPause nulling the field does not
		// affect it.
		final Handler handler = orientationHandler;
		orientationTimer = new Timer(true);
		orientationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						double d = bearing - azimuth;
						if( d < 0.0 ) d += 360.0;
						if( 360.0 < d ) d -= 360.0;
						// Example: bearing 30, azimuth 40 gives target 350; with the arrow at 10,
						// d is 340, wrapped to -20, so the arrow turns -2 to 8, taking the short
						// way round.
						d = d - arrowDegrees;	// arrowDegrees: 現在の角度 d:目標の角度
						if( d < -180.0 ) d += 360.0;
						if( 180.0 < d ) d -= 360.0;
						arrowDegrees += 0.10 * d;	// 目標の角度へ差の1割ずつ近づける
						if( arrowDegrees < 0.0 ) arrowDegrees += 360.0;
						if( 360.0 <= arrowDegrees ) arrowDegrees -= 360.0;
						rotateArrow(arrowDegrees);
					}
				});
			}
		}, 16, 16);	// 1Fごとでは無いが、ほぼ60fpsで回転させる
	}

	@Override
	protected void onPause(){

		// コンパスの矢印をUIスレッド上で回転させるためのタイマーを止める
		if( orientationTimer != null ) {
			// Cancelled first so no further ticks rotate the arrow while paused.
			orientationTimer.cancel();
			orientationTimer = null;
			orientationHandler = null;
		}

		// 現在のコンパスの値の取得を止める
		if( orientationSensor != null ){
			sensorManager.unregisterListener(this);
		}

		// 現在地情報の取得を終了する
		if( locationManager != null ){
			locationManager.removeUpdates(this);
		}

		super.onPause();
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        return super.onTouchEvent(event);
    }

	@Override
	public void onLocationChanged(Location location) {
		Log.d("Navigation", "onLocationChanged");
		// The first call, with a fix or with null, ends the waiting state: the timeout and the
		// progress dialog are cleared whatever the outcome.
		if( myLocation == null ) {
			if( locationTimeout != null){
				locationTimeout.cancel();
				locationTimeout = null;
			}
			if( progressDialog != null ){
				progressDialog.dismiss();
			}
			progressDialog = null;
			myLocation = location;
			if( myLocation == null ){	// タイムアウトまたは位置情報が取得できない
                // Dropping the manager also makes onResume skip location updates for the rest of
                // this activity's life.
                if( locationManager != null ){
                    locationManager.removeUpdates(this);
                }
				locationManager = null;
				Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
				return;
			}
			
			float[] result = new float[]{0, 0, 0};
			// distanceBetween writes metres into result[0] and the initial bearing into result[1].
			Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), data.latitude, data.longitude, result);
			distance = (int)result[0];
			// The meter starts at zero progress, with goal as its full length.
			goal = distance;
			bearing = result[1];
			meterView.setGoal(goal);
			return;
		}

		// BestLocationManager decides whether the new fix replaces the current one; rejected fixes
		// change nothing.
		if( !BestLocationManager.isUpdateLocation(myLocation, location) )
			return;

		myLocation = location;

		float[] result = new float[]{0, 0, 0};
		Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), data.latitude, data.longitude, result);
		distance = (int)result[0];	// 目的地との距離を取得
		bearing = result[1];

		if (getString(R.string.log_accrue_flag).equals("1")) {
			String log = "コンパス画面-位置情報更新\n";
			log += "ID:" + data.id + "\n";
			log += "コンテンツ緯度:" + data.latitude + ",　経度:" + data.longitude + "\n";
			log += "現在地緯度:" + myLocation.getLatitude() + ",　経度:" + myLocation.getLongitude() + "\n";
			log += "距離:" + distance + "\n";
			WriteLogUtil.writeLog(log, true, getApplicationContext());
		}

		// Example: goal 500 and distance 320 give progress 180; moving past the start to distance
		// 600 gives -100, clamped to 0.
		int current = goal - distance;
		if( current < 0 ) current = 0;
		meterView.setCurrent(current);	// ゴール値との差を計算して、その値をメータービューに設定する
		if( !usedAlert && distance <= alertScope ){
			usedAlert = true;
			if (getString(R.string.log_accrue_flag).equals("1")) {
				String log = "コンパス画面-目標値付近到着\n";
				log += "ID:" + data.id + "\n";
				log += "コンテンツ緯度:" + data.latitude + ",　経度:" + data.longitude + "\n";
				log += "現在地緯度:" + myLocation.getLatitude() + ",　経度:" + myLocation.getLongitude() + "\n";
				log += "距離:" + distance + "\n";
				log += "範囲:" + alertScope + "\n";
				WriteLogUtil.writeLog(log, true, getApplicationContext());
			}
			// ゴール値付近まで近くなったことを通知する
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			// && binds tighter than ||, and & evaluates both sides. This reads as (isTake &&
			// cameraEnable & !cameraDisable) || (videoEnable & !videoDisable && some URL is
			// non-null), and the URL chosen below must also be non-empty.
			if( (data.isTake && kokocameraEnable & !kokocameraActivationDisable || kokovideoEnable & !kokovideoActivationDisable && (data.videoUrl!=null || data.cameraUrl!=null)) && (data.videoUrl!=null ? !data.videoUrl.equals("") : data.cameraUrl!=null && !data.cameraUrl.equals("")) ) {
				TrackerManager.trackingPageArrived(data.id);
				dlg.setTitle(R.string.navigation_alert_title);
				// A non-null videoUrl is chosen over cameraUrl. The condition above ensures the
				// chosen one is non-empty.
				if(data.videoUrl!=null){
					if(!data.videoUrl.equals("")) {
          				dlg.setMessage(getString(R.string.navigation_alert_message_with_kokovideo)); // ココビデオがある場合
						// OK opens VideoActivity with the video URL and box id; cancel closes
						// navigation.
						dlg.setPositiveButton(getString(R.string.navigation_alert_ok_with_kokovideo), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {	// ボタンを押した時
								Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
								intent.putExtra("url", data.videoUrl);
								intent.putExtra("id", data.id);
								startActivity(intent);
							}
						});
						dlg.setNegativeButton(getString(R.string.navigation_alert_cancel_with_kokovideo), new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
								finish();
            				}
          				});
					}
				}else if(data.cameraUrl!=null) {
					if(!data.cameraUrl.equals("")) {
						dlg.setMessage(getString(R.string.navigation_alert_message_with_kokocamera));	// ココカメラの映像を受け取ろうとする時
						dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {	// ボタンを押した時
								if(getString(R.string.log_accrue_flag).equals("1")) {
									String log = "コンパス画面-データ受け渡し時\n";
									log += "タイトル:" + data.title + "\n";
									log += "ID:" + data.id + "\n";
									log += "緯度:" +  data.latitude + ",　経度:" + data.longitude + "\n";
									log += "ココカメラURL:" + data.cameraUrl + "\n";
									WriteLogUtil.writeLog(log, true, getApplicationContext());
								}
								// The camera screen receives only the box id, under the
								// "navigation" key.
								startActivity(new Intent(getApplicationContext(), KokocameraActivity.class).putExtra("navigation", data.id));
							}
						});
						dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
								finish();
            				}
          				});
					}
				}
			}else {
				TrackerManager.trackingPageArrived(data.id);
				dlg.setTitle(R.string.navigation_alert_title);
				dlg.setMessage(getString(R.string.navigation_alert_message));	// 目的地付近に到着したことのみ通知する
				// With no media to offer, OK simply closes navigation.
				dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
        	}
			dlg.create();
			dlg.show();
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the orientation sensor's azimuth is kept; the arrow timer reads it.
		if( event.sensor == orientationSensor ){
			azimuth = event.values[ 0 ];
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up button closes the screen; every item is reported as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	private void rotateArrow( double degrees ) {
		// The arrow stays unrotated until a position exists, since the bearing is unknown before
		// then.
		if( myLocation != null ){
       		Matrix matrix = new Matrix();
			// The rotation pivots on the drawable's centre and is applied as the image matrix.
			matrix.postRotate((float)degrees, arrow.getDrawable().getBounds().width() / 2, arrow.getDrawable().getBounds().height() / 2);
			arrow.setImageMatrix(matrix);
		}
	}
}
