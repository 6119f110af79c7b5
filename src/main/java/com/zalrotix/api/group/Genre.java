package com.zalrotix.api.group;

import java.util.Date;

/**
 * サーバーに登録されたジャンルです。IDが等しいジャンルは同じジャンルです。
 */
public final class Genre {

    private final String id;
    private final String name;
    private final Date date;

    public Genre(String id, String name, Date date) {
        this.id = id;
        this.name = name;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Genre && id.equals(((Genre) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
