package jp.quavalor.popinfo.sdk.manager;

/**
 * The name under which part of the SDK imports {@link jp.quavalor.popinfo.sdk.core.AlarmScheduler}.
 */
public final class AlarmScheduler extends jp.quavalor.popinfo.sdk.core.AlarmScheduler {

    private AlarmScheduler() {
    }
}
