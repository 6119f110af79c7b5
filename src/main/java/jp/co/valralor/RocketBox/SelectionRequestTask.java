/*
 * Downloads an XML listing from the URL passed to execute, turns each content element that has a
 * latitude into a BoxItem, and hands the list to the SelectionActivity. onPreExecute shows a
 * progress dialog. Its cancel handler aborts the in-flight HttpGet held in the shared request
 * field and cancels the task. doInBackground runs the request and a pull-parser loop driven by
 * flags. onPostExecute either delivers the items or shows a no-network toast and finishes the
 * activity, and onCancelled finishes the activity.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class SelectionRequestTask extends AsyncTask<String, Void, List<BoxItem>> {
	/**
	 * Checked for null in onPostExecute and onCancelled before calling back into the activity;
	 * onPreExecute uses it without a check.
	 */
	private WeakReference<SelectionActivity> activity;
	/**
	 * The same activity object, used for string resources and the toast.
	 */
	private Context context;
	private ProgressDialog progressDialog;

	/**
	 * Volatile because doInBackground assigns it on the worker thread while the dialog's cancel
	 * listener reads it on the UI thread.
	 */
	private volatile HttpGet request;

	/**
	 * Every name is matched with equalsIgnoreCase, so tag case in the XML does not matter.
	 */
	private static final String STR_CONTENT = "content";
	private static final String STR_ID = "id";
	private static final String STR_TITLE = "title";
	private static final String STR_CATCHY_COPY = "catchy_copy";
	private static final String STR_OUTLINE = "outline";
	private static final String STR_ADDRESS = "address";
	private static final String STR_FLOOR = "floor";
	private static final String STR_BUILDING = "building";
	private static final String STR_LOCATION = "location";
	private static final String STR_LATITUDE = "latitude";
	private static final String STR_LONGITUDE = "longitude";
	private static final String STR_BUSINESS_HOURS = "business_hours";
	private static final String STR_CLOSE_DATE = "close_date";
	private static final String STR_ENTRANCE_FEE = "entrance_fee";
	private static final String STR_TEL = "tel";
	private static final String STR_PC_URL = "pc_url";
	private static final String STR_EXTRA_URL = "extra_url";
	private static final String STR_EXTRAS = "extras";
	private static final String STR_EXTRA = "extra";
	private static final String STR_NAME = "name";
	private static final String STR_VALUE = "value";
	private static final String STR_THUMBNAIL_SMALL = "thumbnail_small";
	private static final String STR_THUMBNAIL_LARGE = "thumbnail_large";
	private static final String STR_VIDEO_URL = "coco_video_url";
	private static final String STR_VIDEO_DATA_URL = "video_data_url";
	private static final String STR_VIDEO_SEC = "video_sec";
	private static final String STR_SUB_CATEGORY_ID = "sub_category";
	/**
	 * This name and the video, frame and overlay names are compared against the name child of an
	 * extra element, not against tag names.
	 */
	private static final String STR_SPOT_TITLE = "spot_title";
	private static final String STR_PICTURE_FRAME_IMAGE_URL = "picture_frame_image_url";
	private static final String STR_OVERLAY_IMAGE_URL = "overlay_image_url";

	public SelectionRequestTask(SelectionActivity activity) {
		this.activity = new WeakReference<SelectionActivity>(activity);
		this.context = activity;
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity.get());
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			if (progressDialog != null)
				progressDialog.show();
			// Aborting makes a blocked execute or body read throw, which the catch swallows. After
			// cancel(true), AsyncTask calls onCancelled instead of onPostExecute.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Copied to a local so the null check and abort use the same reference.
					HttpGet pending = request;
					if (pending != null)
						pending.abort();
					cancel(true);
				}
			});
		}
	}

	@Override
	protected List<BoxItem> doInBackground(String... params) {
		// Stays null until the START_DOCUMENT event creates the list; a null result is reported as
		// a network error.
		List<BoxItem> items = null;
		DefaultHttpClient client = new DefaultHttpClient();
		request = new HttpGet(params[0]);
		XmlPullParser parser;
		BoxItem boxItem = null;
		// Set only when a non-empty latitude is parsed for the current content; items without it
		// are dropped at the content end tag.
		boolean getLocation = false;
		// Track whether the parser is inside extras and inside one extra, so name and value tags
		// are read only there.
		boolean extras = false;
		boolean extra = false;
		ExtraElement extraElement = null;
		try {
			if (this.isCancelled())
				return null;

			HttpResponse response = client.execute(request);
			// Any status but 200 gives null, shown as no network.
			if (response.getStatusLine().getStatusCode() != 200)
				return null;

			// The body is decoded as UTF-8 whatever the response headers say.
			String xmlString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(xmlString));

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Checked on every event so a cancel during parsing stops the loop quickly.
				if (this.isCancelled())
					return null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					items = new ArrayList<BoxItem>();
					break;
				case XmlPullParser.START_TAG:
					String startName = parser.getName();
					if (startName.equalsIgnoreCase(STR_CONTENT)) {
						// 施設タグ開始
						boxItem = new BoxItem();
						// Only the first id attribute is read; an empty id leaves the default.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
								String id = parser.getAttributeValue(i);
								if (id.length() > 0)
									boxItem.id = Integer.parseInt(id);
								break;
							}
						}
						// Reset per content so a previous item's location does not carry over.
						getLocation = false;
					} else {
						// Child tags outside a content element are ignored.
						if (boxItem != null) {
							if (startName.equalsIgnoreCase(STR_TITLE)) {
								// nextText consumes through the matching end tag, so these fields
								// produce no END_TAG event in the switch.
								boxItem.title = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_CATCHY_COPY)) {
								boxItem.catchyCopy = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_OUTLINE)) {
								boxItem.outline = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_ADDRESS)) {
								boxItem.address = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_BUILDING)) {
								boxItem.building = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_FLOOR)) {
								boxItem.floor = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_LOCATION)) {
								// Only latitude sets getLocation, so latitude="35.6" longitude=""
								// keeps the item with longitude left at its default.
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
										String attr = parser.getAttributeValue(i);
										if (attr.length() > 0) {
											boxItem.latitude = Double.parseDouble(attr);
											getLocation = true;
										}
									} else if (parser.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
										String attr = parser.getAttributeValue(i);
										if (attr.length() > 0) {
											boxItem.longitude = Double.parseDouble(attr);
										}
									}
								}
							} else if (startName.equalsIgnoreCase(STR_BUSINESS_HOURS)) {
								boxItem.businessHours = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_CLOSE_DATE)) {
								boxItem.closeDate = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_ENTRANCE_FEE)) {
								boxItem.entranceFee = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_TEL)) {
								boxItem.tel = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_PC_URL)) {
								boxItem.pcUrl = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_EXTRA_URL)) {
								boxItem.extraUrl = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_EXTRAS)) {
								// While extras is true, later tags such as thumbnails, video and
								// sub_category fall into the extras branch and are skipped until
								// the extras end tag.
								extras = true;
							} else if (extras) {
								if (startName.equalsIgnoreCase(STR_EXTRA)) {
									extra = true;
									extraElement = new ExtraElement();
								} else if (extra) {
									if (startName.equalsIgnoreCase(STR_NAME)) {
										// extraElement is non-null here because extra only becomes
										// true after one is created.
										extraElement.name = parser.nextText();
									} else if (startName.equalsIgnoreCase(STR_VALUE)) {
										extraElement.value = parser.nextText();
									}
								}
							} else if (startName.equalsIgnoreCase(STR_THUMBNAIL_SMALL)) {
								boxItem.thumbnailSmall = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_THUMBNAIL_LARGE)) {
								boxItem.thumbnailLarge = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_VIDEO_DATA_URL)) {
								boxItem.videoDataUrl = parser.nextText();
							} else if (startName.equalsIgnoreCase(STR_VIDEO_SEC)) {
								// Empty text leaves videoSec unchanged.
								String videoSec = parser.nextText();
								if (videoSec.length() > 0) {
									boxItem.videoSec = Integer.parseInt(videoSec);
								}
							} else if (startName.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
								// Unlike the content id loop there is no break, so the last id
								// attribute wins.
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
										String id = parser.getAttributeValue(i);
										if (id.length() > 0)
											boxItem.subCategoryId = Integer.parseInt(id);
									}
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endName = parser.getName();
					if (endName.equalsIgnoreCase(STR_CONTENT)) {
						if (getLocation) {
							items.add(boxItem);
						}
						// Cleared so stray child tags before the next content are ignored.
						boxItem = null;
					} else if (endName.equalsIgnoreCase(STR_EXTRAS)) {
						extras = false;
					} else {
						if (extras) {
							if (endName.equalsIgnoreCase(STR_EXTRA)) {
								extra = false;
								// An extra with no name, or with a null or empty value, is
								// dropped. Otherwise its name picks the field. An overlay name
								// matches the first test, so it sets cameraUrl.
								if (extraElement.name != null && extraElement.value != null && extraElement.value.length() > 0) {
									if (extraElement.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL)
											|| extraElement.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
										boxItem.isTake = true;
										boxItem.cameraUrl = extraElement.value;
									} else if (extraElement.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
										boxItem.spotTitle = extraElement.value;
									} else if (extraElement.name.equalsIgnoreCase(STR_VIDEO_URL)
											|| extraElement.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
										boxItem.isTake = true;
										boxItem.videoUrl = extraElement.value;
									}
								}
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
		} finally {
			// Runs on success, early return or exception, releasing the client's connections.
			client.getConnectionManager().shutdown();
		}

		// After a caught exception, items holds the content elements completed so far. A bad
		// number mid-document therefore yields a partial list, not null.
		return items;
	}

	@Override
	protected void onPostExecute(List<BoxItem> items) {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		// If the activity has been collected, nothing is shown.
		if (activity.get() == null) {
			return;
		}
		if (items != null) {
			activity.get().updateBoxItems(items);
		} else {
			// エラー表示
			Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			// On failure, the activity is closed after the toast.
			activity.get().finish();
		}
	}

	@Override
	protected void onCancelled() {
		// Reached when the task is cancelled; a dialog cancel has already closed the dialog
		// itself.
		if (activity.get() != null)
			activity.get().finish();
	}

	public void onBackPressed() {
	}

	/**
	 * Holds one extra's name and value from its start tag until the extra end tag maps them into
	 * the current BoxItem.
	 */
	static class ExtraElement {
		public String name;
		public String value;
	}
}
