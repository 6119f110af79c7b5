/*
 * Fetches one item's details by HTTP GET in the background, parses the XML reply into BoxItem
 * objects, and passes the first one to the activity that started the task. Each constructor keeps
 * exactly one of three activities in a weak reference, along with a context for strings and the
 * toast. onPreExecute shows a progress dialog on that activity when enabled. doInBackground
 * downloads and parses the reply, using flags to track the current content element and whether it
 * is inside extras or a single extra. onPostExecute closes the dialog and calls doAction with the
 * item, or with null plus a network-error toast.
 */
package jp.co.valralor.RocketBox.AddPushNotification;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.valralor.RocketBox.BoxItem;
import jp.co.valralor.RocketBox.KokocameraPictureActivity;
import jp.co.valralor.RocketBox.R;
import jp.co.valralor.RocketBox.SelectionActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

//詳細取得のリクエスト
public class APNDetailRequestTask extends AsyncTask<String, Void, BoxItem> {

	/**
	 * This is the activity itself for the APNWebActivity constructors and the application context
	 * for the other two.
	 */
	protected Context context;
	/**
	 * Only the constructor that was used sets its reference, so the other two stay null.
	 */
	protected WeakReference<APNWebActivity> activity;
	protected WeakReference<SelectionActivity> selectionActivity;
	protected WeakReference<KokocameraPictureActivity> kokocameraPictureActivity;
	protected ProgressDialog progressDialog;

	/**
	 * The KokocameraPictureActivity constructor never changes this, so that caller always gets a
	 * progress dialog.
	 */
	private boolean enableProgress = true;

	/**
	 * Element and attribute names that the parser compares without regard to case.
	 */
	protected static final String STR_CONTENT = "content";
	protected static final String STR_ID = "id";
	protected static final String STR_TITLE = "title";
	protected static final String STR_CATCHY_COPY = "catchy_copy";
	protected static final String STR_OUTLINE = "outline";
	protected static final String STR_ADDRESS = "address";
	protected static final String STR_BUILDING = "building";
	protected static final String STR_FLOOR = "floor";
	protected static final String STR_LOCATION = "location";
	protected static final String STR_LATITUDE = "latitude";
	protected static final String STR_LONGITUDE = "longitude";
	protected static final String STR_BUSINESS_HOURS = "business_hours";
	protected static final String STR_CLOSE_DATE = "close_date";
	protected static final String STR_ENTRANCE_FEE = "entrance_fee";
	protected static final String STR_TEL = "tel";
	protected static final String STR_PC_URL = "pc_url";
	protected static final String STR_EXTRA_URL = "extra_url";
	protected static final String STR_EXTRAS = "extras";
	protected static final String STR_EXTRA = "extra";
	protected static final String STR_NAME = "name";
	protected static final String STR_VALUE = "value";
	protected static final String STR_THUMBNAIL_SMALL = "thumbnail_small";
	protected static final String STR_THUMBNAIL_LARGE = "thumbnail_large";
	protected static final String STR_VIDEO_DATA_URL = "video_data_url";
	protected static final String STR_VIDEO_SEC = "video_sec";
	protected static final String STR_SUB_CATEGORY_ID = "sub_category";
	/**
	 * These four values are matched against the text of an extra's name child, not against element
	 * names.
	 */
	protected static final String STR_PICTURE_FRAME_IMAGE_URL = "picture_frame_image_url";
	protected static final String STR_OVERLAY_IMAGE_URL = "overlay_image_url";
	protected static final String STR_SPOT_TITLE = "spot_title";
	protected static final String STR_VIDEO_URL = "coco_video_url";

	public APNDetailRequestTask(APNWebActivity activity, boolean enableProgress ){
		this.activity = new WeakReference<APNWebActivity>( activity );
		this.context = activity;
		this.enableProgress = enableProgress;
	}
	public APNDetailRequestTask(APNWebActivity activity ){
		this( activity, true );
	}

	public APNDetailRequestTask( SelectionActivity activity, boolean enableProgress ){
		this.selectionActivity = new WeakReference<SelectionActivity>( activity );
		// The weak reference was created on the line above, so get() cannot yet return null here.
		this.context = selectionActivity.get().getApplicationContext();
		this.enableProgress = enableProgress;
	}
	public APNDetailRequestTask( SelectionActivity activity ){
		this( activity, true );
	}

	public APNDetailRequestTask( KokocameraPictureActivity activity ){
		this.kokocameraPictureActivity = new WeakReference<KokocameraPictureActivity>( activity );
		this.context = this.kokocameraPictureActivity.get().getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		// The dialog is created at most once per task.
		if( progressDialog == null ){
			Activity a = null;
			if( activity != null ){
				a = activity.get();
			}
			// Each constructor sets only one reference, so at most one of these three branches
			// finds an activity.
			if( selectionActivity != null ){
				a = selectionActivity.get();
			}
			if( kokocameraPictureActivity != null ){
				a = kokocameraPictureActivity.get();
			}
			// No dialog is shown if the activity has already been collected or progress was turned
			// off.
			if( a != null && enableProgress == true ){
				progressDialog = new ProgressDialog(a);
				progressDialog.setMessage( context.getString( R.string.loading ) );
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}
	}

	@Override
	protected BoxItem doInBackground(String... parameters) {
		// Only the first argument is used, and it must be the full request URL.
		final String apiUrl = parameters[0];
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet( apiUrl );

		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// Any status other than 200 skips parsing and falls through to return null.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				byte[] byteArray = EntityUtils.toByteArray(httpResponse.getEntity());
				String document = new String( byteArray, "UTF-8" );

				ArrayList<BoxItem> boxItemList = null;
				BoxItem boxItem = null;
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput( new StringReader(document) );
				ExtraElement extraElement = null;
				int eventType = parser.getEventType();

				boolean isExtras = false;
				boolean isExtra = false;

				while(eventType != XmlPullParser.END_DOCUMENT){
					// A parse exception leaves the event loop but keeps any items already
					// collected.
					try {
						String tag = parser.getName();

						switch( eventType ){
							case XmlPullParser.START_DOCUMENT:
								// The pull parser begins at START_DOCUMENT, so the list exists
								// before any content element arrives.
								boxItemList = new ArrayList<BoxItem>();
								break;
							case XmlPullParser.START_TAG:
								if( tag.equalsIgnoreCase( STR_CONTENT ) ){
									// Each content element starts a new item, whose id comes from
									// its id attribute; an empty id leaves the field at its
									// default.
									boxItem = new BoxItem();
									for(int index=0; index < parser.getAttributeCount(); index++){
										if(parser.getAttributeName(index).equalsIgnoreCase( STR_ID )){
											String id = parser.getAttributeValue(index);
											if(id.length()>0){
												boxItem.id = Integer.parseInt(id);
											}
											break;
										}
									}
								}else{
									// Child elements are read only while a content element is
									// open; anything outside one is ignored.
									if( boxItem != null ){
										if( tag.equalsIgnoreCase( STR_TITLE ) ){
											// nextText consumes the text and the matching end tag,
											// so END_TAG is never seen for these simple fields.
											boxItem.title = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_CATCHY_COPY ) ){
											boxItem.catchyCopy = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_OUTLINE ) ){
											boxItem.outline = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_ADDRESS ) ){
											boxItem.address = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_BUILDING ) ){
											boxItem.building = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_FLOOR ) ){
											boxItem.floor = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_LOCATION ) ){
											// Latitude and longitude come from attributes of
											// location, not from its text; an empty attribute is
											// skipped.
											for(int index=0; index < parser.getAttributeCount(); index++){
												if( parser.getAttributeName(index).equalsIgnoreCase( STR_LATITUDE ) ){
													String latitude = parser.getAttributeValue(index);
													if(latitude.length()>0){
														boxItem.latitude = Double.parseDouble(latitude);
													}
												}else if( parser.getAttributeName(index).equalsIgnoreCase( STR_LONGITUDE ) ){
													String longitude = parser.getAttributeValue(index);
													if(longitude.length()>0){
														boxItem.longitude = Double.parseDouble(longitude);
													}
												}
											}
										}else if( tag.equalsIgnoreCase( STR_BUSINESS_HOURS ) ){
											boxItem.businessHours = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_CLOSE_DATE ) ){
											boxItem.closeDate = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_ENTRANCE_FEE ) ){
											boxItem.entranceFee = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_TEL ) ){
											boxItem.tel = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_PC_URL ) ){
											boxItem.pcUrl = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_EXTRA_URL ) ){
											boxItem.extraUrl = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_EXTRAS ) ){
											isExtras = true;
										}else if( isExtras ){
											if( tag.equalsIgnoreCase( STR_EXTRA ) ){
												// A fresh holder for each extra collects its name
												// and value until that extra's end tag.
												extraElement = new ExtraElement();
												isExtra = true;
											}else if( isExtra ){
												if( tag.equalsIgnoreCase( STR_NAME ) ){
													extraElement.name = parser.nextText();
												}else if( tag.equalsIgnoreCase( STR_VALUE ) ){
													extraElement.value = parser.nextText();
												}
											}
										}else if( tag.equalsIgnoreCase( STR_THUMBNAIL_SMALL ) ){
											boxItem.thumbnailSmall = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_THUMBNAIL_LARGE ) ){
											boxItem.thumbnailLarge = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_VIDEO_DATA_URL ) ){
											boxItem.videoDataUrl = parser.nextText();
										}else if( tag.equalsIgnoreCase( STR_VIDEO_SEC ) ){
											// video_sec text is parsed as an int; empty text
											// leaves the field unchanged, and non-numeric text
											// throws and ends parsing.
											String videoSec = parser.nextText();
											if( videoSec.length()>0 ){
												boxItem.videoSec = Integer.parseInt(videoSec);
											}
										}else if( tag.equalsIgnoreCase( STR_SUB_CATEGORY_ID ) ){
											// The sub-category id is read from the id attribute of
											// sub_category.
											for(int index=0; index < parser.getAttributeCount(); index++){
												if( parser.getAttributeName(index).equalsIgnoreCase( STR_ID ) ){
													String subCategoryId = parser.getAttributeValue(index);
													if(subCategoryId.length()>0){
														boxItem.subCategoryId = Integer.parseInt(subCategoryId);
													}
												}
											}
										}
									}
								}
								break;
							case XmlPullParser.TEXT:
								break;
							case XmlPullParser.END_TAG:
								// Closing a content element stores the finished item and clears it
								// so stray children are ignored.
								if( tag.equalsIgnoreCase( STR_CONTENT ) ){
									boxItemList.add( boxItem );
									boxItem = null;
								}else if( tag.equalsIgnoreCase( STR_EXTRAS ) ){
									isExtras = false;
								}else if( isExtras ){
									if( tag.equalsIgnoreCase(STR_EXTRA) ){
										// Extras without a name, or with a null or empty value,
										// are dropped without touching the item.
										if(extraElement.name != null && extraElement.value != null && extraElement.value.length()>0 ){
											// A picture frame or overlay image URL marks the item
											// as takeable and stores the URL as its camera URL.
											if( extraElement.name.equalsIgnoreCase( STR_PICTURE_FRAME_IMAGE_URL ) || extraElement.name.equalsIgnoreCase( STR_OVERLAY_IMAGE_URL ) ){
												boxItem.isTake = true;
												boxItem.cameraUrl = extraElement.value;
											}else if( extraElement.name.equalsIgnoreCase( STR_SPOT_TITLE ) ){
												boxItem.spotTitle = extraElement.value;
											}else if( extraElement.name.equalsIgnoreCase( STR_VIDEO_URL ) || extraElement.name.equalsIgnoreCase( STR_OVERLAY_IMAGE_URL )){
												boxItem.isTake = true;
												boxItem.videoUrl = extraElement.value;
											}
										}
										isExtra = false;
									}
								}
								break;
							default:
								break;
						}
						// The next event is fetched inside the try block, so malformed XML is
						// handled by the break below.
						eventType = parser.next();
					} catch (Exception e) {
						break;
					}
				}

				// Only the first content element is returned and later ones are discarded; an
				// empty list gives null.
				if(boxItemList != null && boxItemList.size() > 0 ){
					return boxItemList.get(0);
				}
			}
		} catch (Exception e) {
		} finally {
			// The connection manager is shut down on success and failure alike, so the client
			// cannot be reused.
			httpclient.getConnectionManager().shutdown();
		}
		// Reached on a non-200 status, on a network or parse exception, or when no content was
		// found.
		return null;
	}

	@Override
	protected void onPostExecute(BoxItem boxItem) {
		if( progressDialog != null )
			progressDialog.dismiss();

		// Cleared so that onPreExecute would build a new dialog if the task ran again.
		progressDialog = null;

		// The item goes to whichever of the three activities is still alive.
		if( boxItem != null ){
			if( activity != null && activity.get() != null )
				activity.get().doAction( boxItem );
			if( selectionActivity != null && selectionActivity.get() != null )
				selectionActivity.get().doAction( boxItem );
			if( kokocameraPictureActivity != null && kokocameraPictureActivity.get() != null )
				kokocameraPictureActivity.get().doAction( boxItem );
		}else{
			// On failure the KokocameraPictureActivity caller is not notified; only the toast
			// appears. The same no-network message is shown whether the cause was the network, an
			// HTTP error or empty XML.
			if( activity != null && activity.get() != null )
				activity.get().doAction( null );
			if( selectionActivity != null && selectionActivity.get() != null )
				selectionActivity.get().doAction( null );
			Toast.makeText( context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the name and value of one extra until its end tag decides which item field they fill.
	 */
	static class ExtraElement{
		public String name;
		public String value;
	}
}
