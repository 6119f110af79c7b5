package com.zalrotix.api.monitoring.wifi;

import com.zalrotix.api.WifiPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The default implementation of the {@link WifiDetector.PointAdapter}, which allows you to set the
 * collection of the monitored WiFi point.
 */
public class DefaultWifiPointAdapter extends WifiDetector.PointAdapter {

  /**
   * Points grouped by scan key. A key is removed once its set is empty, so every stored set is
   * non-empty. All access holds the lock on this map.
   */
  private final Map<String, Set<WifiPoint>> pointsByKey = new HashMap<>();

  @Override
  public List<WifiPoint> getPoints(final List<Wifi> scanResults) {
    final List<WifiPoint> points = new ArrayList<>();
    // Holding the lock stops add or remove on other threads from changing the map while this
    // worker thread reads it. Two scan results with the same key add that key's points twice.
    synchronized (pointsByKey) {
      for (Wifi scanResult : scanResults) {
        Set<WifiPoint> addedPoints = pointsByKey.get(scanResult.getKey());
        if (addedPoints != null) {
          points.addAll(addedPoints);
        }
      }
    }
    return points;
  }

  /**
   * Adds the WiFi point to be monitored
   *
   * <p>If the specified WiFi point has already been added, do nothing.
   *
   * @param point The WiFi point to be monitored
   * @throws IllegalArgumentException if point is {@code null}
   */
  public void add(final WifiPoint point) {
    if (point == null) {
      throw new IllegalArgumentException("point must not be null.");
    }
    synchronized (pointsByKey) {
      Set<WifiPoint> addedPoints = pointsByKey.get(point.getKey());
      if (addedPoints == null) {
        addedPoints = new HashSet<>();
        pointsByKey.put(point.getKey(), addedPoints);
      }
      addedPoints.add(point);
    }
  }

  /**
   * Adds the specified collection of WiFi point
   *
   * @param points The WiFi points to be monitored
   * @throws IllegalArgumentException if points is {@code null}
   */
  public void addAll(final List<WifiPoint> points) {
    if (points == null) {
      throw new IllegalArgumentException("points must not be null.");
    }
    // Holding the lock for the whole loop makes the batch atomic. add re-enters the same monitor.
    // A null element throws partway through and leaves the earlier points added.
    synchronized (pointsByKey) {
      for (WifiPoint point : points) {
        add(point);
      }
    }
  }

  /**
   * Removes the WiFi point from the list of the monitored WiFi point.
   *
   * <p>If the specified WiFi point is not included, do nothing.
   *
   * @param point The WiFi point to be removed
   * @throws IllegalArgumentException if point is {@code null}
   */
  public void remove(final WifiPoint point) {
    if (point == null) {
      throw new IllegalArgumentException("point must not be null.");
    }
    synchronized (pointsByKey) {
      Set<WifiPoint> addedPoints = pointsByKey.get(point.getKey());
      if (addedPoints != null) {
        // Only a point that was really removed is reported as excluded, so removing an unknown
        // point notifies nothing.
        if (addedPoints.remove(point)) {
          excludeMonitoredPoint(point);
        }
        if (addedPoints.isEmpty()) {
          pointsByKey.remove(point.getKey());
        }
      }
    }
  }

  /**
   * Removes the specified collection of the WiFi point from the list of the monitored WiFi point.
   *
   * @param points The WiFi points to be removed
   * @throws IllegalArgumentException if points is {@code null}
   */
  public void removeAll(final List<WifiPoint> points) {
    if (points == null) {
      throw new IllegalArgumentException("points must not be null.");
    }
    synchronized (pointsByKey) {
      for (WifiPoint point : points) {
        remove(point);
      }
    }
  }

  public void clear() {
    synchronized (pointsByKey) {
      // Every point is reported as excluded before the map is emptied. Exclusion takes the
      // detector's locks while this lock is held.
      for (Set<WifiPoint> pointSet : pointsByKey.values()) {
        for (WifiPoint point : pointSet) {
          excludeMonitoredPoint(point);
        }
      }
      pointsByKey.clear();
    }
  }

  /**
   * Returns a new list of the WiFi points added to this adapter.
   * Any changes made to the returned list have no effect on this adapter.
   */
  public List<WifiPoint> getAddedPoints() {
    synchronized (pointsByKey) {
      List<WifiPoint> points = new ArrayList<>();
      for (Set<WifiPoint> pointSet : pointsByKey.values()) {
        points.addAll(pointSet);
      }
      return points;
    }
  }
}
