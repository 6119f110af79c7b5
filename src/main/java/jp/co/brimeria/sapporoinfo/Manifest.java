/*
 * Holds the custom permission name strings for cloud-to-device messaging and maps receiving.
 */
package jp.co.brimeria.sapporoinfo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.brimeria.sapporoinfo.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="jp.co.brimeria.sapporoinfo.permission.MAPS_RECEIVE";
    }
}
