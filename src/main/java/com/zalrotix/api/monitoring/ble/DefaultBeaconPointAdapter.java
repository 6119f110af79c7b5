/*
 * Keeps registered beacon points in a map from an identity key string to the set of points sharing
 * that key, and answers scan results by looking up each scanned beacon under the same key format.
 * pointKey and beaconKey must build identical strings for a point and its beacon, because that
 * equality is the only link between them. Every read and write of the map is synchronized on the
 * map itself, so registration on one thread and getPoints on a scan thread do not interleave.
 * Removing or clearing points also calls the inherited excludeMonitoredPoint for each point
 * actually dropped.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.TrackRPoint;
import com.zalrotix.api.UbiquitousPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultBeaconPointAdapter extends BeaconDetector.PointAdapter {
    /**
     * Several points may share one key, for example two points registered for the same iBeacon
     * identity, and one scan of that beacon then returns both.
     */
    private final Map<String, Set<BeaconPoint>> pointsByKey = new HashMap<>();

    @Override
    public List<BeaconPoint> getPoints(List<Beacon> scaned) {
        // Collects every point registered under a scanned beacon's key; a beacon listed twice adds
        // its points twice, and a beacon with no registered key adds nothing.
        List<BeaconPoint> targets = new ArrayList<>();
        synchronized (pointsByKey) {
            for (Beacon beacon : scaned) {
                final Set<BeaconPoint> points = pointsByKey.get(beaconKey(beacon));
                if (points != null) {
                    targets.addAll(points);
                }
            }
        }
        return targets;
    }

    /**
     * 監視対象のBeaconPointを1件追加する。
     *
     * @param point 監視対象とするGeopointのモデル
     * @throws java.lang.IllegalArgumentException <code>point</code>に<code>null</code>を指定した場合
     */
    public void add(BeaconPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }
        synchronized (pointsByKey) {
            final String key = pointKey(point);
            Set<BeaconPoint> points = pointsByKey.get(pointKey(point));
            if (points == null) {
                points = new HashSet<>();
                pointsByKey.put(key, points);
            }
            points.add(point);
        }
    }

    /**
     * 監視対象のBeaconPointをリストで複数件追加する。
     *
     * @param points 監視対象とするGeopointモデルのリスト
     * @throws java.lang.IllegalArgumentException <code>points</code>に<code>null</code>を指定した場合
     */
    public void addAll(List<BeaconPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }
        synchronized (pointsByKey) {
            // add locks the same map again, which Java's reentrant monitors allow, and holding the
            // lock here makes the whole list appear to getPoints at once.
            for (BeaconPoint point : points) {
                add(point);
            }
        }
    }

    /**
     * 監視対象のBeaconPointを1件削除する。
     *
     * @param point 監視対象とするGeopointのモデル
     * @throws java.lang.IllegalArgumentException <code>point</code>に<code>null</code>を指定した場合
     */
    public void remove(BeaconPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }
        synchronized (pointsByKey) {
            final String key = pointKey(point);
            Set<BeaconPoint> points = pointsByKey.get(pointKey(point));
            if (points != null) {
                // Exit handling runs only when the point was really in the set, so removing an
                // unregistered point has no side effect.
                if (points.remove(point)) {
                    excludeMonitoredPoint(point); // 監視中の場合は離脱ハンドリング
                }
                // Empty sets are dropped, so the map keeps only keys that have at least one point.
                if (points.isEmpty()) {
                    pointsByKey.remove(key);
                }
            }
        }
    }

    /**
     * 監視対象のBeaconPointをリストで複数件削除する。
     *
     * @param points 監視対象とするGeopointモデルのリスト
     * @throws java.lang.IllegalArgumentException <code>points</code>に<code>null</code>を指定した場合
     */
    public void removeAll(List<BeaconPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }
        synchronized (pointsByKey) {
            for (BeaconPoint point : points) {
                remove(point);
            }
        }
    }

    /**
     * 登録済みのBeaconPointを全て削除する。
     */
    public void clear() {
        synchronized (pointsByKey) {
            for (Set<BeaconPoint> points : pointsByKey.values()) {
                for (BeaconPoint point : points) {
                    excludeMonitoredPoint(point);
                }
            }
            pointsByKey.clear();
        }
    }

    /**
     * 登録されているBeaconPoint一覧を取得する。
     *
     * @return 登録されたBeaconPointのリスト
     */
    public List<BeaconPoint> getAddedPoints() {
        List<BeaconPoint> points = new ArrayList<>();
        synchronized (pointsByKey) {
            for (Set<BeaconPoint> pointList : pointsByKey.values()) {
                points.addAll(pointList);
            }
        }
        return points;
    }

    private String pointKey(BeaconPoint point) {
        if (point instanceof IBeaconPoint) {
            // Example: UUID ABC, major 1, minor 2 gives ib_ABC_1_2, the same string beaconKey
            // builds for that iBeacon; other point types yield null, which HashMap accepts as a
            // key.
            return "ib_" + ((IBeaconPoint) point).getUuid() + "_" + ((IBeaconPoint) point).getMajor() + "_" + ((IBeaconPoint) point).getMinor();
        } else if (point instanceof UbiquitousPoint) {
            return "ub_" + ((UbiquitousPoint) point).getUcode();
        } else if (point instanceof TrackRPoint) {
            return "tb_" + ((TrackRPoint) point).getTrackRId();
        }
        return null;
    }

    private String beaconKey(Beacon beacon) {
        // IBeacon uppercases its UUID in its constructor, so a point matches only if its UUID text
        // is in the same case.
        if (beacon instanceof IBeacon) {
            return "ib_" + ((IBeacon) beacon).getUuid() + "_" + ((IBeacon) beacon).getMajor() + "_" + ((IBeacon) beacon).getMinor();
        } else if (beacon instanceof Ubiquitous) {
            return "ub_" + ((Ubiquitous) beacon).getUcode();
        } else if (beacon instanceof TrackR) {
            return "tb_" + ((TrackR) beacon).getId();
        }
        return null;
    }

}
