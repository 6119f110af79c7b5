package com.zalrotix.api.request;

/**
 * リクエストが失敗した理由です。
 */
public enum RequestError {
    /** リクエストの内容が正しくありません。 */
    INVALID_REQUEST,
    /** その他の理由で失敗しました。 */
    UNKNOWN
}
