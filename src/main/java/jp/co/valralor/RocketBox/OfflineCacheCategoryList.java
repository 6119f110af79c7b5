/*
 * Lists the offline-cache categories carried in the launching intent's "offlinecache" extra and
 * opens OfflineCacheList for the tapped one, passing the same extra object on with the selection
 * recorded in it. A delete-all action appears as a custom title-bar button below Honeycomb and as
 * an action-bar item from Honeycomb on, and both call deleteAllCache. That method shows a
 * confirmation dialog giving the combined size of the internal and external preload folders, and
 * on OK it starts CacheDeleteTask.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.valralor.RocketBox.offlinecache.OfflineCacheActivityExtra;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheCategoryArrayList;

/**
 * プリロードカテゴリー選択画面
 */
public class OfflineCacheCategoryList extends Activity {
	/** delete cache button item id */
	private static final int MENU_DELETE_BUTTON = 0;

	/**
	 * Set in onCreate from the intent extra and later changed and forwarded by the category click
	 * listener, so onCreate must run before any click.
	 */
	private OfflineCacheActivityExtra mOfflineCache = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// requestWindowFeature only takes effect when called before setContentView, so the custom
		// title is requested here and filled in after the layout is set.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}else{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.offlinecache_category_list);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			//カスタムタイトル
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			
			//TitleLayoutの右側部分を拡張
			LinearLayout titlelayout = (LinearLayout)findViewById(R.id.title);
			TitleRightLayout rightlayout = new TitleRightLayout(this);
			titlelayout.addView(rightlayout);
			
			//ボタンを追加
			rightlayout.addButton(getString(R.string.all_delete), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteAllCache();
				}
			});
		}

		TextView subtitle = (TextView) findViewById(R.id.subTitleText);
		subtitle.setText(R.string.offlinecache);

		//OfflineCacheCategoryArrayListを取得
		Intent intent = getIntent();
		OfflineCacheActivityExtra offlineCache = (OfflineCacheActivityExtra)intent.getSerializableExtra("offlinecache");
		mOfflineCache = offlineCache;
		
		//タイトルリストを作成
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.offlinecache_category_row, R.id.categoryName);
		
		//ListViewを取得
		ListView listView = (ListView)findViewById(R.id.listView);
		
		//リストにカテゴリー名を追加
		OfflineCacheCategoryArrayList categories = offlineCache.getCategories();
		int size = categories.size();
		// Rows are added in the same order as the categories, so a row's position is also its
		// category index.
		for (int i = 0; i < size; i++) {
			String categoryname = categories.get(i).getName();
			adapter.add(categoryname);
		}
		
		//リスト選択リスナーを追加
		listView.setOnItemClickListener(mCategoryClickListener);
		
		//リストにアダプターを追加
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TrackerManager.trackingOfflineCacheCategoryList();
	}

	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Only added from Honeycomb on, where it replaces the title-bar button that older
			// versions get in onCreate.
			MenuItem mi = menu.add(0, MENU_DELETE_BUTTON, 0, R.string.all_delete);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
			//ボタン
			case MENU_DELETE_BUTTON:
				deleteAllCache();
				break;
			// The home arrow enabled in onCreate closes this screen; true is returned for every
			// item, handled or not.
			case android.R.id.home:
				finish();
			default:
				break;
		}
		return true;
	}

	
	/** カテゴリー選択リスナー */
	private AdapterView.OnItemClickListener mCategoryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			//id: 何行目がクリックされたか
			
			//カテゴリーを選択し保存
			mOfflineCache.setSelectedCategory((int)id);
			
			//選択されたカテゴリーと共にリストに移動
			Intent intent;
			intent = new Intent(getApplicationContext(), OfflineCacheList.class);
			intent.putExtra("offlinecache", mOfflineCache);
			startActivity(intent);
		}
	};
	
	private void deleteAllCache(){
		String capacityLabel = String.format(
				"\n\n%s: %s",
				getString(R.string.cache_capacity),
				formatDirSize()
				);
		// The capacity goes on its own paragraph after the caution text, for example
		// "...\n\nCapacity: 1.50GB".
		String message = getString(R.string.cache_caution) + capacityLabel;
		new AlertDialog.Builder(OfflineCacheCategoryList.this)
			.setTitle(R.string.all_cache_delete)
			.setMessage(message)
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog , int which) {
						new CacheDeleteTask(OfflineCacheCategoryList.this).execute();
						TrackerManager.trackingPageSettingsClear_cache();
					}    
			})        
			.setNegativeButton(R.string.cancel, null)
			.create()
			.show();
	}
	
	/**
	 * キャッシュ容量を算出します。
	 * @return String: キャッシュ容量の文字列表記
	 */
	private String formatDirSize(){
		double size = 0;
		String result = null;
		File file = null;
		String preloadDirName = getString(R.string.preload);

		// External storage is only counted when it is mounted; the internal files folder is always
		// counted.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			// The preload name is joined by plain string concatenation, so any path separator has
			// to come from that string.
			file = new File(getExternalCacheDir().getPath() + preloadDirName);
			size += getDirSize(file);
			Log.d("external", String.valueOf(size));
		}

		file = new File(getFilesDir().getPath() + preloadDirName);
		size += getDirSize(file);

		if(size > 0){
			// Bytes become megabytes here, for example 5,242,880 bytes gives 5.00MB, and
			// 1,610,612,736 bytes gives 1536 MB, which then prints as 1.50GB.
			size = size / 1048576; // B to MB
			if(size >= 1024){ // over 1GB
				result = String.format("%.2fGB", size / 1024);
			} else {
				result = String.format("%.2fMB", size);
			}
		} else {
			// A total of zero, including when neither folder exists, is shown as "0MB" rather than
			// "0.00MB".
			result = "0MB";
		}
		
		return result;
	}

	/**
	 * fileの容量を算出して返します。
	 * file自身がdirの場合、配下のファイル容量を合算した値を返します。
	 * 
	 * @param file  容量を算出したいfile
	 * @return long  byteで帰ってくるのでdouble変換が必要 
	 */
	private long getDirSize(File file){
		long size = 0;
		
		// A missing path adds nothing, so absent preload folders count as zero bytes.
		if(!file.exists()) return size;
		if(file.isDirectory()) {
			File[] sublist = file.listFiles();
			for(int i = 0; i < sublist.length; i++){
				// Recurses into each entry, so files in nested folders at any depth are added to
				// the total.
				size += getDirSize(sublist[i]);
			}
		} else {
			size += file.length();
		}
		
		return size;
	}
}
