/*
 * Token converter for the JSON pull parser that reads a value as a Double. JSON null stays null,
 * numeric tokens are widened, and numeric strings are parsed. parse returns whatever parse_2
 * produces.
 */
package com.garmenia.dbs.ale.common.util;

import com.garmenia.ConvertException;

import java.io.IOException;
import java.io.Writer;

import net.vvakame.util.jsonpullparser.JsonFormatException;
import net.vvakame.util.jsonpullparser.JsonPullParser;
import net.vvakame.util.jsonpullparser.util.OnJsonObjectAddListener;
import net.vvakame.util.jsonpullparser.util.TokenConverter;

public class String2DoubleConverter extends TokenConverter {

	/**
	 * A single instance is built when the class loads.
	 */
	private static String2DoubleConverter instance;
	static {
		try {
			instance = new String2DoubleConverter();
		} catch (ConvertException e) {
			/*noop*/
		}
	}

	public void encodeNullToNull(Writer writer, Double value) throws IOException {
		try {
			super.encodeNullToNull(writer, value);
		} catch (ConvertException e) {
			/*noop*/
		}
	}
	@Override
	public void encodeNullToNull(Writer writer, Object value) throws IOException {
		try {
			// The Object overload casts to Double and passes the value to the typed overload,
			// which leaves the writing to the base converter.
			encodeNullToNull(writer, (Double)value);
		} catch (ConvertException e) {
			/*noop*/
		}
	}

	@Override
	public Object parse(JsonPullParser parser, OnJsonObjectAddListener listener) throws IOException, JsonFormatException {
		Double result = null;
		try {
			result = parse_2(parser, listener);
		} catch (ConvertException e) {
			/*noop*/
		}
		return  result;
	}

	public Double parse_2(JsonPullParser parser, OnJsonObjectAddListener listener) throws IOException, JsonFormatException {

		Double result = null;

		JsonPullParser.State event = parser.getEventType();
		if (event == JsonPullParser.State.VALUE_NULL) {
			return result;
		}

		if (event == JsonPullParser.State.VALUE_STRING) {
			String value = parser.getValueString();
			try {
				// A string such as "1.5e2" gives 150.0, while text that is not a number leaves the
				// result null instead of failing.
				result = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				/*noop*/
			}
		} else if (event == JsonPullParser.State.VALUE_LONG) {
			result = (double)parser.getValueLong();
		} else if (event == JsonPullParser.State.VALUE_DOUBLE) {
			result = parser.getValueDouble();
		} else {
			// Any other token type is handed to the base converter, and its result is cast to
			// Double.
			result = (Double)super.parse(parser, listener);
		}

		return  result;
	}
}
