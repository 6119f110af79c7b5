/*
 * Shows the offline caches of one selected category, each with its saved or update status and a
 * per-row download or delete button, plus one header button that either downloads every missing or
 * outdated cache or deletes them all. At start, when a network is connected, an update check runs
 * behind a loading dialog. Task listeners replace mCaches and post to m_UpdateHandler, which
 * relabels the header button and refreshes the adapter. A bulk download walks mCaches by
 * mDownloadIndex, running one ContentDownloadTask at a time. Each success starts the next through
 * allDownloadProcess until it returns false.
 */
package jp.co.valralor.RocketBox;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.co.valralor.RocketBox.offlinecache.OfflineCache;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheActivityExtra;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheArrayList;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheDeleteTask;
import jp.co.valralor.RocketBox.offlinecache.OfflineCacheUpdateCheckTask;

public class OfflineCacheList extends Activity {

	/**
	 * Menu.NONE is 0, so the header menu item has id 0, and onOptionsItemSelected matches on the
	 * same constant.
	 */
	private static final int MENU_RIGHT_BUTTON = Menu.NONE;

	/**
	 * Records which action the header button performs. updateMenuButtonStatus sets it and
	 * rightButtonProcess branches on it.
	 */
	private enum RIGHT_BUTTON_STATUS {
		RBS_ALL_DOWNLOAD,
		RBS_ALL_DELETE
	}

	private OfflineCacheActivityExtra mOfflineCache = null;
	private OfflineCacheArrayList mCaches = null;

	private CacheAdapter mCacheAdapter = null;

	/**
	 * Shared by two flows: the cache being fetched in a bulk download, and the cache chosen for
	 * deletion, which the confirm dialog reads later.
	 */
	private OfflineCache mTargetCache = null;

	private ProgressDialog mProgressDialog = null;

	private RIGHT_BUTTON_STATUS mRightMenuButtonStatus = RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD;
	private MenuItem mRightMenuButton = null;
	private Button mRightButton = null;

	private OfflineCacheDeleteTask mDeleteTask = null;

	private ContentDownloadTask mContentDownloadTask = null;
	private OfflineCacheUpdateCheckTask mCacheCheckTask = null;

	/**
	 * Position in mCaches of the next cache a bulk run considers. mDownloadedCount counts this
	 * run's successes and picks the failure message.
	 */
	private int mDownloadIndex = 0;
	private int mDownloadedCount = 0;
	private Long mDownloadSize = 0l;
	private Long mDownloadedSize = 0l;
	/**
	 * False until the first progress callback of a bulk run creates the horizontal progress
	 * dialog.
	 */
	private boolean mIsInitSize = false;
	/**
	 * Set only by an update check that ended without error; while it is true, rightButtonProcess
	 * skips re-checking. mInitUpdateCheckEnded becomes true after the first check, or at start
	 * when offline, so later check completions start a download.
	 */
	private boolean mUpdateCheckEnded = false;
	private boolean mInitUpdateCheckEnded = false;
	
	private ContentDownloadTask.ContentDownloadTaskListenerInterface mAllContentDownloadTaskListener
			= new ContentDownloadTask.ContentDownloadTaskListenerInterface() {
		@Override
		public void onRequestComplete(ContentDownloadTask requestTask, boolean isError) {
			// Any error stops the whole run. With no successes the message is "failed", otherwise
			// "suspended", since earlier caches are already stored.
			if (isError) {
				if (mDownloadedCount == 0) {
					Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(OfflineCacheList.this, R.string.download_suspended, Toast.LENGTH_SHORT).show();
				}
				mProgressDialog.dismiss();
				mProgressDialog = null;
				return ;
			}

			// Moves past the finished cache and clears its update flag, so the next
			// allDownloadProcess call and the row display treat it as current.
			mDownloadIndex++;
			mDownloadedCount++;
			mTargetCache.setIsUpdate(false);

			m_UpdateHandler.sendEmptyMessage(0);

			// A false result means no remaining cache needs downloading, which ends the run.
			if (allDownloadProcess() == false) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		
		@Override
		public void onProgress(ContentDownloadTask requestTask, long downloadSize, long length) {
			// The first callback replaces the indeterminate dialog from rightButtonProcess with a
			// horizontal bar whose maximum is mDownloadSize truncated to int. Cancelling this bar
			// cancels the running download task.
			if (mIsInitSize == false) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				
				mProgressDialog = new ProgressDialog(OfflineCacheList.this);
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(mDownloadSize.intValue());
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mContentDownloadTask.cancel(true);
					}
				});
				mProgressDialog.show();
				
				mIsInitSize = true;
			}
				
			// Each reported downloadSize is added, so the bar shows bytes across every cache in
			// the run. For example, if 1,200,000 bytes came from one cache and 300,000 from the
			// next, the bar sits at 1,500,000.
			mDownloadedSize += downloadSize;
			
			mProgressDialog.setProgress(mDownloadedSize.intValue());
		}
	};

	private OfflineCacheUpdateCheckTask.OfflineCacheUpdateCheckTaskListenerInterface mOfflineCacheUpdateCheckListener
			= new OfflineCacheUpdateCheckTask.OfflineCacheUpdateCheckTaskListenerInterface() {
		
		@Override
		public void onTaskComplete(OfflineCacheUpdateCheckTask requestTask, boolean isError) {
			// The branch depends on mInitUpdateCheckEnded. The first check, started from onCreate,
			// only records success and closes the loading dialog. Any later check was started by
			// rightButtonProcess, so on success it goes on to the download.
			mCaches = requestTask.getCaches();

			m_UpdateHandler.sendEmptyMessage(0);

			if (mInitUpdateCheckEnded == true) {
				if (isError != true) {
					// The total is recomputed because the check may have flagged caches
					// differently than when rightButtonProcess first read the size.
					mDownloadSize = mCaches.getDownloadSize(OfflineCacheList.this);
					allDownloadProcess();
				}
				else {
					Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			}
			else {
				mInitUpdateCheckEnded = true;
				
				if (isError != true) {
					mUpdateCheckEnded = true;
				}
				
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}

		// Refreshes the list as each cache's check result arrives, not only at the end.
		@Override
		public void onCacheCheckComplete(OfflineCacheUpdateCheckTask requestTask, OfflineCache cache) {
			mCaches = requestTask.getCaches();
			m_UpdateHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * The handler is built during activity construction, so its messages run on that thread's
	 * looper. Listeners post here instead of touching views directly.
	 */
	private Handler m_UpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			updateMenuButtonStatus();

			mCacheAdapter.updateCaches(mCaches);
		}
	};
	
	private View.OnClickListener mDownloadEventListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// ネットワークチェック
			if (isNetworkConnection() == false) {
				Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
				return ;
			}
			// getView stores the row's OfflineCache as the button's tag.
			final OfflineCache cache = (OfflineCache) view.getTag();

			TrackerManager.trackingOfflineCacheContentsDownload(mOfflineCache.getSelectedCategoryId(), cache.getId());

			// A single download uses DOWNLOAD_ONE with no dialog and no progress handling. Only
			// success clears the update flag and refreshes the list; a failure shows nothing.
			new ContentDownloadTask(ContentDownloadTask.DOWNLOAD_MODE.DOWNLOAD_ONE,
									   OfflineCacheList.this,
									   Uri.parse(cache.getLocalPath(OfflineCacheList.this)),
									   new ContentDownloadTask.ContentDownloadTaskListenerInterface() {
				@Override
				public void onRequestComplete(ContentDownloadTask requestTask, boolean isError) {
					if (isError != true) {
						cache.setIsUpdate(false);
						m_UpdateHandler.sendEmptyMessage(0);
					}
				}

				@Override
				public void onProgress(ContentDownloadTask requestTask, long downloadSize, long length) {
				}
			}).execute();
		}
	};

	private View.OnClickListener mDeleteEventListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			OfflineCache cache = (OfflineCache) view.getTag();
			mTargetCache = cache;

			new AlertDialog.Builder(OfflineCacheList.this)
			    .setMessage(R.string.delete_selected_content_alert_message)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			        @Override
			        public void onClick(DialogInterface dialog, int which) {

						TrackerManager.trackingOfflineCacheContentsDelete(mOfflineCache.getSelectedCategoryId(), mTargetCache.getId());
						mDeleteTask = new OfflineCacheDeleteTask();
						// The delete task takes a list, so the one cache is wrapped in a
						// one-element list.
						OfflineCacheArrayList caches = new OfflineCacheArrayList();

						caches.add(mTargetCache);
						mDeleteTask.start(OfflineCacheList.this, caches, mOfflineCacheDeleteListener);

						mProgressDialog = new ProgressDialog(OfflineCacheList.this);
						mProgressDialog.setMessage(getString(R.string.cache_processed));
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
							public void onCancel(DialogInterface dialog) {
								mDeleteTask.cancel(true);
							}
						});
						mProgressDialog.show();
			        }
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
		}
	};

	private OfflineCacheDeleteTask.OfflineCacheDeleteTaskListenerInterface mOfflineCacheDeleteListener
			= new OfflineCacheDeleteTask.OfflineCacheDeleteTaskListenerInterface() {
		@Override
		public void onTaskComplete(OfflineCacheDeleteTask requestTask, boolean isError) {
			// The refresh and the dialog dismissal happen whether or not isError is set.
			m_UpdateHandler.sendEmptyMessage(0);

			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		@Override
		public void onCacheDeleteComplete(OfflineCacheDeleteTask requestTask, OfflineCache cache) {
			m_UpdateHandler.sendEmptyMessage(0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Before Honeycomb there is no action bar, so a custom title is requested before
		// setContentView and filled in after it. Newer versions use the action bar with up
		// navigation, and the header button comes from the options menu instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			
			this.requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		}
		else {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		setContentView(R.layout.offlinecache_list);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title );
			LinearLayout titleLayout = (LinearLayout)findViewById(R.id.title);
			TitleRightLayout rightLayout = new TitleRightLayout(this);
			
			titleLayout.addView(rightLayout);

			// The reference is kept in mRightButton so updateMenuButtonStatus can relabel this
			// title button.
			Button rightButton= (Button) rightLayout.addButton(getString(R.string.all_download), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rightButtonProcess();
				}
			}).findViewWithTag("TAG_BUTTON");
			mRightButton = rightButton;
		}

		mOfflineCache = (OfflineCacheActivityExtra)getIntent().getSerializableExtra("offlinecache");

		TextView subTitleText = (TextView) findViewById(R.id.subTitleText);
		subTitleText.setText(mOfflineCache.getSelectedCategoryName());

		mCaches = mOfflineCache.getSelectedCaches();
		// Download sizes and update flags are cleared so the rows show only local state until an
		// update check fills them in.
		for (OfflineCache cache : mCaches) {
			cache.setDownloadSize(0l);
			cache.setIsUpdate(false);
		}
		mCacheAdapter = new CacheAdapter(mCaches);

		ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mCacheAdapter);

		// Online, the screen waits behind a loading dialog for the first update check; cancelling
		// it cancels the check and closes the activity. Offline, the initial check is marked done,
		// so the next completed check is treated as a pre-download check.
		if (isNetworkConnection() == true) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
				public void onCancel(DialogInterface dialog) {
					if (mCacheCheckTask != null) {
						mCacheCheckTask.cancel(true);
					}
					finish();
				}
			});
			mProgressDialog.show();
			
			mCacheCheckTask = new OfflineCacheUpdateCheckTask();
			mCacheCheckTask.start(OfflineCacheList.this, mOfflineCache.getSelectedCaches(), mOfflineCacheUpdateCheckListener);
		}
		else {
			mInitUpdateCheckEnded = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackerManager.trackingOfflineCacheContentsList(mOfflineCache.getSelectedCategoryId());
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only from Honeycomb on is the header button an always-shown menu item.
		// updateMenuButtonStatus gives it its label right away.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mRightMenuButton = menu.add(Menu.NONE, MENU_RIGHT_BUTTON, Menu.NONE, "");
			mRightMenuButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			updateMenuButtonStatus();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case MENU_RIGHT_BUTTON:
			rightButtonProcess();
			break;
		// home is the action-bar up arrow enabled in onCreate.
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	/**
	 * In download mode the run counters are reset. If no update check has succeeded yet, a new
	 * check runs and its completion starts the download; otherwise the download starts at once.
	 * The loading dialog is created afterwards, and onProgress replaces it once bytes arrive. In
	 * delete mode, after confirmation, a single task deletes every cache in mCaches.
	 */
	private void rightButtonProcess() {
		if (mRightMenuButtonStatus == RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD) {
			if (isNetworkConnection() == false) {
				Toast.makeText(OfflineCacheList.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
				return ;
			}

			TrackerManager.trackingOfflineCacheContentsAllDownload(mOfflineCache.getSelectedCategoryId());
			
			mDownloadIndex = 0;
			mDownloadedCount = 0;
			mIsInitSize = false;
			// This first total uses the current flags; onTaskComplete recomputes it after a
			// re-check.
			mDownloadSize = mCaches.getDownloadSize(OfflineCacheList.this);
			mDownloadedSize = 0l;

			if (mUpdateCheckEnded == false) {
				mCacheCheckTask = new OfflineCacheUpdateCheckTask();
				mCacheCheckTask.start(OfflineCacheList.this, mOfflineCache.getSelectedCaches(), mOfflineCacheUpdateCheckListener);
			}
			else {
				allDownloadProcess();
			}

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mContentDownloadTask != null) {
						mContentDownloadTask.cancel(true);
					}
					if (mCacheCheckTask != null) {
						mCacheCheckTask.cancel(true);
					}
				}
			});
			mProgressDialog.show();
		}
		else {
			new AlertDialog.Builder(OfflineCacheList.this)
			    .setMessage(R.string.all_cache_delete_alert_message)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			        @Override
			        public void onClick(DialogInterface dialog, int which) {

						TrackerManager.trackingOfflineCacheContentsAllDelete(mOfflineCache.getSelectedCategoryId());
			        	mDeleteTask = new OfflineCacheDeleteTask();
						mDeleteTask.start(OfflineCacheList.this, mCaches, mOfflineCacheDeleteListener);

						mProgressDialog = new ProgressDialog(OfflineCacheList.this);
						mProgressDialog.setMessage(getString(R.string.cache_processed));
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
							public void onCancel(DialogInterface dialog) {
								mDeleteTask.cancel(true);
							}
						});
						mProgressDialog.show();
			        }
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
		}
	}

	/**
	 * The status becomes ALL_DELETE unless some cache is flagged for update or lacks its save
	 * directory; an empty list therefore yields ALL_DELETE. Each button is null-checked because
	 * only one exists for a given API level, and the menu item may not be created yet.
	 */
	private void updateMenuButtonStatus() {
		mRightMenuButtonStatus = RIGHT_BUTTON_STATUS.RBS_ALL_DELETE;
		for (OfflineCache checkCache : mCaches) {
			if (checkCache.getIsUpdate() == true || checkCache.getSaveDirectory(this).exists() != true) {
				mRightMenuButtonStatus = RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD;
				break;
			}
		}
		if (mRightMenuButtonStatus == RIGHT_BUTTON_STATUS.RBS_ALL_DOWNLOAD) {
			if(mRightMenuButton != null) {
				mRightMenuButton.setTitle(R.string.all_download);
			}
			
			if(mRightButton != null) {
				mRightButton.setText(R.string.all_download);
			}
		}
		else {
			if(mRightMenuButton != null) {
				mRightMenuButton.setTitle(R.string.all_delete);
			}

			if(mRightButton != null) {
				mRightButton.setText(R.string.all_delete);
			}
		}
		
	}

	/**
	 * Returns false once mDownloadIndex reaches the end. Otherwise it skips caches that are
	 * unflagged and already saved, starts a DOWNLOAD_ALL task for the first that needs work, and
	 * returns true. Example with [A saved, B flagged, C missing] from index 0: A is skipped and B
	 * downloads; B's completion sets index 2 and C downloads; C's completion sets index 3, and the
	 * next call returns false.
	 */
	private boolean allDownloadProcess() {
		int cacheSize = mCaches.size();

		if (mDownloadIndex >= cacheSize) {
			return false;
		}

		mTargetCache = mCaches.get(mDownloadIndex);
		File cacheFile = mTargetCache.getSaveDirectory(this);
		if (mTargetCache.getIsUpdate() != true && cacheFile.exists() == true) {
			// The loop re-tests the cache at the current index, so the first pass repeats the
			// check above and then keeps advancing while caches are current.
			while (mDownloadIndex < cacheSize) {
				mTargetCache = mCaches.get(mDownloadIndex);
				File checkCacheFile = mTargetCache.getSaveDirectory(this);
				if (mTargetCache.getIsUpdate() != true && checkCacheFile.exists() == true) {
					mDownloadIndex++;
				}
				else {
					break;
				}
			}

			// Reached when every remaining cache was already current.
			if (mDownloadIndex == cacheSize) {
				return false;
			}
		}

		mContentDownloadTask = new ContentDownloadTask(
													  ContentDownloadTask.DOWNLOAD_MODE.DOWNLOAD_ALL,
													  OfflineCacheList.this,
													  Uri.parse(mTargetCache.getLocalPath(this)),
													  mAllContentDownloadTaskListener);
		mContentDownloadTask.execute();

		return true;
	}

	private boolean isNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, so that case counts as
		// offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected() == true) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps its own list reference, which updateCaches replaces. Item ids are simply the
	 * positions.
	 */
	private class CacheAdapter extends BaseAdapter {
		private OfflineCacheArrayList mCaches = null;

		public CacheAdapter(OfflineCacheArrayList caches) {
			mCaches = caches;
		}

		public void updateCaches(OfflineCacheArrayList caches) {
			mCaches = caches;
			notifyDataSetChanged();
		}

	    @Override
	    public int getCount() {
	    	return mCaches.size();
	    }
	
	    @Override
	    public Object getItem(int position) {
	        return mCaches.get(position);
	    }
	
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View row = convertView;
	 		// Reuses a recycled row when one is given and inflates a new one only otherwise.
	 		if (null == row) {
	 			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 			row = inflater.inflate(R.layout.offlinecache_row, null);
	 		}
	 		
	 		OfflineCache cache = mCaches.get(position);
	 		boolean isDownloaded = false;
	 		
	 		File saveDirectory = cache.getSaveDirectory(OfflineCacheList.this);
	 		
	 		TextView cacheName = (TextView) row.findViewById(R.id.cacheName);
	 		cacheName.setText(cache.getName());
	 		
	 		TextView statusText = (TextView) row.findViewById(R.id.statusText);
			// Three states. Saved and flagged shows the server size in red. Saved and current
			// shows the size on disk and gets a delete button. Not saved shows the server size if
			// known. Bytes are divided by 1,000,000, so 2,500,000 bytes shows as "2.50MB".
			if (saveDirectory.exists() == true) {
				if (cache.getIsUpdate() == true) {
					statusText.setText(String.format("%.2f", ((double)cache.getDownloadSize() / 1000000)) + "MB / " + getString(R.string.update_available));
					statusText.setTextColor(0xFFFF0000);
				}
				else {
					isDownloaded = true;
					statusText.setText(String.format("%.2f", ((double)cache.getSaveDirectorySize(OfflineCacheList.this) / 1000000)) + "MB / " + getString(R.string.downloaded));
					statusText.setTextColor(0xFF000000);
				}
			}
			else {
				Long downloadSize = cache.getDownloadSize();
				// The size stays zero after onCreate's reset until an update check sets it, so no
				// size is shown then.
				if (downloadSize == 0) {
					statusText.setText(R.string.non_downloaded);
				}
				else {
					statusText.setText(String.format("%.2f", ((double)downloadSize / 1000000)) + "MB / " + getString(R.string.non_downloaded));
				}
				statusText.setTextColor(0xFF000000);
			}
			
			Button button = (Button) row.findViewById(R.id.button);
			// The tag lets the shared listeners find the cache. The listener is reassigned on
			// every bind because recycled rows may have had the other action.
			button.setTag(cache);
			if (isDownloaded != true) {
				button.setText(R.string.download);
				button.setOnClickListener(mDownloadEventListener);
			}
			else {
				button.setText(R.string.delete);
				button.setOnClickListener(mDeleteEventListener);
			}

	 		return row;
	     }

	}

}
