/*
 * Carries a beacon's uuid, major and minor plus a map from serial to encrypted token; this class
 * gives getters only, with no setters or constructor.
 */
package jp.drareria.authentication.bean;

import java.util.Map;

/**
 * 認証要求: 対象ビーコンとスキャンで集めたシリアル番号ごとの暗号化トークン
 */
public class DrareriaAuthenticationRequest {
	private String uuid;
	private Integer major;
	private Integer minor;
	private Map<String, String> serialCriptos;

	public String getUuid() {
		return uuid;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public Map<String, String> getSerialCriptos() {
		return serialCriptos;
	}
}
