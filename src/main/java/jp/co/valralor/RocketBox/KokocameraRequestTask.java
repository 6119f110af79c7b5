/*
 * Fetches an XML content list by HTTP GET on a background thread, parses it into KokocameraItem
 * objects and hands them to KokocameraActivity.updateKokocameraItems. onPreExecute shows a
 * progress dialog and doInBackground downloads and parses. onPostExecute dismisses the dialog and
 * then either delivers the list or shows the no-network toast when the result is null. Parsing is
 * a single pull-parser pass whose flags and current item carry state between tag events. An item
 * is kept only when its content element closes with a frame or overlay URL and a latitude.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class KokocameraRequestTask extends AsyncTask<String, Void, List<KokocameraItem>> {
	/**
	 * These are the values of an extra's name element that map to item fields; any other name is
	 * ignored.
	 */
	private static final String	STR_VIDEO_URL					= "coco_video_url";
	private static final String	STR_PICTURE_FRAME_IMAGE_URL		= "picture_frame_image_url";
	private static final String	STR_PICTURE_FRAME_IMAGE_TITLE	= "picture_frame_image_title";
	private static final String	STR_OVERLAY_IMAGE_URL			= "overlay_image_url";
	private static final String	STR_SPOT_TITLE					= "spot_title";
	
	/**
	 * Tag and attribute names, all compared case-insensitively.
	 */
	private static final String STR_CONTENT = "content";
	private static final String STR_TITLE = "title";
	private static final String STR_LOCATION = "location";
	private static final String STR_LATITUDE = "latitude";
	private static final String STR_LONGITUDE = "longitude";
	private static final String STR_ID = "id";
	private static final String STR_SUB_CATEGORY_ID = "sub_category";
	private static final String STR_EXTRAS = "extras";
	private static final String STR_EXTRA = "extra";
	private static final String STR_NAME = "name";
	private static final String STR_VALUE = "value";
	
	private ProgressDialog	progressDialog;
	/**
	 * Held weakly; onPostExecute delivers the list only while the activity is still reachable.
	 */
	private WeakReference<KokocameraActivity> activity;
	private Context context;
	public KokocameraRequestTask(KokocameraActivity activity) {
		this.activity = new WeakReference<KokocameraActivity>(activity);
		context = activity;
	}
        
	@Override
	protected void onPreExecute() {
		// Touches outside do not dismiss the dialog; it is closed only in onPostExecute.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity.get());
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	@Override
	protected ArrayList<KokocameraItem> doInBackground(String... param) {
		// Stays null, which onPostExecute reports as a network failure, when the status is not 200
		// or an exception occurs before the document start event.
		ArrayList<KokocameraItem> items = null;
		// URLを作成
		DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpGet httpGet = new HttpGet(param[0]);
		try {
			// HttpGetを実行しXMLを文字列として取得
			final HttpResponse httpResponse = httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return items;
			}
			
			byte[] buf = EntityUtils.toByteArray(httpResponse.getEntity());
			// The whole body is decoded as UTF-8 regardless of any charset in the response.
			String src = new String(buf, "UTF-8");
			// パーサ作成
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(src));
			int eventType = xpp.getEventType();
			KokocameraItem item = null;
			// tmp holds the text of the latest title element and is not reset between contents, so
			// it can supply a later item's title and frame title.
			String tmp = null;
			ExtraElement extra = null;
			boolean extrasStart = false;
			boolean extaraStart = false;
			// addFlag turns true only when a location carries a non-empty latitude, and it is
			// reset at each content start.
			boolean addFlag = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					items = new ArrayList<KokocameraItem>();
					break;

				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equalsIgnoreCase(STR_CONTENT)) {
						item = new KokocameraItem();
						final int size = xpp.getAttributeCount();
						for (int i = 0; i < size; i++) {
							if (xpp.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
								String idStr = xpp.getAttributeValue(i);
								// An empty id attribute leaves item.id unchanged.
								if (idStr.length() > 0) {
									item.id = Integer.parseInt(idStr);
								}
								break;
							}
						}
						addFlag = false;
					} else if (name.equalsIgnoreCase(STR_TITLE)) {
						tmp = xpp.nextText();
					} else if (name.equalsIgnoreCase(STR_LOCATION)) {
						final int size = xpp.getAttributeCount();
						for (int i = 0; i < size; i++) {
							if (xpp.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
								String latitude = xpp.getAttributeValue(i);
								if (latitude.length() > 0) {
									item.latitude = Double.parseDouble(latitude);
									addFlag = true;
								}
							} else if (xpp.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
								String longitude = xpp.getAttributeValue(i);
								if (longitude.length() > 0) {
									item.longitude = Double.parseDouble(longitude);
								}
							}
						}
					} else if (name.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
						final int size = xpp.getAttributeCount();
						for (int i = 0; i < size; i++) {
							if (xpp.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
								String idStr = xpp.getAttributeValue(i);
								if (idStr.length() > 0) {
									item.subCategoryId = Integer.parseInt(idStr);
								}
							}
						}
					} else if (item != null) {
						if (name.equalsIgnoreCase(STR_EXTRAS)) {
							extrasStart = true;
						} else if (extrasStart) {
							if (name.equalsIgnoreCase(STR_EXTRA)) {
								extra = new ExtraElement();
								extaraStart = true;
							} else if (extaraStart) {
								if (name.equalsIgnoreCase(STR_NAME)) {
									extra.name = xpp.nextText();
								} else if (name.equalsIgnoreCase(STR_VALUE)) {
									extra.value = xpp.nextText();
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = xpp.getName();
					if (name.equalsIgnoreCase(STR_CONTENT)) {
						if (item.title == null || item.title.length() == 0) {
							item.title = tmp;
						}
						// A content with a frame URL extra but no latitude is dropped, and so is
						// one with a latitude but neither URL.
						if (((item.frameUrl != null && item.frameUrl.length() > 0) || (item.overlayUrl != null && item.overlayUrl.length() > 0)) && addFlag) {
							if (item.getFrameTitle() == null || item.getFrameTitle().length() == 0) {
								item.setFrameTitle(tmp);
							}
							items.add(item);
						}
						item = null;
					} else if (name.equalsIgnoreCase(STR_EXTRAS)) {
						extrasStart = false;
					} else if (extrasStart) {
						if (name.equalsIgnoreCase(STR_EXTRA)) {
							// An extra missing its name or value is discarded.
							if (extra.name != null && extra.value != null) {
								// 動画URIの取得
								if (extra.name.equalsIgnoreCase(STR_VIDEO_URL)) {
									item.videoUrl = extra.value;
								// タイトルの取得
								} else if (extra.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_TITLE)) {
									item.setFrameTitle(extra.value);
								// フレーム画像URLの取得
								} else if (extra.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL)) {
									item.frameUrl = extra.value;
								// 透過画像URLの取得
								} else if (extra.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
									item.overlayUrl = extra.value;
								} else if (extra.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
									item.spotTitle = extra.value;
								}
							}
							extaraStart = false;
						}
					}
					break;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
		} finally {
			// Releases the client's connections on every path, including the early return for a
			// non-200 status.
			httpClient.getConnectionManager().shutdown();
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<KokocameraItem> result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		// An empty list is still delivered; only null triggers the toast.
		if (result != null) {
			if (activity.get() != null)
				activity.get().updateKokocameraItems(result);
		} else {
			Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Holds one extra's name and value between its start and end tags.
	 */
	static class ExtraElement {
		public String name;
		public String value;
	}
}
