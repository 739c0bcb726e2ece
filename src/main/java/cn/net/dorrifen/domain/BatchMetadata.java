/*
 * Data holder for one metadata entry of a batch, a name, alias and value pair tied to a batch by
 * batchNo, nodeNo and iclsId; BatchInfo keeps a list of these.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;

/**
 * 批次元数据：表 &lt;ICLSID&gt;_BATCH_METADATA 的一行。
 */
public class BatchMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row identifier; nothing here generates it, so it stays null until set.
	 */
	private String id;
	/**
	 * Links this entry to the BatchInfo with the same batch number; the link is by value only,
	 * with no reference to the owning object.
	 */
	private String batchNo;
	private String nodeNo;
	private String iclsId;
	private String metaName;
	private String metaAlias;
	/**
	 * Stored as text whatever its meaning; callers convert it if they need another type.
	 */
	private String metaValue;
	private String operType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(String nodeNo) {
		this.nodeNo = nodeNo;
	}

	public String getIclsId() {
		return iclsId;
	}

	public void setIclsId(String iclsId) {
		this.iclsId = iclsId;
	}

	public String getMetaName() {
		return metaName;
	}

	public void setMetaName(String metaName) {
		this.metaName = metaName;
	}

	public String getMetaAlias() {
		return metaAlias;
	}

	public void setMetaAlias(String metaAlias) {
		this.metaAlias = metaAlias;
	}

	public String getMetaValue() {
		return metaValue;
	}

	public void setMetaValue(String metaValue) {
		this.metaValue = metaValue;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}
}
