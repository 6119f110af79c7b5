package jp.co.valralor.RocketBox;

import java.io.Serializable;

/**
 * compareTo casts its argument, so comparing with anything but a BoxItem throws
 * ClassCastException.
 */
public class BoxItem implements Serializable, Comparable<Object> {

	private static final long serialVersionUID = 1225293682030567996L;

	// サブカテゴリで登録済みか
	public boolean isTake = false;
	// 現在地から距離
	public int distance = 0;
	// 削除フラグ
	public boolean isDelete = false;

	// ID
	public int id;
	// カテゴリーID
	public int subCategoryId;
	// タイトル
	public String title;
	// ジャンルタイトル
	public String spotTitle;
	// キャッチコピー
	public String catchyCopy;
	// スポット概要
	public String outline;
	// スポット参考URL
	public String extraUrl;
	// スポットPC用参考URL
	public String pcUrl;
	// スポットビデオURL
	public String videoUrl;
	// ビデオファイルURL
	public String videoDataUrl;
	// ビデオ秒数
	public int videoSec;
	// スポット画像大
	public String thumbnailLarge;
	// スポット画像小
	public String thumbnailSmall;
	// その他画像（複数可能)
	public String otherImage;
	// 開館時間
	public String businessHours;
	// 休館日
	public String closeDate;
	// 入場料・予約
	public String entranceFee;
	// 電話番号
	public String tel;
	// 所在地
	public String address;
	// 経度
	public double longitude;
	// 緯度
	public double latitude;
	// 館名
	public String building;
	// 所在フロア
	public String floor;
	// カメラURL
	public String cameraUrl;
	
	/**
	 * Sorts by distance, nearest first; -1 ("no location") sorts ahead of any real distance.
	 * Collections.sort is stable, so equal distances keep their query order.
	 */
	public int compareTo(Object another) {
		return Integer.valueOf(this.distance).compareTo(
		Integer.valueOf(((BoxItem) another).distance));
	}
}
