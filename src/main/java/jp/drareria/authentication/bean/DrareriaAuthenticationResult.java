/*
 * Serializable result of an authentication: a result code with getter and setter, plus the list
 * and count of further serials, which only have setters. The fixed serialVersionUID keeps
 * serialized instances compatible.
 */
package jp.drareria.authentication.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 認証結果: 結果コードと、追加で必要なシリアル番号
 */
public class DrareriaAuthenticationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private int resultCode;
	private List<String> requireSerials;
	private int requireSerialCount;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setRequireSerials(List<String> requireSerials) {
		this.requireSerials = requireSerials;
	}

	public void setRequireSerialCount(int requireSerialCount) {
		this.requireSerialCount = requireSerialCount;
	}
}
