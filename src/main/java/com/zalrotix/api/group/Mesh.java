package com.zalrotix.api.group;

/**
 * IDと範囲を持つメッシュです。IDが等しいメッシュは同じメッシュです。
 */
public final class Mesh {

    private final String id;
    private final Range range;

    public Mesh(String id, Range range) {
        this.id = id;
        this.range = range;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Mesh && id.equals(((Mesh) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
