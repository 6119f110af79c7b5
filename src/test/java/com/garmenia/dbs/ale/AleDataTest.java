/*
 * Checks that a MeshMap keeps its rows, columns, cell values and location rect after a write to
 * and read from a Parcel, and that two default PathInfo objects compare as equal.
 */
package com.garmenia.dbs.ale;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.garmenia.dbs.ale.aleengine.util.PathInfo;
import com.garmenia.dbs.ale.common.data.MeshMap;
import com.garmenia.dbs.ale.common.data.RectD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AleDataTest {
    @Test
    public void meshMapKeepsItsSizeAndRectThroughAParcel() {
        MeshMap map = new MeshMap();
        map.setRows(2);
        map.setCols(3);
        map.setLocationRect(new RectD(141.0, 43.1, 141.5, 43.0));
        map.setMesh(new int[][] {{1, 2, 3}, {4, 5, 6}});
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start, since writing left the position at the end where reading would
        // find no data.
        parcel.setDataPosition(0);
        MeshMap read = (MeshMap) MeshMap.CREATOR.createFromParcel(parcel);
        assertEquals(2, read.getRows());
        assertEquals(3, read.getCols());
        assertEquals(6, read.getMesh()[1][2]);
        assertEquals(43.1, read.getLocationRect().getTop(), 0);
        assertEquals(141.5, read.getLocationRect().getRight(), 0);
    }

    @Test
    public void pathsOfEqualDistanceCompareAsEqual() {
        assertEquals(0, new PathInfo().compareTo(new PathInfo()));
    }
}
