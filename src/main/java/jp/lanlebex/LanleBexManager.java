/*
 * Declares the abstract control surface of an audio decoding SDK and the types it exchanges with
 * callers. prepare initializes, start enters the recording wait state (optionally with a
 * ModeOption), and stop returns to the stopped state. Meanwhile the registered
 * LanleBexManagerListener receives state changes, audio errors, and the result or failure of each
 * server fetch. Failures are described by checked exceptions rooted in LanleBexError, except for
 * one class-load error that extends Error.
 */
package jp.lanlebex;

/**
 * Abstract SDK entry point. Obtain an instance from LanleBexManagerFactory.
 */
public abstract class LanleBexManager {

    /**
     * Checked base for SDK failures. Every nested subclass below except the audio class-load error
     * extends it, so one catch or instanceof check covers them all.
     */
    public static class LanleBexError extends Exception {

        /**
         * Message-only form, so getCause returns null.
         */
        public LanleBexError(String message) {
            super(message);
        }

        /**
         * Keeps the underlying exception as the cause so getCause returns it.
         */
        public LanleBexError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Extends Error, not LanleBexError, so it is unchecked and a catch of LanleBexError will not
     * catch it.
     */
    public static class LanleBexErrorAudioClassLoadError extends Error {

        public LanleBexErrorAudioClassLoadError(String message) {
            super(message);
        }

        public LanleBexErrorAudioClassLoadError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Each subclass only narrows the kind of LanleBexError. None adds fields.
     */
    public static class LanleBexErrorCannotOpenAudio extends LanleBexError {

        public LanleBexErrorCannotOpenAudio(String message) {
            super(message);
        }

        public LanleBexErrorCannotOpenAudio(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorCannotConnectToServer extends LanleBexError {

        public LanleBexErrorCannotConnectToServer(String message) {
            super(message);
        }

        public LanleBexErrorCannotConnectToServer(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorInvalidData extends LanleBexError {

        public LanleBexErrorInvalidData(String message) {
            super(message);
        }

        public LanleBexErrorInvalidData(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorInternalError extends LanleBexError {

        public LanleBexErrorInternalError(String message) {
            super(message);
        }

        public LanleBexErrorInternalError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorNoService extends LanleBexError {

        public LanleBexErrorNoService(String message) {
            super(message);
        }

        public LanleBexErrorNoService(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorInvalidServiceInfoParameter extends LanleBexError {

        public LanleBexErrorInvalidServiceInfoParameter(String message) {
            super(message);
        }

        public LanleBexErrorInvalidServiceInfoParameter(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorServiceNotAvailable extends LanleBexError {

        public LanleBexErrorServiceNotAvailable(String message) {
            super(message);
        }

        public LanleBexErrorServiceNotAvailable(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorUnsupportedFormat extends LanleBexError {

        public LanleBexErrorUnsupportedFormat(String message) {
            super(message);
        }

        public LanleBexErrorUnsupportedFormat(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorUnknown extends LanleBexError {

        public LanleBexErrorUnknown(String message) {
            super(message);
        }

        public LanleBexErrorUnknown(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * @brief SDKの動作状態
     */
    public enum LanleBexState {
        /**
         * 停止／待機中
         */
        STATE_STOPPED,
        /**
         * 初期化中
         */
        STATE_INITIALIZING,
        /**
         * 録音・フォーマット解析中（復号中）
         */
        STATE_RECORDING,
        /**
         * フォーマット解析完了　サーバリクエスト中
         */
        STATE_FETCHING,
    }

    /**
     * Identifies which format the recording analysis found; the listener's fetch callbacks report
     * it alongside the service id.
     */
    public enum LanleBexFormatType {
        LANLEBEX_FORMAT_TYPE_UNKNOWN, //未知
        LANLEBEX_FORMAT_TYPE_MINIS, //LanleBex Mini-S
        LANLEBEX_FORMAT_TYPE_PRO, //LanleBex Pro
        LANLEBEX_FORMAT_TYPE_MINIS_POINT, //LanleBex Point
        LANLEBEX_FORMAT_TYPE_NANO, // LanleBex Nano
        LANLEBEX_FORMAT_TYPE_NANOCID, // LanleBex NanoCID
        LANLEBEX_FORMAT_TYPE_NANOCID_LITE, // LanleBex NanoCID lite
    }

    /**
     * Selects a mode for start(ModeOption); the no-argument start takes no option.
     */
    public enum ModeOption {
        /**
         * 互換モード
          */
        COMPATIBILITY_MODE,

        NANOCID_LITE_ENABLED,
    }

    /**
     * Registered through setListener and read back through getListener.
     */
    public interface LanleBexManagerListener {

        /**
         * Reports an audio-side failure, on a path separate from fetch failures, which also carry
         * a format type and service id.
         */
        void onErrorAudio(LanleBexError error);

        /**
         * Reports a failed server request together with the format type and service id it was made
         * for, so a caller can tell which decoded service failed.
         */
        void onErrorFetching(LanleBexFormatType formatType, int ServiceId, LanleBexError error);

        /**
         * Delivers a finished fetch: the decoded format type and service id, plus the two info
         * strings obtained for them.
         */
        void onEndFetching(LanleBexFormatType formatType,
                           int ServiceId,
                           String ServiceInfo,
                           String ExtendedServiceInfo);

        /**
         * Receives each transition between LanleBexState values.
         */
        void onChangeState(LanleBexState state);
    }

    /**
     * 初期化処理を行う
     */
    public abstract void prepare();

    /**
     * Recording待受状態の開始
     */
    public abstract boolean start();

    /**
     * Like start but with a ModeOption. Neither overload declares LanleBexError, so a checked SDK
     * failure cannot escape here and the boolean is the direct result.
     */
    public abstract boolean start(ModeOption option);


    /**
     * 停止状態に遷移する
     */
    public abstract void stop();


    /**
     * Returns the current LanleBexState.
     */
    public abstract LanleBexState getState();

    /**
     * バージョンを取得する
     */
    public abstract String getVersion();

    /**
     * 通知/コールバックを受け取るリスナーを登録する
     */
    public abstract void setListener(LanleBexManagerListener listener);

    /**
     * 通知/コールバックを受け取るリスナーを取得する
     */
    public abstract LanleBexManagerListener getListener();
}
