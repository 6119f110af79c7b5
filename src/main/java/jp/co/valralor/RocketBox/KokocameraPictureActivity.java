/*
 * Shows one stored photo full size and offers detail, share and delete actions for it. The
 * KokocameraItem arrives serialized in the "data" extra, and its id names both the file "<id>.jpg"
 * and the database row. Detail and share start request tasks that are given this activity, and the
 * two doAction methods open the next screen. Deleting, or receiving RESULT_OK in onActivityResult,
 * ends this activity with RESULT_OK.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

public class KokocameraPictureActivity extends Activity {
	private KokocameraItem data;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.kokocamera_picture);

		ImageView picture = (ImageView)findViewById(R.id.picture);
        data = (KokocameraItem) getIntent().getSerializableExtra("data");
		final String fileName = data.id + ".jpg";
		
		FileInputStream fis = null;
		try {
			fis = openFileInput(fileName);
			byte[] bytes = new byte[fis.available()];
			// Any failure opening or decoding the file is ignored and leaves the ImageView without
			// a picture.
			fis.read(bytes);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			picture.setImageBitmap(bitmap);
		} catch(Exception e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {}
		}
		
		final Button btnDetail = (Button)this.findViewById(R.id.btnDetail);
		// An alpha of 192 out of 255 leaves the button background about three-quarters opaque.
		btnDetail.getBackground().setAlpha(192);
		btnDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int contentId = data.id;
				// For id 42 the detail URL resource gets "?media_key=" plus the media key resource
				// and "&content_id=42" appended.
				String url = getString(R.string.rocketbox_content_detail_url) + "?media_key=" + getString(R.string.rocketbox_media_key) + "&content_id=" + String.valueOf(contentId);
				if (url != null) {
					new DetailRequestTask(KokocameraPictureActivity.this).execute(url);
				}
			}
		});
		
		final Button btnShare = (Button)this.findViewById(R.id.btnShare);
		btnShare.getBackground().setAlpha(192);
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// generalサイトURLの設定が有る場合
				if (getString(R.string.rocketbox_general_site_url) != null && getString(R.string.rocketbox_general_site_url).length() > 0) {
					// For id 42 this is the general site URL followed by
					// content/show-details/id/42, which BitlyRequestTask receives.
					String url = getString(R.string.rocketbox_general_site_url) + "content/show-details/id/" + String.valueOf(data.id);
					new BitlyRequestTask(KokocameraPictureActivity.this).execute(url);
				// 設定無しの場合
				} else {
					Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
					 intent.putExtra("data", data);
					 intent.putExtra("id", data.id);
					 startActivity(intent);
				}
			}
		});

		final Button btnDelete = (Button)this.findViewById(R.id.btnDelete);
		btnDelete.getBackground().setAlpha(192);
		// One builder serves every click; each click sets its message and both buttons again
		// before showing it.
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.setMessage(getString(R.string.kokocamera_delete_alert_message));
				alertDialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The database row is removed first, then the photo file in the files
						// directory, and RESULT_OK then reports the deletion to the caller.
						SQLiteDatabaseManager.deleteKokocamera(getApplicationContext(), data.id);
						File f = new File(getFilesDir().toString() + "/" + fileName);
						if (f.exists()) {
							f.delete();
						}
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
				alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alertDialog.create();
				alertDialog.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// data is set in onCreate, which always runs before onResume, so the id is available here.
		TrackerManager.trackingPagePhoto_preview(this.data.id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is acted on: the returned id is passed up unchanged and this activity
		// closes, so any other result leaves it open.
		if ( resultCode == Activity.RESULT_OK ) {
			int id = data.getExtras().getInt("id");

			Intent intent = new Intent();
			intent.putExtra("id", id);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Opens ShareActivity with the item, its id and title, plus the short and full URLs.
	 */
	public void doAction(String shortUrl, String url) {
		Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
		 intent.putExtra("title", data.title);
		 intent.putExtra("data", data);
		 intent.putExtra("id", data.id);
		 intent.putExtra("shortUrl", shortUrl);
		 intent.putExtra("url", url);
		 startActivity(intent);
	}

	public void doAction(BoxItem data) {
		// A null item opens nothing.
		if (data == null) {
			return;
		}
		
		Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
		intent.putExtra("data", data);
		
		// 無条件でナビゲーション非表示
		intent.putExtra("hiddenNavigation", true);
		
		startActivity(intent);
	}

	
}
