/*
 * Geo point that adds a radius in meters to the fields inherited from GeoPoint. Points are made
 * only through the Builder, whose build() rejects a radius that is not positive; restoring from a
 * Parcel replays the written fields through a new Builder, so parceled data passes the same
 * checks.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

/**
 * Gps用ジオポイントを表します。
 * <p>
 * 本オブジェクトはジオポイントを生成用の{@link GeoPoint}を継承し
 * Gps対象ジオポイントを生成するためのGpsデータを追加します。
 */
@SuppressWarnings("unused")
public final class GpsPoint extends GeoPoint {

    public static final Parcelable.Creator<GpsPoint> CREATOR = new Parcelable.Creator<GpsPoint>() {
        @Override
        public GpsPoint createFromParcel(Parcel source) {
            // Restoring through the builder means a radius of 0 or less in the parcel makes
            // setRadius() throw instead of producing a point.
            return new Builder().readFromParcel(source).build();
        }

        @Override
        public GpsPoint[] newArray(int size) {
            return new GpsPoint[size];
        }
    };

    /**
     * build() only creates a point when this is greater than 0.
     */
    private final int radius;

    private GpsPoint(@NonNull final Builder builder) {
        super(builder);

        this.radius = builder.radius;
    }

    /**
     * ジオポイント周辺の半径をメートル単位で取得します。
     */
    public int getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "GpsPoint[id=" + getId() +
                ",name=" + getName() +
                ",latitude=" + getLatitude() +
                ",longitude=" + getLongitude() +
                ",radius=" + radius + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields, the same order in which readFromParcel() reads them
        // back.
        dest.writeInt(radius);
    }

    /**
     * GPSジオポイントを生成するためのビルダークラスです。
     */
    @SuppressWarnings("unused")
    public static final class Builder extends GeoPoint.Builder {

        /**
         * 0 marks a radius that was never set, since setRadius() never stores a value below 1.
         */
        private int radius = 0;

        @Override
        Builder readFromParcel(Parcel source) {
            super.readFromParcel(source);
            setRadius(source.readInt());
            return this;
        }

        @NonNull
        @Override
        public GpsPoint build() {
            // Catches a builder on which setRadius() was never called, e.g. one with only the
            // GeoPoint fields filled in.
            if (radius <= 0) {
                throw new IllegalArgumentException("radius must be a positive number.");
            }
            return new GpsPoint(this);
        }

        /**
         * ジオポイント周辺の半径を設定します。
         *
         * @param radiusInMeter ジオポイント周辺の半径(0より大きい整数値をメートル単位で指定します)
         * @throws IllegalArgumentException 0以下の値が指定された場合
         */
        @NonNull
        public Builder setRadius(@IntRange(from = 1) int radiusInMeter) {
            if (radiusInMeter <= 0) {
                throw new IllegalArgumentException("radiusInMeter must be a positive number.");
            }

            this.radius = radiusInMeter;
            return this;
        }
    }
}
