/*
 * Holds one scanned device's serial and encrypted token, both filled through setters; only the
 * serial has a getter.
 */
package jp.drareria.authentication.bean;

/**
 * スキャンで見つけた Drareria A のシリアル番号と暗号化トークン
 */
public class DrareriaABean {
	private String serial;
	private String encryptedToken;

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setEncryptedToken(String encryptedToken) {
		this.encryptedToken = encryptedToken;
	}
}
