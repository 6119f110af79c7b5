package com.zalrotix.api.group;

/**
 * 一種類のポイントをまとめたページです。IDと種類が等しいページは同じページです。
 */
public final class Page {

    private final long id;
    private final PointType pointType;

    public Page(long id, PointType pointType) {
        this.id = id;
        this.pointType = pointType;
    }

    public long getId() {
        return id;
    }

    public PointType getPointType() {
        return pointType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Page)) {
            return false;
        }
        Page other = (Page) o;
        return id == other.id && pointType == other.pointType;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(id).hashCode() + (pointType != null ? pointType.hashCode() : 0);
    }
}
