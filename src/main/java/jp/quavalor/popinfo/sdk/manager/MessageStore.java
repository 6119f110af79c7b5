package jp.quavalor.popinfo.sdk.manager;

/**
 * The name under which part of the SDK imports {@link jp.quavalor.popinfo.sdk.core.MessageStore}.
 */
public final class MessageStore extends jp.quavalor.popinfo.sdk.core.MessageStore {

    private MessageStore() {
    }
}
