/*
 * Lists the key strings of a push-notification message; each constant carries its literal key,
 * which getKey returns.
 */
package jp.co.valralor.RocketBox.AddPushNotification;

/**
 * APNã?®message Key
 *
 */
public enum APNMessageKey {
    URL("url"),
    TEMPLATE("template"),
    FROM("from"),
    MESSAGE("message"),
    COLLAPSE_KEY("collapse_key");

    private final String key;

    private APNMessageKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
