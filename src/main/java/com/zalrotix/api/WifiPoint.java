/*
 * Geo point that adds a Wi-Fi SSID, BSSID, hidden flag and a key to the fields inherited from
 * GeoPoint. The key is computed in native code from the other three values when the point is
 * created, so it is not parceled; it is recomputed when a point is restored from a Parcel through
 * a new Builder. The Builder rejects null or empty SSID and BSSID both when they are set and at
 * build(), and the BSSID is stored upper-cased.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Wifi用ジオポイントを表します。
 * <p>
 * 本オブジェクトはジオポイントを生成用の{@link GeoPoint}を継承し
 * Wifi対象ジオポイントを生成するためのWifiデータを追加します。
 */
@SuppressWarnings("unused")
public final class WifiPoint extends GeoPoint {

    static {
        // Loaded when the class is first initialized, before any point can be built, because the
        // constructor calls the native generateKey().
        System.loadLibrary("geofencingsdk");
    }

    public static final Parcelable.Creator<WifiPoint> CREATOR = new Parcelable.Creator<WifiPoint>() {
        @Override
        public WifiPoint createFromParcel(Parcel source) {
            // A null or empty SSID or BSSID in the parcel makes a setter throw; the key is
            // produced again by the constructor.
            return new Builder().readFromParcel(source).build();
        }

        @Override
        public WifiPoint[] newArray(int size) {
            return new WifiPoint[size];
        }
    };

    private final String ssid;
    private final String bssid;
    private final String key;
    private final boolean hidden;

    private WifiPoint(@NonNull final Builder builder) {
        super(builder);

        ssid = builder.ssid;
        // The BSSID is upper-cased with the English locale, while the SSID keeps its case as
        // given.
        bssid = builder.bssid.toUpperCase(Locale.ENGLISH);
        hidden = builder.hidden;
        // Must come after the three fields are set, since the key is derived from the stored SSID,
        // the upper-cased BSSID and the hidden flag.
        key = generateKey(ssid, bssid, hidden);
    }

    /**
     * Wifi SSIDを取得します。
     *
     * @return Wifi SSID (null以外の値をを返す)
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * Wifi BSSIDを取得します。
     *
     * @return Wifi bssid (null以外の値を返す)
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * Wifiのキーを取得します。
     */
    public String getKey() {
        return key;
    }

    /**
     * Wifiがhiddenかどうか判別します。
     *
     * @return true:hiddenである false:hiddenではない
     */
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        return "WifiPoint[id=" + getId() +
                ",name=" + getName() +
                ",latitude=" + getLatitude() +
                ",longitude=" + getLongitude() +
                ",ssid=" + ssid +
                ",bssid=" + bssid +
                ",key=" + key +
                ",hidden=" + hidden + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order is ssid, bssid, hidden, matching readFromParcel(); the key is left out because the
        // constructor rebuilds it.
        dest.writeString(ssid);
        dest.writeString(bssid);
        // The flag is stored as byte 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte(hidden ? (byte) 1 : (byte) 0);
    }

    /**
     * Implemented in the native library loaded above.
     */
    private static native String generateKey(String ssid, String bssid, boolean hidden);

    /**
     * Wifiジオポイントを生成するためのビルダークラスです.
     */
    @SuppressWarnings("unused")
    public static final class Builder extends GeoPoint.Builder {

        /**
         * SSID and BSSID stay null until their setters store non-empty values, which build()
         * requires; hidden defaults to false.
         */
        private String ssid = null;
        private String bssid = null;
        private boolean hidden = false;

        @Override
        Builder readFromParcel(Parcel source) {
            super.readFromParcel(source);
            setSsid(source.readString());
            setBssid(source.readString());
            setHidden(source.readByte() != 0);
            return this;
        }

        @NonNull
        @Override
        public WifiPoint build() {
            // Catches a builder on which setSsid() was never called.
            if (TextUtils.isEmpty(ssid)) {
                throw new IllegalArgumentException("ssid must not be null or empty.");
            }

            // Catches a builder on which setBssid() was never called.
            if (TextUtils.isEmpty(bssid)) {
                throw new IllegalArgumentException("bssid must not be null or empty.");
            }

            return new WifiPoint(this);
        }

        /**
         * wifi ssidを設定します。
         *
         * @param ssid wifi ssid
         * @return 引数で設定された値を保持したビルダーオブジェクト
         * @throws IllegalArgumentException ssidがnullまたは空文字の場合
         */
        @NonNull
        public Builder setSsid(@NonNull String ssid) {
            if (TextUtils.isEmpty(ssid)) {
                throw new IllegalArgumentException("ssid must not be null or empty.");
            }
            this.ssid = ssid;
            return this;
        }

        /**
         * wifi bssidを設定します。
         *
         * @param bssid wifi bssid
         * @return 引数で設定された値を保持したビルダーオブジェクト
         * @throws IllegalArgumentException bssidがnullまたは空文字の場合
         */
        @NonNull
        public Builder setBssid(@NonNull String bssid) {
            if (TextUtils.isEmpty(bssid)) {
                throw new IllegalArgumentException("bssid must not be null or empty.");
            }
            this.bssid = bssid;
            return this;
        }

        /**
         * wifi のhidden属性を設定します。
         *
         * @param hidden hidden属性 true:hiddenがあることを示す false:hiddenがないことを示す
         * @return 引数で設定された値を保持したビルダーオブジェクト
         */
        @NonNull
        public Builder setHidden(boolean hidden) {
            // Any boolean is accepted, so this setter has no check.
            this.hidden = hidden;
            return this;
        }
    }
}
