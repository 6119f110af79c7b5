package com.garmenia.dbs.ale.aleengine.data;

/**
 * ノード種別
 */
public enum NodeCategory {
    INDOOR;

    /** Parcel に書いた番号から種別を戻します。null は null のままです。 */
    public static NodeCategory decode(Integer code) {
        return code == null ? null : values()[code];
    }

    /** 種別を Parcel に書く番号にします。null は null のままです。 */
    public static Integer encode(NodeCategory category) {
        return category == null ? null : category.ordinal();
    }
}
