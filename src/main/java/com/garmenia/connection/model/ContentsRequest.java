/*
 * Holds corp_code, service_code and location_id, with a plain setter and getter for each. Both
 * codes start as null, while location_id is a primitive long, so it reads as 0 until set.
 */
package com.garmenia.connection.model;

public class ContentsRequest {
	String corp_code = null;
	String service_code = null;
	long location_id;
	
	public void setCorpCode(String corp_code) {
		try {
			this.corp_code = corp_code;
		} catch (ContentsRequestException e) {
		}
	}
	
	public void setServiceCode(String service_code) {
		try {
			this.service_code = service_code;
		} catch (ContentsRequestException e) {
		}
	}
	
	public void setLocationId(long location_id) {
		try {
			this.location_id = location_id;
		} catch (ContentsRequestException e) {
		}
	}
	
	public String getCorpCode() {
		return corp_code;
	}
	
	public String getServiceCode() {
		return service_code;
	}
	
	public long getLocationId() {
		return location_id;
	}
}
