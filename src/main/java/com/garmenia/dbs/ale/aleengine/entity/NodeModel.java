/*
 * Describes one graph node: sequence, node ID, map ID, shop code, category, an edge map keyed by
 * int, node type and location ID. Android Parcels carry it between components. The static
 * writeToParcel and readFromParcel handle seven fields in one fixed order through Accessor
 * helpers. CREATOR rebuilds a node by creating an empty instance and filling it through
 * readFromParcel. nodeLinksMap is never written or read, so a node rebuilt from a parcel has a
 * null edge map.
 */
package com.garmenia.dbs.ale.aleengine.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.garmenia.StringConcatDecoder;
import com.garmenia.dbs.ale.aleengine.data.NodeCategory;
import com.garmenia.dbs.ale.aleengine.db.Accessor;
import com.garmenia.IndexHelper;
import com.garmenia.NodeModelException;

/**
 * ノードデータ.
 */
public class NodeModel implements Parcelable {
	/**
	 * The Parcelable framework uses this to rebuild nodes. If NodeModelException escapes the read,
	 * it hands back null rather than a half-filled node. newArray lets the framework allocate
	 * typed arrays.
	 */
	public static final Parcelable.Creator<NodeModel> CREATOR = new Parcelable.Creator<NodeModel>() {

		@Override
		public NodeModel createFromParcel(Parcel parcel) {
			NodeModel r = null;
			try {
				r = new NodeModel();
				readFromParcel(r, parcel);
			} catch (NodeModelException ignore) {
				r = null;
			}
			return r;
		}

		@Override
		public NodeModel[] newArray(int size) {
			return new NodeModel[size];
		}
	};
	/** シーケンス */
	private Long seq;
	/** ノードID */
	private int nodeId = -1;

	/**
	 * No constructor sets the map ID, so it stays null until setMapId or readFromParcel assigns
	 * it.
	 */
	private Integer mapId;
	/** 店舗コード */
	private long shopCode = -1;
	/** ノードモデルカテゴリ */
	private NodeCategory category;
	/** エッジ情報 */
	private SparseArray<NodeLinkModel> nodeLinksMap;
	/** ノードタイプ */
	private int nodeType;
	/** ロケーションID */
	private Integer locationId;

	/**
	 * デフォルトコンストラクタ。
	 */
	public NodeModel() {
	}

	/**
	 * コンストラクタ.
	 * @param seq シーケンス
	 * @param nodeId ノードID
	 * @param category ノードモデルカテゴリ
	 * @param nodeLinksMap エッジマップ
	 */
	public NodeModel(Long seq, int nodeId, NodeCategory category,
			SparseArray<NodeLinkModel> nodeLinksMap) {
		// shopCode keeps its default -1 here. mapId and locationId stay null and nodeType stays 0.
		this.seq = seq;
		this.nodeId = nodeId;
		this.category = category;
		this.nodeLinksMap = nodeLinksMap;
	}

	/**
	 * コンストラクタ.
	 * @param seq シーケンス
	 * @param nodeId ノードID
	 * @param category ノードカテゴリ
	 * @param nodeLinksMap エッジマップ
	 * @param shopCode 店舗コード
	 */
	public NodeModel(Long seq, int nodeId, NodeCategory category,
			SparseArray<NodeLinkModel> nodeLinksMap, long shopCode) {
		this.seq = seq;
		this.nodeId = nodeId;
		this.category = category;
		this.nodeLinksMap = nodeLinksMap;
		this.shopCode = shopCode;
	}

	/**
	 * Unparcel.
	 * @param o
	 * @param parcel Parcel
	 */
	public static void readFromParcel(NodeModel o, Parcel parcel) {
		// Reads in exactly the order writeToParcel writes: seq, nodeId, mapId, shopCode, category,
		// nodeType, locationId. Each field uses the reader that matches its primitive or boxed
		// type. Reordering or adding a field here without the same change in writeToParcel would
		// shift every later value into the wrong field.
		try {
			o.setSeq(Accessor.readLongFromParcel(parcel));
			o.setNodeId(Accessor.readPintFromParcel(parcel));
			o.setMapId(Accessor.readIntegerFromParcel(parcel));
			o.setShopCode(Accessor.readPlongFromParcel(parcel));
			// The category travels as the Integer produced by NodeCategory.encode and is turned
			// back into a NodeCategory by decode.
			o.setCategory(NodeCategory.decode(Accessor
					.readIntegerFromParcel(parcel)));
			o.setNodeType(Accessor.readPintFromParcel(parcel));
			o.setLocationId(Accessor.readIntegerFromParcel(parcel));
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * Parcel.
	 * @param o
	 * @param parcel Parcel
	 * @param flags Flags
	 */
	public static void writeToParcel(NodeModel o, Parcel parcel, int flags) {
		// Field order and reader types must mirror readFromParcel one to one. The category is
		// written as its encoded Integer form.
		try {
			Accessor.writeLongToParcel(parcel, o.getSeq());
			Accessor.writePintToParcel(parcel, o.getNodeId());
			Accessor.writeIntegerToParcel(parcel, o.getMapId());
			Accessor.writePlongToParcel(parcel, o.getShopCode());
			Accessor.writeIntegerToParcel(parcel,
					NodeCategory.encode(o.getCategory()));
			Accessor.writePintToParcel(parcel, o.getNodeType());
			Accessor.writeIntegerToParcel(parcel, o.getLocationId());
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * Returning 0 declares that the parcel carries no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * ノードモデルカテゴリを取得する。
	 * @return ノードモデルカテゴリ
	 */
	public NodeCategory getCategory() {
		return category;
	}

	/**
	 * ロケーションIDを取得する。
	 * @return ロケーションID
	 */
	public Integer getLocationId() {
		return locationId;
	}

	/**
	 * @return マップID
	 */
	public Integer getMapId() {
		return mapId;
	}

	/**
	 * ノードIDを取得する。
	 * @return ノードID
	 */
	public int getNodeId() {
		return nodeId;
	}

	/**
	 * ノードIDをキーとして含むエッジマップを取得する。
	 * @return エッジマップ
	 */
	public SparseArray<NodeLinkModel> getNodeLinksMap() {
		return nodeLinksMap;
	}

	/**
	 * @return ノードタイプ
	 */
	public Integer getNodeType() {
		// nodeType is a primitive int, so the boxed result holds 0 when no type has been set.
		Integer result = null;
		try {
			result = this.nodeType;
		} catch (NodeModelException ignore) {
		}
		return result;
	}

	/**
	 * シーケンスを取得する。
	 * @return シーケンス
	 */
	public Long getSeq() {
		return seq;
	}

	/**
	 * 店舗コードを取得する。
	 * @return 店舗コード
	 */
	public long getShopCode() {
		return shopCode;
	}

	/**
	 * ノードモデルカテゴリを設定
	 * @param category NodeCategory
	 */
	public void setCategory(NodeCategory category) {
		try {
			this.category = category;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * ロケーションIDを設定
	 * @param locationId
	 */
	public void setLocationId(Integer locationId) {
		try {
			this.locationId = locationId;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * マップIDを設定
	 * @param mapId
	 */
	public void setMapId(Integer mapId) {
		try {
			this.mapId = mapId;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * ノードIDを設定
	 * @param nodeId
	 */
	public void setNodeId(int nodeId) {
		try {
			this.nodeId = nodeId;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * エッジマップを設定
	 * @param nodeLinksMap
	 */
	public void setNodeLinksMap(SparseArray<NodeLinkModel> nodeLinksMap) {
		try {
			this.nodeLinksMap = nodeLinksMap;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * ノードタイプを設定
	 * @param nodeType
	 */
	public void setNodeType(Integer nodeType) {
		// The Integer argument is unboxed into an int field, so callers must not pass null.
		try {
			this.nodeType = nodeType;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * シーケンスを設定
	 * @param seq
	 */
	public void setSeq(Long seq) {
		try {
			this.seq = seq;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * 店舗コードを設定
	 * @param shopCode
	 */
	public void setShopCode(long shopCode) {
		try {
			this.shopCode = shopCode;
		} catch (NodeModelException ignore) {
		}
	}

	/**
	 * Builds a text of nodeId, mapId, shopCode, category, nodeLinksMap and nodeType, in that
	 * order, with separators taken from IndexHelper and StringConcatDecoder. seq and locationId
	 * are left out. The edge map is printed with SparseArray's own toString.
	 */
	@Override
	public String toString() {
		String result = null;
		try {
			result = IndexHelper.indexOf("", -81) + nodeId
					+ IndexHelper.indexOf("", 88) + mapId
					+ StringConcatDecoder.concat(6, "") + shopCode
					+ IndexHelper.indexOf("", 129) + category
					+ IndexHelper.indexOf("", 1485) + nodeLinksMap
					+ StringConcatDecoder.concat(4, "") + nodeType + "";
		} catch (NodeModelException ignore) {
		}
		return result;
	}

	/**
	 * Delegates to the static writer, so the framework path and direct calls share one field
	 * order. The flags value is passed through but not used by the static method.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			NodeModel.writeToParcel(this, parcel, flags);
		} catch (NodeModelException ignore) {
		}
	}
}
