/*
 * Beacon point that adds a TrackR ID to the fields inherited from BeaconPoint. The Builder rejects
 * a null or empty ID both when it is set and at build(), and the point keeps the ID upper-cased.
 * Restoring from a Parcel goes back through a new Builder, so parceled data is checked the same
 * way as new data.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/**
 * TrackR用ジオポイントを表します。
 * <p>
 * 本オブジェクトはジオポイントを生成用の{@link GeoPoint}を継承し
 * TrackR対象ジオポイントを生成するためのTrackRデータを追加します。
 */
@SuppressWarnings("unused")
/**
 * {@link GeoPoint}のTrackR拡張クラスです。
 */
public final class TrackRPoint extends BeaconPoint {

    public static final Parcelable.Creator<TrackRPoint> CREATOR = new Parcelable.Creator<TrackRPoint>() {
        @Override
        public TrackRPoint createFromParcel(Parcel source) {
            // A null or empty TrackR ID in the parcel makes setTrackRId() throw here.
            return new Builder().readFromParcel(source).build();
        }

        @Override
        public TrackRPoint[] newArray(int size) {
            return new TrackRPoint[size];
        }
    };

    private final String trackRId;

    private TrackRPoint(@NonNull Builder builder) {
        super(builder);

        // Upper-cased with the English locale, e.g. "ab12" is stored as "AB12", so two points
        // built from the same ID in different letter case hold equal values.
        this.trackRId = builder.trackRId.toUpperCase(Locale.ENGLISH);
    }

    /**
     * TrackRIDを取得します。
     *
     * @return TrackRID (null以外の値をを返す)
     */
    public String getTrackRId() {
        return trackRId;
    }

    @Override
    public String toString() {
        return "TrackRPoint[id=" + getId() +
                ",name=" + getName() +
                ",latitude=" + getLatitude() +
                ",longitude=" + getLongitude() +
                ",trackRId=" + getTrackRId() + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the BeaconPoint fields, the order readFromParcel() uses when reading.
        dest.writeString(trackRId);
    }

    /**
     * {@link TrackRPoint}を生成するためのビルダークラスです。
     */
    @SuppressWarnings("unused")
    public static final class Builder extends BeaconPoint.Builder {

        /**
         * Null until setTrackRId() stores a non-empty value, which build() requires.
         */
        private String trackRId = null;

        @Override
        Builder readFromParcel(Parcel source) {
            super.readFromParcel(source);
            setTrackRId(source.readString());
            return this;
        }

        @NonNull
        @Override
        public TrackRPoint build() {
            // Catches a builder on which setTrackRId() was never called.
            if (TextUtils.isEmpty(trackRId)) {
                throw new IllegalArgumentException("trackRId must not be null or empty.");
            }

            return new TrackRPoint(this);
        }

        /**
         * TrackRIDを設定します。
         *
         * @param trackRId TrackRID
         * @return 引数で設定された値を保持したビルダーオブジェクト
         * @throws IllegalArgumentException trackRIdが null, もしくは空文字の場合
         */
        @NonNull
        public Builder setTrackRId(@NonNull String trackRId) {
            if (TextUtils.isEmpty(trackRId)) {
                throw new IllegalArgumentException("trackRId must not be null or empty.");
            }
            this.trackRId = trackRId;
            return this;
        }
    }
}
