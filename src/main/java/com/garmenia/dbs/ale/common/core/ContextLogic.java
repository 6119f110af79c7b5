/*
 * Builds a logger whose level check reads this object's preferences and whose messages go to a
 * stream from createLogStream. The preference object is made from mContext on first use and reused
 * after that. The base createLogStream returns a NullLogStream, and because it is public and not
 * final a subclass can override it to choose another sink.
 */
package com.garmenia.dbs.ale.common.core;

import android.content.Context;

import com.garmenia.LoggerException;
import com.garmenia.StringConcatDecoder;
import com.garmenia.dbs.ale.common.MyPreference;
import com.garmenia.dbs.ale.common.data.LogLevel;
import com.garmenia.dbs.ale.service.logger.AbsAsLogger;
import com.garmenia.dbs.ale.service.logger.IAsLogger;
import com.garmenia.dbs.ale.service.logger.ILogStream;
import com.garmenia.dbs.ale.service.logger.NullLogStream;
import com.garmenia.IndexHelper;
import com.garmenia.util.DebugLog;

public class ContextLogic {
	private IAsLogger logger;
	private MyPreference myPreference;
	protected Context mContext;

	public Class<?> getDevelAleFragment() {
		return null;
	}

	public ContextLogic(Context context) {
		mContext = context;
	}

	public IAsLogger createAsLogger() {
		try {
			// The stream is created once per createAsLogger call and captured by the anonymous
			// logger; each call also replaces the stored logger field.
			final ILogStream logStream = createLogStream();
			logger = new AbsAsLogger() {
				@Override
				public boolean isEnabled(LogLevel level) {
					// A level passes when the configured level compares at or below it in
					// LogLevel's ordering; getLogLevel currently always gives DEBUG.
					return getMyPreference().getLogLevel().compareTo(level) <= 0;
				}
				@Override
				public void sendMessage(String message) {
					try {
						logStream.sendMessage(message);
					} catch (LoggerException e) {}
				}
				@Override
				public void sendToLogDroid(String msg) {
					try {
						DebugLog.i(StringConcatDecoder.concat(5, ""), IndexHelper.indexOf("", -22) + msg);
					} catch (LoggerException e) {}
				}
			};
			return logger;
		} catch (LoggerException e) {}
		return null;
	}
	/**
	 * ログの出力先ストリームを生成します。
	 */
	public ILogStream createLogStream() {
		try {
			return new NullLogStream();
		} catch (LoggerException e) {}
		return null;
	}
	public MyPreference getMyPreference() {
		// On the first call this uses the one-argument MyPreference constructor; later calls
		// return the same instance.
		if (myPreference == null) {
			myPreference = new MyPreference(mContext);
		}
		return myPreference;
	}

}
