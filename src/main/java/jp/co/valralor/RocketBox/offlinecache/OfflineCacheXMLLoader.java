/*
 * Fetches an offline-cache XML catalogue on a background thread and hands the parsed categories to
 * a listener. start() stores the context and listener, then runs the task with the URL from a
 * string resource. doInBackground steps a state machine: network check, download, parse. With no
 * connection, it falls back to a locally saved copy named after the current locale, and a
 * successful parse of downloaded data overwrites that copy. When the task finishes uncancelled,
 * onPostExecute reports m_CacheData, which stays null on every failure path.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventListener;
import java.util.Locale;

import jp.co.valralor.RocketBox.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * オフラインキャッシュXMLローダークラス
 */
public class OfflineCacheXMLLoader extends AsyncTask<String, Integer, Integer> {

	/**
	 * リスナーインターフェース
	 */
	public interface OfflineCacheXMLLoaderListenerInterface extends EventListener {
		/**
		 * data is null when neither the download nor the saved file produced a successful parse.
		 */
		void onRequestComplete(OfflineCacheXMLLoader loader, OfflineCacheCategoryArrayList data);
	}
	
	/**
	 * 状態
	 */
	protected enum OfflineCacheXMLLoaderState {
		/**
		 * Normal order is NETWORK_CHECK, LOAD_XML, READ_XML. An offline run with a saved file
		 * skips LOAD_XML.
		 */
		STATE_NETWORK_CHECK,	// ネットワークチェック
		STATE_LOAD_XML,			// XML読み込み
		STATE_READ_XML,			// XML解析
	}
	
	private static final String OFFLINE_CACHE_XML_NAME = "offline_cache";
	//XMLパーサー設定値：タグ名
	private static final String TAG_CATEGORY = "category";
	private static final String TAG_CACHE = "cache";
	//XMLパーサー設定値：属性名
	private static final String ATTR_CATEGORY_NAME = "name";
	private static final String ATTR_CATEGORY_ID = "id";
	private static final String ATTR_CACHE_NAME = "name";
	private static final String ATTR_CACHE_URL = "url";
	/**
	 * Attribute names are matched case-insensitively, so "ID" or "Name" also count.
	 */
	private static final String ATTR_CACHE_ID = "id";
	
	// リスナー
	private OfflineCacheXMLLoaderListenerInterface m_EventListener;
	// 状態
	protected OfflineCacheXMLLoaderState m_State = OfflineCacheXMLLoaderState.STATE_NETWORK_CHECK;
	// リクエストメンバ
	private Context m_Context;
	private String m_XMLURL;
	/**
	 * Carries the decoded text, from either the download or the saved file, to parseXML.
	 */
	private String m_XML;
	// 完了フラグ
	private boolean m_IsComplete;
	// データ
	private OfflineCacheCategoryArrayList m_CacheData;
	/**
	 * Raw downloaded bytes. This is non-null only after a download, which is what tells parseXML
	 * to refresh the saved file.
	 */
	private byte[] m_DownloadData;
	
	/**
	 * コンストラクタ
	 */
	public OfflineCacheXMLLoader() {
		
	}
	
	/**
	 * スレッド開始処理
	 * @param context コンテキスト
	 * @param eventListener リスナー
	 */
	public void start(Context context, OfflineCacheXMLLoaderListenerInterface eventListener) {
		
		// メンバ値の設定
		m_Context = context;
		// The background steps need the context for connectivity and file access, so start must be
		// used rather than calling execute directly.
		m_EventListener = eventListener;
		
		// 実行
		this.execute(context.getString(R.string.offlinecache_xml_url));
	}
	
	/**
	 * スレッド開始前処理
	 */
	@Override
	protected void onPreExecute() {

		// 状態の設定
		m_State = OfflineCacheXMLLoaderState.STATE_NETWORK_CHECK;
		// 完了フラグのクリア
		m_IsComplete = false;
		// 各種データのクリア
		m_CacheData = null;
		// Data fields start null so that any failing path leaves the reported result null.
		m_DownloadData = null;
	}

	/**
	 * バックグラウンド処理
	 */
	@Override
	protected Integer doInBackground(String... arg0) {

		// XMLのURL取得
		m_XMLURL = arg0[0];
		
		// スレッドへのキャンセルが来るまで繰り返し
		while(!isCancelled() && !m_IsComplete) {
			
			// 状態ごとの処理
			if (m_State == OfflineCacheXMLLoaderState.STATE_NETWORK_CHECK) {
				// ネットワークチェック
				if (! networkCheck()) {
					// Ending here leaves m_CacheData null, which the listener then receives.
					m_IsComplete = true;
					continue;
				}
			}
			else if (m_State == OfflineCacheXMLLoaderState.STATE_LOAD_XML) {
				// XML読み込み
				if (! loadXML()) {
					m_IsComplete = true;
					continue;
				}
			}
			else if (m_State == OfflineCacheXMLLoaderState.STATE_READ_XML) {
				// XML解析
				parseXML();
				// The run ends whether parsing succeeds or not. parseXML's result is not checked,
				// and a failed parse leaves m_CacheData null.
				m_IsComplete = true;
				continue;
			}
			else {
				continue;
			}
		}
		
		// 終了処理
		return 0;
	}

	/**
	 * スレッド終了後処理
	 */
	@Override
	protected void onPostExecute(Integer result) {

		// 終了をリスナーへ通知
		sendEventListener(m_CacheData);
	}

	/**
	 * ネットワークチェック
	 */
	protected boolean networkCheck() {
		
		boolean isNetworkConnected = false;

		// ネットワークチェック
		ConnectivityManager cm = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network at all.
		if (info != null && info.isConnected() == true) {
			isNetworkConnected = true;
		}
		else {
			isNetworkConnected = false;
		}
		
		if (isNetworkConnected) {
			// ネットワークに接続できた場合はXML読み込み状態へ遷移
			m_State = OfflineCacheXMLLoaderState.STATE_LOAD_XML;
		}
		else {
			try {
				// 接続できなかった場合は保存済のXMLをファイルから読み込む
				FileInputStream fIn = m_Context.openFileInput(getXMLPath());
				BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
				
				// readLine drops line terminators, so the lines are joined with nothing between
				// them before the BOM is stripped.
				m_XML = "";
				String line = "";
				while ((line = reader.readLine()) != null) {
					m_XML += line;
				}
				m_XML = rmBom(m_XML);
				reader.close();
				fIn.close();
			}
			catch (IOException e) {
				// 読み込めなかった場合は終了
				return false;
			}
			
			// 読み込めた場合はXML解析待ち状態へ遷移
			m_State = OfflineCacheXMLLoaderState.STATE_READ_XML;
		}
		
		// true means the state advanced: to LOAD_XML when online, or straight to READ_XML when a
		// saved file was read.
		return true;
	}

	/**
	 * XML読み込み
	 */
	private boolean loadXML() {

		URL url = null;
		try {
			url = new URL(m_XMLURL);
		}
		catch (MalformedURLException e1) {
			// URL解析失敗は例外処理とする
			return false;
		}
		
		// 接続処理
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			return false;
		}
		
		// Caching is disabled so that each run asks the server rather than an HTTP cache.
		con.setUseCaches(false);
		// レスポンスコードの確認のために、接続処理を行う。
		int responseCode = 0;
		try {
			con.setRequestMethod("GET");
			con.connect();
			responseCode = con.getResponseCode();
		}
		catch (Exception e) {
			return false;
		}
		
		// Codes of 400 and above fail the load; any lower code goes on to read the body.
		if (responseCode >= 400) {
			// エラー
			return false;
		}
		else {
			// 正常な場合処理を続ける。
		}

		// XMLデータの取得
		byte[] buf = new byte[8192];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = null;
		DataInputStream din = null;
		
		try {
			
			// 通信開始
			in = con.getInputStream();
			din = new DataInputStream(in);
			int len = 0;
			while (true) {
				// Reads at most 8192 bytes per call. For example, a 20000-byte body could arrive
				// as 8192, 8192 and 3616 bytes, then -1.
				len = din.read(buf);
				if (len == -1) {
					// 全データ読み込み完了
					break;
				}
				else {
					bos.write(buf, 0, len);
				}
				
				// ループの中でキャンセルがかかっているかのチェックを行う
				if (isCancelled()) {
					// Cancellation is checked after each chunk, so a cancelled task stops
					// mid-download and keeps no partial data.
					return false;
				} 
			}
		}
		catch (IOException ex) {
			
			return false;
		}
		finally {
			
			try {
				if (din != null) {
					din.close();
				}
			}
			catch (IOException e) {
			}
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {
			}
			// Runs on every exit after the connection was made, including cancellation and read
			// errors.
			con.disconnect();
		}
		
		// バイトデータを保持
		m_DownloadData = bos.toByteArray();
		
		// バイトデータを文字列へ変換
		try {
			// The bytes are decoded as UTF-8 for parsing, while m_DownloadData keeps them
			// undecoded so the saved file matches the download byte for byte.
			m_XML = new String(bos.toByteArray(), "UTF-8");
			m_XML = rmBom(m_XML);
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		
		// 状態をXML解析待ちへ設定
		m_State = OfflineCacheXMLLoaderState.STATE_READ_XML;
		
		return true;
	}

	/**
	 * XML解析
	 */
	private boolean parseXML() {
		
		// XMLパーサーの実行
		OfflineCacheCategoryArrayList data = new OfflineCacheCategoryArrayList();
		// Holds the category currently open: cache elements are attached to it, and it is added to
		// the result at its end tag.
		OfflineCacheCategory tmpCategory = null;
		
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			
			// パーサへ読み込むXMLを設定
			StringReader reader = new StringReader(m_XML);
			parser.setInput(reader);

			// 読み込み開始
			int eventType = parser.getEventType();
			// ドキュメントの終わりまで
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// ドキュメント開始の場合は無視
				case XmlPullParser.START_DOCUMENT:
					break;
				// エレメント開始の場合処理開始
				case XmlPullParser.START_TAG:
					// タグ名の取得
					String tagName = parser.getName();
					// category要素の場合はカテゴリ内要素開始なので処理をする
					if (tagName.equalsIgnoreCase(TAG_CATEGORY)) {
						
						// カテゴリ要素の生成
						tmpCategory = new OfflineCacheCategory();

						// 属性情報の読み込み
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String name = parser.getAttributeName(i);
							if (name.equalsIgnoreCase(ATTR_CATEGORY_NAME)) {
								// カテゴリ名の処理
								tmpCategory.setName(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase(ATTR_CATEGORY_ID)) {
								// カテゴリIDの処理
								tmpCategory.setId(parser.getAttributeValue(i));
							}
						}
					}
					else if (tagName.equalsIgnoreCase(TAG_CACHE) && parser.getAttributeCount() >= 2) {
						// cache要素（属性数が2以上）の場合はキャッシュ属性の処理開始
						
						// キャッシュ各種データの定義
						String cacheName = "";
						// Missing attributes default to empty strings. A cache element with fewer
						// than two attributes is skipped entirely.
						String cacheUrl = "";
						String cacheId = "";

						// 属性の読み込み
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String name = parser.getAttributeName(i);
							if (name.equalsIgnoreCase(ATTR_CACHE_NAME)) {
								cacheName = parser.getAttributeValue(i);
							}
							else if (name.equalsIgnoreCase(ATTR_CACHE_URL)) {
								cacheUrl = parser.getAttributeValue(i);
							}
							else if (name.equalsIgnoreCase(ATTR_CACHE_ID)) {
								cacheId = parser.getAttributeValue(i);
							}
						}
						
						// 上記の属性データから作成した要素をカテゴリへ追加
						if (tmpCategory != null) {
							// A cache element that appears before any category start tag is
							// dropped, because tmpCategory is still null.
							tmpCategory.addCache(cacheId, cacheName, cacheUrl);
						}
					}
					break;
					// エレメント終了の場合処理終了
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase(TAG_CATEGORY)) {
						// Example: <category id="1" name="A"><cache id="x" name="N"
						// url="u"/></category> yields one category holding one cache entry with id
						// x, name N and url u.
						data.add(tmpCategory);
					}
					break;
					// テキスト要素の場合は処理無し
				case XmlPullParser.TEXT:
					break;
				}
				
				// 次の要素へリソースを読み取る。
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			return false;
		}
		catch (IOException e) {
			return false;
		}
		
		// パースが完了した場合XMLファイルへ書き込む
		if (m_DownloadData != null) {
			try {
				// Written only after a successful parse, so a malformed download never replaces
				// the last saved copy.
				FileOutputStream fOut = m_Context.openFileOutput(getXMLPath(), Context.MODE_PRIVATE);
				fOut.write(m_DownloadData);
				fOut.close();
			}
			catch (Exception e) {
				// 書き込みはエラー処理しない
			}
		}
		
		// データを格納
		m_CacheData = data;
		
		return true;
	}
	
	/**
	 * リスナーへ終了を通知する
	 * @param data キャッシュカテゴリ
	 */
	private void sendEventListener(OfflineCacheCategoryArrayList data) {
		
		if (m_EventListener != null) {
			// Runs on the UI thread via onPostExecute, and is skipped when no listener was given.
			m_EventListener.onRequestComplete(this, data);
		}
		
		// 完了扱いとする
		m_IsComplete = true;
	}
	
	/**
	 * 現在のロケールからXMLファイルのパスを取得する
	 * @return XMLファイルのパス
	 */
	private String getXMLPath() {
		
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equalsIgnoreCase("zh")) {
			language += "-r" + locale.getCountry();
		}
		
		// Example: a ja locale gives offline_cache_ja.xml and zh_TW gives
		// offline_cache_zh-rTW.xml. Reading and writing use the same name, so a locale change
		// switches to another file.
		String path = OFFLINE_CACHE_XML_NAME + "_" + language + ".xml";
		return path;
	}
	
	/**
	 * BOM削除（暫定対処）
	 * @param str 文字列データ
	 * @return BOMが付与されていた場合は、BOMを削除した文字列
	 */
	private String rmBom(String str){
		String ret = str;
		if (str.length() == 0) {
			return ret;
		}
		String char_str = Integer.toHexString((int)str.charAt(0));
		if(char_str.equals("feff")){
			ret = str.substring(1);
		}
		return ret;
	}
}
