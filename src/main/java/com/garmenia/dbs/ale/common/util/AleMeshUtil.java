/*
 * Draws a mesh map from an AleGeoInfo into a PNG and describes its nodes as JSON. Each grid cell
 * is filled with a colour kept per node id, and the cell indices are summed so every node covering
 * cells gets a centroid. Nodes with no cells are then placed on a ring around a cluster member
 * that has cells. Links are drawn as black lines between centres and each node as a labelled
 * circle. The centres, scaled to fractions of the grid, then go into JSON, and the location
 * rectangle is formatted as text.
 */
package com.garmenia.dbs.ale.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.garmenia.StringConcatDecoder;
import com.garmenia.dbs.ale.aleengine.data.AleGeoInfo;
import com.garmenia.dbs.ale.aleengine.data.NodeCategory;
import com.garmenia.dbs.ale.aleengine.entity.BssidModel;
import com.garmenia.dbs.ale.aleengine.entity.NodeLinkModel;
import com.garmenia.dbs.ale.aleengine.entity.NodeModel;
import com.garmenia.dbs.ale.common.data.MeshMap;
import com.garmenia.dbs.ale.common.data.RectD;
import com.garmenia.IndexHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AleMeshUtil {
	
	/**
	 * Result of createAleMeshImageInfo: the PNG bytes, the node JSON keyed by node id, and the
	 * location rectangle text.
	 */
	public static class AleMeshImageInfo {
		public byte[] bitmapFile;
		public String locationRectJson;
		public List<NodeInfo> nodeInfos;
		public String nodesExJson;
	}
	
	/**
	 * Working record per node: centerX and centerY first hold sums of column and row indices, then
	 * the averaged centre in cell units, and count is the number of cells summed.
	 */
	private static class NodeInfo {
		int nodeId;
		float centerX;
		float centerY;
		String bssid;
		int count;
		NodeCategory category;
	}
	
	public static AleMeshImageInfo createAleMeshImageInfo(AleGeoInfo aleGeoInfo) {
		MeshMap meshInfo = aleGeoInfo.createMeshMap();
		SparseArray<NodeInfo> nodeInfos = new SparseArray<NodeInfo>();
		SparseIntArray nodeColors = new SparseIntArray();
		int mapSize = 1000;
		// The seed is fixed, so the same mesh gets the same colours on every call.
		Random random = new Random(1);
		// Square cell size in pixels that fits the longer side into about 1000 pixels, but never
		// below 3. For 250 columns and 100 rows, min(4, 10) gives 4 and a 1000 by 400 bitmap.
		// Above 333 columns the size is forced to 3 and the image grows wider.
		int cellWidth = Math.max(3, Math.min(mapSize / meshInfo.getCols(), mapSize / meshInfo.getRows()));

		Bitmap bitmap = Bitmap.createBitmap(cellWidth * meshInfo.getCols(), cellWidth * meshInfo.getRows(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setStrokeWidth(1);

		for (int row = 0; row < meshInfo.getRows(); row++) {
			for (int col = 0; col < meshInfo.getCols(); col++) {
				int nodeId = meshInfo.getMesh()[row][col];
				int color = nodeColors.get(nodeId, 0);
				int top = row * cellWidth;
				int left = col * cellWidth;
				int bottom = (row + 1) * cellWidth;
				int right = (col + 1) * cellWidth;
				if (color == 0) {
					// The opaque alpha bits keep a drawn colour from ever being 0, so a 0 from the
					// lookup can only mean the node has no colour yet.
					color = 0xFF000000 | random.nextInt();
					nodeColors.put(nodeId, color);
				}
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color);
				canvas.drawRect(left, top, right, bottom, paint);
				// The grey outline over each filled cell gives the image its grid lines.
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xFFCFCFCF);
				canvas.drawRect(left, top, right, bottom, paint);
				
				NodeInfo nodeInfo = nodeInfos.get(nodeId);
				if (nodeInfo == null) {
					nodeInfo = new NodeInfo();
					nodeInfo.nodeId = nodeId;
					nodeInfos.put(nodeId, nodeInfo);
				}
				nodeInfo.centerX += col;
				nodeInfo.centerY += row;
				nodeInfo.count++;
			}
		}

		for (int i = 0, n = nodeInfos.size(); i < n; i++) {
			NodeInfo nodeInfo = nodeInfos.valueAt(i);
			// The mean index plus half a cell gives the centre in cell units: a node covering
			// columns 2 and 3 averages 2.5, giving 3.0, the middle of its two cells.
			nodeInfo.centerX = (nodeInfo.centerX / nodeInfo.count) + 0.5f;
			nodeInfo.centerY = (nodeInfo.centerY / nodeInfo.count) + 0.5f;
		}
		
		List<NodeModel> nodeModels = new ArrayList<NodeModel>();
		SparseArray<List<NodeInfo>> clusterNodeInfos = new SparseArray<List<NodeInfo>>();
		aleGeoInfo.getNodeModels(nodeModels);
		for (NodeModel nodeModel : nodeModels) {
			NodeInfo nodeInfo = nodeInfos.get(nodeModel.getNodeId());
			// A node with no cells is attached to the first member of its cluster that has cells,
			// and the break keeps it to one anchor. Nodes with no such member stay out of the
			// image.
			if (nodeInfo == null) {
				int[] clusterNodeIds = aleGeoInfo.findNodeIdsCluster(nodeModel.getNodeId(), true);
				if (clusterNodeIds != null) {
					for (int clusterNodeId : clusterNodeIds) {
						if (nodeInfos.get(clusterNodeId) != null) {
							List<NodeInfo> list = clusterNodeInfos.get(clusterNodeId);
							if (list == null) {
								list = new ArrayList<NodeInfo>();
								clusterNodeInfos.put(clusterNodeId, list);
							}
							NodeInfo clusterNodeInfo = new NodeInfo();
							clusterNodeInfo.nodeId = nodeModel.getNodeId();
							clusterNodeInfo.category = nodeModel.getCategory();
							list.add(clusterNodeInfo);
							break;
						}
					}
				}
			} else {
				nodeInfo.category = nodeModel.getCategory();
			}
		}
		
		for (int i = 0, n = clusterNodeInfos.size(); i < n; i++) {
			NodeInfo nodeInfo = nodeInfos.get(clusterNodeInfos.keyAt(i));
			List<NodeInfo> list = clusterNodeInfos.valueAt(i);
			for (int j = 0, m = list.size(); j < m; j++) {
				NodeInfo clusterNodeInfo = list.get(j);
				// Spreads the attached nodes evenly on a circle five cells from the anchor centre.
				// With four nodes the angles are 0, 90, 180 and 270 degrees: right, below, left
				// and above, since y grows downward.
				float off = (float) j / list.size();
				clusterNodeInfo.centerX = (float) (nodeInfo.centerX + 5 * Math.cos(2 * Math.PI * off));
				clusterNodeInfo.centerY = (float) (nodeInfo.centerY + 5 * Math.sin(2 * Math.PI * off));
				clusterNodeInfo.count = 1;
				nodeInfos.put(clusterNodeInfo.nodeId, clusterNodeInfo);
			}
		}
		
		// Runs after the ring placement so that attached nodes also get their bssid.
		for (int i = 0, n = nodeInfos.size(); i < n; i++) {
			NodeInfo nodeInfo = nodeInfos.valueAt(i);
			BssidModel bssidModel = aleGeoInfo.findBssidModelByNodeId(nodeInfo.nodeId);
			nodeInfo.bssid = bssidModel == null ? null : bssidModel.getBssid();
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
		for (NodeModel nodeModel : nodeModels) {
			for (int i = 0, n = nodeModel.getNodeLinksMap().size(); i < n; i++) {
				NodeLinkModel nodeLinkModel = nodeModel.getNodeLinksMap().valueAt(i);
				NodeInfo nodeInfoS = nodeInfos.get(nodeLinkModel.getStartNodeId());
				NodeInfo nodeInfoE = nodeInfos.get(nodeLinkModel.getEndNodeId());
				// Links with an end that was neither in the mesh nor attached are skipped.
				if (nodeInfoS == null || nodeInfoE == null) {
					continue;
				}
				canvas.drawLine(nodeInfoS.centerX * cellWidth, nodeInfoS.centerY * cellWidth,
						nodeInfoE.centerX * cellWidth, nodeInfoE.centerY * cellWidth, paint);
			}
		}
		
		int nodeWidth = cellWidth << 1;
		
		float fontSize = cellWidth * 3;
		paint.setTextSize(fontSize);
		for (int i = 0, n = nodeInfos.size(); i < n; i++) {
			NodeInfo nodeInfo = nodeInfos.valueAt(i);
			float x = nodeInfo.centerX * cellWidth;
			float y = nodeInfo.centerY * cellWidth;
			String nodeIdStr = String.valueOf(nodeInfo.nodeId);
			// Centres the label by estimating half its width with each digit about two thirds of
			// the font size, so "123" at size 12 shifts left by about 12 pixels. Half the font
			// size drops the baseline.
			float offx = nodeIdStr.length() / 2.0f * fontSize * 0.666f;
			float offy = fontSize / 2f;
			paint.setStyle(Paint.Style.FILL);
			
			if(nodeInfo.category == NodeCategory.INDOOR){
				paint.setColor(0xffffff00);
			}else{
				paint.setColor(0xffffffff);
			}
			canvas.drawCircle(x, y, nodeWidth, paint);
			
			// A blue ring marks nodes that have a bssid.
			if (nodeInfo.bssid != null) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xff0000ff);
				canvas.drawCircle(x, y, nodeWidth, paint);
			}
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff000000);
			canvas.drawText(nodeIdStr, x - offx, y + offy, paint);
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			for (int i = 0, n = nodeInfos.size(); i < n; i++) {
				NodeInfo nodeInfo = nodeInfos.valueAt(i);
				JSONObject json = new JSONObject();
				// Dividing by the grid size gives fractions of the image width and height, which
				// ring-placed nodes may exceed. org.json drops a key that is put with a null
				// value, so the third key is absent for nodes without a bssid.
				json.put(IndexHelper.indexOf("", 3339), nodeInfo.centerX / meshInfo.getCols());
				json.put(IndexHelper.indexOf("", -92), nodeInfo.centerY / meshInfo.getRows());
				json.put(StringConcatDecoder.concat(162, ""), nodeInfo.bssid);
				jsonObject.put(String.valueOf(nodeInfo.nodeId), json);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
		RectD locationRectD = meshInfo.getLocationRect();
		// Locale.ROOT keeps the decimal point independent of the device language.
		String locationRect = String.format(Locale.ROOT, StringConcatDecoder.concat(481, ""),
				locationRectD.getTop(), locationRectD.getBottom(), locationRectD.getLeft(), locationRectD.getRight());
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality argument.
		bitmap.compress(Bitmap.CompressFormat.PNG, 8, byteArrayOutputStream);

		AleMeshImageInfo meshImageInfo = new AleMeshImageInfo();
		meshImageInfo.bitmapFile = byteArrayOutputStream.toByteArray();
		meshImageInfo.nodesExJson = jsonObject.toString();
		meshImageInfo.locationRectJson = locationRect;
		return meshImageInfo;
	}
}
