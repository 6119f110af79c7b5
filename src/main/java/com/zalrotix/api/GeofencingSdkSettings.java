/*
 * Immutable settings object built through its nested Builder, which checks each value as it is
 * set; it carries the API key and the maximum stored log count that GeofencingSdk.initialize()
 * reads.
 */
package com.zalrotix.api;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * {@link GeofencingSdk}の設定クラスです。
 */
public final class GeofencingSdkSettings {

    /**
     * Equal to the builder's default of 0, so leaving setMaxLogCount() uncalled gives this value.
     */
    public static final int MAX_LOG_COUNT_UNLIMITED = 0;

    private final String apiKey;
    private final long maxLogCount;

    /**
     * Copies the builder's values; build() has already rejected an empty key, so apiKey is never
     * null or empty here.
     */
    private GeofencingSdkSettings(@NonNull Builder builder) {
        apiKey = builder.apiKey;
        maxLogCount = builder.maxLogCount;
    }

    @NonNull
    String getApiKey() {
        return apiKey;
    }

    long getMaxLogCount() {
        return maxLogCount;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private String apiKey = null;
        private long maxLogCount = 0;

        /**
         * コンソールでアプリケーションごとにユニークなAPI Keyを設定します。
         *
         * @param apiKey APIキー
         * @return 設定済みのBuilderインスタンス
         * @throws IllegalArgumentException apiKey が null または empty の場合
         */
        @NonNull
        public Builder setApiKey(@NonNull String apiKey) {
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException("apiKey must not be null or empty.");
            }

            this.apiKey = apiKey;
            return this;
        }

        /**
         * 保存可能なログの最大件数を設定します。
         *
         * @param maxCount ログの最大件数 (0の場合はログ件数制限なし)
         * @return 設定済みのBuilderインスタンス
         * @throws IllegalArgumentException maxCount が0未満の場合
         */
        @NonNull
        public Builder setMaxLogCount(@IntRange(from = 0) long maxCount) {
            // Zero is accepted; only negative counts are rejected.
            if (maxCount < 0) {
                throw new IllegalArgumentException("maxCount must be a positive number.");
            }

            this.maxLogCount = maxCount;
            return this;
        }

        /**
         * Builderをもとに{@link GeofencingSdkSettings}インスタンスを生成します。
         *
         * @return BuilderをもとにしたGeofencingSdkSettingsインスタンス
         * @throws IllegalArgumentException 必須項目( {@link GeofencingSdkSettings.Builder#setApiKey(String)}  )が
         * 設定されなかった場合
         */
        @NonNull
        public GeofencingSdkSettings build() {
            // Checked again because calling setApiKey() is optional on the builder; without that
            // call apiKey keeps its null default and the build fails here.
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException(
                        "API key is not set. Set the API key by setApiKey() method.");
            }

            return new GeofencingSdkSettings(this);
        }
    }
}
