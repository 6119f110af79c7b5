/*
 * Runs SDK initialisation on one shared background thread: each init call queues an InitTasker,
 * whose run method performs a chain of blocking server requests through DataManager and stops at
 * the first step that fails. The chain registers a locally generated unique ID, then fetches node,
 * sound and BLE data as the AuthInfo flags and mode require, storing each successful response
 * through DataBaseUtil. In CONTENTS_OFFLINE mode it finally fetches the contents list and
 * downloads its images. Each step reports its own failures through the static listener last passed
 * to init. registerUniqueId, which creates and stores an ID in preferences, runs before the steps
 * that read one back from preferences.
 */
package com.garmenia.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garmenia.DCheckinManager;
import com.garmenia.connection.ConnectionController;
import com.garmenia.connection.DataManager;
import com.garmenia.connection.model.BleInfoModel;
import com.garmenia.connection.model.ContentsListModel;
import com.garmenia.connection.model.ContentsRequest;
import com.garmenia.connection.model.FailureModel;
import com.garmenia.connection.model.NodeInfoModel;
import com.garmenia.connection.model.RegisterUniqueIdModel;
import com.garmenia.connection.model.SoundInfoModel;
import com.garmenia.connection.response.BleInfoResponse;
import com.garmenia.connection.response.ContentsListResponse;
import com.garmenia.connection.response.NodeInfoResponse;
import com.garmenia.connection.response.ResponseData;
import com.garmenia.connection.response.SoundInfoResponse;
import com.garmenia.StringConcatDecoder;
import com.garmenia.error.DCheckinError;
import com.garmenia.error.DCheckinInternalError;
import com.garmenia.error.DCheckinServerConnectionError;
import com.garmenia.error.DCheckinServerError;
import com.garmenia.error.DCheckinUnknownError;
import com.garmenia.IndexHelper;
import com.garmenia.model.AuthInfo;
import com.garmenia.util.ConnectionUtil;
import com.garmenia.util.DataBaseUtil;
import com.garmenia.util.DebugLog;
import com.garmenia.util.FileDownloadUtil;
import com.garmenia.util.PreferencesUtil;
import com.garmenia.RuntimeFailure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class InitTask {

    private static final String TAG = InitTask.class.getSimpleName();

    /**
     * Set by init and read by every static step method and by the image-download callback; because
     * it is static, a later init call replaces it, and failures from tasks still queued or running
     * then go to the newer listener.
     */
    private static InitListener listener;

    /**
     * Both callbacks are called directly from the initialisation thread or from FileDownloadUtil's
     * completion callback; nothing here posts them to the main thread.
     */
    public interface InitListener {
        void onSuccess();
        void onFailed(DCheckinError error);
    }

    /**
     * Incremented each time the factory creates a thread, so each pool thread gets its own numeric
     * name suffix; only the factory touches it.
     */
    private static int threadIndex = 1;

    /**
     * データ取得処理を実行するスレッド<br/>
     * 基本的には一つのスレッドで逐次実行する<br/>
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = null;
            try {
                // The thread name is the string from StringConcatDecoder.concat followed by the
                // current index.
                thread = new Thread(runnable, StringConcatDecoder.concat(12, "") + threadIndex++);
            } catch (RuntimeFailure e) {
            }
            return thread;
        }
    });

    /**
     * One queued initialisation request holding its context, auth settings and listener; run
     * executes the step chain, and an early return leaves the failure callback already made by the
     * step that failed.
     */
    public static class InitTasker implements Runnable {
        Handler handler;
        Context context;
        AuthInfo info;
        InitListener listener;

        public InitTasker(Context context, AuthInfo info, InitListener listener) {
            handler = new Handler(Looper.getMainLooper());
            this.context = context;
            this.info = info;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // UniqueIdの登録
                if (!registerUniqueId(context)) {
                    return;
                }

                // NODE情報の取得: 簡易モードかつBLE未使用の場合は取得しない
                if (info.getDbsMode() == DCheckinManager.DBSMode.SIMPLE && !info.isUseBle()
                        || loadNodeInfo(context, info)) {
                } else {
                    // Reached only when node info was needed and loadNodeInfo returned false.
                    // Since && binds tighter than ||, the test reads (SIMPLE and no BLE) or
                    // loadNodeInfo, and short-circuiting means loadNodeInfo is not called at all
                    // in SIMPLE mode without BLE; SIMPLE with BLE on still loads node info.
                    return;
                }

                // 音声の読み込み
                if (!info.isUseSound() || loadSoundInfo(context, info)) {
                } else {
                    // Sound data is fetched only when isUseSound is true; a false return means
                    // loadSoundInfo has already called onFailed.
                    return;
                }

                // BLEの読み込み
                if (!info.isUseBle() || loadBleInfo(context, info)) {
                } else {
                    // BLE data is fetched only when isUseBle is true; the same flag also decides
                    // the node step above in SIMPLE mode.
                    return;
                }

                // コンテンツの読み込み
                if (info.getDbsMode() == DCheckinManager.DBSMode.CONTENTS_OFFLINE) {
                    // In this mode loadContentsList reports success or failure itself, possibly
                    // later from the image-download callback, so its return value is ignored and
                    // onSuccess is not called here.
                    loadContentsList(context, info);
                } else {
                    // Every other mode finishes here once all the enabled steps have returned
                    // true.
                    listener.onSuccess();
                }
            } catch (RuntimeFailure e) {
            }
        }

    }


    /**
     * 初期化処理の実行
     */
    private static void execute(Runnable runnable) {
        try {
            // The pool has a single thread, so runs from separate init calls execute one after
            // another in submission order, never in parallel.
            executor.execute(runnable);
        } catch (RuntimeFailure e) {
        }
    }


    /**
     * 初期化処理
     */
    public void init(Context context, AuthInfo info, InitListener listener) {
        try {
            // Stored statically because the step methods are static and report through this field,
            // while the tasker's own listener is used only for the final onSuccess in run.
            InitTask.listener = listener;
            execute(new InitTasker(context, info, listener));
        } catch (RuntimeFailure e) {
        }
    }


    /**
     * スレッドプールを終了
     */
    public void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts a running task and drops queued ones; the executor is static
            // and never recreated, so this stops initialisation for every InitTask instance, and
            // the executor rejects tasks submitted afterwards.
            executor.shutdownNow();
        }
    }

    // -------------------------------------
    // 個別初期化処理
    // -------------------------------------

    private static boolean registerUniqueId(Context context) {

        // Returns true when registration is not needed, when it succeeds, or when it fails with
        // the one tolerated error code below; every false return has already called onFailed.
        boolean isSuccess = true;

        String uniqueId = PreferencesUtil.getString(context, IndexHelper.indexOf("", 377), "");
        // TextUtils.isEmpty covers both a missing value and an empty string, so a new random UUID
        // is generated and stored only then; an existing ID is reused on later runs.
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            PreferencesUtil.putString(context, IndexHelper.indexOf("", 495), uniqueId);
        }
        DebugLog.d(TAG, StringConcatDecoder.concat(165, "") + uniqueId);

        // Registration is sent only while this preference flag is false, and its default of false
        // means a first run with no flag stored sends the request.
        if (!PreferencesUtil.getBoolean(context, StringConcatDecoder.concat(79, ""), false)) {

            // UniqueID登録リクエストモデルの生成
            RegisterUniqueIdModel registerUniqueIdModel = new RegisterUniqueIdModel();
            registerUniqueIdModel.setUniqueId(uniqueId);
            registerUniqueIdModel.setSdkver(IndexHelper.indexOf("", 6));

            // Blocking request on the executor thread; a null response skips the switch and is
            // reported as a connection error in the else branch below.
            ConnectionController.HttpAirStampResponse response = DataManager.INSTANCE.requestLoadSync(context, registerUniqueIdModel);
            if (response != null) {
                ResponseData data = response.getResData();
                // The checker yields 0 for success and 2 for an error the response describes; any
                // other value falls through to default.
                switch (ConnectionUtil.isSuccessResponse(data)) {
                    case 0:
                        registerUniqueIdModel.setResponseData(data);
                        // A successful registration is recorded as a true preference flag.
                        PreferencesUtil.putBoolean(context, StringConcatDecoder.concat(4, ""), true);
                        break;

                    case 2:
                        FailureModel failure = ConnectionUtil.createDefaultErrorModel(context, registerUniqueIdModel, response);
                        // An error code equal to this value, compared case-insensitively, is not
                        // treated as a failure: a flag is stored, isSuccess stays true and the
                        // chain continues.
                        if (failure.getErrorCode() != null && failure.getErrorCode().equalsIgnoreCase(IndexHelper.indexOf("", 133))) {
                            PreferencesUtil.putBoolean(context, IndexHelper.indexOf("", 5), true);
                        } else if (failure.getErrorType() == 0) {
                            // Error type 0 becomes a connection error with a fixed message; any
                            // other type becomes a server error carrying the server's own code and
                            // message.
                            listener.onFailed(new DCheckinServerConnectionError(failure.getErrorCode(), StringConcatDecoder.concat(48, "\u30dd\u30d2\u30da\u30fc\u30e8\u30ba\u30be\u30fe\u30e4\u3055\u7660\u7504\u304b\u3063\u3049\u3040\u3042")));
                            isSuccess = false;
                        } else {
                            listener.onFailed(new DCheckinServerError(failure.getErrorCode(), failure.getErrorMessage()));
                            isSuccess = false;
                        }
                        break;

                    default:
                        // An unrecognised status is reported with no error code.
                        listener.onFailed(new DCheckinUnknownError(null, IndexHelper.indexOf("\u5218\u6719\u5311\u4e25\u3062\u4e07\u6605\u3066\u30a5\u30e7\u30f3\u305c\u766b\u750d\u3044\u306a\u3042\u3049\u3015", 5)));
                        isSuccess = false;
                        break;
                }
            } else {
                // No response at all is reported as a connection error with a fixed code and
                // message.
                listener.onFailed(new DCheckinServerConnectionError(IndexHelper.indexOf("(7", 5), StringConcatDecoder.concat(115, "\u309e\u3097\u309d\u30b9\u30ab\u30f7\u30f1\u30b3\u30a7\u3010\u7627\u7541\u3008\u307e\u3056\u305d\u3001")));
                isSuccess = false;
            }
        } else {
            // The flag is already set: only a log line is written, nothing is sent, and the method
            // returns true.
            DebugLog.d(TAG, StringConcatDecoder.concat(-89, ""));
        }

        return isSuccess;
    }

    private static boolean loadNodeInfo(Context context, AuthInfo info) {

        boolean isSuccess = true;

        // Requests node data for exactly one location: a single NodeRequest holding the auth corp
        // and service codes, a one-element location array and the constant 7.
        NodeInfoModel nodeInfoModel = new NodeInfoModel();
        nodeInfoModel.setSdkver(IndexHelper.indexOf("", 5));
        nodeInfoModel.setUniqueId(PreferencesUtil.getString(context, StringConcatDecoder.concat(30, ""), null));

        ArrayList<NodeInfoModel.NodeRequest> nodeRequest = new ArrayList<NodeInfoModel.NodeRequest>();
        long[] locations = new long[1];
        locations[0] = info.getLocationId();
        nodeRequest.add(new NodeInfoModel.NodeRequest(info.getAuthCorpCode(), info.getAuthServiceCode(), locations, 7));
        nodeInfoModel.setNodeRequest(nodeRequest);

        ConnectionController.HttpAirStampResponse response = DataManager.INSTANCE.requestLoadSync(context, nodeInfoModel);
        if (response != null) {
            ResponseData data = response.getResData();
            switch (ConnectionUtil.isSuccessResponse(data)) {
                case 0:
                    nodeInfoModel.setResponseData(data);
                    // Only a successful response is written to the database; the cast requires
                    // setResponseData to have produced a NodeInfoResponse.
                    DataBaseUtil.insertDbFromNodeInfoResponse(context, (NodeInfoResponse) nodeInfoModel.getResponseData());
                    break;

                case 2:
                    FailureModel failure = ConnectionUtil.createDefaultErrorModel(context, nodeInfoModel, response);
                    if (failure.getErrorType() == 0) {
                        listener.onFailed(new DCheckinServerConnectionError(failure.getErrorCode(), IndexHelper.indexOf("\u30d6\u30df\u30d5\u30f1\u30e3\u30af\u30a9\u30eb\u30ff\u3048\u767f\u7519\u3050\u3076\u305e\u3055\u3009", 1435)));
                        isSuccess = false;
                    } else {
                        listener.onFailed(new DCheckinServerError(failure.getErrorCode(), failure.getErrorMessage()));
                        isSuccess = false;
                    }
                    break;

                default:
                    // Unlike the other loaders, an unrecognised status here is reported as a
                    // server error rather than an unknown error.
                    listener.onFailed(new DCheckinServerError(null, IndexHelper.indexOf("\u525a\u6757\u535f\u4e67\u3020\u4e41\u6643\u3024\u30e7\u30b9\u30ad\u301e\u7629\u754b\u3002\u3028\u3000\u3007\u305b", 71)));
                    isSuccess = false;
                    break;
            }
        } else {
            // A null response becomes a connection error; the method then returns false and run
            // stops the chain.
            listener.onFailed(new DCheckinServerConnectionError(StringConcatDecoder.concat(49, "<#"), IndexHelper.indexOf("\u521a\u6717\u531f\u4e27\u3060\u30c1\u30ce\u30c6\u30e0\u30ec\u30be\u30ba\u30fa\u30e8\u3059\u766c\u7508\u304f\u3067\u304d\u3044\u301e", 2695)));
            isSuccess = false;
        }

        return isSuccess;
    }


    private static boolean loadSoundInfo(Context context, AuthInfo info) {

        boolean isSuccess = true;

        // sound_infoモデルの生成
        SoundInfoModel soundInfoModel = new SoundInfoModel();
        soundInfoModel.setSdkver(IndexHelper.indexOf("", 1911));
        // Corp code, service code and location are set directly on the model, not wrapped in a
        // request list as in the node and contents requests.
        soundInfoModel.setCorpCode(info.getAuthCorpCode());
        soundInfoModel.setServiceCode(info.getAuthServiceCode());
        soundInfoModel.setUniqueId(PreferencesUtil.getString(context, IndexHelper.indexOf("", 142), null));
        soundInfoModel.setLocationId(info.getLocationId());

        // リクエスト読み込みの実行
        ConnectionController.HttpAirStampResponse response = DataManager.INSTANCE.requestLoadSync(context, soundInfoModel);
        if (response != null) {
            ResponseData data = response.getResData();
            switch (ConnectionUtil.isSuccessResponse(data)) {
                case 0:
                    soundInfoModel.setResponseData(data);
                    // insertDbFromAuthCache takes a sound response and a BLE response; this call
                    // fills only the sound argument and passes null for BLE, and loadBleInfo does
                    // the reverse.
                    DataBaseUtil.insertDbFromAuthCache(context, (SoundInfoResponse) soundInfoModel.getResponseData(), null);
                    break;

                case 2:
                    FailureModel failure = ConnectionUtil.createDefaultErrorModel(context, soundInfoModel, response);
                    if (failure.getErrorType() == 0) {
                        listener.onFailed(new DCheckinServerConnectionError(failure.getErrorCode(), StringConcatDecoder.concat(945, "\u30dc\u30d1\u30db\u30fb\u30e9\u30b9\u30bf\u30f1\u30e5\u3056\u7661\u7503\u304a\u3060\u3048\u301f\u3043")));
                        isSuccess = false;
                    } else {
                        listener.onFailed(new DCheckinServerError(failure.getErrorCode(), failure.getErrorMessage()));
                        isSuccess = false;
                    }
                    break;

                default:
                    listener.onFailed(new DCheckinUnknownError(null, IndexHelper.indexOf("\u5250\u6751\u5359\u4e7d\u303a\u4e5f\u665d\u303e\u30fd\u30bf\u30ab\u3014\u7623\u7545\u300c\u3022\u300a\u3001\u305d", 109)));
                    isSuccess = false;
                    break;
            }
        } else {
            // A null response becomes a connection error and a false return, so run stops before
            // the BLE and contents steps.
            listener.onFailed(new DCheckinServerConnectionError(StringConcatDecoder.concat(1353, ""), StringConcatDecoder.concat(6, "\u30cb\u30c4\u30c0\u30e6\u30f6\u30a4\u30a4\u30e4\u30f2\u3043\u766a\u750e\u3045\u306d\u3043\u304a\u3014")));
            isSuccess = false;
        }

        return isSuccess;
    }

    private static boolean loadBleInfo(Context context, AuthInfo info) {

        boolean isSuccess = true;

        // BLE情報モデルの生成
        BleInfoModel bleInfoModel = new BleInfoModel();
        bleInfoModel.setSdkver(IndexHelper.indexOf("y).5,-0/porr", -72));
        bleInfoModel.setCorpCode(info.getAuthCorpCode());
        bleInfoModel.setServiceCode(info.getAuthServiceCode());
        bleInfoModel.setUniqueId(PreferencesUtil.getString(context, IndexHelper.indexOf("", 156), null));
        // Built like the sound request, with the same corp code, service code and location taken
        // from info.
        bleInfoModel.setLocationId(info.getLocationId());

        // リクエスト読み込みの実行
        ConnectionController.HttpAirStampResponse response = DataManager.INSTANCE.requestLoadSync(context, bleInfoModel);
        if (response != null) {
            ResponseData data = response.getResData();
            switch (ConnectionUtil.isSuccessResponse(data)) {
                case 0:
                    bleInfoModel.setResponseData(data);
                    // Stores the BLE response through the same cache method as sound data, with
                    // the sound argument null.
                    DataBaseUtil.insertDbFromAuthCache(context, null, (BleInfoResponse) bleInfoModel.getResponseData());
                    break;

                case 2:
                    FailureModel failure = ConnectionUtil.createDefaultErrorModel(context, bleInfoModel, response);
                    if (failure.getErrorType() == 0) {
                        listener.onFailed(new DCheckinServerConnectionError(failure.getErrorCode(), IndexHelper.indexOf("\u3086\u308f\u3085\u30a1\u30b3\u30ff\u30f9\u30bb\u30af\u3018\u762f\u7549\u3000\u3026\u300e\u3005\u3059", 363)));
                        isSuccess = false;
                    } else {
                        listener.onFailed(new DCheckinServerError(failure.getErrorCode(), failure.getErrorMessage()));
                        isSuccess = false;
                    }
                    break;

                default:
                    listener.onFailed(new DCheckinUnknownError(null, IndexHelper.indexOf("\u521e\u671b\u5313\u4e2b\u306c\u4e05\u6607\u3060\u30a3\u30e5\u30f1\u3042\u7675\u750f\u3046\u306c\u3044\u304b\u3017", 3)));
                    isSuccess = false;
                    break;
            }
        } else {
            // With no response the connection error is reported here and false is returned, so run
            // stops before the contents step.
            listener.onFailed(new DCheckinServerConnectionError(IndexHelper.indexOf("+6", 6), IndexHelper.indexOf("\u309a\u309b\u3091\u30b5\u30a7\u30f3\u30f5\u30b7\u30a3\u304c\u767b\u751d\u3054\u307a\u3052\u3059\u3005", 119)));
            isSuccess = false;
        }

        return isSuccess;
    }


    private static boolean loadContentsList(Context context, AuthInfo info) {

        // Returns true on the success branch even while the image download, and with it the final
        // callback, may still be pending; the caller ignores the return value.
        boolean isSuccess = true;

        ContentsListModel contentsListModel = new ContentsListModel();
        contentsListModel.setSdkver(IndexHelper.indexOf("", 4));
        contentsListModel.setUniqueId(PreferencesUtil.getString(context, StringConcatDecoder.concat(70, ""), null));

        ArrayList<ContentsRequest> contentsRequest = new ArrayList<ContentsRequest>();
        // One request for the single location in info, carrying the same corp and service codes as
        // the other steps.
        ContentsRequest request = new ContentsRequest();
        request.setCorpCode(info.getAuthCorpCode());
        request.setServiceCode(info.getAuthServiceCode());
        request.setLocationId(info.getLocationId());
        contentsRequest.add(request);
        contentsListModel.setContentsRequest(contentsRequest);

        ConnectionController.HttpAirStampResponse response = DataManager.INSTANCE.requestLoadSync(context, contentsListModel);
        if (response != null) {
            ResponseData data = response.getResData();
            switch (ConnectionUtil.isSuccessResponse(data)) {
                case 0:
                    contentsListModel.setResponseData(data);

                    // コンテンツ情報の保存
                    DataBaseUtil.insertDbFromContentsListResponse(context, (ContentsListResponse) contentsListModel.getResponseData());

                    // 画像urlの取得
                    ArrayList<String> keys = new ArrayList<String>();
                    // Collects every non-empty image value from every location's contents list in
                    // order; duplicate values are kept.
                    for (ContentsListResponse.Location location : ((ContentsListResponse)contentsListModel.getResponseData()).locations) {
                        for (ContentsListResponse.Contents contents : location.getContentsList()) {
                            if (!TextUtils.isEmpty(contents.getImage())) {
                                keys.add(contents.getImage());
                            }
                        }
                    }

                    // With no images to download, success is reported at once, before this method
                    // returns.
                    if (!keys.isEmpty()) {
                        FileDownloadUtil.download(context, keys, new FileDownloadUtil.BitmapCacheListener() {
                            @Override
                            public void onCacheFinish(HashMap<String, String> savedMap, ArrayList<String> erroredIds) {
                                try {
                                    // Saved paths are written to the database before the outcome
                                    // is chosen, so a partial download still updates the images
                                    // that did arrive. For three images with one failure, savedMap
                                    // holds two entries and erroredIds one: both paths are stored
                                    // and onFailed reports a count of 1.
                                    DataBaseUtil.updateContentsListImagePath(context, savedMap);
                                    if (erroredIds.size() > 0) {
                                        int total = savedMap.size() + erroredIds.size();
                                        // In this static context listener resolves to the static
                                        // field, and the message embeds the number of failed
                                        // downloads.
                                        listener.onFailed(new DCheckinInternalError(null, StringConcatDecoder.concat(91, "\u30f6\u30bf\u309e\u30e9\u30ba\u757b\u508e\u302c\u5395\u5fd3\u302e\u5977\u6510\u301f\u3037\u301d\u3014\u304ee") + erroredIds.size() + StringConcatDecoder.concat(-23, "")));
                                    } else {
                                        // Only when every image was saved does initialisation end
                                        // in success.
                                        listener.onSuccess();
                                    }

                                } catch (RuntimeFailure e) {
                                }
                            }
                        });
                    } else {
                        listener.onSuccess();
                    }
                    break;

                case 2:
                    FailureModel failure = ConnectionUtil.createDefaultErrorModel(context, contentsListModel, response);
                    if (failure.getErrorType() == 0) {
                        // Error type 0 becomes a connection error with a fixed message; other
                        // types carry the server's code and message.
                        listener.onFailed(new DCheckinServerConnectionError(failure.getErrorCode(), StringConcatDecoder.concat(6, "\u30cb\u30c4\u30c0\u30e6\u30f6\u30a4\u30a4\u30e4\u30f2\u3043\u766a\u750e\u3045\u306d\u3043\u304a\u3014")));
                        isSuccess = false;
                    } else {
                        listener.onFailed(new DCheckinServerError(failure.getErrorCode(), failure.getErrorMessage()));
                        isSuccess = false;
                    }
                    break;

                default:
                    // An unrecognised status is reported as an unknown error with no code.
                    listener.onFailed(new DCheckinUnknownError(null, IndexHelper.indexOf("\u524f\u674c\u5342\u4e78\u303d\u4e5a\u6656\u3033\u30f2\u30b2\u30a0\u3011\u7624\u7540\u3017\u303f\u3015\u301c\u3046", -46)));
                    isSuccess = false;
                    break;
            }
        } else {
            // A null response is reported as a connection error; no images are downloaded and
            // onSuccess is not called.
            listener.onFailed(new DCheckinServerConnectionError(StringConcatDecoder.concat(45, " ?"), IndexHelper.indexOf("\u30c9\u30c6\u30ce\u30e8\u30f4\u30a6\u30a2\u30e2\u30f0\u3041\u7674\u7510\u3047\u306f\u3045\u304c\u3016", 4)));
            isSuccess = false;
        }

        return isSuccess;
    }
}
