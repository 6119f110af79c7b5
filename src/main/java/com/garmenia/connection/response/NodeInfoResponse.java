package com.garmenia.connection.response;

import java.util.List;

/**
 * locations stays null until assigned, so readers must handle null as well as an empty list.
 * Locations is a non-static inner class, so each instance needs an enclosing NodeInfoResponse.
 * Regions, Nodes and Links likewise each need an enclosing Locations, so outside code must create
 * them with outer.new syntax.
 */
public class NodeInfoResponse extends ResponseData {
    /** ロケーション情報リスト */
    public List<Locations> locations;

    /**
     * 結果メッセージを設定する。
     *
     * @param result 結果文字列
     */
    public void setResult(String result) {
        try {
            // Writes the result field inherited from ResponseData, which isSuccessResponse then
            // checks.
            this.result = result;
        } catch (NodeInfoResponse$ParseException e) {
        }
    }

    /**
     * エラーメッセージを設定する。
     *
     * @param errmsg エラーメッセージ
     */
    public void setErrMsg(String errmsg) {
        try {
            // Overwrites any earlier errmsg; null is stored as given.
            this.errmsg = errmsg;
        } catch (NodeInfoResponse$ParseException e) {
        }
    }

    /**
     * ロケーション情報
     *
     * <ul>
     * <li>ロケーションID</li>
     * <li>リージョン情報リスト</li>
     * <li>ノード情報リスト</li>
     * <li>リンク情報リスト</li>
     * </ul>
     */
    public class Locations {
        /** ロケーションID */
        public long location_id;
        /** リージョン情報リスト */
        public List<Regions> regions;
        /** ノード情報リスト */
        public List<Nodes> nodes;
        /** リンク情報リスト */
        public List<Links> links;

        /**
         * リージョン情報
         * ・UUID
         * ・Maj
         * ・Min
         */
        public class Regions {
            /** UUID */
            public String uuid;
            /** Major */
            public String major;
            /** Minor */
            public String minor;
        }

        /**
         * ノード情報
         */
        public class Nodes {
            /** ノードID */
            public long node_id;
            /** カテゴリ */
            public int category;
            /** ノード種別 */
            public int node_type;
            /** デバイス種別 */
            public int device_type;
            /** MAPID */
            public long map_id;
            /** X座標 */
            public int coordinates_x;
            /** Y座標 */
            public int coordinates_y;
            /** UUID */
            public String uuid;
            /** Maj */
            public String major;
            /** Min */
            public String minor;
            /** フロアコード */
            public String floor;
            /** 店舗コード */
            public int shop_code;
            /** 送信出力 */
            public int txpower;
            /** 閾値1 */
            public float th1;
            /** 閾値2 */
            public float th2;
            /** 閾値3 */
            public float th3;
        }

        /**
         * リンク情報
         * ・リンクID
         * ・ノードNo始点
         * ・ノードNo終点
         * ・距離
         * ・リンクデバイス種別始点
         * ・リンクデバイス種別終点
         */
        public class Links {
            /** リンクID */
            public long link_id;
            /** ノードID始点 */
            public long node_start;
            /** ノードID終点 */
            public long node_end;
            /** ノード間距離 */
            public double distance;
            /** リンクデバイス種別始点 */
            public int start_device_type;
            /** リンクデバイス種別終点 */
            public int end_device_type;
            /** リンク種別 */
            public int link_type;
        }

    }
}
