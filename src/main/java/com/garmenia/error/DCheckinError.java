/*
 * Checked exception that carries a string error code beside its message and optional cause. The
 * code is fixed at construction and read through getErrorCode.
 */
package com.garmenia.error;

/**
 * SDK のエラー: エラーコードとメッセージを持ちます。
 */
public class DCheckinError extends Exception {
    private final String errorCode;

    public DCheckinError(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DCheckinError(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
