/*
 * Plain result bean for BLE authentication, with a getter and setter for each field: a result
 * string, five code strings, an aid, a content id, a session id, the required serial numbers and a
 * beacon count. AirStampBleWrapper reads the result string, serial list and count when converting
 * a result for the library.
 */
package com.garmenia.drareria.bean;

import com.garmenia.ResultException;

import java.util.List;

public class AuthBleResult {
	private String result;
	private String code1;
	private String code2;
	private String code3;
	private String code4;
	private String code5;
	private String aid;
	private String contentId;
	/**
	 * Null until setSerialNum runs.
	 */
	private List<String> serialNum;
	/**
	 * Explicitly 0, the same as the int default, so an unset count reads as zero.
	 */
	private int authBeaconCount = 0;
	private String sessionId;
	
	public String getAid() {
		return aid;
	}
	public int getAuthBeaconCount() {
		return authBeaconCount;
	}
	
	public String getCode1() {
		return code1;
	}
	
	public String getCode2() {
		return code2;
	}
	
	public String getCode3() {
		return code3;
	}
	
	public String getCode4() {
		return code4;
	}
	
	public String getCode5() {
		return code5;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	public String getResult() {
		return result;
	}
	
	public List<String> getSerialNum() {
		return serialNum;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setAid(String aid) {
		try {
			this.aid = aid;
		} catch (ResultException e) {
		}
	}
	
	public void setAuthBeaconCount(int authBeaconCount) {
		try {
			this.authBeaconCount = authBeaconCount;
		} catch (ResultException e) {
		}
	}
	
	public void setCode1(String code1) {
		try {
			this.code1 = code1;
		} catch (ResultException e) {
		}
	}
	
	public void setCode2(String code2) {
		try {
			this.code2 = code2;
		} catch (ResultException e) {
		}
	}
	
	public void setCode3(String code3) {
		try {
			this.code3 = code3;
		} catch (ResultException e) {
		}
	}
	
	public void setCode4(String code4) {
		try {
			this.code4 = code4;
		} catch (ResultException e) {
		}
	}
	
	public void setCode5(String code5) {
		try {
			this.code5 = code5;
		} catch (ResultException e) {
		}
	}
	
	public void setContentId(String contentId) {
		try {
			this.contentId = contentId;
		} catch (ResultException e) {
		}
	}
	
	public void setResult(String result) {
		try {
			// AirStampBleWrapper overwrites this value with a fixed string when the library
			// reports result code 13.
			this.result = result;
		} catch (ResultException e) {
		}
	}
	
	public void setSerialNum(List<String> serialNum) {
		try {
			// Keeps the caller's list reference, not a copy, so later edits to that list show
			// through getSerialNum.
			this.serialNum = serialNum;
		} catch (ResultException e) {
		}
	}
	
	public void setSessionId(String sessionId) {
		try {
			this.sessionId = sessionId;
		} catch (ResultException e) {
		}
	}
}
