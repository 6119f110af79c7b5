/*
 * Keeps one SDK instance per process, stores its state in a single private preferences file and
 * runs logging work. initialize() checks its arguments, sets the event store's record limit,
 * builds the instance from the application context the first time only, and replaces the settings
 * on every call; getInstance() throws until that has happened. On first construction the client ID
 * is carried over from older preference files or newly generated. A static-info snapshot is saved
 * to EventStore when the OS release, the app version code or the external values change, and its
 * ID is kept in preferences and passed to EventStore. Log sending and migration run as tasks on
 * one single-thread executor and report back through callbacks.
 */
package com.zalrotix.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalrotix.internal.config.provider.SdkConfigRegistry;
import com.zalrotix.internal.lifecycle.ApplicationLifecycleManager;
import com.zalrotix.internal.request.TosVersionRequest;
import com.zalrotix.internal.store.EventRecord;
import com.zalrotix.internal.store.EventStore;
import com.zalrotix.internal.store.StaticInfo;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.RequestError;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide entry point. initialize() creates the single instance from the application context,
 * and later calls only replace the settings. Persistent state lives in the
 * "com.zalrotix.preferences" file, so it survives process restarts.
 */
public final class GeofencingSdk {

    /**
     * One preferences file holds the client ID, the current static ID, the OS release and app
     * version code that static ID was made for, the two external values and the first SDK version
     * recorded.
     */
    private static final String PREFERENCES_NAME = "com.zalrotix.preferences";

    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CURRENT_STATIC_ID = "current_static_id";
    private static final String KEY_CURRENT_APP_VERSION_CODE = "current_app_version_code";
    private static final String KEY_CURRENT_OS_VERSION = "current_os_version";
    private static final String KEY_EX_VALUE1 = "ex_value1";
    private static final String KEY_EX_VALUE2 = "ex_value2";
    private static final String KEY_SDK_VERSION = "sdk_version";

    /**
     * Created under the class lock in initialize() and never reset, so the application context
     * from the first call is kept for the life of the process.
     */
    private static GeofencingSdk instance;

    private Context context;
    /**
     * A single worker thread, so sendLog and migrate tasks run one after another in the order they
     * were submitted.
     */
    private ExecutorService executor;

    /**
     * Replaced on every initialize() call; getApiKey() reads whichever settings were set last.
     */
    private GeofencingSdkSettings settings;

    // SDK 設定の提供元を登録
    static {
        // Runs once when the class is first loaded, so the provider is registered before
        // initialize() or getInstance() can run.
        SdkConfigRegistry.setProvider(new SdkConfigProvider());
    }

    private GeofencingSdk(Context context) {
        this.context = context;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The carry-over only runs while client_id is missing from the current file; once the ID
        // is stored below, later constructions skip this block.
        if (!preferences.contains(KEY_CLIENT_ID)) {
            // 旧設定の Client ID を引き継ぐ
            SharedPreferences oldPreferences1 = context.getSharedPreferences("com.zalrotix.geoapi.log", Context.MODE_PRIVATE);
            SharedPreferences oldPreferences2 = context.getSharedPreferences("com.zalrotix.shared_preference", Context.MODE_PRIVATE);

            // Lookup order is the first old file, then the second old file, then a new random UUID
            // upper-cased with the English locale.
            String clientId = oldPreferences1.getString(KEY_CLIENT_ID, null);
            if (clientId == null) {
                clientId = oldPreferences2.getString(KEY_CLIENT_ID, null);
                if (clientId == null) {
                    clientId = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                }
            }

            // apply() updates the in-memory preferences at once, so the getClientId() call reached
            // through refreshStaticId() already sees this ID before the disk write finishes.
            preferences.edit()
                    .putString(KEY_CLIENT_ID, clientId)
                    .apply();
            // 古いデータを削除
            oldPreferences1.edit()
                    .remove(KEY_CLIENT_ID)
                    .apply();

            // 旧 HTTP キャッシュ DB を削除
            context.deleteDatabase("com.zalrotix.geoapi_httpcache.db");
            context.deleteDatabase("com.zalrotix.geoapi_httpcache.db-journal");

            deleteSharedPreferencesFile("com.zalrotix.geoapi.shared_preference.xml");
            deleteSharedPreferencesFile("com.zalrotix.shared_preference.xml");
        }

        // Must come after the client ID step because the static info it may save carries
        // getClientId().
        refreshStaticId();
        // Written only when missing, so this key keeps the first version recorded and later SDK
        // versions do not overwrite it.
        if (!preferences.contains(KEY_SDK_VERSION)) {
            preferences.edit()
                    .putString(KEY_SDK_VERSION, getVersion())
                    .apply();
        }
        // Hands EventStore the stored static ID, which is still null if no static info has ever
        // been saved.
        EventStore.getInstance(context).setStaticId(preferences.getString(KEY_CURRENT_STATIC_ID, null));

        executor = Executors.newSingleThreadExecutor();
    }

    private void deleteSharedPreferencesFile(String fileName) {
        // Builds the path <dataDir>/shared_prefs/<fileName>, the directory where Android keeps
        // preferences files.
        File target = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), fileName);
        if (target.exists()) {
            if (!target.delete()) {
                return;
            }
        }
    }

    /**
     * Static情報およびPackage情報が最新かチェックし、更新された場合は新しいStatic情報を生成します.
     */
    private void refreshStaticId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null and -1 are what a fresh install returns, so the comparison below always mismatches
        // on the first run.
        String osVersion = preferences.getString(KEY_CURRENT_OS_VERSION, null);
        int versionCode = preferences.getInt(KEY_CURRENT_APP_VERSION_CODE, -1);

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Example: a stored release of "8.0" while the device now reports "9", or a new
        // versionCode, creates a new static ID; when both match, nothing is written.
        if (!Build.VERSION.RELEASE.equals(osVersion) || versionCode != packageInfo.versionCode) {
            StaticInfo staticInfo = requestStaticInfo();
            // Preferences are updated only when the save returned a value, so a null result keeps
            // the old entries and the check repeats on the next construction.
            if (staticInfo != null) {
                preferences.edit()
                        .putString(KEY_CURRENT_STATIC_ID, staticInfo.getStaticId())
                        .putString(KEY_CURRENT_OS_VERSION, Build.VERSION.RELEASE)
                        .putInt(KEY_CURRENT_APP_VERSION_CODE, packageInfo.versionCode)
                        .apply();
            }
        }
    }

    /**
     * SDKを初期化します.
     * 最初にこのメソッドを呼ぶ必要があります。<br>
     * 一度初期化後の {@link GeofencingSdk#initialize(Context, GeofencingSdkSettings)} の呼び出しは、SDK の再設定のみを行います。
     *
     * @param context  アプリケーションのApplicationContextやActivityのContext(this)を指定します
     * @param settings SDKの動作に必要な設定を指定します
     */
    public static void initialize(@NonNull Context context, @NonNull GeofencingSdkSettings settings) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        } else if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }

        // Runs before the instance exists and again on every later call, so a changed limit takes
        // effect on re-initialization too; the builder default of 0 is passed through as is.
        EventStore.getInstance(context.getApplicationContext()).setMaxCount(EventRecord.class, settings.getMaxLogCount());

        // The class lock keeps two concurrent first calls from building two instances.
        synchronized (GeofencingSdk.class) {
            if (instance == null) {
                instance = new GeofencingSdk(context.getApplicationContext());
            }
        }

        // Assigned outside the lock; the first call and every later call both replace the
        // settings.
        instance.settings = settings;
    }

    /**
     * SDKのインスタンスを取得します.
     *
     * @throws IllegalStateException SDKが {@link GeofencingSdk#initialize(Context, GeofencingSdkSettings)} でまだ初期化されていない場合
     */
    @NonNull
    public static GeofencingSdk getInstance() {
        synchronized (GeofencingSdk.class) {
            if (instance == null) {
                throw new IllegalStateException(
                        "SDK has not been initialized yet. Call GeofencingSdk#initialize(Context, GeofencingSdkSettings) method to initialize SDK.");
            }
        }
        return instance;
    }

    /**
     * SDKのバージョンを返します.
     *
     * @return SDKバージョン
     */
    @NonNull
    public String getVersion() {
        return "2.3.2";
    }

    /**
     * SDKのClient IDを取得します.
     *
     * @return SDKのClient ID
     */
    @Nullable
    public String getClientId() {
        // Read from preferences on each call rather than cached in a field.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CLIENT_ID, null);
    }

    /**
     * ログに出力される外部情報を設定します。
     * <p>任意の文字列(50文字まで)を指定でき、以降の計測ログに出力されます。</p>
     *
     * @param value1 外部参照情報1
     * @param value2 外部参照情報2
     * @throws IllegalArgumentException 50文字を超える文字列が指定された場合
     */
    public void setExternalLogData(@Nullable String value1, @Nullable String value2) {
        // Null or empty values pass; only strings longer than 50 characters are rejected, so 50
        // characters are accepted and 51 throw.
        if (isTooLong(value1)) {
            throw new IllegalArgumentException("value1 must not be more than 50 characters.");
        } else if (isTooLong(value2)) {
            throw new IllegalArgumentException("value2 must not be more than 50 characters.");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String beforeValue1 = prefs.getString(KEY_EX_VALUE1, null);
        String beforeValue2 = prefs.getString(KEY_EX_VALUE2, null);
        // isSameValue treats null and empty as equal, so replacing a stored null with "" writes
        // nothing and creates no new static ID.
        if (!isSameValue(value1, beforeValue1) || !isSameValue(value2, beforeValue2)) {
            prefs.edit()
                    .putString(KEY_EX_VALUE1, value1)
                    .putString(KEY_EX_VALUE2, value2)
                    .apply();
            // Runs on the caller's thread after the apply() above, so the external values the
            // snapshot reads from preferences are already the new ones.
            final StaticInfo staticInfo = requestStaticInfo();
            if (staticInfo != null) {
                prefs.edit()
                        .putString(KEY_CURRENT_STATIC_ID, staticInfo.getStaticId())
                        .apply();
                // EventStore gets the new ID directly here, because the constructor hands one over
                // only when the instance is built.
                EventStore.getInstance(context).setStaticId(staticInfo.getStaticId());
            }
        }
    }

    private StaticInfo requestStaticInfo() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        ApplicationInfo applicationInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A new random ID per snapshot, so every saved snapshot gets its own static ID.
        String staticId = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
        // A null or empty application label is replaced by "UNKNOWN".
        if (TextUtils.isEmpty(label)) {
            label = "UNKNOWN";
        }

        StaticInfo staticInfo = new StaticInfo();
        staticInfo.setClientId(getClientId());
        staticInfo.setStaticId(staticId);
        staticInfo.setDate(new Date());
        staticInfo.setTimeZone(TimeZone.getDefault());
        staticInfo.setOsVersion(Build.VERSION.RELEASE);
        staticInfo.setAppVersionName(packageInfo.versionName);
        // The integer version code is stored as its decimal string, e.g. 42 becomes "42".
        staticInfo.setAppVersionCode(packageInfo.versionCode + "");
        staticInfo.setSdkVersion(getVersion());
        staticInfo.setDevice(Build.DEVICE);
        staticInfo.setAppName(label.toString());
        staticInfo.setPackageName(context.getPackageName());
        staticInfo.setLocale(localeToString(context.getResources().getConfiguration().locale));
        staticInfo.setExValue1(prefs.getString(KEY_EX_VALUE1, null));
        staticInfo.setExValue2(prefs.getString(KEY_EX_VALUE2, null));

        // Returns whatever EventStore.save gives back; both callers treat null as not saved and
        // then store no static ID.
        return EventStore
                .getInstance(context)
                .save(staticInfo);
    }

    private boolean isTooLong(@Nullable final String value) {
        // TextUtils.isEmpty also guards value.length() against null.
        return !TextUtils.isEmpty(value) && value.length() > 50;
    }

    private String localeToString(final Locale locale) {
        if (locale == null) {
            return "";
        } else {
            final String language = locale.getLanguage();
            final String country = locale.getCountry();
            final StringBuilder sb = new StringBuilder().append(language).append("-").append(country);

            // Removes the joining dash when one side is empty: ("ja","JP") gives "ja-JP",
            // ("ja","") gives "ja", ("","JP") gives "JP" and ("","") gives "".
            if (sb.indexOf("-") == 0) {
                sb.replace(0, 1, "");
            } else if (sb.indexOf("-") == sb.length() - 1) {
                sb.replace(sb.length() - 1, sb.length(), "");
            }

            return sb.toString();
        }
    }

    private boolean isSameValue(final String oldValue, final String newValue) {
        // Null and empty both map to "", so only real text differences count as a change.
        final String v1 = TextUtils.isEmpty(oldValue) ? "" : oldValue;
        final String v2 = TextUtils.isEmpty(newValue) ? "" : newValue;
        return v1.equals(v2);
    }

    /**
     * ログを送信します.
     *
     * @param callback ログ送信の結果を受け取るコールバック
     */
    public void sendLog(@NonNull final SendLogCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // The anonymous task hands its Boolean result to the caller's callback; it is queued on
        // the shared single-thread executor with the application context as its argument.
        new SendLogTask() {
            @Override
            protected void onPostExecute(Boolean result) {
                notifyComplete(result);
            }

            @MainThread
            protected void notifyComplete(final boolean isSuccess) {
                callback.onComplete(isSuccess);
            }
        }.executeOnExecutor(executor, context);
    }

    /**
     * 位置情報計測サービスの利用規約のバージョンを取得します.
     *
     * @param callback APIの実行結果を受け取るコールバック
     */
    public void requestTosVersion(@NonNull final TosCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // The response body is passed to the callback unchanged; any RequestError becomes onFail()
        // with no detail.
        new TosVersionRequest().execute(new Callback<String>() {
            @Override
            public void onComplete(String responseBody) {
                notifyComplete(responseBody);
            }

            @MainThread
            void notifyComplete(final String url) {
                callback.onComplete(url);
            }

            @Override
            public void onError(RequestError e) {
                callback.onFail();
            }
        });
    }

    /**
     * データを移行します。
     */
    public void migrate(@NonNull MigrationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // Queued on the same executor as sendLog, so a migration waits for log sends submitted
        // before it, and the reverse.
        new MigrationTask() {
            @Override
            protected void onPostExecute(Boolean result) {
                notifyComplete(result);
            }

            @MainThread
            protected void notifyComplete(final boolean isSuccess) {
                callback.onComplete(isSuccess);
            }
        }.executeOnExecutor(executor, context);

    }

    @SuppressLint("PackageManagerGetSignatures")
    String getSignatureHash() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);

            // Every signing certificate is fed into one SHA-1 digest, so an app with several
            // signers gets a single combined hash.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Signature signature : packageInfo.signatures) {
                md.update(signature.toByteArray());
            }

            final byte[] digest = md.digest();
            final StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits followed by ":", e.g. 0x0A gives "0a:"; the
            // trailing colon is then cut and the text upper-cased, giving 20 colon-separated pairs
            // such as "0A:…".
            for (byte i : digest) {
                sb.append(Character.forDigit((i >> 4) & 0x0f, 16));
                sb.append(Character.forDigit(i & 0x0f, 16));
                sb.append(":");
            }
            sb.delete(sb.length() - 1, sb.length());

            return sb.toString().toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException e) {
            // nop
        }
        // Reached when the package or the SHA-1 algorithm cannot be found.
        return null;
    }

    String getApiKey() {
        // Returns the API key from the settings passed by the most recent initialize() call.
        return settings.getApiKey();
    }

    /**
     * アプリのライフサイクルの取得をします。
     */
    @SuppressWarnings("unused")
    public ApplicationLifecycle getApplicationLifecycle() {
        // Returns the lifecycle manager singleton, which does not depend on this instance's state.
        return ApplicationLifecycleManager.getInstance();
    }
}
