/*
 * Posts a status, with or without a stored photo, to any mix of Twitter, Facebook and Weibo on a
 * background thread, showing a progress dialog in the meantime. doInBackground reads positional
 * arguments: param[0] is the status text and param[1] is a KokocameraItem or null, which picks the
 * text or photo path. param[2] is extra text, and param[3] and param[4] are the Facebook link and
 * picture strings. Each service adds its own failure code to one integer result. onPostExecute
 * turns that integer into a toast and then finishes the activity.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ShareSubmitTask extends AsyncTask<Object, Void, Integer> {

	// weibo
	private static final String KEY_SOURCE = "source";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PIC = "pic";
	/**
	 * Set only when the task is built with isWeibo true, so only the Weibo branches, which check
	 * the same flag, use it.
	 */
	private Weibo weibo;

	/**
	 * Failure codes are added together per failed service, so only these exact totals get their
	 * own message; for example Twitter plus Weibo gives 1 + 4 = 5, which falls to the generic
	 * failure message.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_FAIL_TWITTER = 1;
	private static final int RESULT_FAIL_FACEBOOK = 2;
	private static final int RESULT_FAIL_WEIBO = 4;
	private static final int RESULT_FAIL = 3;

	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Held weakly so the activity can still be collected while the task runs; onPostExecute checks
	 * it before finishing.
	 */
	private WeakReference<ShareActivity> activity;

	private boolean isTwitter;
	private boolean isFacebook;
    private boolean isWeibo;
	private String twitterHashTag;

	public ShareSubmitTask(ShareActivity context, boolean isTwitter, boolean isFacebook, boolean isWeibo, String twitterHashTag) {
		activity = new WeakReference<ShareActivity>(context);
		this.context = context;
		this.isTwitter = isTwitter;
		this.isFacebook = isFacebook;
		this.twitterHashTag = twitterHashTag;
        this.isWeibo = isWeibo;
		if(isWeibo){
			//weibo
			weibo = Weibo.getInstance();
			// Loads the saved Weibo session into the shared instance before any request reads its
			// access token.
			WeiboSession.restore(weibo, context);
		}
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			// The dialog is not canceled by touches outside it, so the user waits for the result.
			progressDialog = new ProgressDialog(activity.get());
			progressDialog.setMessage(context.getString(R.string.sending));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Object... param) {
		// With no service selected nothing is posted and the result is the generic failure.
		if(this.isTwitter != true && this.isFacebook != true && this.isWeibo != true){
			return RESULT_FAIL;
		}
		//=========================
		//投稿画像なし
		//=========================
		if(param[1] == null){
			String status = (String)param[0];
			//=========================
			//twitterに投稿
			//=========================
			int result = RESULT_FAIL_TWITTER;
			// Starts as the Twitter failure code so a failed tweet keeps it; when Twitter is off,
			// the result is reset to success so later codes add from zero.
			if(this.isTwitter == true){
				// When hash tag text exists, it is appended after the extra text; for example
				// "hi", "x" and "#t" give "hi x" + additional text + " #t".
				String tweet = (param[2] != null) ? status + " " + param[2] : status;
				if (this.twitterHashTag != null && this.twitterHashTag.length() > 0) {
					tweet = tweet + context.getString(R.string.rocketbox_share_additional_text) + " " + this.twitterHashTag;
				}
				if(TwitterManager.updateStatus(context, tweet)){
					result = RESULT_SUCCESS;
				}
			} else {
				result = RESULT_SUCCESS;
			}

			//=========================
			//facebookに投稿
			//=========================
			if(isFacebook){
				Bundle params = new Bundle();
				params.putString("message", (String)param[0]);
				// Link and picture are sent only when given, so a null argument adds no key.
				if(param[3] != null) params.putString("link", (String)param[3]);
				if(param[4] != null) params.putString("picture", (String)param[4]);

				// A thrown exception or a Graph error in the reply counts as a Facebook failure. A
				// missing token skips the post without changing result.
				try {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					if (accessToken != null) {
						GraphRequest request = new GraphRequest(accessToken, "me/feed", params, HttpMethod.POST, callback);
						// executeAndWait blocks this background thread, so the error can be
						// checked right away; the callback also runs.
						if (request.executeAndWait().getError() != null) result += RESULT_FAIL_FACEBOOK;
					}
				} catch (Exception e) {
					result += RESULT_FAIL_FACEBOOK;
				}
			}
            //weibo投稿
            if(isWeibo){
                //テキストのみ
                WeiboParameters bundle = new WeiboParameters();
                bundle.add(KEY_SOURCE, Weibo.getAppKey());
                // Throws if the restored session holds no token, and that exception is not caught
                // here.
                String token = weibo.getAccessToken().getToken();
                bundle.add(KEY_TOKEN, token);
                //テキスト生成
                if (param[2] != null) {
                    status = status + context.getString(R.string.rocketbox_share_additional_text) + " " + param[2];
                } else {
                    status = status + context.getString(R.string.rocketbox_share_additional_text);
                }
                bundle.add(KEY_STATUS, status);

                //API実行
                try{
                    String url = context.getString(R.string.weibo_update_url);
                    String response =  weibo.request(context, url, bundle, "POST", weibo.getAccessToken());
                    JSONObject json = new JSONObject(response);
                    // A reply with no "id" makes getString throw, so it counts as a Weibo failure,
                    // just like a network error.
                    json.getString("id");
                }catch(Exception e){
					Log.e("WeiboUpdate",e.toString());
					result += RESULT_FAIL_WEIBO;
                }
            }
			return result;
		} else {
		//=========================
		//koko
		//=========================
			String status = (String)param[0];
			// Photo path: the JPEG is read from app-private storage under the item id, so the
			// image must have been saved there first.
			KokocameraItem item = (KokocameraItem)param[1];
			//画像読み込み
			FileInputStream fis = null;
			Bitmap bmp;
			int result = RESULT_SUCCESS;
			try {
				String name = item.id + ".jpg";
				fis = context.openFileInput(name);
				int fileSize = fis.available();
				byte[] buf = new byte[fileSize];
				// The whole file is read in one call into a buffer sized by available().
				fis.read(buf);
				bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			} catch(Exception e) {
				return RESULT_FAIL;
			} catch(Throwable e) {
				// Also catches errors such as running out of memory while decoding, so a bad image
				// ends the task with the generic failure.
				return RESULT_FAIL;
			} finally {
				if(fis != null) try { fis.close(); } catch (Exception e) {}
			}
			if(bmp == null){
				return RESULT_FAIL;
			}

			//=========================
			//twitterに投稿
			//=========================
			if(this.isTwitter == true){
				// Unlike the text path, the status goes separately to the Twitter upload, and only
				// extra text and hash tag make up the note.
				String notetext = (param[2] != null) ? " " + param[2] : "";
				if (this.twitterHashTag != null && this.twitterHashTag.length() > 0) {
					notetext = notetext + context.getString(R.string.rocketbox_share_additional_text) + " " + this.twitterHashTag;
				}
				if(!TwitterManager.updateStatusWithMedia(context, item.id + ".jpg", status, notetext)){
					result = RESULT_FAIL_TWITTER;
				}
			}
			//=========================
			//facebookに投稿
			//=========================
			if(isFacebook){
				Bundle params = new Bundle();
				params.putString("message", status);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The decoded bitmap is encoded again as full-quality JPEG for the upload body.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				params.putByteArray("source", baos.toByteArray());

				try {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					if (accessToken != null) {
						GraphRequest request = new GraphRequest(accessToken, "me/photos", params, HttpMethod.POST, callback);
						if (request.executeAndWait().getError() != null) result += RESULT_FAIL_FACEBOOK;
					}
				} catch (Exception e) {
					result += RESULT_FAIL_FACEBOOK;
				}
			}
        
          //weibo投稿
          if(isWeibo){
              WeiboParameters bundle = new WeiboParameters();
              bundle.add(KEY_SOURCE, Weibo.getAppKey());
              String token = weibo.getAccessToken().getToken();
              bundle.add(KEY_TOKEN, token);

              //テキスト生成
              status += context.getString(R.string.rocketbox_share_additional_text);
              bundle.add(KEY_STATUS, status);

              // Weibo gets the file path rather than bytes; it is built from the same private
              // directory and name that openFileInput used.
              String imgFilePath = context.getFilesDir().getPath()+"/"+item.id + ".jpg";
			  bundle.add(KEY_PIC, imgFilePath);
              
              //API実行
              try{
                  String url = context.getString(R.string.weibo_upload_url);
                  String response = weibo.request(context, url, bundle, "POST", weibo.getAccessToken());
                  JSONObject json = new JSONObject(response);
                  json.getString("id");
              }catch(Exception e){
				  Log.e("WeiboUpload",e.toString());
				  result += RESULT_FAIL_WEIBO;
              }
            }

			//各状況を書き込み
			item.isWeibo = isWeibo;
			// The item's service flags are saved whatever the posts returned, so a failed post is
			// still recorded as selected.
			item.isTwitter = this.isTwitter;  
			item.isFacebook = isFacebook;
			SQLiteDatabaseManager.updateKokocamera(context, item);

			return result;
		}
	}
	
	//facebook callback
	GraphRequest.Callback callback = new GraphRequest.Callback() {
		@Override
		public void onCompleted(GraphResponse response) {
			// Only logs; success and failure are decided from the response that executeAndWait
			// returns.
			if (response.getError() != null) {
				Log.d("------------------", response.toString());
			}
			if (response != null) {
				Log.d("------------------", response.toString());
			}
		}
	};


	@Override
	protected void onPostExecute(Integer result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		String msg;
		// Only the exact single-service codes get their own message; any combined total shows the
		// generic one.
		if (result == RESULT_SUCCESS) {
			msg = context.getString(R.string.share_success);
		} else if (result == RESULT_FAIL_TWITTER) {
			msg = context.getString(R.string.share_fail_twitter);
		} else if (result == RESULT_FAIL_FACEBOOK) {
			msg = context.getString(R.string.share_fail_facebook);
		} else if (result == RESULT_FAIL_WEIBO) {
			msg = context.getString(R.string.share_fail_weibo);
		}else {
			msg = context.getString(R.string.share_fail);
		}

		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		// The activity is closed after every share attempt, successful or not, as long as it still
		// exists.
		if (activity.get() != null)
			activity.get().finish();
	}
}
