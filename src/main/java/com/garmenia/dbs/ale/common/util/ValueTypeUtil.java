/*
 * Lenient conversions between primitive values and strings. The string parsers return 0 for null,
 * unparseable or out-of-range text instead of failing. They return 1 for one fixed keyword,
 * compared without regard to case.
 */
package com.garmenia.dbs.ale.common.util;

import com.garmenia.StringConcatDecoder;

public class ValueTypeUtil {
	/**
	 * int型のデータを文字列型に変換します。
	 */
	public static String toString(int value) {
		return String.valueOf(value);
	}
	/**
	 * long型のデータを文字列型に変換します。
	 */
	public static String toString(long value) {
		return String.valueOf(value);
	}
	/**
	 * double型のデータを文字列型に変換します。
	 */
	public static String toString(double value) {
		return String.valueOf(value);
	}
	/**
	 * boolean型のデータを文字列型に変換します。
	 */
	public static String toString(boolean value) {
		return String.valueOf(value);
	}
	/**
	 * boolean型の文字列をboolean型に変換します。<br>
	 * int型として0以外に変換される文字列、または特定の文字列の場合は、true。それ以外は、false。
	 */
	public static boolean toBoolean(String value){
		// Any text that toInt reads as non-zero is true, so "2" and "-1" count. Otherwise only a
		// fixed word, ignoring case, gives true.
		return (toInt(value)!=0?true:(value!=null?StringConcatDecoder.concat(124, "(/+:").equalsIgnoreCase(value):false)
		);
	}
	/**
	 * string型の文字列をlong型に変換します。<br>
	 * 変換出来ない場合は、「0」を返します。
	 */
	public static long toLong(String value){
		long ret_value = 0;
		if (value != null) {
			if(StringConcatDecoder.concat(1443, "").equalsIgnoreCase(value)) {
				ret_value = 1;
			} else {
				try {
					// Text beyond the long range, such as "9223372036854775808", fails to parse
					// and gives 0.
					ret_value = Long.parseLong(value);
				} catch (NumberFormatException e) {
					ret_value = 0;
				}
			}
		}
		return ret_value;
	}
	/**
	 * String型の文字列をdouble型に変換します。<br>
	 * 変換出来ない場合は、「0」を返します。
	 */
	public static double toDouble(String value){
		double ret_value = 0.0;
		if (value != null) {
			if(StringConcatDecoder.concat(146, "faap").equalsIgnoreCase(value)) {
				ret_value = 1.0;
			} else {
				try {
					// Unlike the integer parsers, this accepts surrounding spaces and forms such
					// as "1e3", which gives 1000.0.
					ret_value = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					ret_value = 0;
				}
			}
		}
		return ret_value;
	}
	/**
	 * String型の文字列をint型に変換します。<br>
	 * 変換出来ない場合は、「0」を返します。
	 */
	public static int toInt(String value){
		int ret_value = 0;
		if (value != null) {
			if(StringConcatDecoder.concat(95, "+24'").equalsIgnoreCase(value)) {
				ret_value = 1;
			} else {
				try {
					// Text such as " 5" or "3000000000" is not a valid int and gives 0.
					ret_value = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					ret_value = 0;
				}
			}
		}
		return ret_value;
	}
}
