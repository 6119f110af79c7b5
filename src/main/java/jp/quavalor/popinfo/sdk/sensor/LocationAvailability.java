package jp.quavalor.popinfo.sdk.sensor;

/**
 * The name under which part of the SDK imports {@link jp.quavalor.popinfo.sdk.core.LocationAvailability}.
 */
public final class LocationAvailability extends jp.quavalor.popinfo.sdk.core.LocationAvailability {

    private LocationAvailability() {
    }
}
