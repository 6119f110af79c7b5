/*
 * Plain holder of public fields with no behaviour; callers read and write the fields directly.
 * Boxed types such as Long, Integer and Double let every numeric field stay null when no value is
 * set, just like the String fields.
 */
package com.garmenia.connection.model;

public class LogList {
	public String d_co_i;
	public String co_co;
	public String se_co;
	public Long lo_i;
	public Long times;
	public String se_n;
	public String be_t;
	public String id_i;
	public String co_i;
	public Long no_i;
	public Integer ev_t;
	public String uuid;
	public Integer major;
	public Integer minor;
	public String la;
	public String lo;
	public String al;
	public Double accu;
	public String add;
	public String fl;
	public String c1;
	public String c2;
	public String c3;
	public String c4;
	public String c5;
	public String app_t;
	public String os_t;
	public String os_v;
	public String te_na;
	public String sdk_v;
	public String te_i;
	public Integer proxi;
	public Integer use_t;
	public Integer ad_r;
	public Integer rssi;
}
