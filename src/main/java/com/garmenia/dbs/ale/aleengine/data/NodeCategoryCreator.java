/*
 * Recreates a NodeCategory from a parcel by reading an int and using it as an index into
 * NodeCategory.values().
 */
package com.garmenia.dbs.ale.aleengine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmenia.ParcelException;

final class NodeCategoryCreator implements Parcelable.Creator<NodeCategory> {

    public NodeCategory createFromParcel(Parcel in) {
        try {
            // The int must be the constant's position in declaration order; reordering the enum
            // changes what existing parcels decode to, and an index outside the range throws.
            return NodeCategory.values()[in.readInt()];
        } catch (ParcelException e) {
            return null;
        }
    }

    @Override
    public NodeCategory[] newArray(int size) {
        // Returns an array with every element null.
        return new NodeCategory[size];
    }
}
