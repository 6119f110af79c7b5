/*
 * Holds a point's id, name, coordinates, optional tags and tracking flag in final fields, set
 * through a generic self-typed Builder that concrete subclasses finish with build(). The
 * constructor copies the builder's fields after checking id and name. writeToParcel and
 * Builder.readFromParcel move the same six fields in the same order. Equality and hashing depend
 * only on the id and the exact runtime class.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * ジオポイントとして必要なデータを保持します。<br>
 */

public abstract class GeoPoint implements Parcelable {

    /** ID */
    private final long id;
    /** ポイント名 */
    private final String name;
    /** 緯度 */
    private final double latitude;
    /** 経度 */
    private final double longitude;
    /** タグ */
    private final String[] tags;
    /** 追跡可能かどうか */
    private final boolean tracked;

    GeoPoint(Builder<?, ?> builder) {
        // Checked again here because the builder starts with id 0 and a null name, so build()
        // without setId and setName throws.
        if (builder.id <= 0) {
            throw new IllegalArgumentException("Id must set value.");
        }
        if (TextUtils.isEmpty(builder.name)) {
            throw new IllegalArgumentException("name must not be null or empty.");
        }

        id = builder.id;
        name = builder.name;
        latitude = builder.latitude;
        longitude = builder.longitude;
        // The array is stored by reference, not copied, so later changes by whoever holds it show
        // through getTags.
        tags = builder.tags;
        tracked = builder.tracked;
    }

    /**
     * IDを取得します。
     */
    public long getId() {
        return id;
    }

    /**
     * ポイント名を取得します。
     */
    public String getName() {
        return name;
    }

    /**
     * 緯度を取得します。
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * 経度を取得します。
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * タグを取得します。
     *
     * @return タグ
     */
    @Nullable
    public String[] getTags() {
        return tags;
    }

    /**
     * 追跡可能か否かを取得します。
     *
     * @return 追跡可能な場合はtrue、出ない場合はfalse
     */
    public boolean isTracked() {
        return tracked;
    }

    /**
     * {@link GeoPoint} を構築します。<br>
     */
    public abstract static class Builder<P extends GeoPoint, B extends Builder> {

        /** ID */
        private long id = 0;
        /** ポイント名 */
        private String name = null;
        /** 緯度 */
        private double latitude = Double.NaN;
        /** 経度 */
        private double longitude = Double.NaN;
        /** タグ */
        private String[] tags = null;
        /** 追跡可能かどうか */
        private boolean tracked = false;

        Builder() {
            super();
        }

        /**
         * IDを設定します。<br>
         *
         * @param id ID
         * @return {@link Builder} インスタンス
         * @throws IllegalArgumentException idがゼロもしくはマイナス値の場合
         */
        public B setId(final long id) {
            if (id <= 0) {
                throw new IllegalArgumentException("id must be greater than 0.");
            }
            this.id = id;
            // The unchecked cast relies on each concrete builder declaring itself as B, which lets
            // chained setters return the subclass type.
            return (B) this;
        }

        /**
         * ポイント名を設定します。<br>
         *
         * @param name ポイント名
         * @return {@link Builder} インスタンス
         * @throws IllegalArgumentException nameがnullもしくは空文字の場合
         */
        public B setName(final String name) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name must not be null or empty.");
            }
            this.name = name;
            return (B) this;
        }

        /**
         * 緯度を設定します。<br>
         *
         * @param latitude 緯度
         * @return {@link Builder} インスタンス
         */
        public B setLatitude(final double latitude) {
            // Any double is accepted, with no range check; a point built without coordinates
            // reports NaN.
            this.latitude = latitude;
            return (B) this;
        }

        /**
         * 経度を設定します。<br>
         *
         * @param longitude 経度
         * @return {@link Builder} インスタンス
         */
        public B setLongitude(final double longitude) {
            this.longitude = longitude;
            return (B) this;
        }

        /**
         * タグ情報を設定します<br>
         *
         * @param tags タグ情報
         * @return {@link Builder} インスタンス
         */
        public B setTags(final String[] tags) {
            this.tags = tags;
            return (B) this;
        }

        /**
         * 追跡可能か否かを設定します。<br>
         *
         * @param tracked 追跡可能ならばtrue、出なければfalse
         * @return {@link Builder} インスタンス
         */
        public B setTracked(final boolean tracked) {
            this.tracked = tracked;
            return (B) this;
        }

        /**
         * ジオポイントを構築します。<br>
         */
        public abstract P build();

        @CallSuper
        B readFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly: long, string, two doubles, string
            // array, byte. Going through the setters means a parcel holding id 0 or an empty name
            // throws IllegalArgumentException.
            setId(in.readLong());
            setName(in.readString());
            setLatitude(in.readDouble());
            setLongitude(in.readDouble());
            setTags(in.createStringArray());
            setTracked(in.readByte() != 0);
            return (B) this;
        }
    }

    @Override
    public int describeContents() {
        // Zero reports no special objects, such as file descriptors, in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeStringArray(tags);
        // The flag travels as one byte, 1 or 0, which readFromParcel turns back into a boolean
        // with a non-zero test.
        parcel.writeByte(tracked ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes keeps points of different subclasses with the same id unequal.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        GeoPoint that = (GeoPoint) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones. Id 4294967297 (0x100000001) gives 0x100000000,
        // which casts to int 0. Equal ids always give equal hashes, matching equals.
        return (int) (id ^ (id >>> 32));
    }
}
