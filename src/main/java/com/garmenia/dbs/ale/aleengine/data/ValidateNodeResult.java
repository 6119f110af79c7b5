/*
 * Holds the outcome of checking one stay (a validity flag, a node, an optional path and a
 * begin/end time window) and turns it into an ordered list of VisitedNodeModel entries. The
 * instance toVisitedNodeModels chooses a case from which fields are set and, when both the node
 * and the path exist, hands off to the static overload. That overload walks the path's links and
 * gives each link's end node a time interpolated linearly between begin and end by cumulative
 * distance. insertReasonNodes then splices up to two extra nodes into the list by visit date. Each
 * entry carries an integer reason code from 0 to 4, set as shown below.
 */
package com.garmenia.dbs.ale.aleengine.data;

import com.garmenia.StringConcatDecoder;
import com.garmenia.dbs.ale.aleengine.entity.NodeLinkModel;
import com.garmenia.dbs.ale.aleengine.entity.NodeModel;
import com.garmenia.dbs.ale.aleengine.util.PathInfo;
import com.garmenia.dbs.ale.service.entity.VisitedNodeModel;
import com.garmenia.ProcessingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 有効な滞留情報を保持しているデータ構造です。
 */
public class ValidateNodeResult {

    /** 有効性 */
    private boolean valid;

    /** ノード情報 */
    private NodeModel nodeModel;

    /** パス情報 */
    private PathInfo pathInfo;

    /** 開始時刻 */
    private long beginTime;

    /** 終了時刻 */
    private long endTime;

    public ValidateNodeResult() {
    }

    /**
     * Uses one timestamp for both begin and end, so the stay has zero length and interpolation in
     * toVisitedNodeModels places every path node at that same time.
     */
    public ValidateNodeResult(final boolean valid, final NodeModel nodeModel, final PathInfo pathInfo,
            final long time) {
        this.valid = valid;
        this.nodeModel = nodeModel;
        this.pathInfo = pathInfo;
        this.beginTime = time;
        this.endTime = time;
    }

    public ValidateNodeResult(final boolean valid, final NodeModel nodeModel, final PathInfo pathInfo,
            final long beginTime, final long endTime) {
        this.valid = valid;
        this.nodeModel = nodeModel;
        this.pathInfo = pathInfo;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    /**
     * Splices each non-null element of reasonFirstAndLastNodes, element 0 first, in front of the
     * first entry whose visit date is equal or later, as a copy carrying cid. The list passed in
     * is modified and returned, and the array must have at least two elements. An element dated
     * after every entry, or one whose reason is neither 3 nor 4, is not added.
     */
    private static List<VisitedNodeModel> insertReasonNodes(final int cid, List<VisitedNodeModel> visitedNodeList,
            final VisitedNodeModel[] reasonFirstAndLastNodes) {
        for (int i = 0; i < 2; i++) {
            if (reasonFirstAndLastNodes[i] != null) {
                final int tempSize = visitedNodeList.size();
                // tempSize is read before any insertion, and each branch breaks right after
                // adding, so the loop never runs over the grown list.
                for (int j = 0; j < tempSize; j++) {

                    if (reasonFirstAndLastNodes[i].getVisitDate().compareTo(visitedNodeList.get(j).getVisitDate()) <= 0) {

                        if (reasonFirstAndLastNodes[i].getEnterReason() == 3) {
                            // 乗降りノードを訪問日時順の位置にインサートする
                            visitedNodeList.add(j, new VisitedNodeModel(cid, reasonFirstAndLastNodes[i].getNodeId(),
                                    reasonFirstAndLastNodes[i].getCategory(), reasonFirstAndLastNodes[i].getVisitDate(),
                                    reasonFirstAndLastNodes[i].getDistance(), reasonFirstAndLastNodes[i].getShopCode(),
                                    3));
                            break;
                        } else if (reasonFirstAndLastNodes[i].getEnterReason() == 4) {
                            // 歩行ロスノードを訪問日時順の位置にインサートする
                            visitedNodeList.add(j, new VisitedNodeModel(cid, reasonFirstAndLastNodes[i].getNodeId(),
                                    reasonFirstAndLastNodes[i].getCategory(), reasonFirstAndLastNodes[i].getVisitDate(),
                                    reasonFirstAndLastNodes[i].getDistance(), reasonFirstAndLastNodes[i].getShopCode(),
                                    4));
                            break;
                        }
                        // Reached when the matched element's reason is neither 3 nor 4, so the
                        // search for this element ends without inserting anything.
                        break;
                    }
                }
            }

        }
        return visitedNodeList;
    }

    /**
     * 滞留ノード配列を滞留時間要素生成に使用する群に変換します。<br>
     * <br>
     *
     * @param cid
     *            インストールID
     * @param parentNode
     *            ONサイドNodeModel
     * @param pathInfo
     *            パス情報
     * @param beginTime
     *            開始時刻
     * @param endTime
     *            終了時刻
     * @param firstNode
     *            最初のオリジナルノード
     * @param lastNode
     *            最後のオリジナルノード
     * @param reasonFirstAndLastNodes
     *            乗降り・歩行ロスノード（2要素）
     */
    public static List<VisitedNodeModel> toVisitedNodeModels(final int cid, final NodeModel parentNode,
            final PathInfo pathInfo, final long beginTime, final long endTime, final VisitedNodeModel firstNode,
            final VisitedNodeModel lastNode, final VisitedNodeModel[] reasonFirstAndLastNodes) {
        List<VisitedNodeModel> visitedNodeModels = new ArrayList<VisitedNodeModel>();
        int index = 0;

        // Only a path with at least one link is interpolated; otherwise one of the parent-node
        // cases below applies. Here firstNode and lastNode must be non-null and
        // reasonFirstAndLastNodes must have two elements.
        if (pathInfo != null && pathInfo.getLinks() != null && pathInfo.getLinks().size() > 0) {
            double totalDistance = pathInfo.getDistance();
            int endNodeIndex = pathInfo.getLinks().size();
            // 線形補間のため 先頭は最初のオリジナルノードを追加
            visitedNodeModels.add(new VisitedNodeModel(cid, firstNode.getNodeId(), firstNode.getCategory(),
                    firstNode.getVisitDate(), firstNode.getDistance(), firstNode.getShopCode(), 0));
            // When lastNode has id -1 or matches firstNode, only one original node is kept and
            // interpolation starts at link 0 over the full path distance.
            if (firstNode.getNodeId() == lastNode.getNodeId() || lastNode.getNodeId() == -1) {
                // 同一である場合

            } else {

                // 最初のオリジナルノード（VNM）と次のノードのエッジの距離の差分距離を全体距離から引く
                totalDistance = totalDistance - pathInfo.getDiffDistance();

                visitedNodeModels.add(new VisitedNodeModel(cid, lastNode.getNodeId(), lastNode.getCategory(),
                        lastNode.getVisitDate(), lastNode.getDistance(), lastNode.getShopCode(), 1));
                // Link 0 is skipped and its distance is never added to eachDist, so times are
                // spread over the remaining links against totalDistance less getDiffDistance.
                index = 1;

            }

            double eachDist = 0;
            long eachTime = 0;
            for (int i = index; i < endNodeIndex; i++) {

                NodeLinkModel tempLink = (NodeLinkModel) pathInfo.getLinks().get(i);

                // eachDist grows even for links whose end node is null and skipped, so later nodes
                // still get times that reflect the full distance covered.
                eachDist = eachDist + tempLink.getDistance();
                // Example: begin 1000, end 2000, totalDistance 100, links of 30 and 70. The first
                // end node gets 1000 + 0.3 × 1000 = 1300 and the second gets 2000. A totalDistance
                // of 0 yields infinity or NaN, which the next check maps to endTime.
                double offsetRate = eachDist / totalDistance;

                if (Double.isInfinite(offsetRate) || Double.isNaN(offsetRate)) {
                    eachTime = endTime;
                } else {
                    eachTime = (long) (offsetRate * (endTime - beginTime) + beginTime);
                }

                NodeModel tempNode = tempLink.getEndNodeModel();
                if (tempNode == null) {
                    continue;
                }

                // The last link's end node gets reason 0 like the first node, and the nodes in
                // between get 2. Each entry's distance is that one link's length, not the
                // cumulative value. If the last link's end node is null, no closing entry is
                // written.
                if (i + 1 == endNodeIndex) {
                    visitedNodeModels.add(new VisitedNodeModel(cid, tempNode.getNodeId(), tempNode.getCategory(),
                            new Date(eachTime), tempLink.getDistance(), tempNode.getShopCode(),
                            0));
                } else {
                    visitedNodeModels.add(new VisitedNodeModel(cid, tempNode.getNodeId(), tempNode.getCategory(),
                            new Date(eachTime), tempLink.getDistance(), tempNode.getShopCode(), 2));
                }
            }

            // Runs after the interpolated entries are in place so that the reason nodes can land
            // in visit-date order among them.
            if (!(reasonFirstAndLastNodes[0] == null && reasonFirstAndLastNodes[1] == null)) {
                // 隙間時間を滞留リストにインサートします
                visitedNodeModels = insertReasonNodes(cid, visitedNodeModels, reasonFirstAndLastNodes);
            }

        } else if (parentNode != null && firstNode != null && lastNode != null && firstNode.getNodeId() == parentNode.getNodeId()
                && (reasonFirstAndLastNodes[0] != null || reasonFirstAndLastNodes[1] != null)) {
            // 前回のノードと今回のノードが同じ場合は前回ノードと隙間時間ノードを滞留リストにAddします

            // 最初のオリジナルノードを追加
            visitedNodeModels.add(new VisitedNodeModel(cid, firstNode.getNodeId(), firstNode.getCategory(), firstNode.getVisitDate(), firstNode.getDistance(), firstNode
                    .getShopCode(), 0));
            // 最後のオリジナルノード退避
            if (firstNode.getNodeId() == lastNode.getNodeId() || lastNode.getNodeId() == -1) {
                // 同一である場合
            } else {
                // Reason 1 marks the last original node, added only when it differs from firstNode
                // and has a real id.
                visitedNodeModels.add(new VisitedNodeModel(cid, lastNode.getNodeId(), lastNode.getCategory(), lastNode
                        .getVisitDate(), lastNode.getDistance(), lastNode.getShopCode(), 1));
            }

            // 最後のオリジナルノード（VNM）の後に自回りの
            // NODEを追加する
            visitedNodeModels.add(new VisitedNodeModel(cid, parentNode.getNodeId(), parentNode
                    .getCategory(), new Date(endTime), 0, (int) parentNode.getShopCode(), 0));

            if ((reasonFirstAndLastNodes[0] != null || reasonFirstAndLastNodes[1] != null)) {
                // 隙間時間を滞留リストにインサートします
                // 最後のオリジナルノードが追加した後でないとインサートできない
                visitedNodeModels = insertReasonNodes(cid, visitedNodeModels, reasonFirstAndLastNodes);
            }

        } else if (parentNode != null) {
            // それ以外の場合は親ノードを滞留リストにAddするのみ
            visitedNodeModels.add(new VisitedNodeModel(cid, parentNode.getNodeId(), parentNode.getCategory(),
                    new Date(endTime), 0, (int) parentNode
                            .getShopCode(), 0));
        }

        // The list is empty when there is no usable path and parentNode is null.
        return visitedNodeModels;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public NodeModel getNodeModel() {
        return nodeModel;
    }

    public PathInfo getPathInfo() {
        return pathInfo;
    }

    public boolean isValid() {
        return valid;
    }

    public void setBeginTime(final long beginTime) {
        try {
            this.beginTime = beginTime;
        } catch (ProcessingException e) {
        }
    }

    public void setEndTime(final long endTime) {
        try {
            this.endTime = endTime;
        } catch (ProcessingException e) {
        }
    }

    public void setNodeModel(final NodeModel nodeModel) {
        try {
            this.nodeModel = nodeModel;
        } catch (ProcessingException e) {
        }
    }

    public void setPathInfo(final PathInfo pathInfo) {
        try {
            this.pathInfo = pathInfo;
        } catch (ProcessingException e) {
        }
    }

    public void setValid(final boolean valid) {
        try {
            this.valid = valid;
        } catch (ProcessingException e) {
        }
    }

    /**
     * Joins valid, nodeModel and pathInfo with text pieces produced by StringConcatDecoder, then
     * closes with "]".
     */
    @Override
    public String toString() {
        try {
            return StringConcatDecoder.concat(22, "@vtp~zhxPpddPfwpjs(R|j`dj2") + valid
                    + StringConcatDecoder.concat(-22, "fk\"\"**\u001d>668h") + nodeModel
                    + StringConcatDecoder.concat(1155, "/$ugs`@dmc0") + pathInfo + "]";
        } catch (ProcessingException e) {
            // A ProcessingException yields null instead of a string.
            return null;
        }
    }

    /**
     * 自オブジェクトを滞留時間要素生成に使用する群に変換します。<br>
     * <br>
     *
     * @param dataSequenceNumber
     *            インストールID
     * @param firstNode
     *            最初のオリジナルノード
     * @param lastNode
     *            最後のオリジナルノード
     * @param reasonFirstAndLastNodes
     *            乗降り・歩行ロスノード（2要素）
     */
    public List<VisitedNodeModel> toVisitedNodeModels(final int dataSequenceNumber, final VisitedNodeModel firstNode,
            final VisitedNodeModel lastNode, final VisitedNodeModel[] reasonFirstAndLastNodes) {

        // list stays null when no branch matches, that is when nodeModel is null, or when there is
        // no pathInfo and the node is neither type 1 nor id -1.
        List<VisitedNodeModel> list = null;
        try {
            if ((nodeModel != null) && (pathInfo != null)) {
                // A non-null pathInfo with no links still reaches this call, and the static method
                // then falls back to the parent-node handling with nodeModel as the parent.
                list = ValidateNodeResult.toVisitedNodeModels(dataSequenceNumber, nodeModel, pathInfo, beginTime, endTime,
                        firstNode, lastNode, reasonFirstAndLastNodes);
            } else if (nodeModel != null && nodeModel.getNodeType() == 1 && nodeModel.getNodeId() != -1) {
                // ノード種別1の確定ノードは終了時刻で登録する
                list = new ArrayList<VisitedNodeModel>();
                // A fixed type-1 node becomes a single entry at endTime with distance -1 and
                // reason 1.
                list.add(new VisitedNodeModel(dataSequenceNumber, nodeModel.getNodeId(), nodeModel
                        .getCategory(), new Date(endTime), -1, nodeModel
                        .getShopCode(), 1));
            } else if (nodeModel != null && nodeModel.getNodeId() == -1) {
                // 行動推定で不確定だった場合、ノードがないので乗降イベントか歩行ロスを自分の地点に登録しておく
                list = new ArrayList<VisitedNodeModel>();
                // Node type 0 gets reason 3 and any other type gets reason 4. The id stays -1, so
                // the entry carries the node's category and shop code but no real node.
                if (nodeModel.getNodeType() == 0) {

                    list.add(new VisitedNodeModel(dataSequenceNumber, nodeModel.getNodeId(), nodeModel
                            .getCategory(), new Date(endTime), -1, nodeModel
                            .getShopCode(), 3));
                } else {

                    list.add(new VisitedNodeModel(dataSequenceNumber, nodeModel.getNodeId(), nodeModel
                            .getCategory(), new Date(endTime), -1, nodeModel
                            .getShopCode(), 4));
                }
            }
        } catch (ProcessingException e) {
            // A ProcessingException gives the same null as the no-match case, so callers cannot
            // tell the two apart.
            list = null;
        }

        return list;
    }
}
