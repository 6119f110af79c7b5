/*
 * Beacon point that adds an iBeacon UUID, major and minor to the fields inherited from
 * BeaconPoint. The Builder checks each value as it is set and build() confirms all three were set;
 * the UUID is upper-cased when the point is created. Parcel writing and reading use the same field
 * order, and reading goes back through the Builder's setters, so parceled data is checked the same
 * way as new data.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/**
 * iBeacon用ジオポイントを表します。
 * <p>
 * 本オブジェクトはジオポイントを生成用の{@link GeoPoint}を継承し
 * iBeacon対象ジオポイントを生成するためのiBeaconデータを追加します。
 */
@SuppressWarnings("unused")
public final class IBeaconPoint extends BeaconPoint {

    /**
     * Upper bound of the unsigned 16-bit range, so major and minor must lie in 0 to 65535.
     */
    private static final int MAX_UNSIGNED_SHORT = 65535;

    public static final Parcelable.Creator<IBeaconPoint> CREATOR = new Parcelable.Creator<IBeaconPoint>() {
        @Override
        public IBeaconPoint createFromParcel(Parcel source) {
            // A null or empty UUID, or a major or minor outside 0 to 65535, in the parcel makes a
            // setter throw here.
            return new Builder().readFromParcel(source).build();
        }

        @Override
        public IBeaconPoint[] newArray(int size) {
            return new IBeaconPoint[size];
        }
    };

    private final String uuid;
    private final int major;
    private final int minor;

    private IBeaconPoint(@NonNull Builder builder) {
        super(builder);

        // Upper-cased with the English locale so the result does not depend on the device
        // language; "abc…" and "ABC…" end up as the same stored UUID.
        uuid = builder.uuid.toUpperCase(Locale.ENGLISH);
        major = builder.major;
        minor = builder.minor;
    }

    /**
     * iBeaconのUUIDを取得します。
     *
     * @return iBeaconのuuid (null以外の値をを返す)
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * iBeaconのMajor値を取得します。
     *
     * @return iBeaconのmajor(0~65535の値を返す)
     */
    public int getMajor() {
        return major;
    }

    /**
     * iBeaconのMinor値を取得します。
     *
     * @return iBeaconのminor(0~65535の値を返す)
     */
    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "IBeaconPoint[id=" + getId() +
                ",name=" + getName() +
                ",latitude=" + getLatitude() +
                ",longitude=" + getLongitude() +
                ",uuid=" + uuid +
                ",major=" + major +
                ",minor=" + minor + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order is uuid, major, minor, matching readFromParcel().
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
    }

    /**
     * iBecaonジオポイントを生成するためのビルダークラスです.
     */
    @SuppressWarnings("unused")
    public static final class Builder extends BeaconPoint.Builder {

        // String以外ではパラメータを設定するタイミングがわからないのでデフォルトを-1に設定
        // なしの場合ここでの初期設定のチェックを行う
        private String uuid = null;
        /**
         * -1 is a marker for a value that was never set; the setters only store 0 to 65535, so a
         * negative value at build() means the setter was not called.
         */
        private int major = -1;
        private int minor = -1;

        @Override
        Builder readFromParcel(Parcel source) {
            super.readFromParcel(source);
            // Reads in the order writeToParcel() wrote, after the BeaconPoint fields.
            setUuid(source.readString());
            setMajor(source.readInt());
            setMinor(source.readInt());
            return this;
        }

        @NonNull
        @Override
        public IBeaconPoint build() {
            // Catches a builder on which setUuid() was never called, since the setter itself
            // rejects null and empty strings.
            if (TextUtils.isEmpty(uuid)) {
                throw new IllegalArgumentException("Uuid must not be null or empty.");
            }

            // Example: a builder given setUuid() and setMajor(10) but no setMinor() passes this
            // check and then fails the minor check with "Minor must set value."
            if (major < 0) {
                throw new IllegalArgumentException("Major must set value.");
            }

            if (minor < 0) {
                throw new IllegalArgumentException("Minor must set value.");
            }

            return new IBeaconPoint(this);
        }

        /**
         * iBeaconのUUIDを設定します。
         *
         * @param uuid iBeacon UUID
         * @return 引数で設定された値を保持したビルダーオブジェクト
         * @throws IllegalArgumentException uuidがnullまたは空文字の場合
         */
        @NonNull
        public Builder setUuid(@NonNull String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                throw new IllegalArgumentException("uuid must not be null or empty.");
            }
            this.uuid = uuid;
            return this;
        }

        /**
         * iBeaconのMajor値を設定します。
         *
         * @param major iBeacon major(0~65535)
         * @return 引数で設定された値を保持したBuilderオブジェクト
         * @throws IllegalArgumentException majorが0~65535の値の範囲にない場合
         */
        @NonNull
        public Builder setMajor(@IntRange(from = 0, to = MAX_UNSIGNED_SHORT) int major) {
            // Both ends are inclusive: 0 and 65535 are accepted, while -1 and 65536 throw.
            if (major < 0 || major > MAX_UNSIGNED_SHORT) {
                throw new IllegalArgumentException("major must be between 0 and 65535");
            }
            this.major = major;
            return this;
        }

        /**
         * iBeaconのMinor値を設定します。
         *
         * @param minor iBeacon minor(0~65535)
         * @return 引数で設定された値を保持したBuilderオブジェクト
         * @throws IllegalArgumentException minorが0~65535の値の範囲にない場合
         */
        @NonNull
        public Builder setMinor(@IntRange(from = 0, to = MAX_UNSIGNED_SHORT) int minor) {
            // Same inclusive range as major: 65535 passes, 65536 throws.
            if (minor < 0 || minor > MAX_UNSIGNED_SHORT) {
                throw new IllegalArgumentException("minor must be between 0 and 65535");
            }
            this.minor = minor;
            return this;
        }
    }
}
