package jp.quavalor.popinfo.sdk.manager;

/**
 * The name under which part of the SDK imports {@link jp.quavalor.popinfo.sdk.core.ContextChecker}.
 */
public final class ContextChecker extends jp.quavalor.popinfo.sdk.core.ContextChecker {

    private ContextChecker() {
    }
}
