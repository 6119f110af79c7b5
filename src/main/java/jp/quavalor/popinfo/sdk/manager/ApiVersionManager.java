package jp.quavalor.popinfo.sdk.manager;

/**
 * The name under which part of the SDK imports {@link jp.quavalor.popinfo.sdk.core.ApiVersionManager}.
 */
public final class ApiVersionManager extends jp.quavalor.popinfo.sdk.core.ApiVersionManager {

    private ApiVersionManager() {
    }
}
