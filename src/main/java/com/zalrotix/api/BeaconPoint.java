/*
 * A GeoPoint subtype for beacons that adds no fields; package-private constructors keep subclasses
 * and their builders within this package.
 */
package com.zalrotix.api;

/**
 * ビーコンのジオポイントとして必要なデータを保持します。<br>
 */
public abstract class BeaconPoint extends GeoPoint {

    BeaconPoint(BeaconPoint.Builder builder) {
        super(builder);
    }

    /**
     * {@link BeaconPoint} を構築します。<br>
     */
    public abstract static class Builder<BP extends BeaconPoint, BB extends Builder> extends GeoPoint.Builder<BP, BB> {
        Builder() {
            super();
        }
    }

}
