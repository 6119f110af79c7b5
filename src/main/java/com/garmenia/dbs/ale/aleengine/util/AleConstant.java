package com.garmenia.dbs.ale.aleengine.util;

/**
 * ALE エンジン共通定数を定義するクラスです。
 */
public class AleConstant {
	/** ALE の Bluetooth LE 間隔 ミリ秒（1 秒)*/
	public static final long ALE_BTLE_INTERVAL = 1 * 1000;
	/** ALE ログ出力 */
	public static final String ALE_LOG = "";
	/** ALE エラーコード：DB 作成でのエラーを表します */
	public static final String ALE_DB_CREATE_ERR = "aleerr0001";
	/** ALE エラーコード：イベント解析でのエラーを表します */
	public static final String ALE_EVENT_ANALYZE_ERR = "aleerr0002";
	/** ALE エラーコード：ノード強制変更でのエラーを表します */
	public static final String ALE_FORCE_CHANGE_NODE_ERR = "aleerr0003";
	/** ALE マップのメッシュサイズの最大値を表します。 */
	public static final int ALE_MAX_MESH_SIZE = 10000;
	/** ALE ノードタイプ = 実ノード */
	public static final int ALE_NODE_TYPE_REAL = 0;
	/** ALE ノードタイプ = 仮想ノード */
	public static final int ALE_NODE_TYPE_VIRTUAL = 1;
	/** ALE リンクタイプ = 通行可能 */
	public static final int ALE_LINK_TYPE_PASSABLE = 0;
	/** ALE リンクタイプ = 通行不可能 */
	public static final int ALE_LINK_TYPE_IMPASSABLE = 1;
	/** ALE 仮想ノードのチェックイン判定値 */
	public static final int ALE_VIRTUAL_NODE_CHECKIN_VALUE = 3;
	/** ALE 実ノードのチェックイン判定値 */
	public static final int ALE_REAL_NODE_CHECKIN_VALUE = 3;
	/** ALE ルート情報：実ノード */
	public static final int ALE_ROUTE_REAL_NODE = 0;
	/** ALE ルート情報：仮想ノード */
	public static final int ALE_ROUTE_VIRTUAL_NODE = 1;
	/** ALE ルート情報：完了ノード */
	public static final int ALE_ROUTE_COMP_NODE = 2;
	/** ALE ルート情報：実ノードエラー */
	public static final int ALE_ROUTE_REAL_ERROR_NODE = 3;
	/** ALE ルート情報：仮想ノードエラー */
	public static final int ALE_ROUTE_VIRTUAL_ERROR_NODE = 4;
	/** ノードの IDを特定できないことを意味します。 */
	public static final int ALE_NODE_ID_INDETERMINABLE = -1;

}
