/*
 * Beacon point that adds a u-code to the fields inherited from BeaconPoint. The Builder rejects a
 * null or empty u-code both when it is set and at build(), and the point stores it upper-cased.
 * Restoring from a Parcel replays the written fields through a new Builder, so parceled data
 * passes the same checks as new points.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Ubiquitous用ジオポイントを表します。
 * <p/>
 * 本オブジェクトはジオポイントを生成用の{@link GeoPoint}を継承し
 * Ubiquitous対象ジオポイントを生成するためのUbiquitousデータを追加します。
 */
@SuppressWarnings("unused")
/**
 * {@link GeoPoint}のUbiquitous拡張クラスです。
 */
public final class UbiquitousPoint extends BeaconPoint {

    public static final Parcelable.Creator<UbiquitousPoint> CREATOR = new Parcelable.Creator<UbiquitousPoint>() {
        @Override
        public UbiquitousPoint createFromParcel(Parcel source) {
            // A null or empty u-code in the parcel makes setUcode() throw here.
            return new Builder().readFromParcel(source).build();
        }

        @Override
        public UbiquitousPoint[] newArray(int size) {
            return new UbiquitousPoint[size];
        }
    };

    private final String ucode;

    private UbiquitousPoint(Builder builder) {
        super(builder);

        // Upper-cased with the English locale, so input in lower or mixed case is kept in a single
        // letter case, e.g. "a1b2" becomes "A1B2".
        this.ucode = builder.ucode.toUpperCase(Locale.ENGLISH);
    }

    /**
     * u-codeを取得します。
     *
     * @return u-code (null以外の値をを返す)
     */
    public String getUcode() {
        return ucode;
    }

    @Override
    public String toString() {
        return "UbiquitousPoint[id=" + getId() +
                ",name=" + getName() +
                ",latitude=" + getLatitude() +
                ",longitude=" + getLongitude() +
                ",ucode=" + getUcode() + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the BeaconPoint fields, the order readFromParcel() reads them back.
        dest.writeString(ucode);
    }

    /**
     * {@link UbiquitousPoint}を生成するためのビルダークラスです。
     */
    @SuppressWarnings("unused")
    public static final class Builder extends BeaconPoint.Builder {

        /**
         * Null until setUcode() stores a non-empty value, which build() requires.
         */
        private String ucode = null;

        @Override
        Builder readFromParcel(Parcel source) {
            super.readFromParcel(source);
            setUcode(source.readString());
            return this;
        }

        @Override
        public UbiquitousPoint build() {
            // Catches a builder on which setUcode() was never called.
            if (TextUtils.isEmpty(ucode)) {
                throw new IllegalArgumentException("Ucode must not be null or empty.");
            }

            return new UbiquitousPoint(this);
        }

        /**
         * u-codeを設定します。
         *
         * @param ucode u-code
         * @return 引数で設定された値を保持したビルダーオブジェクト
         * @throws IllegalArgumentException ucodeが null, もしくは空文字の場合
         */
        @NonNull
        public Builder setUcode(@NonNull String ucode) {
            if (TextUtils.isEmpty(ucode)) {
                throw new IllegalArgumentException("ucode must not be null or empty.");
            }
            this.ucode = ucode;
            return this;
        }
    }
}
