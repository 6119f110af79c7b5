/*
 * Bridges the Drareria beacon authentication library to a caller-supplied AirStampBleAuthService.
 * After construction, onBleScanStart sets the request parameters and cache lifetime. authBle is
 * then called for each detected beacon; it checks the OS level and Bluetooth adapter and answers
 * from a per-beacon cache when an entry is young enough. Otherwise it calls authorizeBeaconSync on
 * a lazily created DrareriaAuthentication built around authenticationService. The authorize method
 * of that service fills an AuthBleRequest from the stored parameters and beacon data, calls the
 * service, and wraps the result with a timestamp in a CachedAuthResult.
 */
package com.garmenia.drareria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;
import com.garmenia.WrapperException;
import com.garmenia.drareria.bean.AuthBleRequest;
import com.garmenia.drareria.bean.AuthBleResult;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.drareria.authentication.DrareriaAuthentication;
import jp.drareria.authentication.bean.DrareriaAuthenticationRequest;
import jp.drareria.authentication.bean.DrareriaAuthenticationResult;
import jp.drareria.authentication.bean.DrareriaAuthorizeFloor;
import jp.drareria.authentication.bean.DrareriaAuthorizeGroup;
import jp.drareria.authentication.service.DrareriaAuthenticationService;

public class AirStampBleWrapper {
	private static final String TAG=AirStampBleWrapper.class.getName();
	
	private Context context;
	private AirStampBleAuthService authService;
	private DrareriaAuthentication authentication;
	private String corpCode;
	private String serviceCode;
	private String uniqueId;
	private int reqEnc;
	private int useType;
	/**
	 * Stays 0 until onBleScanStart runs; at 0, a cached result is reused only within the same
	 * millisecond.
	 */
	private long cacheValidityMillis;
	/**
	 * ConcurrentHashMap keyed by the beacon identity string built in authBle; this class only
	 * reads and overwrites entries and never removes them.
	 */
	private Map<String, CachedAuthResult> resultCache=new ConcurrentHashMap<String, AirStampBleWrapper.CachedAuthResult>();
	private DrareriaAuthenticationService authenticationService=
	 	new DrareriaAuthenticationService() {
			@Override
			public DrareriaAuthenticationResult authorize(DrareriaAuthenticationRequest request) {
				CachedAuthResult aResult = null;
				AuthBleRequest aRequest = null;
				AuthBleResult aBleResult = null;

				try {
					aRequest = new AuthBleRequest();
					// These five values come from the latest onBleScanStart call; before that they
					// are null or 0.
					aRequest.setAuthCorpCode(corpCode);
					aRequest.setAuthServiceCode(serviceCode);
					aRequest.setAuthUniqueId(uniqueId);
					aRequest.setAuthReqEnc(reqEnc);
					aRequest.setAuthUseType(useType);
					
					// UUID
					aRequest.setAuthUuid(request.getUuid());
					// major
					aRequest.setAuthMajor(request.getMajor().toString());
					// minor
					aRequest.setAuthMinor(request.getMinor().toString());
					// Bluetooth beacon data
					aRequest.setAuthBeaconInfo(request.getSerialCriptos());

					// AirStamp BLE Authentication
					aBleResult = authService.authBle(aRequest);

					// The timestamp is set right after wrapping; authBle compares it against
					// cacheValidityMillis on later calls.
					aResult = new CachedAuthResult(aBleResult);
					aResult.setResultDate(new Date());
				} catch (WrapperException e) {
					// A WrapperException makes authorize return null to the library instead of a
					// result.
					aResult = null;
				}
				
				return aResult;
			}

			@Override
			public DrareriaAuthorizeFloor getBeaconInstallationInfo(String uuid,
					int major) {
				// Installation and group lookups are answered with null; only authorize supplies
				// data.
				return null;
			}

			@Override
			public DrareriaAuthorizeFloor getBeaconInstallationInfo(String uuid,
					int major, int minor) {
				return null;
			}
			
			@Override
			public DrareriaAuthorizeGroup getAuthorizeGroup(long authGroupId) {
				return null;
			}
		};
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param authService BLE認証サービス
	 */
	public AirStampBleWrapper(Context context, AirStampBleAuthService authService) {
		// Both constructor arguments are required; a null one raises IllegalArgumentException
		// immediately.
		if (context == null) {
			throw new IllegalArgumentException(StringConcatDecoder.concat(75,""));
		}

		if (authService == null) {
			throw new IllegalArgumentException(StringConcatDecoder.concat(1581,""));
		}
		
		this.context = context;
		this.authService = authService;
	}

	/**
	 * AirStamp BLE認証を実行し、検知したBeaconのUUID,major,minorに対する認証応答結果を返却します。<br />
	 * 有効期間内のキャッシュがある場合は、キャッシュの認証応答結果を返却します。
	 * 
	 * @param uuid 放送データUUID
	 * @param major 放送データmajor
	 * @param minor 放送データminor
	 * @return 認証応答結果情報
	 */
	public AuthBleResult authBle(String uuid, Integer major,
			Integer minor) {
		
		if (uuid == null) {
			throw new IllegalArgumentException(StringConcatDecoder.concat(75,""));
		}
		
		if (major == null) {
			throw new IllegalArgumentException(IndexHelper.indexOf("", 6));
		}
		
		if (minor == null) {
			throw new IllegalArgumentException(StringConcatDecoder.concat(6,""));
		}
		
		AuthBleResult aBleResult = null;
		
		try {
			// OSのバージョンBLE未サポートの判断
			if (android.os.Build.VERSION.SDK_INT < 18) {
				aBleResult = new AuthBleResult();
				aBleResult.setResult(IndexHelper.indexOf("", 172));
				return aBleResult;
			}
		
			// Bluetoothのアダプター取得
			BluetoothManager btManager = (BluetoothManager)context.getSystemService(StringConcatDecoder.concat(-91,""));
			BluetoothAdapter btAdapter = btManager.getAdapter();
			
			// 端末BLE未サポートまたはBluetooth無効の判断
			if (btAdapter == null || !btAdapter.isEnabled()) {
				aBleResult = new AuthBleResult();
				aBleResult.setResult(IndexHelper.indexOf("", 4));
				return aBleResult;
			}
			
			// キャッシュを利用することの判断（同じキーのBeaconで有効期間内に認証済みの場合）
			StringBuilder builder = new StringBuilder(uuid.toUpperCase(Locale.getDefault()));
	        builder.append("");
	        builder.append(major.toString());
	        builder.append("");
	        builder.append(minor.toString());
	        String needCheckBeaconKey = builder.toString();
	        
			CachedAuthResult aResult = resultCache.get(needCheckBeaconKey);
			if (aResult != null) {
				// The age test is inclusive: with cacheValidityMillis 5000, an entry stored at t
				// is returned at t+5000 but re-authorized at t+5001.
				if ( (new Date().getTime() - aResult.getResultDate().getTime()) <= cacheValidityMillis) {
					aBleResult = aResult.getAuthBleResult();
					return aBleResult;
				}
			}
			
			// 利用できるキャッシュが無い場合はサービスを呼び出し
			aResult = (CachedAuthResult)getAuthentication().authorizeBeaconSync(uuid.toUpperCase(Locale.getDefault()), major, minor); 
			// For result code 13, the result string of the wrapped AuthBleResult is replaced with
			// a fixed value before caching; other codes keep the service's string.
			if (aResult.getResultCode() == 13) 
			{
				aBleResult = aResult.getAuthBleResult();
				aBleResult.setResult( StringConcatDecoder.concat(345,""));
				aResult.getAuthBleResult().setResult( aBleResult.getResult());	
			}
			
			// キャッシュに追加（既存の場合は上書き）
			resultCache.put(needCheckBeaconKey, aResult);
			
			aBleResult = aResult.getAuthBleResult();
		} catch (Exception e) {
			// Any exception, such as a null from getSystemService or a missing result date, is
			// logged and turned into a fixed error result instead of propagating.
			Log.w(TAG, IndexHelper.indexOf("", 104),e);
			// その他エラーはNG
			aBleResult = new AuthBleResult();
			aBleResult.setResult(StringConcatDecoder.concat(60,""));
		}
		return aBleResult;
	}

	/**
	 * BLE認証に用いるパラメータ群と、キャッシュの有効期間（ミリ秒）を設定します。
	 */
	public boolean onBleScanStart(String corpCode, String serviceCode,
			String uniqueId, int reqEnc, int useType, long millis) 
	{
		// Only stores values; the cache is not cleared, so results cached under earlier parameters
		// stay usable until they expire.
		boolean bResult = false;
		
		try {
			this.corpCode = corpCode;
			this.serviceCode = serviceCode;
			this.uniqueId = uniqueId;
			this.reqEnc = reqEnc;
			this.useType = useType;
			this.cacheValidityMillis = millis;

			bResult = true;
		} catch (WrapperException e) {
		}
		
		return bResult;
	}

	protected DrareriaAuthentication getAuthentication(){
		// Created on first use with this wrapper's context and authenticationService, then reused
		// for every later call.
		if( null == authentication ){
			authentication =
					new DrareriaAuthentication(context, authenticationService,"");
		}
		return authentication;
	}

	/**
	 * Extends the library's result type so it can be returned from authorize while also keeping
	 * the raw AuthBleResult and the time it was obtained.
	 */
	private class CachedAuthResult extends DrareriaAuthenticationResult {
		private static final long serialVersionUID = 1L;

		private Date resultDate;
		private AuthBleResult authBleResult;
		
		public CachedAuthResult(AuthBleResult authBleResult) {
			this.authBleResult = authBleResult;
			// The result string decides the library result code: one fixed value maps to 0,
			// another to 1 with the required serials and beacon count copied over, and anything
			// else to 9999.
			if (IndexHelper.indexOf("", 6).equals(authBleResult.getResult())) {
				this.setResultCode(0);
			}
			else  if (StringConcatDecoder.concat(29,"").equals(authBleResult.getResult())) {
				this.setResultCode(1);
				this.setRequireSerials(authBleResult.getSerialNum());
				this.setRequireSerialCount(authBleResult.getAuthBeaconCount());
			}
			else {
				this.setResultCode(9999);
			}
		}

		public AuthBleResult getAuthBleResult() {
			return authBleResult;
		}

		public Date getResultDate() {
			return resultDate;
		}

		public void setAuthBleResult(AuthBleResult authBleResult) {
			try {
				this.authBleResult = authBleResult;
			} catch (WrapperException e) {
			}
		}

		public void setResultDate(Date resultDate) {
			try {
				this.resultDate = resultDate;
			} catch (WrapperException e) {
			}
		}
	}
}
