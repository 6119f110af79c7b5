package jp.drareria.authentication.service;

import jp.drareria.authentication.bean.DrareriaAuthenticationRequest;
import jp.drareria.authentication.bean.DrareriaAuthenticationResult;
import jp.drareria.authentication.bean.DrareriaAuthorizeFloor;
import jp.drareria.authentication.bean.DrareriaAuthorizeGroup;

/**
 * DrareriaA認証サービスのインターフェースです。
 */
public interface DrareriaAuthenticationService {

	/**
	 * 認証を行う。
	 *
	 * @param request リクエスト情報
	 * @return 結果
	 */
	public DrareriaAuthenticationResult authorize(final DrareriaAuthenticationRequest request);

	/**
	 * ビーコン設置情報を取得して返す。
	 *
	 * @param deviceId デバイスID
	 * @param facilityId 施設ID
	 * @return 取得結果
	 */

	public DrareriaAuthorizeFloor getBeaconInstallationInfo(final String deviceId, final int facilityId);

	/**
	 * ビーコン設置情報を取得して返す。
	 *
	 * @param facility 施設
	 * @param devId 端末ID
	 * @param areaId エリアID
	 * @return 取得結果
	 */

	public DrareriaAuthorizeFloor getBeaconInstallationInfo(final String facility, final int devId, final int areaId);

	/**
	 * 認証グループを取得する
	 *
	 * @param devId 端末ID
	 * @return 認証グループ
	 */
	public DrareriaAuthorizeGroup getAuthorizeGroup(long devId);
}
