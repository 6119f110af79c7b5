/*
 * Downloads a zipped content bundle for a URI, unpacks it into a per-language cache directory on
 * external or internal storage, and then shows it in a WebView, WebActivity or VideoActivity, or
 * reports to a listener. onPreExecute turns the URI into a content directory and a preference
 * name, picks a save directory and shows a dialog. doInBackground runs a loop over the mode field:
 * network check, Last-Modified comparison by HEAD, free-space check, cache pruning, then download
 * to a temporary zip and unzip. The loop stops when result turns true, errorMessage is set or the
 * task is cancelled. The capacity dialog's buttons change mode from the screen thread while the
 * loop spins in MODE_PAUSE, which is why mode is volatile. onPostExecute displays or reports the
 * result, and on failure after the download step deletes the partly written directory.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.EventListener;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 非同期でコンテンツダウンロードをするクラス
 *
 */
public class ContentDownloadTask extends AsyncTask<Void, Integer, Boolean> {

	//================================================================================
	// 定数
	//================================================================================

	/** 定数：タイムアウト値 */
	private static final int TIMEOUT = 60000;
	/** 定数：単位変換用(1024) */
	private static final float NEXTUNIT = 1024.0f;
	/** 定数：LastModified比較用フィールド */
	private static final String HEADER_LAST_MODIFIED = "Last-Modified";
	/** 定数：Index出力ファイルフォーマット */
	private static final String HTM = "htm";
	/** 定数：Index出力ファイルフォーマット */
	private static final String HTML = "html";
	/** 定数：Video出力ファイルフォーマット */
	private static final String M4V = "m4v";
	/** 定数：Video出力ファイルフォーマット */
	private static final String MP4 = "mp4";
	/** 定数：Audio出力ファイルフォーマット */
	private static final String M4A = "m4a";
	/** 定数：Audio出力ファイルフォーマット */
	private static final String MP3 = "mp3";

	/** 定数：ネットワークチェックステップ */
	private static final int MODE_NETWORK_CHECK = 0;
	/** 定数：キャッシュチェックステップ */
	private static final int MODE_CACHE_CHECK = 1;
	/** 定数：ストレージキャパシティチェックステップ(SDCard) */
	private static final int MODE_STORAGE_CHECK = 2;
	/** 定数：キャッシュ削除ステップ */
	private static final int MODE_CACHE_CLEAR = 3;
	/** 定数：ダウンロード実行ステップ */
	private static final int MODE_DOWNLOAD = 4;
	/** 定数:実行一時停止 */
	private static final int MODE_PAUSE = -1;

	/** 定数：キャッシュチェックステップ(キャッシュ無し) */
	private static final int OLD_CACHE_NOT = 0;
	/** 定数：キャッシュチェックステップ(外部キャッシュ) */
	private static final int OLD_CACHE_EXTERNAL = 1;
	/** 定数：キャッシュチェックステップ(内部キャッシュ) */
	private static final int OLD_CACHE_INTERNAL = 2;

	/** 定数：ダイアログ表示進捗(初期) */
	private static final int DIALOG_MODE_NORMAL = 0;
	/** 定数：ダイアログ表示進捗(キャッシュ削除) */
	private static final int DIALOG_MODE_CLEAR = 1;
	/** 定数：ダイアログ表示進捗(ダウンロード) */
	private static final int DIALOG_MODE_DOWNLOAD = 2;
	/** 定数：ダイアログ表示進捗(キャッシュ削除処理) */
	private static final int DIALOG_MODE_DELETE = 3;
	/** 定数：ダイアログ表示進捗(ダウンロード進捗の更新) */
	private static final int DIALOG_MODE_UPDATE = 4;

	//================================================================================
	// 列挙
	//================================================================================

	/**
	 * 列挙：ダウンロードモード
	 *
	 */
	public enum DOWNLOAD_MODE {
		/** ダウンロード：通常時 */
		DOWNLOAD_NORMAL,
		/** ダウンロード：個別ダウンロード */
		DOWNLOAD_ONE,
		/** ダウンロード：全ダウンロード */
		DOWNLOAD_ALL,
	};

	//================================================================================
	// フィールド
	//================================================================================

	/** フィールド：ダウンロードモード */
	private DOWNLOAD_MODE mDownloadMode = DOWNLOAD_MODE.DOWNLOAD_NORMAL;
	/** フィールド：Webviewオブジェクト */
	private WebView webView;
	/** フィールド：オリジナルのUri */
	private Uri uri;
	/** フィールド：コンテンツのディレクトリパス */
	private String contentDir;
	/** フィールド：準備完了しているコンテンツか(true:表示許可, false:ローカルファイルに存在しない) */
	private boolean result;
	/** フィールド：Uriがディレクトリを指しているか(true:ディレクトリ, false:ファイル)*/
	private boolean isDirectory;
	/** フィールド：キャッシュの保存場所(true:外部キャッシュ, false:内部キャッシュ)*/
	private boolean isExternal;
	/** フィールド：キャッシュの保存先(内部キャッシュ:ディレクトリ, 外部キャッシュ:ディレクトリ) */
	private String dirName;
	/** フィールド：キャッシュの保存先(ディレクトリ) */
	private File dir;
	/** フィールド：キャッシュファイル(tmp) */
	private File dirTmp;
	/** フィールド：古いキャッシュがあったか(1:外部キャッシュ, 2:内部キャッシュ, 0：無し) */
	private int isOldCache;
	/** フィールド：アクセスするUriのパス */
	private File path;
	/** フィールド：キャッシュ情報を保存するPrefarencesファイル名 */
	private String preferenceName;
	/** フィールド：ダウンロード進捗用ProgressDialog */
	private ProgressDialog progressDialog;
	/** フィールド：エラーメッセージ表示用AlertDialog */
	private AlertDialog alertDialog;
	/** フィールド：WeakReference<Activity>*/
	private WeakReference<Activity> activity;
	/** フィールド：File offline capacity(byte)*/
	private Long mMaxSize;
	/** フィールド：HttpGetオブジェクト */
	private HttpGet get;
	/** フィールド：現在のロケール */
	private Locale locale;
	/** フィールド：コンテキスト */
	private Context context;
	/** フィールド：現在の処理ステップ */
	private volatile int mode;
	/** フィールド：エラーメッセージ保存 */
	private String errorMessage;
	/** インターフェース：ContentDownloadTaskListenerInterface */
	private ContentDownloadTaskListenerInterface mEventListner;


	/**
	 * コンストラクタ<br>
	 * 処理の開始を行う
	 *
	 * @param activity Activity
	 * @param webView WebView
	 * @param uri Uri
	 */
	public ContentDownloadTask(Activity activity, WebView webView, Uri uri) {
		// The dialogs are built from the weakly held activity, while context keeps a plain
		// reference to the same object for strings, preferences, services and intents.
		this.activity = new WeakReference<Activity>(activity);
		this.context = activity;
		this.webView = webView;
		this.uri = uri;
	}

	/**
	 * コンストラクタ<br>
	 * 処理の開始を行う
	 *
	 * @param mDownloadMode DOWNLOAD_MODE
	 * @param activity Activity
	 * @param uri Uri
	 * @param listner ContentDownloadTaskListenerInterface;
	 */
	public ContentDownloadTask(DOWNLOAD_MODE mDownloadMode, Activity activity,
			Uri uri, ContentDownloadTaskListenerInterface listner) {
		// With no WebView, onPostExecute reports to the listener instead of displaying anything;
		// DOWNLOAD_ALL also suppresses every dialog.
		this.mDownloadMode = mDownloadMode;
		this.mEventListner = listner;
		this.activity = new WeakReference<Activity>(activity);
		this.context = activity;
		this.webView = null;
		this.uri = uri;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// Each run starts at the network check with no result; doInBackground keeps looping until
		// result is true, errorMessage is set or the task is cancelled.
		mode = MODE_NETWORK_CHECK;
		result = false;

		// Uriのパース
		locale = Locale.getDefault();
		// uriParse keeps the path from the preload segment onward and strips the language suffix,
		// and getZipPathSegments keeps at most two segments; with the preload segment written as P
		// and language en, /a/P/book-en/index.html becomes /P/book/index.html and contentDir
		// becomes /P/book.
		uri = uriParse(uri);
		path = new File(uri.getPath());
		contentDir = getZipPathSegments(uri);

		// For contentDir /P/book and language en this gives _P_book-en, one preference file per
		// content and language that holds the stored Last-Modified value.
		preferenceName = contentDir.replace("/", "_") + "-" + locale.getLanguage();

		// フラグ類のの初期化
		errorMessage = null;
		isOldCache = OLD_CACHE_NOT;
		// Asking for external storage first; setSaveDir falls back to internal storage when
		// external storage is not mounted, and it needs locale and contentDir, so it must run
		// after them.
		isExternal = true;
		// SDカードを使うようにセット
		setSaveDir();
		// Uriがフォルダかファイルか調べる
		isDirectory = (path.getName().lastIndexOf(".") == -1);

		// プログレスダイログを表示
		if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL
				&& progressDialog == null) {
			progressDialog = new ProgressDialog(activity.get());
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... params) {

		// ダウンロードURL生成
		HttpResponse response = null;
		HttpEntity entity = null;
		InputStream inputStream = null;
		DefaultHttpClient httpClient = null;

		// The same zip URL serves the HEAD in MODE_CACHE_CHECK and every GET; for contentDir
		// /P/book it ends in /P/book.zip after the preload_url prefix.
		String stringUrl = context.getString(R.string.preload_url) + contentDir + ".zip";
		get = null;
		try {
			// Each pass runs the step named by mode, and a step advances by assigning a new mode;
			// MODE_PAUSE makes passes do nothing until a dialog button assigns another mode.
			while (!isCancelled() && errorMessage == null && !result) {
				if (isCancelled()) {
					break;
				}

				// Shuts down the client left by the previous step before the next step opens its own.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
					entity = null;
				}

				switch (mode) {
					// ネットワーク状態を確認
			        case MODE_NETWORK_CHECK:
			        	// ネットワークチェック

						ConnectivityManager mConnectivityManager = (ConnectivityManager) context
										.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

						// A connected network moves on to the cache check. Offline, an existing
						// copy in the current dir is shown as is, and only a missing copy becomes
						// the no_network error.
						if (mNetworkInfo != null
						      && (mNetworkInfo == null || mNetworkInfo.isConnected())) {
							mode = MODE_CACHE_CHECK;
						} else {
							if (dir.exists()) {
								result = true;
							} else {
								result = false;
								errorMessage = context.getString(R.string.no_network);
							}
						}
						break;
					// キャッシュデータのLastModified比較
			        case MODE_CACHE_CHECK:

			        	// Only headers are needed here; the entity is kept so the next pass or the
			        	// finally block can release it.
			        	httpClient = getThreadSafeClient();

						response = httpClient.execute(new HttpHead(stringUrl));
						entity = response.getEntity();
						Header lastModified = response.getFirstHeader(HEADER_LAST_MODIFIED);

						// A response without a Last-Modified header counts as a network error,
						// even if a cached copy exists.
						if (lastModified != null) {

							// Locations are tried in order: if the external copy is missing, the
							// check repeats on internal storage; if that is missing too, the
							// storage check starts with external storage again.
							if (!dir.exists()) {
								if(isExternal) {
									mode = MODE_CACHE_CHECK;
									isExternal = false;
									setSaveDir();
									break;
								} else {
									mode = MODE_STORAGE_CHECK;
									isExternal = true;
									setSaveDir();
									break;
								}
							}

							// 情報元のLastModified
							Date remote = DateUtils.parseDate(lastModified.getValue());

		 					// This records where an existing copy was found. External outranks
		 					// internal, so a later pass on internal storage never overwrites
		 					// OLD_CACHE_EXTERNAL, and MODE_CACHE_CLEAR falls back to that copy
		 					// when no space can be freed.
		 					if (isExternal) {
								isOldCache = OLD_CACHE_EXTERNAL;
							} else {
								if (isOldCache != OLD_CACHE_EXTERNAL) {
									isOldCache = OLD_CACHE_INTERNAL;
								}
							}

							Date local = null;

		 					// キャッシュデータのLastModified
							SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
							// The header string saved after the last successful download is
							// preferred; without one, the directory's own modification time is the
							// local date.
							String localPref = sp.getString(HEADER_LAST_MODIFIED, null);
							if (localPref == null) {
								long dirLastModified = dir.lastModified();
								local = new Date(dirLastModified);
							} else {
								local = DateUtils.parseDate(localPref);
							}

							if (local != null) {
								// データの相互比較
								if (remote.compareTo(local) <= 0) {
									result = true;
								}
							}

							// 新しい情報ではないのでダウンロードする
							if (!result) {
								// A stale external copy sends the check on to internal storage,
								// where a current copy may still exist; a stale internal copy
								// leads to the storage check on external storage.
								if (isExternal) {
									mode = MODE_CACHE_CHECK;
									isExternal = false;
									setSaveDir();
								} else {
									mode = MODE_STORAGE_CHECK;
									isExternal = true;
									setSaveDir();
								}
							}
						} else {
							result = false;
							errorMessage = context.getString(R.string.no_network);
						}

						break;
					// 容量チェック
			        case MODE_STORAGE_CHECK:

				        // 空き容量チェック
						StatFs stat = new StatFs(dirName);

						httpClient = getThreadSafeClient();

						get = new HttpGet(stringUrl);
						response = httpClient.execute(get);
						entity = response.getEntity();
						StatusLine statusLine = response.getStatusLine();

						// Free space in MB is the block size in MB times the available blocks;
						// 4096-byte blocks are 0.00390625 MB, and 256000 free blocks give 1000 MB.
						double blockSize = (long)stat.getBlockSize() / NEXTUNIT / NEXTUNIT;
						double stat_av = ((long)stat.getAvailableBlocks());
						double availableSize = blockSize * stat_av;

						if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
							// Twice the zip length is required because the zip and its unpacked
							// files coexist until the zip is deleted; a 300 MB zip needs 600 MB,
							// so 1000 MB free moves straight to the download. A negative length,
							// meaning unknown, always passes.
							if (availableSize <= response.getEntity().getContentLength() * 2L / NEXTUNIT / NEXTUNIT) {
								// A shortage on internal storage starts pruning at once under a
								// non-cancelable dialog; on external storage the loop pauses and
								// the user chooses between pruning and internal storage.
								if (!isExternal) {
									mode = MODE_CACHE_CLEAR;
									publishProgress(DIALOG_MODE_DELETE);
								} else {
									mode = MODE_PAUSE;
									publishProgress(DIALOG_MODE_CLEAR);
								}
							} else {
								mode = MODE_DOWNLOAD;
								publishProgress(DIALOG_MODE_DOWNLOAD);
							}
						} else {
							result = false;
							errorMessage = context.getString(R.string.no_network);
						}

						break;
					case MODE_CACHE_CLEAR:

						httpClient = getThreadSafeClient();

						get = new HttpGet(stringUrl);
						response = httpClient.execute(get);
						entity = response.getEntity();
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							long total = response.getEntity().getContentLength();
							// checkCapacity counts the folder named by R.string.preload under
							// dirName as space that can be freed, and deletes its oldest entries
							// until the requirement fits.
							if(checkCapacity(total * 2L / NEXTUNIT / NEXTUNIT , new File(dirName + context.getString(R.string.preload)))) {
					            mode = MODE_DOWNLOAD;
					            publishProgress(DIALOG_MODE_DOWNLOAD);
							} else {
								// If pruning fails on external storage, the storage check repeats
								// on internal storage. On internal storage the older copy found
								// earlier is used instead: an external one restores the external
								// dir, an internal one keeps the current dir, and no copy means
								// the not_capacity error.
								if (isExternal) {
									mode = MODE_STORAGE_CHECK;
									isExternal = false;
									setSaveDir();
								} else {
									switch (isOldCache) {
										case OLD_CACHE_NOT:
										    result = false;
											errorMessage = context.getString(R.string.not_capacity);
											break;
										case OLD_CACHE_EXTERNAL:
											result = true;
											isExternal = true;
											setSaveDir();
											break;
										case OLD_CACHE_INTERNAL:
											result = true;
											break;
									}
								}
							}
						} else {
							result = false;
							errorMessage = context.getString(R.string.no_network);
						}
						break;
			        case MODE_DOWNLOAD:

						httpClient = getThreadSafeClient();

						get = new HttpGet(stringUrl);
						response = httpClient.execute(get);
						entity = response.getEntity();
						statusLine = response.getStatusLine();
						// The length is kept for DOWNLOAD_ALL's listener and for the bar, which only the
						// screen thread touches, in onProgressUpdate.
						mMaxSize = response.getEntity().getContentLength();
						// レスポンスが200の場合
						if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

							// The response stream is handed to download, which writes it to the
							// temporary zip and publishes the size of each chunk.
							inputStream = response.getEntity().getContent();

							// ダウンロードに失敗
							if (!isCancelled()) {
								if (!download(inputStream)) {
									if (inputStream != null) {
										inputStream.close();
									}
									result = false;
									errorMessage = context.getString(R.string.no_network);
									break;
								}
							}

							// ダウンロードキャンセルなので、ダウンロードデータをカット
							if (isCancelled()) {
								httpClient.getConnectionManager().shutdown();
								break;
							}

							// This is the same file download wrote: the name of dirTmp plus .zip,
							// in dirTmp's parent folder.
							File inpfile = new File(dirTmp.getPath() + ".zip");

							FileInputStream fileInputStream = new FileInputStream(inpfile);
							if (!isCancelled()) {
								// unzip deletes any existing dir before extracting, so a failure
								// here leaves no usable copy, and the temporary zip is deleted
								// too.
								if (!unzip(fileInputStream)) {
									fileInputStream.close();
									inpfile.delete();
									result = false;
									errorMessage = context.getString(R.string.no_network);
									break;
								}
							}

							// ファイルストリームを閉じて一時ファイルを削除
							fileInputStream.close();
							if (inpfile.exists()) {
								inpfile.delete();
							}

							// The GET's Last-Modified value is saved to the preferences and
							// stamped on dir, so the next MODE_CACHE_CHECK compares against it;
							// nothing is saved when the task was cancelled.
							Header lastMod = response.getFirstHeader(HEADER_LAST_MODIFIED);
							boolean cancel = isCancelled();
							// 最終更新日を保存
							if (lastMod != null && !cancel) {
								SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString(HEADER_LAST_MODIFIED, lastMod.getValue());
								editor.commit();
								Date date = DateUtils.parseDate(lastMod.getValue());
								dir.setLastModified(date.getTime());
							}
							// ダウンロード成功
							result = true;
						}
						// 404 Not Found etc...
						else{
							result = false;
							errorMessage = context.getString(R.string.no_network);
						}

						break;
					// Passes with nothing to do until a capacity dialog button assigns a new mode
					// from the screen thread.
					case MODE_PAUSE:
						break;
				}
			}
		} catch (IOException e) {
			// An IOException such as a timeout still shows any copy in the current dir; any other
			// exception always ends in the no_network error.
			if (dir.exists()) {
				result = true;
			} else {
				result = false;
				errorMessage = context.getString(R.string.no_network);
			}
		} catch (Exception e) {
			// 処理を中断して結果を返す
			result = false;
			errorMessage = context.getString(R.string.no_network);
		} finally {
			// Whatever step ended the loop, its last entity is released and its client shut down
			// here, since the shutdown at the top of the loop only runs on a further pass.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					// Do Nothing
				}
			}

			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Cancelling does not change mode, so a cancel during the download step is recognized here
		// and the partial unpack is removed.
		if (isCancelled() && mode == MODE_DOWNLOAD) {
			deleteDir(dir);
			deleteDir(dirTmp);
		}
		return result;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean result) {

		//プログレスダイアログが出ていれば消す
		if(progressDialog != null){
			// Both dialogs are dismissed first, so no dialog outlives the task whatever the
			// outcome.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		//アラートダイアログが出ていれば消す
		if(alertDialog != null){
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}

		// 取得成功
		if (result) {
			// 更新時間を変更
			Date date = new Date();
			// Touching dir on success makes it the newest entry wherever modification times are
			// compared, as in the directory-date fallback of MODE_CACHE_CHECK and in
			// deleteOldFile's choice of the oldest entry.
			dir.setLastModified(date.getTime());

			// DOWNLOAD_ONE and DOWNLOAD_ALL only get onRequestComplete with error false; nothing
			// is displayed.
			if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_NORMAL) {
				mEventListner.onRequestComplete(this, false);
			} else {
				if(isDirectory){
					// contentDir is cut from the path to get the sub-path inside the unpacked dir;
					// for path /P/book/chapter this looks in dir plus /chapter/ and loads the
					// first html or htm file that getDefaultIndex lists there.
					String URL = "file://" + getDefaultIndex( new File(dir.toString() +  "/" + path.getPath().replace(contentDir, "") + "/"));
					// コンテンツウェブ上で表示
					if(webView != null) {
						webView.loadUrl(URL);
					} else {
						Intent intent = new Intent(context, WebActivity.class);
						intent.putExtra("url", URL);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				} else {
					// For a file, html and htm go to the web view and the four media suffixes to
					// VideoActivity with id -1; any other suffix opens nothing. matches is a regex
					// test, and these constants are plain lowercase letters, so MP4 in upper case
					// does not match.
					String URL = "file://" + dir.getPath() + path.getPath().replace(contentDir, "");
					// 拡張子を参照
					String suffix = getSuffix(path.getName());
					// URL.htmか判定
					if (suffix.matches(HTML) || suffix.matches(HTM)) {
						// コンテンツウェブ上で表示
						if(webView != null) {
							webView.loadUrl(URL);
						} else {
							Intent intent = new Intent(context, WebActivity.class);
							intent.putExtra("url", URL);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					} else if (suffix.matches(MP4) || suffix.matches(M4V)
							 || suffix.matches(MP3) || suffix.matches(M4A)) {
						// Video Activity でビデオ再生
						Intent intent = new Intent(context, VideoActivity.class);
						intent.putExtra("file", URL);
						intent.putExtra("id", -1);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
		} //end if (result) {
		else {
			// A failure during the download step removes the partly unpacked directory, because
			// mode is still MODE_DOWNLOAD.
			if (mode == MODE_DOWNLOAD) {
				deleteDir(dir);
			}
			if (mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_NORMAL) {
				mEventListner.onRequestComplete(this, true);
			}
			// DOWNLOAD_ONE turns the generic network message into download_failed, DOWNLOAD_ALL
			// returns without a toast after telling the listener, and DOWNLOAD_NORMAL shows
			// errorMessage as it is.
			if (mDownloadMode == DOWNLOAD_MODE.DOWNLOAD_ONE) {
				if (errorMessage.equals(context.getString(R.string.no_network))) {
					errorMessage = context.getString(R.string.download_failed);
				}
			} else if (mDownloadMode == DOWNLOAD_MODE.DOWNLOAD_ALL) {
				return;
			}
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {

		// progress[0] is a DIALOG_MODE value; only DIALOG_MODE_UPDATE carries a second value, the
		// byte count of one chunk. Any other value first replaces the current progress dialog.
		int newprog = progress[0];
		//プログレスダイアログが出ていれば消す
		if(progress[0] != DIALOG_MODE_UPDATE) {
			if(progressDialog != null){
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}
		//アラートダイアログが出ていれば消す
		if(alertDialog != null){
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
		// After a cancel, dialogs are only dismissed and none is opened again.
		if (isCancelled()) {
			return;
		}

		switch(newprog){
			case DIALOG_MODE_NORMAL:
				if(mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL
						&& progressDialog == null) {
					progressDialog = new ProgressDialog(activity.get());
					progressDialog.setMessage(context.getString(R.string.loading));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
				break;
			// OK switches the loop to pruning with the deletion dialog, and Cancel moves to
			// internal storage and repeats the storage check; both assign mode here on the screen
			// thread for the paused background loop to pick up.
			case DIALOG_MODE_CLEAR:
				if (alertDialog == null) {
					alertDialog = new AlertDialog.Builder(activity.get())
						.setMessage(context.getString(R.string.capacity_shortage))
						.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mode = MODE_CACHE_CLEAR;
								publishProgress(DIALOG_MODE_DELETE);
							}
						})
						.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel always leaves isExternal false, so setSaveDir then
								// selects the internal files directory.
								if (isExternal) {
									isExternal = false;
								}
								setSaveDir();
								mode = MODE_STORAGE_CHECK;
								publishProgress(DIALOG_MODE_NORMAL);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								cancel(true);
							}
						}).create();
					if (!alertDialog.isShowing()) {
						alertDialog.show();
					}
				}

				break;
			// The horizontal bar starts with max 0 and gets the real total on the first
			// DIALOG_MODE_UPDATE; cancelling it also aborts the GET so a blocked read returns.
			case DIALOG_MODE_DOWNLOAD:
				if(mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL
						&& progressDialog == null) {
					progressDialog = new ProgressDialog(activity.get());
					progressDialog.setMessage(context.getString(R.string.loading));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMax(0);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							get.abort();
							cancel(true);
						}
					});
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
				break;
			// This dialog cannot be cancelled, so pruning always runs to its end.
			case DIALOG_MODE_DELETE:
				if(mDownloadMode != DOWNLOAD_MODE.DOWNLOAD_ALL
						&& progressDialog == null) {
					progressDialog = new ProgressDialog(activity.get());
					progressDialog.setMessage(context.getString(R.string.cache_processed));
					progressDialog.setCancelable(false);
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
				break;
			case DIALOG_MODE_UPDATE:
				if(progressDialog != null) {
					// The total is the length MODE_DOWNLOAD kept, cast to int; each chunk is added.
					progressDialog.setMax(mMaxSize.intValue());
					progressDialog.setProgress(progressDialog.getProgress() + progress[1]);
				}
				// DOWNLOAD_ALL shows no dialog and instead passes each chunk's size and the total
				// length to the listener, which must sum the chunks itself.
				if(mDownloadMode == DOWNLOAD_MODE.DOWNLOAD_ALL) {
					if(mEventListner != null) {
						mEventListner.onProgress(this, progress[1], mMaxSize);
					}
				}
				break;
		}
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		// Both cancel callbacks go to one handler; the result argument is not used there.
		handleOnCancelled(null);
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
	 */
	@Override
	protected void onCancelled(Boolean result) {
		handleOnCancelled(result);
	}

	private void handleOnCancelled(Boolean result) {
		//プログレスダイアログが出ていれば消す
		if(progressDialog != null){
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		//アラートダイアログが出ていれば消す
		if(alertDialog != null){
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
		// This repeats the cleanup at the end of doInBackground for a cancel during the download
		// step; deleteDir returns false for a path that no longer exists.
		if (mode == MODE_DOWNLOAD) {
			deleteDir(dir);
			deleteDir(dirTmp);
		}
		super.onCancelled();
	}

	/**
	 * External storage is used only when it is mounted and isExternal asks for it, and isExternal
	 * is reset to the choice actually made. For contentDir /P/book, dir is dirName/P/book-en in
	 * English and dirName/P/book-zh-rTW for Chinese in Taiwan, with dirTmp the same name under
	 * dirName/tmp.
	 */
	private void setSaveDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) && isExternal) {
			isExternal = true;
			dirName = activity.get().getExternalCacheDir().toString();
		} else {
			isExternal = false;
			dirName = activity.get().getFilesDir().toString();
		}
		// 保存先を参照作成
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
		    dir = new File(dirName + contentDir + "-" + locale.getLanguage() + "-r" + locale.getCountry());
	        dirTmp = new File(dirName + "/tmp/" + contentDir + "-" + locale.getLanguage() + "-r" + locale.getCountry());
		} else {
			dir = new File(dirName + contentDir + "-" + locale.getLanguage());
	        dirTmp = new File(dirName + "/tmp/" + contentDir + "-" + locale.getLanguage());
		}
	}

	/**
	 * ストリームからファイルにURLデータを取り込む
	 *
	 * @param is InputSream
	 * @return true:成功 false:失敗
	 */
	private boolean download(InputStream is) {
		boolean result = true;
		// The temporary zip sits beside dirTmp, for example dirName/tmp/P/book-en.zip. A leftover
		// file is deleted and the parent folders are created first.
		File file = new File(dirTmp.getParent(), dirTmp.getName() + ".zip");
	    File parent = null;

		if (file.exists()) {
			file.delete();
		}
		parent = file.getParentFile();
		parent.mkdirs();

		FileOutputStream fos = null;

	    try {

	        fos = new FileOutputStream(file);

	        int len;
	        byte[] bytes = new byte[1024];

	        // ダウンロード処理が終わるまで or キャンセルが実行されるまで
	        while ((len = is.read(bytes)) != -1) {
	        	if (isCancelled()) {
	        		break;
	        	}

            	// Each chunk is reported before it is written; the progress bar adds these sizes
            	// to its current value.
            	publishProgress(DIALOG_MODE_UPDATE, len);

	            fos.write(bytes, 0, len);
	        }
	    } catch (IOException ie) {
	    	result = false;
	    } finally {
		    if (fos != null) {
		    	try {
		    		fos.close();
		    	} catch (Exception ex) {
		    		// Do Nothing
		    	}
			}
	    }
	    return result;
	}

	/**
	 * ストリームからファイルを解凍する
	 *
	 * @param is InputStream
	 * @return true:成功 false:失敗
	 */
	private boolean unzip(InputStream is) {

		FileOutputStream fos = null;
		ZipInputStream zipis = null;
		ZipEntry zipentry;
		// result becomes true only when the entry loop finishes without an exception; a cancel
		// that breaks the loop also returns true.
		boolean result = false;

		// 解凍保存先に同じ名前のディレクトリが存在していたら削除
		if (dir.exists()) {
			deleteDir(dir);
		}

		// ディレクトリを作成
		dir.mkdirs();

		try {
			zipis = new ZipInputStream(is);
			while((zipentry = zipis.getNextEntry()) != null){
				File file = new File(dir, zipentry.getName());
				// 不正なパスを含むzipを無視(Path Traversal)
				String parent = file.getCanonicalPath();
				// An entry must resolve to a path below dir followed by a separator; an entry such
				// as ../x resolves outside dir and is skipped, and so is one that resolves to dir
				// itself.
				if(!parent.startsWith(dir.getCanonicalPath() + File.separator)) {
					continue;
				}
				if (isCancelled()) {
					break;
				}

				if(zipentry.isDirectory()){
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					fos = new FileOutputStream(file);
					int len;
					byte[] buffer = new byte[1024];
					// A cancel stops copying the current entry, and the check at the top of the
					// loop ends extraction at the next entry.
					while ((len = zipis.read(buffer)) != -1 && !isCancelled()) {
						fos.write(buffer, 0, len);
					}
				    // Each entry's stream is closed after copying; the finally block closes the
				    // last one again if an exception interrupted a write.
				    fos.close();
				}
			}
			result = true;

		} catch (Exception e) {
			// 解凍失敗のとき
		} finally {

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
					// Do Nothing
				}
			}

			if(zipis != null) {
				try {
					zipis.close();
				} catch (Exception e3) {
					// Do Nothing
				}
			}
		}
		return result;
	}

	/**
	 * ローカルファイルの空き容量をチェックする
	 *
	 * @param dirSize コンテンツに必要なファイルサイズ(MB)
	 * @param dir ファイルを保存するディレクトリ
	 * @return true:容量を確保できた false:容量不足
	 */
	private boolean checkCapacity(double dirSize, File dir) {
		// 空き容量
		StatFs stat = new StatFs(dirName);
		// ブロックサイズ
		double blockSize = (long)stat.getBlockSize() / NEXTUNIT / NEXTUNIT;
		// 使用可能ブロック
		double stat_av = ((long)stat.getAvailableBlocks());
		// 空き容量の算出
		double preAvailableSize = blockSize * stat_av;
		// Space that can be freed is the folder's size in MB plus the free MB; with a 400 MB
		// folder, 300 MB free and 600 MB needed, 700 exceeds 600 and pruning starts, otherwise
		// false returns without deleting anything.
		double aviableSize = getDirSize(dir) / NEXTUNIT / NEXTUNIT + preAvailableSize;
		// 必要容量と空き容量(削除可能なキャッシュを含む)を比較
		if (aviableSize > dirSize) {
			// 古いファイルを削除すれば確保できる
			return deleteOldFile(dirSize, dir);
		} else {

			return false;
		}

	}

	/**
	 * 空き容量が足りるまで古いファイルを削除する
	 *
	 * @param dirSize MB
	 * @param dir
	 * @return true:容量を確保できた false:容量不足
	 */
	private boolean deleteOldFile(double dirSize, File dir) {
		// 空き容量
		StatFs stat = new StatFs(dirName);
		// ブロックサイズ
		double blockSize = (long)stat.getBlockSize() / NEXTUNIT / NEXTUNIT;
		// 使用可能ブロック
		double stat_av = ((long)stat.getAvailableBlocks());
		// 空き容量の算出
		double availableSize = blockSize * stat_av;
		// 必要容量と空き容量を比較
		if (availableSize > dirSize) {
			// 余裕あり
			return true;
		} else {
			// Each round deletes the child with the oldest modification time, then re-enters
			// checkCapacity, which reads free space again. With 600 MB needed, 300 MB free and
			// children A (oldest, 200 MB) and B (250 MB), A goes first, leaving 500 MB free; B
			// goes next, leaving 750 MB, and true is returned.
			if(dir.exists()) {
				// ディレクトリの中にあるディレクトリを削除(最も古いタイムスタンプのものを削除)
				if (dir.isDirectory()) {
					File fileList[] = dir.listFiles();
					File deleteFile = null;

					for (File tmp : fileList) {
						if (tmp.exists()) {
							if (deleteFile == null) {
								deleteFile = tmp;
							} else {
								if (deleteFile.lastModified() > tmp.lastModified()) {
									deleteFile = tmp;
								}
							}
						}
					}

					// 削除ディレクトリがない場合
					if (deleteFile == null) {
						// An empty folder leaves nothing to delete, so the shortage stands.
						return false;
					}

					deleteDir(deleteFile);

					// 再帰的
					return checkCapacity(dirSize, dir);
				} else {
					// A plain file at this path is deleted outright, and the result of the delete
					// is returned.
					return deleteDir(dir);
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * ファイル名から拡張子を取得
	 *
	 * @param filename ファイル名
	 * @return 拡張子
	 */
	private String getSuffix(String filename) {
		// Returns the text after the last dot, or the whole name when there is no dot: a.tar.gz
		// gives gz, and README gives README.
		if (filename == null) {
			return null;
		}
		int point = filename.lastIndexOf(".");
	    if (point != -1) {
	        filename = filename.substring(point + 1);
	    }
	    return filename;
	}

	/**
	 * get uri content dir
	 *
	 * @param uri uri
	 * @return String
	 */
	private String getZipPathSegments(Uri uri) {
		if (uri == null) {
			return null;
		}
		// /P/book/index.html gives /P/book; a path with one segment is returned whole.
		if (uri.getPathSegments().size() > 1) {
			return "/" + uri.getPathSegments().get(0)
			+ "/" + uri.getPathSegments().get(1);
		} else {
			return uri.getPath();
		}
	}


	/**
	 * HTMLのURLを取得
	 *
	 * @param file ディレクトリ
	 * @return String URL
	 */
	private String getDefaultIndex(File file) {
		if (file == null) {
			return null;
		} else {
			// Returns the first html or htm file in listFiles order, which the file system
			// decides; without one, the directory path itself is returned.
			if (file.exists() && file.isDirectory()) {
				for(File tmpFile: file.listFiles()) {
					if (tmpFile.isFile()) {
						String suffix = getSuffix(tmpFile.getName());
						// URL.htmか判定
						if (suffix.matches(HTML) || suffix.matches(HTM)) {
							return tmpFile.getPath();
						}
					}
				}
			}
		}
		return file.getPath();
	}

	/**
	 * ファイルを削除する
	 *
	 * @param file File
	 * @return true:削除成功 false:削除失敗
	 */
	private boolean deleteDir(File file) {
		if (file.exists()) {
			// Deletes depth first so each directory is empty when removed; only the delete of the
			// top path is reported, and a missing path gives false.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// ファイルを再帰的に削除
				for (File tmp : files) {
					deleteDir(tmp);
				}
			}
			return file.delete();
		} else {
			return false;
		}
	}

	/**
	 * ファイルサイズを取得する
	 *
	 * @param file File
	 * @return ファイルサイズ
	 */
	private long getDirSize(File file) {
		long size = 0;
		// Adds file lengths recursively in bytes; a missing path counts as 0.
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// ファイルサイズを再帰的に加算
				for (File tmp : files) {
					size += getDirSize(tmp);
				}
			} else {
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * URIのパース
	 *
	 * @param uri uri
	 * @return uri
	 */
	private Uri uriParse(Uri uri) {
		String lang = locale.getLanguage();
		// Chinese keeps the region, matching the folder naming in setSaveDir, so zh with TW
		// removes -zh-rTW.
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			lang = "zh-r" + locale.getCountry();
		}
		String parseUrl = "";
		// preloadフォルダから始まる文字列のみ取得、言語設定を除去
		boolean preloadFrag = false;
		for (int i = 0; i < uri.getPathSegments().size(); i++) {
			// Segments before the one that fully matches the preload name are dropped; from there
			// on, the language suffix is removed from each segment, so book-en becomes book. If no
			// segment matches, the result is an empty path.
			if (uri.getPathSegments().get(i).matches(context.getString(R.string.preload).replace("/", ""))) {
				preloadFrag = true;
			}
			if (preloadFrag) {
				parseUrl += "/" + uri.getPathSegments().get(i).replace("-" + lang, "");
			}
		}
		uri = Uri.parse(parseUrl);
		return uri;
	}

	/**
	 * HttpClientのセッティングをする
	 *
	 * @return DefaultHttpClient
	 */
	public static DefaultHttpClient getThreadSafeClient() {

		// The first client only supplies default params and a scheme registry; the returned client
		// runs on a multi-threaded connection manager with 60-second connect and read timeouts,
		// and callers shut its manager down when done.
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();

		// タイムアウト設定
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);

		return client;
	}

	/**
	 * Custom Listener
	 *
	 */
	public interface ContentDownloadTaskListenerInterface extends EventListener {
		/**
		 * onRequestComplete gets error true on failure and false on success; onProgress is called
		 * only in DOWNLOAD_ALL, with one chunk's size and the total content length.
		 */
		public void onRequestComplete(ContentDownloadTask task, boolean error);
		public void onProgress(ContentDownloadTask task, long size, long MaxSize);
	}

}
