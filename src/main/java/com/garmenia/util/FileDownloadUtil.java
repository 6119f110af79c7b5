/*
 * Downloads each URL in a list one after another on the caller's thread, saving the body of every
 * HTTP_OK response to a file in the app's files directory. It then calls the listener once, with
 * the saved paths keyed by URL and the list of failed URLs.
 */
package com.garmenia.util;

import android.content.Context;

import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * ファイルダウンロードユーティリティ
 */
public class FileDownloadUtil {
    /** デバッグログに使用するTAG */
	private static final String downloadLogTag = FileDownloadUtil.class.getSimpleName();

    /**
     * 通信してファイルキャッシュを行います。<br>
     * 取得が終了したらListenerが発動されます。
     *
     * @param context {@link Context}
     * @param cacheUrlList URLリスト
     * @param cacheListener リスナー
     */
    public static void download(Context context, ArrayList<String> cacheUrlList, BitmapCacheListener cacheListener) {
		HashMap<String , String> pathMap = new HashMap<String, String>();
		ArrayList<String> failedUrlPathList = new ArrayList<String>();

		// An empty list skips the loop, and the listener still fires with an empty map and list.
		for (String urlPath : cacheUrlList) {
			HttpURLConnection http = null;

			try {
				URL url = new URL(urlPath);
				http = (HttpURLConnection) url.openConnection();
				http.setConnectTimeout(30 * 1000);
				http.setReadTimeout(45 * 1000);
				http.setRequestMethod(StringConcatDecoder.concat(18, ""));
				http.connect();

				// CACHEする
				switch (http.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					InputStream imageInputStream = http.getInputStream();
					DataInputStream diStream = new DataInputStream(imageInputStream);

					// URLをEncodeしてローカルファイル名として取り出す
					File file = new File(context.getFilesDir(), URLEncoder.encode(urlPath, IndexHelper.indexOf("", 5)));
					// URLEncoder turns characters such as '/' into %2F, so each URL maps to one
					// flat file name. Fetching the same URL again overwrites that file and its map
					// entry.
					FileOutputStream fileOutStream = new FileOutputStream(file);

					// 保存
					DataOutputStream doStream = new DataOutputStream(fileOutStream);

					// Copies in 4096-byte chunks until read returns -1 at end of stream.
					byte[] b = new byte[2048 * 2];
					int length = 0;
					while ((length = diStream.read(b)) != -1) {
						doStream.write(b, 0, length);
					}

					doStream.close();
					fileOutStream.close();
					diStream.close();
					imageInputStream.close();

					pathMap.put(urlPath, file.getPath());
					DebugLog.d(downloadLogTag, StringConcatDecoder.concat(6, "") + file.getPath());
					break;
				// Any status other than HTTP_OK is recorded as a failure, and its body is not
				// read.
				default:
					failedUrlPathList.add(urlPath);
				}
			} catch (IOException e) {
				DebugLog.e(downloadLogTag, e.getMessage(), e);
				// Connect, read and write failures are caught per URL, so one bad URL does not
				// stop the rest.
				failedUrlPathList.add(urlPath);
			}
		}

		cacheListener.onCacheFinish(pathMap, failedUrlPathList);
	}

	public interface BitmapCacheListener {
		/**
		 * ファイルキャッシュ完了時に実行されるメソッドです。<br>
		 * @param resultPathMap ダウンロードしたファイルのURL、パスのマップ。キャッシュに失敗したファイルはマップに含まれません。
		 * @param failedUrlList ダウンロードに失敗したURLのリスト。
		 */
		void onCacheFinish(HashMap<String, String> resultPathMap, ArrayList<String> failedUrlList);
	}
}
