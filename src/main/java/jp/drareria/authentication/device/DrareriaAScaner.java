/*
 * Runs a blocking Bluetooth LE scan and collects the devices that advertise as beans holding a
 * serial string and a hex token. A public scan call resets the shared result list and target
 * filter, then registers a callback through _startScan. It polls in 100 ms steps until the timeout
 * passes or enough devices are found, then unregisters through _stopScan and returns a copy. The
 * callback runs on the Bluetooth side and appends to the synchronized list that the polling thread
 * reads.
 */
package jp.drareria.authentication.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.drareria.authentication.bean.DrareriaABean;

/**
 * DrareriaAデバイスを探索するクラスです。
 */
public class DrareriaAScaner {

	private static final String TAG = DrareriaAScaner.class.getName();

	/** Context */
	private Context context;

	/** 探索タイムアウト */
	private int scanTimeout = 5000;

	/** 探索対象シリアル(指定なし:空のリスト or null)*/
	private List<String> findTargets;

	/** 見つかったアイテム */
	private List<DrareriaABean> findItems;

	/** スキャンコールバック */
	private BluetoothAdapter.LeScanCallback activeScanCallback;

	/**
	 * DrareriaABeanを探索します。
	 * 探索するBleadAデバイスの数が指定された場合、その数の応答があれば結果を返します。
	 * 見つからない場合、タイムアウトするのを待ちます。
	 *
	 * @param foundNum 検索するデバイスの数
	 * @return 見つかったデバイスのリスト
	 */
	public synchronized List<DrareriaABean> scanDrareriaA(final int foundNum) {
		return scanDrareriaA(null, foundNum);
	}

	/**
	 * DrareriaABeanを探索します。対象はシリアル番号のリストで指定します。
	 * 探索するBleadAデバイスの数が指定された場合、その数の応答があれば結果を返します。
	 * 見つからない場合、タイムアウトするのを待ちます。
	 *
	 * @param targets  探索対象シリアル
	 * @param foundNum 検索するデバイスの数
	 * @return 見つかったデバイスのリスト
	 */
	public synchronized List<DrareriaABean> scanDrareriaA(final List<String> targets, final int foundNum) {
		// A fresh list per scan keeps results from an earlier call out; it is synchronized because
		// the scan callback adds to it from another thread.
		findItems = Collections.synchronizedList(new ArrayList<DrareriaABean>());
		findTargets = targets;

		//検索開始
		_startScan();

		//タイムアウトまで待ちます
		try {
			long start = 0;
			long loop = 100;
			// Elapsed time is counted from sleep steps, not read from the clock, so the 5000 ms
			// default allows at most 50 sleeps. A foundNum of zero or less skips waiting entirely,
			// and the scan is stopped right away.
			while (start < getScanTimeout() && findItems.size() < foundNum) {
				Thread.sleep(loop);
				start += loop;
			}
		} catch (Exception e) {
			// An interrupted sleep ends the wait early; the scan is still stopped and the partial
			// results are returned.
			Log.e(TAG, "DrareriaA検索中のエラー", e);
		}

		//検索停止
		_stopScan();

		// Copying under the list's lock gives the caller a snapshot that the callback can no
		// longer change.
		synchronized (findItems) {
			return new ArrayList<DrareriaABean>(findItems);
		}
	}

	/**
	 * @param context Context
	 */
	public DrareriaAScaner(final Context context) {
		this.context = context;
	}

	/**
	 * スキャンを開始します。
	 *
	 */
	private void _startScan() {

		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

		// The do-while(false) acts as a block that break can leave; without an adapter no scan
		// starts and the wait runs to its end.
		do {
			if (bluetoothAdapter == null) {
				break;
			}

			// Unregisters any earlier callback so this instance keeps at most one registered.
			if (activeScanCallback != null) {
				bluetoothAdapter.stopLeScan(activeScanCallback);
			}

			activeScanCallback = new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
						byte[] scanRecord) {
					try {
						ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
						// Little-endian order only affects the getInt used for non-"00" serials
						// below.
						buffer.order(ByteOrder.LITTLE_ENDIAN);

						//DrareriaA用のIDがあるので、対象かどうか確認

						//AppleのiBeacon形式の広告データは対象外
						if (buffer.get(5) == (byte) 0x4c
								&& buffer.get(6) == (byte) 0x00
								&& buffer.get(7) == (byte) 0x02
								&& buffer.get(8) == (byte) 0x15) {
							// Advertisements whose bytes 5 to 8 match this fixed pattern are
							// dropped before any parsing.
							return;
						}

						String bytesStr = bytesToHexString(scanRecord);
						Log.d(TAG, "adv data:" + bytesStr);

						//シリアル/暗号化されたトークンの取得

						buffer.position(9);

						String serial = null;

						//シリアル取得でエラーが発生した場合、無効なデータとみなし処理しない
						try {
							// The serial starts at offset 9 with a two-character ASCII prefix that
							// selects one of two encodings.
							byte serialPrefByte[] = new byte[2];
							buffer.get(serialPrefByte);

							String serialPref = new String(serialPrefByte, "US-ASCII");
							// With prefix "00", four ASCII hex digits follow and are printed as 12
							// decimal digits: "00ff" gives 255 and the serial "000000000255". Any
							// other prefix is followed by a 4-byte little-endian unsigned int,
							// printed as 10 digits after the prefix: "AB" with bytes 01 00 00 00
							// gives "AB0000000001". Both branches consume 6 bytes, so the token
							// always starts at offset 15.
							if("00".equals(serialPref)){
								//16進数⇒10進数へ変換
								byte[] serialNumByte = new byte[4];
								buffer.get(serialNumByte);

								String serialNum = new String(serialNumByte, "US-ASCII");
								int serialNumInt = Integer.parseInt(serialNum, 16);

								serial = String.format(Locale.US, "%012d", serialNumInt);

							} else {
								// The mask keeps values above 0x7FFFFFFF positive instead of
								// formatting a negative number.
								long l = buffer.getInt() & 0xFFFFFFFFl;
								serial = serialPref + String.format(Locale.US, "%010d", l);
							}

							Log.d(TAG, "serial:"+serial);

						} catch (Exception e) {
							Log.w(TAG,"serialのパースエラー", e);
							// Any parse failure, such as a record that is too short or contains
							// non-hex digits, drops this advertisement.
							return;
						}

						//　一覧に含まれないセンサーの場合、処理しない
						if (findTargets != null && findTargets.size() > 0) {

							// A null or empty target list accepts every serial; otherwise only
							// exact string matches pass.
							boolean registerd = false;

							for (String serialNo : findTargets) {
								if (serialNo.equals(serial)) {
									registerd = true;
									break;
								}
							}

							if (!registerd) {
								return;
							}
						}

						//既存のものは処理しない
						synchronized (findItems) {
							// Iterating a synchronized list requires holding its lock. A serial
							// already collected is ignored, so each device is listed once.
							for (DrareriaABean item : findItems) {

								if (item.getSerial().equals(serial)) {
									return;
								}
							}
						}

						//登録
						DrareriaABean item = new DrareriaABean();
						item.setSerial(serial);

						//取得データから暗号化トークンを抽出
						byte data[] = new byte[16];
						// The 16 bytes after the serial become the token as 32 lowercase hex
						// characters; if fewer bytes remain, this throws and the device is not
						// added.
						buffer.get(data);

						item.setEncryptedToken(bytesToHexString(data));

						//リストに追加
						findItems.add(item);

					} catch (Exception e) {
						// Catches failures from any step so one bad record only skips that
						// advertisement.
						Log.w(TAG, e);
					}
				}
			};

			bluetoothAdapter.startLeScan(activeScanCallback);

		} while (false);

	}

	/**
	 * スキャンを終了します。
	 *
	 */
	private void _stopScan() {

		do {
			// No registered callback means there is nothing to stop.
			if (activeScanCallback == null) {
				break;
			}

			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

			bluetoothAdapter.stopLeScan(activeScanCallback);
			// Clearing the field marks the scanner idle for the next _startScan.
			activeScanCallback = null;

		} while (false);
	}

	/**
	 * Writes two lowercase hex digits per byte, and the mask prevents sign extension, so
	 * (byte)0xAB gives "ab". An empty array gives an empty string.
	 */
	private static String bytesToHexString(final byte bytes[]) {

		StringBuilder hexString = new StringBuilder();

		for (byte b : bytes) {

			hexString.append(String.format("%02x", b & 0xff));
		}

		return hexString.toString();

	}

	/**
	 * Gets the adapter from the system Bluetooth service; returns null, with a debug log, when
	 * none is available.
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter bluetoothAdapter = null;

		BluetoothManager manager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);

		do {
			bluetoothAdapter = manager.getAdapter();
			if (bluetoothAdapter == null) {
				Log.d(TAG, "can not get BluetoothAdapter");
				break;
			}
		} while (false);

		return bluetoothAdapter;
	}

	/**
	 * @return scanTimeout
	 */
	public int getScanTimeout() {
		return scanTimeout;
	}

	/**
	 * @param scanTimeout セットする scanTimeout
	 */
	public void setScanTimeout(final int scanTimeout) {
		this.scanTimeout = scanTimeout;
	}
}
