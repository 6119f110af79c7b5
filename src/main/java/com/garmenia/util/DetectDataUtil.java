/*
 * Decides whether a check-in for a draft key or terminal should be recorded, using app-private
 * text files of lines that pair an identifier with the millisecond time of its last check-in. The
 * static entry point builds an instance whose expiry window comes from a stored preference. It
 * asks isValidTerminalId whether the identifier is outside that window, and if so calls
 * storeCheckinData to append a fresh line. isValidTerminalId also writes the kept lines back
 * without the expired ones, and removeData deletes the record file.
 */
package com.garmenia.util;

import android.content.Context;

import com.garmenia.ConfigException;
import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * 検出情報に関わるデータの操作ユーティリティです。<br>
 */
public class DetectDataUtil {
    /** デバッグログに使用するTAG */
	private static final String detectLogTag = DetectDataUtil.class.getSimpleName();

    /** アプリケーションコンテキスト。 */
    private Context appContext;

    /** 有効期限を試すミリ秒の定数初期値。15分 */
	private int				expiryMillis = 15 * 60 * 1000;

    /**
     * コンストラクタ。
     *
     * @param context {@link Context}
     * @param interval 判定間隔(ミリ秒）
     */
    public DetectDataUtil(Context context, long interval) {
        super();
        // The 15-minute field default is always replaced here. With the preference absent the
        // interval is 0, so the test now - lastCheckin < expiryMillis fails for any past time and
        // every stored entry counts as expired.
        setInterval(interval);
        this.appContext = context.getApplicationContext();
    }

    /**
     * draftKeyとターミナルIDからインテグレーションチェックイン判定を行います。<br>
     *
     * @param context {@link Context}
     * @param draftKey draftKey
     * @param accepterTerminalId AcepterターミナルID
     * @param major デバイスのmajor値。
     * @param minor デバイスのminor値。
     * @return 既にチェックインしている場合false
     */
	public static boolean isIntervalOutside(Context context, String draftKey, String accepterTerminalId, Integer major, Integer minor) {
		boolean result = false;

		try {
			DetectDataUtil detector = null;
			long checkinInterval = PreferencesUtil.getLong(context, StringConcatDecoder.concat(6, ""), 0);
	        String detectId = null;
	        // A non-null draft key is used as is. Otherwise accepterTerminalId must be non-null:
	        // it is upper-cased with the English locale so ids differing only in case give one
	        // identifier, then the formatted major and minor values are appended.
	        if (draftKey != null) {
	        	detectId = draftKey;
	        	detector = new DetectDataUtil(context, checkinInterval);
	        } else {
	        	detectId = accepterTerminalId.toUpperCase(Locale.ENGLISH) + String.format(IndexHelper.indexOf("", -82), major) + String.format(IndexHelper.indexOf("", 121), minor);
	    		detector = new DetectDataUtil(context, checkinInterval);
	        }

	        // This logging call runs the full check, including any rewrite of the record file,
	        // before the check below runs it again.
	        DebugLog.d(detectLogTag, IndexHelper.indexOf("", 2597) + detector.isValidTerminalId(detectId));

	        if (!detector.isValidTerminalId(detectId)) {
	            // 有効期限内の場合は記憶しない
	            DebugLog.d(detectLogTag, IndexHelper.indexOf("", 46));
	        } else {
	            // 有効期限外の場合はチェックインする
	            detector.storeCheckinData(detectId);
	            DebugLog.d(detectLogTag, IndexHelper.indexOf("", 98) + detectId);
	            result = true;
	        }
		} catch (ConfigException e) {
		}

		return result;
	}

    /**
     * 指定ターミナルからエクスペリエンスへのチェックインが有効かを返します。<br>
     *
     * @param terminalId ターミナルID
     * @return 既にチェックインしている場合false
     */
    public boolean isValidTerminalId(String terminalId) {
        // Stays true unless a matching line is still inside the window or reading fails. Older
        // matching lines are dropped, and every other line is kept in buf to be written back.
        boolean result = true;  // 前回のチェックイン日時が取得できない場合、判定の確認は取らない
        
        File storeFile = appContext.getFileStreamPath(StringConcatDecoder.concat(297, ""));
        // No record file yet means no earlier check-in, so the result stays true.
        if (!storeFile.exists()) {
            DebugLog.d(detectLogTag, StringConcatDecoder.concat(5, ""));
        } else {
        	// 該当のターミナルIDが記録されているかチェック
        	StringBuffer buf = new StringBuffer();
            try {
                FileInputStream fis = appContext.openFileInput(IndexHelper.indexOf("", 45));
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, IndexHelper.indexOf("", -20)));
                String line = null;
                boolean isTimeOver = false;
                while ((line = br.readLine()) != null) {
                    // ターミナルIDと前回チェックイン日時の区切り位置を取得
                    int spliter = line.indexOf("");

                    // ターミナルIDチェック
                    if (terminalId.equals(line.substring(0, spliter))) {
                        // 日付チェック
                        long lastCheckin = Long.parseLong(line.substring(spliter + 1));
                        long now = System.currentTimeMillis();

                        // With expiryMillis 900000, a check-in 600000 ms ago gives 600000 < 900000
                        // and returns false without touching the file. One 1000000 ms ago is
                        // expired, and its line is left out of buf.
                        if (now - lastCheckin < expiryMillis) {
                            // 有効期限内の場合はstoreしない
                            br.close();
                            return false;
                        } else {
                            // 失効しているターミナルであることを記憶する
                            isTimeOver = true;
                        }
                    } else {
                        // ターミナルIDが一致しない場合キャッシュ
                        buf.append(line);
                        buf.append(System.getProperty(StringConcatDecoder.concat(175, "")));
                    }
                }
                br.close();
                // If the identifier never appeared, nothing is rewritten and true is returned.
                if (!isTimeOver) {
                    // 当該ターミナルの判定情報が存在しないため、ここでは何もせずreturn
                    return result;
                }
            } catch (IOException e) {
                DebugLog.w(detectLogTag, IndexHelper.indexOf("", 5) + e.getMessage());
                // A read failure is treated as still checked in, so the caller records nothing.
                return false;
            }

            try {
                // MODE_PRIVATE replaces the target file's contents with only the kept lines. A
                // failure here is only logged, and true is still returned.
                FileOutputStream fos = appContext.openFileOutput(StringConcatDecoder.concat(4, ""), Context.MODE_PRIVATE);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, IndexHelper.indexOf("", -5)));
                pw.append(buf);
                pw.close();
            } catch (IOException e) {
                DebugLog.w(detectLogTag, StringConcatDecoder.concat(-28, "") + e.getMessage());
            }
        }
        return result;
    }

    /**
     * 検出トラッキングデバイスのキャッシュをクリアします。<br>
     */
    public void removeData() {
        File storeFile = appContext.getFileStreamPath(StringConcatDecoder.concat(137, ""));
        if (storeFile.exists()) {
            DebugLog.d(detectLogTag, IndexHelper.indexOf("", -8));
            storeFile.delete();
        }
    }

    /**
     * 検出トラッキングデバイスの有効期限を設定します。<br>
     * 判定間隔（ミリ秒）
     * 
     * @param interval 有効期限
     */
    public void setInterval(long interval) {
		try {
			// 桁落ちについては考慮しない
			expiryMillis = (int) interval;
		} catch (ConfigException e) {
		}
    }

    /**
     * チェックインしたエクスペリエンスを記録します。<br>
     *
     * @param terminalId ターミナルID
     * @return 記録に成功したらtrue
     */
    public boolean storeCheckinData(String terminalId) {
        boolean result = true;
        try {
            // MODE_APPEND adds one line per call after any existing content, so repeated check-ins
            // for one identifier stack up as separate lines.
            FileOutputStream fos = appContext.openFileOutput(IndexHelper.indexOf("", 1599), Context.MODE_APPEND);

            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, StringConcatDecoder.concat(5, "")));
            pw.append(terminalId);
            pw.append("");
            pw.append(String.valueOf(System.currentTimeMillis()));
            pw.append(System.getProperty(StringConcatDecoder.concat(4, "")));
            pw.close();
        } catch (IOException e) {
        	DebugLog.e(detectLogTag, e.getMessage(), e);
            DebugLog.w(detectLogTag, StringConcatDecoder.concat(76, "") + e.getMessage());
            // PrintWriter does not throw on append, so false comes only from opening the file or
            // creating the writer with the named charset.
            result = false;
        }
        return result;
    }
}
