/*
 * Fetches an XML document over HTTP on a background thread, parses it into BoxItem objects and
 * hands the first one back to the screen that started the task. Each constructor binds exactly one
 * of three activity types through a weak reference. onPreExecute runs first on the UI thread and
 * shows a loading dialog for that activity. doInBackground does the request and the pull parsing.
 * onPostExecute dismisses the dialog, calls doAction on the bound activity if it is still alive,
 * and shows a network toast when the result is null.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class DetailRequestTask extends AsyncTask<String, Void, BoxItem> {
	/**
	 * Used for string lookups and the toast. For the WebActivity constructors it is the activity
	 * itself; for the other two it is the application context.
	 */
	protected Context context;
	/**
	 * Only one of these three references is set, chosen by the constructor. If that activity has
	 * been collected, no dialog is shown and no callback is made.
	 */
	protected WeakReference<WebActivity> activity;
	protected WeakReference<SelectionActivity> selectionActivity;
	protected WeakReference<KokocameraPictureActivity> kokocameraPictureActivity;
	protected ProgressDialog progressDialog;
	/**
	 * Defaults to true, so the KokocameraPictureActivity constructor, which takes no flag, always
	 * asks for the dialog.
	 */
	private boolean enableProgress = true;

	protected static final String STR_CONTENT 			= "content";
	protected static final String STR_TITLE 			= "title";
	protected static final String STR_CATCHY_COPY 		= "catchy_copy";
	protected static final String STR_OUTLINE 			= "outline";
	protected static final String STR_ADDRESS 			= "address";
	protected static final String STR_BUSINESS_HOURS 	= "business_hours";
	protected static final String STR_CLOSE_DATE 		= "close_date";
	protected static final String STR_ENTRANCE_FEE 		= "entrance_fee";
	protected static final String STR_TEL 				= "tel";
	protected static final String STR_PC_URL 			= "pc_url";
	protected static final String STR_EXTRAS 			= "extras";
	protected static final String STR_EXTRA 			= "extra";
	protected static final String STR_NAME 				= "name";
	protected static final String STR_VALUE 			= "value";
	protected static final String STR_BUILDING 			= "building";
	protected static final String STR_LOCATION 			= "location";
	protected static final String STR_LATITUDE 			= "latitude";
	protected static final String STR_LONGITUDE 		= "longitude";

	/**
	 * From here down, the video, frame, overlay, spot title and detail image names are matched
	 * against the text of an extra's name child, not against a tag name.
	 */
	protected static final String STR_VIDEO_URL 				= "coco_video_url";
	protected static final String STR_VIDEO_DATA_URL 			= "video_data_url";
	protected static final String STR_EXTRA_URL 				= "extra_url";
	protected static final String STR_THUMBNAIL_SMALL 			= "thumbnail_small";
	protected static final String STR_THUMBNAIL_LARGE 			= "thumbnail_large";
	protected static final String STR_ID 						= "id";
	protected static final String STR_FLOOR 					= "floor";
	protected static final String STR_SUB_CATEGORY_ID 			= "sub_category";
	protected static final String STR_VIDEO_SEC 				= "video_sec";
	protected static final String STR_SHOW_OTHER_IMAGE 			= "detail_image_url";
	protected static final String STR_PICTURE_FRAME_IMAGE_URL 	= "picture_frame_image_url";
	protected static final String STR_OVERLAY_IMAGE_URL 		= "overlay_image_url";
	protected static final String STR_SPOT_TITLE 				= "spot_title";


	public DetailRequestTask(WebActivity activity) {
		this(activity, true);
	}

	public DetailRequestTask(SelectionActivity activity) {
		this(activity, true);
	}

	public DetailRequestTask(KokocameraPictureActivity activity) {
		this.kokocameraPictureActivity = new WeakReference<KokocameraPictureActivity>(activity);
		this.context = kokocameraPictureActivity.get().getApplicationContext();
	}

	public DetailRequestTask(WebActivity context, boolean enableProgress) {
		this.activity = new WeakReference<WebActivity>(context);
		this.context = context;
		this.enableProgress = enableProgress;
	}

	public DetailRequestTask(SelectionActivity activity, boolean enableProgress) {
		this.selectionActivity = new WeakReference<SelectionActivity>(activity);
		this.context = selectionActivity.get().getApplicationContext();
		this.enableProgress = enableProgress;
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			Activity action = null;

			if (this.activity != null) {
				action = this.activity.get();
			}

			if (this.selectionActivity != null) {
				action = this.selectionActivity.get();
			}

			if (this.kokocameraPictureActivity != null) {
				action = this.kokocameraPictureActivity.get();
			}

			// A ProgressDialog needs a live activity window, so nothing is shown when the bound
			// activity has already been collected.
			if (action != null) {
				if (enableProgress) {
					progressDialog = new ProgressDialog(action);
					progressDialog.setMessage(context.getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			}
		}
	}

	@Override
	protected BoxItem doInBackground(String... params) {
		// A new client is made for each call, and its connection manager is shut down in finally
		// whatever the outcome.
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(params[0]);
		XmlPullParser parse;
		int eventType;
		
		// Parser state: items grows as each content element closes, item is the element being
		// built, and the three flags track whether the cursor is inside content, extras and a
		// single extra.
		ArrayList<BoxItem> items = null;
		BoxItem item = null;

		boolean readContent = false;
		boolean readExtras = false;
		boolean readExtra = false;
		ExtraElement extra = null;

		try {
			HttpResponse responseGet = client.execute(getRequest);
			HttpEntity resEntityGet = responseGet.getEntity();
			StatusLine status = responseGet.getStatusLine();
			int statusCode = status.getStatusCode();

			// Any status other than 200 skips parsing and leaves items null, so the task returns
			// null.
			if (statusCode == HttpStatus.SC_OK) {
				byte[] readBytes = EntityUtils.toByteArray(resEntityGet);
				// The body is always decoded as UTF-8, whatever charset the response declares.
				String response = new String(readBytes, "UTF-8");

				parse = Xml.newPullParser();
				parse.setInput(new StringReader(response));

				eventType = parse.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT: {
							// The parser starts on START_DOCUMENT, so the list exists before any
							// content element closes.
							items = new ArrayList<BoxItem>();
							break;
						}
						case XmlPullParser.START_TAG: {
							String tagName = parse.getName();
							// Each content element starts a new item and reads its id attribute if
							// it is non-empty. A non-numeric id throws NumberFormatException,
							// which ends parsing through the catch below.
							if (tagName.equalsIgnoreCase(STR_CONTENT)) {
								item = new BoxItem();
								readContent = true;
								int _count = parse.getAttributeCount();

								for (int i = 0; i < _count; i++) {
									String attrName = parse.getAttributeName(i);
									if (attrName.equalsIgnoreCase(STR_ID)) {
										String value = parse.getAttributeValue(i);
										if (value.length() > 0) {
											item.id = Integer.parseInt(value);
										}
										break;
									}
								}
							} else {
								// Child tags are read only inside a content element. Tags from
								// title to extra_url are tested before the extras state, so one
								// nested in extras still sets the item field. Thumbnail, video and
								// sub_category tags nested in extras are ignored.
								if (readContent && item != null) {
									if (tagName.equalsIgnoreCase(STR_TITLE)) {
										// nextText consumes the text and the matching end tag, so
										// these end tags never reach the END_TAG case.
										item.title = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_CATCHY_COPY)) {
										item.catchyCopy = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_OUTLINE)) {
										item.outline = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_ADDRESS)) {
										item.address = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_BUILDING)) {
										item.building = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_FLOOR)) {
										item.floor = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_LOCATION)) {
										// Coordinates come from attributes, as in <location
										// latitude="35.6" longitude="139.7"/>. An empty attribute
										// leaves the field unchanged.
										int _count = parse.getAttributeCount();
										for (int i = 0; i < _count; i++) {
											if (parse.getAttributeName(i).equalsIgnoreCase(STR_LATITUDE)) {
												String value = parse.getAttributeValue(i);
												if (value.length() > 0) {
													item.latitude = Double.parseDouble(value);
												}
											} else if (parse.getAttributeName(i).equalsIgnoreCase(STR_LONGITUDE)) {
												String value = parse.getAttributeValue(i);
												if (value.length() > 0) {
													item.longitude = Double.parseDouble(value);
												}
											}
										}
									} else if (tagName.equalsIgnoreCase(STR_BUSINESS_HOURS)) {
										item.businessHours = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_CLOSE_DATE)) {
										item.closeDate = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_ENTRANCE_FEE)) {
										item.entranceFee = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_TEL)) {
										item.tel = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_PC_URL)) {
										item.pcUrl = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_EXTRA_URL)) {
										item.extraUrl = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_EXTRAS)) {
										readExtras = true;
									} else if (readExtras) {
										if (tagName.equalsIgnoreCase(STR_EXTRA)) {
											readExtra = true;
											extra = new ExtraElement();
										} else if (readExtra) {
											if (tagName.equalsIgnoreCase(STR_NAME)) {
												extra.name = parse.nextText();
											} else if (tagName.equalsIgnoreCase(STR_VALUE)) {
												extra.value = parse.nextText();
											}
										}
									} else if (tagName.equalsIgnoreCase(STR_THUMBNAIL_SMALL)) {
										item.thumbnailSmall = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_THUMBNAIL_LARGE)) {
										item.thumbnailLarge = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_VIDEO_DATA_URL)) {
										item.videoDataUrl = parse.nextText();
									} else if (tagName.equalsIgnoreCase(STR_VIDEO_SEC)) {
										// An empty video_sec leaves the field unchanged; a
										// non-numeric one aborts the parse through the catch.
										String value = parse.nextText();
										if (value.length() > 0) {
											item.videoSec = Integer.parseInt(value);
										}
									} else if (tagName.equalsIgnoreCase(STR_SUB_CATEGORY_ID)) {
										// The sub category id is an attribute, not text, as in
										// <sub_category id="12"/>. Every matching id attribute is
										// applied, so the last one wins.
										int _count = parse.getAttributeCount();
										for (int i = 0; i < _count; i++) {
											if (parse.getAttributeName(i).equalsIgnoreCase(STR_ID)) {
												String value = parse.getAttributeValue(i);
												if (value.length() > 0) {
													item.subCategoryId = Integer.parseInt(value);
												}
											}
										}
									}
								}
							}
							break;
						}
						case XmlPullParser.END_TAG: {
							String tagName = parse.getName();
							// Closing content stores the finished item. Later content elements are
							// parsed too, but only the first is returned.
							if (tagName.equalsIgnoreCase(STR_CONTENT)) {
								items.add(item);
								item = null;
								readContent = false;
							} else if (tagName.equalsIgnoreCase(STR_EXTRAS)) {
								readExtras = false;
							} else if (readExtras) {
								if (tagName.equalsIgnoreCase(STR_EXTRA)) {
									// The extra is applied only when it has a name and a non-empty
									// value. Frame and overlay image names set cameraUrl and
									// isTake, coco_video_url sets videoUrl and isTake, and names
									// are compared ignoring case.
									if (extra.name != null && extra.value != null && extra.value.length() > 0) {
										if (extra.name.equalsIgnoreCase(STR_PICTURE_FRAME_IMAGE_URL)) {
											item.isTake = true;
											item.cameraUrl = extra.value;
										} else if (extra.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
											item.isTake = true;
											item.cameraUrl = extra.value;
										} else if (extra.name.equalsIgnoreCase(STR_SPOT_TITLE)) {
											item.spotTitle = extra.value;
										} else if (extra.name.equalsIgnoreCase(STR_VIDEO_URL)) {
											item.isTake = true;
											item.videoUrl = extra.value;
										} else if (extra.name.equalsIgnoreCase(STR_OVERLAY_IMAGE_URL)) {
											item.isTake = true;
											item.videoUrl = extra.value;
										}  else if (extra.name.equalsIgnoreCase(STR_SHOW_OTHER_IMAGE)) {
											item.otherImage = extra.value;
										}
									}
									// Cleared whether or not the extra was applied, so stray name
									// or value tags after it are ignored until the next extra
									// opens.
									readExtra = false;
								}
							}
							break;
						}
					}
					eventType = parse.next();
				}
			}
		} catch (Exception e) {
		} finally {
			client.getConnectionManager().shutdown();
		}

		// No document, no content element or a non-200 response all yield null.
		if (items != null && items.size() > 0) {
			return items.get(0);
		}

		return null;
	}

	@Override
	protected void onPostExecute(BoxItem result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = null;
		
		// Each bound activity that is still alive gets the result, null included, so doAction
		// receives null on any failure.
		WebActivity webActivity = this.activity != null ? this.activity.get() : null;
		SelectionActivity selection = this.selectionActivity != null ? this.selectionActivity.get() : null;
		KokocameraPictureActivity kokocamera = this.kokocameraPictureActivity != null ? this.kokocameraPictureActivity.get() : null;

		if (webActivity != null) {
			webActivity.doAction(result);
		}
		if (selection != null) {
			selection.doAction(result);
		}
		if (kokocamera != null) {
			kokocamera.doAction(result);
		}
		// A null result is reported as a network problem even when the cause was a parse error or
		// a document without content.
		if (result == null) {
			Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds one extra's name and value between the extra's start and end tags.
	 */
	static class ExtraElement {
		public String name;
		public String value;
	}
}
