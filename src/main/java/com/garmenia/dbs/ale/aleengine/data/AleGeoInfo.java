/*
 * Holds a snapshot of node models, a mesh grid with the geographic rectangle it covers, and BSSID
 * and iBeacon lookup tables built once in the constructor. getMeshPoint projects a location's
 * longitude and latitude into the rectangle to get a grid column and row, and getMeshModel returns
 * that cell's value, or -1 when the point falls outside the grid. findNodeModelsCluster walks node
 * links outward from a start node, keeping the shortest summed link distance to each node it
 * reaches, and returns the nodes nearest first; findNodeIdsCluster reduces that list to ids.
 * createMeshMap copies the grid into a MeshMap, keeping only the low 16 bits of each cell.
 */
package com.garmenia.dbs.ale.aleengine.data;

import android.graphics.Point;
import android.location.Location;
import android.util.SparseArray;

import com.garmenia.GeoException;
import com.garmenia.dbs.ale.aleengine.entity.BssidModel;
import com.garmenia.dbs.ale.aleengine.entity.NodeLinkModel;
import com.garmenia.dbs.ale.aleengine.entity.NodeModel;
import com.garmenia.dbs.ale.aleengine.entity.iBeaconModel;
import com.garmenia.dbs.ale.common.data.MeshMap;
import com.garmenia.dbs.ale.common.data.RectD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AleGeoInfo {

    /**
     * Keyed by node id, as getNodeModel and findNodeModelsCluster look nodes up with get(nodeId).
     */
    private SparseArray<NodeModel> nodeModels;
    private int meshVersion;
    /**
     * Indexed as meshGrid[row][column], where row comes from latitude and column from longitude;
     * rows may differ in length, and getMeshModel checks each row's own length.
     */
    private int[][] meshGrid;
    private RectD locationRect;
    /**
     * One entry per node id; when two models share a node id, the one later in the list replaces
     * the earlier one. The same holds for each BSSID in the map below.
     */
    private SparseArray<BssidModel> bssidModelsByNodeId;
    private Map<String, BssidModel> bssidModelsByBssid;
    private SparseArray<iBeaconModel> iBeaconModelsByNodeId;
    /**
     * Keyed by the string uuid + ":" + major + ":" + minor.
     */
    private Map<String, iBeaconModel> iBeaconModelsByUuids;
    
    /**
     * Both model lists must be non-null because they are iterated; nodeModels, meshGrid and
     * locationRect are stored as passed.
     */
    public AleGeoInfo(SparseArray<NodeModel> nodeModels, int meshVersion, int[][] meshGrid, RectD locationRect, List<BssidModel> bssidModels, List<iBeaconModel> iBeaconModels) {
        this.nodeModels = nodeModels;
        this.meshVersion = meshVersion;
        this.meshGrid = meshGrid;
        this.locationRect = locationRect;
        this.bssidModelsByNodeId = new SparseArray<BssidModel>();
        this.bssidModelsByBssid = new HashMap<String, BssidModel>();
        for (BssidModel bssidModel : bssidModels) {
            bssidModelsByNodeId.put(bssidModel.getNodeId(), bssidModel);
            bssidModelsByBssid.put(bssidModel.getBssid(), bssidModel);
        }
        this.iBeaconModelsByNodeId = new SparseArray<iBeaconModel>();
        this.iBeaconModelsByUuids = new HashMap<String, iBeaconModel>();
        for(iBeaconModel i : iBeaconModels){
            iBeaconModelsByNodeId.put(i.getNodeId(), i);
            // For example, uuid "U" with major 1 and minor 2 gives the key "U:1:2";
            // findiBeaconModelByUuids only finds entries when callers build the key the same way.
            String key = i.getUuid() + ":" + i.getMajor() + ":" + i.getMinor();
            iBeaconModelsByUuids.put(key, i);
        }
    }

    public static AleGeoInfo createEmptyAleGeoInfo() {
        AleGeoInfo aleGeoInfo;
        try {
            // No nodes, mesh version 1, a zero-row grid and a rectangle built from (0, 0, 1, 1);
            // because the grid has no rows, getMeshModel returns -1 for every location.
            aleGeoInfo = new AleGeoInfo(new SparseArray<NodeModel>(), 1, new int[0][0], new RectD(0, 0, 1, 1), new ArrayList<BssidModel>(), new ArrayList<iBeaconModel>());
        } catch (GeoException e) {
            aleGeoInfo = null;
        }
        return aleGeoInfo;
    }

    public int getMeshVersion() {
        return meshVersion;
    }

    /**
     * Appends to the caller's list without clearing it, in SparseArray order, which is ascending
     * node id.
     */
    public void getNodeModels(List<NodeModel> nodeModels) {
            for (int i = 0; i < this.nodeModels.size(); ++i) {
                nodeModels.add(this.nodeModels.valueAt(i));
            }
    }

    public NodeModel getNodeModel(int nodeId) {
        NodeModel nodeModel;
        try {
            nodeModel = this.nodeModels.get(nodeId);
        } catch (GeoException e) {
            nodeModel = null;
        }
        return nodeModel;
    }

    public MeshMap createMeshMap() {
        MeshMap meshMap;
        try {
            // A null grid gives 0 rows, 0 columns and an empty mesh.
            int rows = this.meshGrid != null ? this.meshGrid.length : 0;
            int cols;
            int[][] mesh;
            if (this.meshGrid != null) {
                cols = 0;
                mesh = new int[this.meshGrid.length][];
                int row = 0;

                for(int[] grids : this.meshGrid) {
                    int col = 0;
                    mesh[row] = new int[grids.length];

                    // keep only the lower 16 bits of each cell
                    for(int grid : grids) {
                        // Masking with 0xFFFF keeps the low 16 bits: 0x12345 becomes 0x2345 and -1
                        // becomes 65535. getMeshModel returns the unmasked value.
                        mesh[row][col] = grid & '\uffff';
                        ++col;
                    }

                    // cols is the longest row length, so rows of lengths 3 and 5 give cols 5 while
                    // the first copied row still has only 3 cells.
                    cols = Math.max(cols, col);
                    ++row;
                }
            } else {
                mesh = new int[0][0];
                cols = 0;
            }

            meshMap = new MeshMap();
            meshMap.setRows(rows);
            meshMap.setCols(cols);
            meshMap.setLocationRect(this.locationRect);
            meshMap.setMesh(mesh);
        } catch (GeoException e) {
            meshMap = null;
        }
        return meshMap;
    }

    public Point getMeshPoint(Location location) {
        double left = this.locationRect.getLeft();
        double right = this.locationRect.getRight();
        double top = this.locationRect.getTop();
        double bottom = this.locationRect.getBottom();
        // px is the fraction of the rectangle's width from left to right, so longitude 139.5 with
        // left 139 and right 140 gives 0.5; py is likewise measured from top toward bottom.
        double px = (location.getLongitude() - left) / (right - left);
        double py = (location.getLatitude() - top) / (bottom - top);
        Point point;
        // A zero-width or zero-height rectangle gives a NaN or infinite fraction, and no point is
        // produced.
        if (!Double.isNaN(px) && !Double.isInfinite(px) && !Double.isNaN(py) && !Double.isInfinite(py)) {
            // The fraction is scaled by the row count and truncated: py 0.5 with 10 rows gives row
            // 5. Locations outside the rectangle can give indices outside the grid, which
            // getMeshModel rejects.
            int y = (int)(py * (double)this.meshGrid.length);
            // The column count is taken from the first row; with no rows, x is -1.
            int x = (int)(this.meshGrid.length > 0 ? px * (double)this.meshGrid[0].length : -1.0D);
            point = new Point(x, y);
        } else {
            point = null;
        }

        return point;
    }

    public int getMeshModel(Location location) {
        Point point = this.getMeshPoint(location);
        int meshModel;
        // The column is checked against the length of the selected row, so rows of different
        // lengths are handled here.
        if (point != null && point.y >= 0 && this.meshGrid.length > point.y && point.x >= 0 && this.meshGrid[point.y].length > point.x) {
            meshModel = this.meshGrid[point.y][point.x];
        } else {
            // -1 signals a location that could not be projected or that falls outside the grid.
            meshModel = -1;
        }

        return meshModel;
    }

    public BssidModel findBssidModelByNodeId(int nodeId) {
        BssidModel bssidModel;
        try {
            // Returns null when no BSSID model has this node id.
            bssidModel = this.bssidModelsByNodeId.get(nodeId);
        } catch (GeoException e) {
            bssidModel = null;
        }
        return bssidModel;
    }

    public BssidModel findBssidModelByBssid(String bssid) {
        BssidModel bssidModel;
        try {
            bssidModel = this.bssidModelsByBssid.get(bssid);
        } catch (GeoException e) {
            bssidModel = null;
        }
        return bssidModel;
    }

    public iBeaconModel findiBeaconModelByNodeId(int nodeId) {
        iBeaconModel iBeaconModel;
        try {
            iBeaconModel = this.iBeaconModelsByNodeId.get(nodeId);
            return iBeaconModel;
        } catch (GeoException e) {
            iBeaconModel = null;
        }
        return iBeaconModel;
    }

    /**
     * The key must use the uuid:major:minor form built in the constructor.
     */
    public iBeaconModel findiBeaconModelByUuids(String key) {
        iBeaconModel iBeaconModel;
        try {
            iBeaconModel = this.iBeaconModelsByUuids.get(key);
        } catch (GeoException e) {
            iBeaconModel = null;
        }
        return iBeaconModel;
    }

    public int[] findNodeIdsCluster(int startNodeId, boolean onlyShopNode) {
        int[] nodeIds;
        try {
            List<NodeModel> clusterNodeModels = this.findNodeModelsCluster(startNodeId, onlyShopNode);
            // The ids keep the cluster's nearest-first order, so when the start node exists its id
            // comes first.
            nodeIds = new int[clusterNodeModels.size()];

            for (int i = 0; i < clusterNodeModels.size(); ++i) {
                nodeIds[i] = clusterNodeModels.get(i).getNodeId();
            }
        } catch (GeoException e) {
            nodeIds = null;
        }
        return nodeIds;
    }

    public NodeModel findNodeModelByShopCode(long shopCode) {
        NodeModel nodeModel;
        try {
            // Linear scan in ascending node id order; the first node with a matching shop code is
            // returned, and null means none matched.
            for (int i = 0; i < this.nodeModels.size(); ++i) {
                NodeModel model = this.nodeModels.valueAt(i);
                if (model.getShopCode() == shopCode) {
                    return model;
                }
            }

            nodeModel = null;
        } catch (GeoException e) {
            nodeModel = null;
        }
        return nodeModel;
    }

    /**
     * Collects the nodes reachable from the start node over node links, ordered by their
     * shortest link distance. With onlyShopNode set, only nodes of the start node's category are followed.
     */
    public List<NodeModel> findNodeModelsCluster(int startNodeId, boolean onlyShopNode) {
        // clusterPreNodeModels is the frontier expanded in the current round,
        // clusterNextNodeModels collects the frontier for the next round, and clusterNodeModels
        // holds the best entry found so far for each node id.
        Set<AleGeoInfo.ClusterEntry> clusterPreNodeModels = new HashSet();
        Set<AleGeoInfo.ClusterEntry> clusterNextNodeModels = new HashSet();
        SparseArray<ClusterEntry> clusterNodeModels = new SparseArray();
        NodeModel startNodeModel = this.nodeModels.get(startNodeId);
            // An unknown start id skips the walk and yields an empty list.
            if (startNodeModel != null) {
                AleGeoInfo.ClusterEntry startClusterEntry = new AleGeoInfo.ClusterEntry(startNodeModel, 0.0D);
                clusterNodeModels.put(startClusterEntry.node.getNodeId(), startClusterEntry);
                clusterPreNodeModels.add(startClusterEntry);

                // Each round expands every frontier entry. A node returns to the frontier only
                // when a first or shorter distance is found, so the loop ends once a round
                // improves nothing.
                while(clusterPreNodeModels.size() > 0) {
                    Iterator iterator = clusterPreNodeModels.iterator();

                    while(true) {
                        if (!iterator.hasNext()) {
                            // When the current frontier is exhausted, the next frontier replaces
                            // it for the next round.
                            clusterPreNodeModels.clear();
                            clusterPreNodeModels.addAll(clusterNextNodeModels);
                            clusterNextNodeModels.clear();
                            break;
                        }

                        AleGeoInfo.ClusterEntry clusterPreNodeModel = (AleGeoInfo.ClusterEntry)iterator.next();
                        if (clusterPreNodeModel.node.getNodeLinksMap() != null) {
                            for(int i = 0; i < clusterPreNodeModel.node.getNodeLinksMap().size(); ++i) {
                                NodeLinkModel nodeLinkModel = clusterPreNodeModel.node.getNodeLinksMap().valueAt(i);
                                NodeModel endNodeModel = nodeLinkModel.getEndNodeModel();
                                // With onlyShopNode set, nodes whose category differs from the
                                // start node's are neither added nor expanded, so the walk cannot
                                // pass through them.
                                if (endNodeModel != null && (!onlyShopNode || endNodeModel.getCategory() == startClusterEntry.node.getCategory())) {
                                    AleGeoInfo.ClusterEntry clusterNodeModel = clusterNodeModels.get(endNodeModel.getNodeId());
                                    // Example: links A to B of 5, A to C of 2 and C to B of 1.
                                    // Round one records B at 5 and C at 2, round two lowers B to 3
                                    // through C, and B is queued again to pass on the shorter
                                    // distance.
                                    if (clusterNodeModel == null) {
                                        clusterNodeModel = new AleGeoInfo.ClusterEntry(endNodeModel, clusterPreNodeModel.distance + nodeLinkModel.getDistance());
                                        clusterNextNodeModels.add(clusterNodeModel);
                                    } else if (clusterNodeModel.distance > clusterPreNodeModel.distance + nodeLinkModel.getDistance()) {
                                        // The existing entry is updated in place. ClusterEntry
                                        // does not override equals or hashCode, so set membership
                                        // is by identity and changing distance does not disturb
                                        // the HashSet.
                                        clusterNodeModel.distance = clusterPreNodeModel.distance + nodeLinkModel.getDistance();
                                        clusterNextNodeModels.add(clusterNodeModel);
                                    }

                                    clusterNodeModels.put(endNodeModel.getNodeId(), clusterNodeModel);
                                }
                            }
                        }
                    }
                }
            }

            // The start node's entry, at distance 0, is included, so it sorts first unless
            // zero-length links tie with it.
            AleGeoInfo.ClusterEntry[] clusterEntries = new AleGeoInfo.ClusterEntry[clusterNodeModels.size()];

            for(int i = 0; i < clusterNodeModels.size(); ++i) {
                clusterEntries[i] = clusterNodeModels.valueAt(i);
            }

            // Sorts ascending by distance; the object sort is stable, so equal distances keep
            // ascending node id order.
            Arrays.sort(clusterEntries);
            ArrayList<NodeModel> nodeModels = new ArrayList();

            for(int i = 0; i < clusterEntries.length; ++i) {
                nodeModels.add(clusterEntries[i].node);
            }

            return nodeModels;
    }

    /**
     * Pairs a node with its best known distance from the start node; ordering compares distance
     * only.
     */
    private class ClusterEntry implements Comparable<AleGeoInfo.ClusterEntry> {
        double distance;
        NodeModel node;

        ClusterEntry(NodeModel node, double distance) {
            this.distance = distance;
            this.node = node;
        }

        @Override
        public int compareTo(AleGeoInfo.ClusterEntry cem) {
            try {
                return this.distance < cem.distance ? -1 : (this.distance > cem.distance ? 1 : 0);
            } catch (GeoException e) {
                return 0;
            }
        }
    }
}
