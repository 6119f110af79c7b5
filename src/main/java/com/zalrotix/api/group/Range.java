package com.zalrotix.api.group;

/**
 * 二つの{@link Coordinate}で囲まれた範囲です。
 */
public final class Range {

    private final Coordinate from;
    private final Coordinate to;

    public Range(Coordinate from, Coordinate to) {
        this.from = from;
        this.to = to;
    }
}
