package com.zalrotix.geopop.sdk.model.placekind;

/**
 * The kind of place a rule check is for: a geo point or an AirStamp.
 */
public enum PlaceKind {
    GEO_POINT,
    AIRSTAMP
}
