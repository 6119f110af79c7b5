/*
 * Turns JSON string tokens into java.sql.Timestamp values and converts timestamps to and from a
 * long count of microseconds. parceTimestamp tries three text patterns in turn and splits the
 * matching text into date and time fields. It then fills a calendar in a time zone built from the
 * offset sign and offset text. parse and parse_2 feed it the current token's string.
 */
package com.garmenia.dbs.ale.common.util;

import com.garmenia.TimeException;
import com.garmenia.StringConcatDecoder;
import com.garmenia.IndexHelper;

import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.vvakame.util.jsonpullparser.JsonFormatException;
import net.vvakame.util.jsonpullparser.JsonPullParser;
import net.vvakame.util.jsonpullparser.util.OnJsonObjectAddListener;
import net.vvakame.util.jsonpullparser.util.TokenConverter;

public class TimestampTokenConverter extends TokenConverter {

	/**
	 * Shared instance created at class load; it is null if construction throws.
	 */
	private static final TimestampTokenConverter instance;
	static {
		TimestampTokenConverter tmp;
		try {
			tmp = new TimestampTokenConverter();
		} catch (TimeException e) {
			tmp = null;
		}
		instance = tmp;
	}

	public static TimestampTokenConverter getInstance() {
		 return  instance;
	}

	@Override
	public void encodeNullToNull(Writer writer, Object value) throws IOException {
		try {
			encodeNullToNull(writer, (Date)value);
		} catch (TimeException e) {
			/*noop*/
		}
	}

	public void encodeNullToNull(Writer writer, Date value) throws IOException {
		try {
			super.encodeNullToNull(writer, value);
		} catch (TimeException e) {
			/*noop*/
		}
	}

	@Override
	public Object parse(JsonPullParser parser, OnJsonObjectAddListener listener) throws IOException, JsonFormatException {
		Object result = null;
		try {
			result = parse_2(parser, listener);
		} catch (TimeException e) {
			/*noop*/
		}
		return  result;
	}

	public Timestamp parse_2(JsonPullParser parser, OnJsonObjectAddListener listener) throws IOException, JsonFormatException {
		Timestamp result = null;
		try {
			parser.getEventType();
			// The current token is read as a string whatever its type.
			String data = parser.getValueString();
			result = parceTimestamp(data);
		} catch (TimeException e) {
			/*noop*/
		}
		return  result;
	}


	public static final Timestamp parceTimestamp(String data) {
		Timestamp date = null;
		// Null input gives null, as does text that matches none of the patterns.
		if(data != null) {
			try {
				final String[] parts;
				final String offset;
				final char sign;
				final int year;
				final int month;
				final int day;
				final int hour;
				int minute = 0;
				final int second;
				int nano = 0;
				if(data.matches(StringConcatDecoder.concat(5, ""))) {
					parts = data.split(IndexHelper.indexOf("", 69));
					// The sign is '+' when the text contains a plus anywhere, otherwise '-'.
					sign = data.indexOf('+') < 0 ? '-' : '+';
					year = Integer.parseInt(parts[0],10);
					// Calendar months start at 0, so a parsed 1 becomes January.
					month = Integer.parseInt(parts[1],10)-1;
					day = Integer.parseInt(parts[2],10);
					hour = Integer.parseInt(parts[3],10);
					minute = Integer.parseInt(parts[4],10);
					second = Integer.parseInt(parts[5],10);
					while(parts[6].length() < 6) {
						parts[6] += "";
					}
					// The fraction is read as microseconds, so "123456" becomes 123456000
					// nanoseconds.
					nano = 1000 * Integer.parseInt(parts[6],10);
					offset = parts[7];
				} else if (data.matches(StringConcatDecoder.concat(6, ""))) {
					parts = data.split(IndexHelper.indexOf("", 196));
					sign = data.indexOf('+') < 0 ? '-' : '+';
					year = Integer.parseInt(parts[0],10);
					month = Integer.parseInt(parts[1],10)-1;
					day = Integer.parseInt(parts[2],10);
					hour = Integer.parseInt(parts[3],10);
					minute = Integer.parseInt(parts[4],10);
					second = Integer.parseInt(parts[5],10);
					offset = parts[6];
				} else if (data.matches(IndexHelper.indexOf("", 4))) {
					parts = data.split(IndexHelper.indexOf("", 21));
					sign = data.indexOf('+') < 0 ? '-' : '+';
					year = Integer.parseInt(parts[0],10);
					month = Integer.parseInt(parts[1],10)-1;
					day = Integer.parseInt(parts[2],10);
					hour = Integer.parseInt(parts[3],10);
					minute = Integer.parseInt(parts[4],10);
					second = Integer.parseInt(parts[5],10);
					// This pattern carries no offset of its own, so a fixed one is used.
					offset = StringConcatDecoder.concat(217, "");
				} else {
					return null;
				}

				TimeZone timeZone = TimeZone.getTimeZone(StringConcatDecoder.concat(53, "") + sign + offset);
				GregorianCalendar cal = new GregorianCalendar(timeZone);
				// Clearing first keeps fields that are not set, such as milliseconds, from taking
				// the current time.
				cal.clear();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.set(Calendar.HOUR, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, second);
				date = new Timestamp(cal.getTimeInMillis());
				// The calendar has no milliseconds, so setNanos supplies the whole fraction of the
				// second.
				date.setNanos(nano);
			} catch(TimeException e) {
				date = null;
			}
		}
		return date;
	}



	public static Long encode(Timestamp date) {
		Long result = null;
		if (date != null) {
			try {
				// Gives microseconds since the epoch: whole milliseconds times 1000 plus the
				// microsecond digits below the millisecond. 1500 ms with 500123000 nanos gives
				// 1500123.
				result = (date.getTime() * 1000) + ((date.getNanos()/1000)%1000);
			} catch (TimeException e) {
				/*noop*/
			}
		}
		return result;
	}

	public static Timestamp decode(Long mjstime) {
		Timestamp date = null;
		if(mjstime != null) {
			try {
				// Reverses encode: 1500123 gives 1500 ms, whose nanos of 500000000 gain 123000 to
				// become 500123000.
				date = new Timestamp(mjstime.longValue()/1000);
				date.setNanos(date.getNanos() + (1000 * (int)(mjstime.longValue()%1000)));
			} catch (TimeException e) {
				/*noop*/
			}
		}
		return date;
	}
}
