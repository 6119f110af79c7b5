/*
 * Downloads one content entry as XML over HTTP GET and turns it into a BoxItem for MainActivity.
 * doInBackground uses a pull parser: each content element starts a new item, its child tags fill
 * the item's fields, and extras/extra elements with name and value children are mapped onto
 * camera, video and spot-title fields when each extra closes. Each finished content element is
 * added to a list, but only the first is returned; no item, a non-200 status or any exception
 * gives null. onPostExecute passes the item or null to MainActivity.doAction, and in the null case
 * also shows a no-network toast.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * コンテンツ情報を取得するタスク
 * 
 */
public class ContentRequestTask extends AsyncTask<String, Void, BoxItem> {

	/**
	 * Element and attribute names below are matched case-insensitively against the response tags.
	 */
	private static final String		STR_ID					= "id";
	private static final String		STR_CONTENT				= "content";
	private static final String		STR_TITLE				= "title";
	private static final String		STR_CATCHY_COPY			= "catchy_copy";
	private static final String		STR_OUTLINE				= "outline";
	private static final String		STR_ADDRESS				= "address";
	private static final String		STR_BUILDING			= "building";
	private static final String		STR_FLOOR				= "floor";
	private static final String		STR_LOCATION			= "location";
	private static final String		STR_LATITUDE			= "latitude";
	private static final String		STR_LONGITUDE			= "longitude";
	private static final String		STR_BUSINESS_HOURS		= "business_hours";
	private static final String		STR_CLOSE_DATE			= "close_date";
	private static final String		STR_ENTRANCE_FEE		= "entrance_fee";
	private static final String		STR_TEL					= "tel";
	private static final String		STR_PC_URL				= "pc_url";
	private static final String		STR_EXTRA_URL			= "extra_url";
	private static final String		STR_EXTRAS				= "extras";
	private static final String		STR_EXTRA				= "extra";
	private static final String		STR_NAME				= "name";
	private static final String		STR_VALUE				= "value";
	private static final String		STR_THUMBNAIL_SMALL		= "thumbnail_small";
	private static final String		STR_THUMBNAIL_LARGE		= "thumbnail_large";
	private static final String		STR_VIDEO_DATA_URL		= "video_data_url";
	private static final String		STR_VIDEO_SEC			= "video_sec";

	/**
	 * The sub_category element carries its id as an attribute, not as text.
	 */
	private static final String		STR_SUB_CATEGORY_ID		= "sub_category";

	/**
	 * These names appear as the text of an extra's name child, not as element tags.
	 */
	private static final String		STR_OVERLAY_IMAGE_URL	= "overlay_image_url";					// 拡張
	private static final String		STR_PICTURE_FRAME_IMAGE_URL	= "picture_frame_image_url";		// 拡張
	private static final String		STR_VIDEO_URL			= "coco_video_url";						// 拡張

	private static final String		STR_SPOT_TITLE			= "spot_title";							// 拡張

	private WeakReference<MainActivity>	activity;
	private Context					context;
	private ProgressDialog			progressDialog;

	public ContentRequestTask(final MainActivity activity) {
		this.activity = new WeakReference<MainActivity>(activity);
		this.context = this.activity.get();
	}

	/**
	 * {@inheritDoc}
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
	}

	/**
	 * {@inheritDoc}
	 * @see android.os.AsyncTask#doInBackground(Object[])
	 */
	@Override
	protected BoxItem doInBackground(final String... url) {
		ArrayList<BoxItem> list = null;
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpGet request = new HttpGet(url[0]);
		try {
			HttpResponse response;
			response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is decoded as UTF-8 whatever charset the response declares.
				final String xml = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
				final XmlPullParser xpp = Xml.newPullParser();

				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				BoxItem item = null;
				ExtraElement extra = null;
				boolean isExtra = false;
				boolean isExtras = false;
				// A single loop over parser events; item, extra and the two flags carry state from
				// one event to the next.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							// The list is only created once the document start is seen, so a
							// failure before that point returns null.
							list = new ArrayList<BoxItem>();
							break;
						case XmlPullParser.START_TAG:
							final String tag = xpp.getName();
							// A content tag replaces any current item; its id attribute is parsed
							// when non-empty, and an empty or missing id leaves the BoxItem
							// default.
							if (tag.equalsIgnoreCase(STR_CONTENT)) {
								item = new BoxItem();
								final int attrCount = xpp.getAttributeCount();
								for (int i = 0; i < attrCount; i++) {
									if (xpp.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
										final String value = xpp.getAttributeValue(i);
										if (value.length() > 0) {
											item.id = Integer.parseInt(value);
										}
										// Stops at the first id attribute.
										break;
									}
								}
							} else if (item != null) {
								if (tag.equalsIgnoreCase(STR_TITLE)) {
									item.title = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_CATCHY_COPY)) {
									item.catchyCopy = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_OUTLINE)) {
									item.outline = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_ADDRESS)) {
									item.address = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_BUILDING)) {
									item.building = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_FLOOR)) {
									item.floor = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_LOCATION)) {
									// Coordinates come from attributes of location, e.g.
									// latitude="1.5" and longitude="2.5"; empty values are
									// skipped, and a non-numeric value throws and ends the parse.
									final int attrCount = xpp.getAttributeCount();
									for (int i = 0; i < attrCount; i++) {
										if (xpp.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
											final String value = xpp.getAttributeValue(i);
											if (value.length() > 0) {
												item.latitude = Double.parseDouble(value);
											}
										} else if (xpp.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
											final String value = xpp.getAttributeValue(i);
											if (value.length() > 0) {
												item.longitude = Double.parseDouble(value);
											}
										}
									}
								} else if (tag.equalsIgnoreCase(STR_BUSINESS_HOURS)) {
									item.businessHours = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_CLOSE_DATE)) {
									item.closeDate = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_ENTRANCE_FEE)) {
									item.entranceFee = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_TEL)) {
									item.tel = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_PC_URL)) {
									item.pcUrl = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_EXTRA_URL)) {
									item.extraUrl = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_EXTRAS)) {
									// Within extras, an extra tag starts a new ExtraElement, and
									// name and value tags fill it only while that extra is open.
									isExtras = true;
								} else if (isExtras) {
									if (tag.equalsIgnoreCase(STR_EXTRA)) {
										extra = new ExtraElement();
										isExtra = true;
									} else if (isExtra) {
										if (tag.equalsIgnoreCase(STR_NAME)) {
											extra.name = xpp.nextText();
										} else if (tag.equalsIgnoreCase(STR_VALUE)) {
											extra.value = xpp.nextText();
										}
									}
								} else if (tag.equalsIgnoreCase(STR_THUMBNAIL_SMALL)) {
									item.thumbnailSmall = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_THUMBNAIL_LARGE)) {
									item.thumbnailLarge = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_VIDEO_DATA_URL)) {
									item.videoDataUrl = xpp.nextText();
								} else if (tag.equalsIgnoreCase(STR_VIDEO_SEC)) {
									// An empty video_sec leaves the field as it is; a non-numeric
									// value throws NumberFormatException, which ends parsing,
									// though items already completed are still returned.
									final String value = xpp.nextText();
									if (value.length() > 0) {
										item.videoSec = Integer.parseInt(value);
									}
								} else if (tag.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
									final int attrCount = xpp.getAttributeCount();
									for (int i = 0; i < attrCount; i++) {
										if (xpp.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
											final String value = xpp.getAttributeValue(i);
											if (value.length() > 0) {
												item.subCategoryId = Integer.parseInt(value);
											}
										}
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							final String tagEnd = xpp.getName();
							// A closing content tag appends the current item and then clears it,
							// so stray child tags are ignored until the next content begins.
							if (tagEnd.equalsIgnoreCase(STR_CONTENT)) {
								list.add(item);
								item = null;
							} else if (tagEnd.equalsIgnoreCase(STR_EXTRAS)) {
								isExtras = false;
							} else if (isExtras) {
								if (tagEnd.equalsIgnoreCase(STR_EXTRA)) {
									// An extra is applied only when it has a name and a non-empty
									// value. The frame and overlay names both set isTake and
									// cameraUrl, so whichever comes later wins, and coco_video_url
									// sets videoUrl.
									if (extra.name != null && extra.value != null && extra.value.length() > 0) {
										if (extra.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL)) {
											//拡張
											item.isTake = true;
											item.cameraUrl = extra.value;
										} else if (extra.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
											//拡張
											item.isTake = true;
											item.cameraUrl = extra.value;
										} else if (extra.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
											//拡張
											if (extra.value.length() > 0) {
												item.spotTitle = extra.value;
											}
										} else if (extra.name.equalsIgnoreCase(STR_VIDEO_URL)) {
											//拡張
											item.isTake = true;
											item.videoUrl = extra.value;
										} else if (extra.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
											//拡張
											item.isTake = true;
											item.videoUrl = extra.value;
										}
									}
									// A closing extra ends name/value collection even when that
									// extra was not applied.
									isExtra = false;
								}
							}
							break;
						default:
							break;
					}

					// Moves to the next event; elements read with nextText have already had their
					// end tag consumed.
					eventType = xpp.next();
				}
			}
		} catch (final Exception e) {
			// do nothing.
		} finally {
			// Connections are shut down on every path, including parse errors.
			httpClient.getConnectionManager().shutdown();
		}
		// Only the first content element is used; a response with three gives back the first.
		if (list != null) {
			if (list.size() > 0) {
				return list.get(0);
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final BoxItem result) {

		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;

		if (result != null) {
			this.activity.get().doAction(result);
		} else {
			// MainActivity is still called with null before the toast, so it can react to the
			// failed request.
			this.activity.get().doAction(null);
			Toast.makeText(this.context, this.context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds one extra's name and value while that extra element is parsed; they are read when its
	 * end tag arrives.
	 */
	static class ExtraElement {
		public String	name;
		public String	value;
	}
}
