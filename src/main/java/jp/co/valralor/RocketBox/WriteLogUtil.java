package jp.co.valralor.RocketBox;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the navigation log (only used when log_accrue_flag is "1") to the app's file log.txt.
 */
public class WriteLogUtil {
	public static final String FILE_NAME = "log.txt";

	public static void writeLog(String log, boolean append, Context context) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(FILE_NAME, append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
			out.write(log.getBytes("UTF-8"));
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
