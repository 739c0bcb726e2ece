/*
 * Data holder for one batch row, carrying that batch's images and batch-level metadata as two
 * child lists. Callers fill it through the setters. getImgsPath derives a path list from the
 * images currently held, so image paths must be set before it is called.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 批次信息：批次表 &lt;ICLSID&gt;_BATCH 的一行，连同其影像和元数据。
 */
public class BatchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String batchNo;
	private String nodeNo;
	private String sourceType;
	/**
	 * Image class id; the one-argument constructor sets only this field and leaves the rest null.
	 */
	private String iclsId;
	private String tellerNo;
	private String createTime;
	private String lastModTime;
	private String sourceIp;
	private String state;
	private String syncState;
	private String syncType;
	private String syncTime;
	private String syncTotalTime;
	private String serialNumber;
	private String spareOne;
	private String batchPath;
	private String operType;
	/**
	 * Stored count, set independently of the images list; nothing here keeps the two in step.
	 */
	private int imgAmount;
	/**
	 * Starts as an empty list, so a new batch can be given images with getImages().add and
	 * getImgsPath works before any setter runs.
	 */
	private List<ImageInfo> images = new ArrayList<ImageInfo>();
	private List<BatchMetadata> metas = new ArrayList<BatchMetadata>();

	public BatchInfo() {
	}

	public BatchInfo(String iclsId) {
		this.iclsId = iclsId;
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

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getIclsId() {
		return iclsId;
	}

	public void setIclsId(String iclsId) {
		this.iclsId = iclsId;
	}

	public String getTellerNo() {
		return tellerNo;
	}

	public void setTellerNo(String tellerNo) {
		this.tellerNo = tellerNo;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLastModTime() {
		return lastModTime;
	}

	public void setLastModTime(String lastModTime) {
		this.lastModTime = lastModTime;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSyncState() {
		return syncState;
	}

	public void setSyncState(String syncState) {
		this.syncState = syncState;
	}

	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	public String getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(String syncTime) {
		this.syncTime = syncTime;
	}

	public String getSyncTotalTime() {
		return syncTotalTime;
	}

	public void setSyncTotalTime(String syncTotalTime) {
		this.syncTotalTime = syncTotalTime;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSpareOne() {
		return spareOne;
	}

	public void setSpareOne(String spareOne) {
		this.spareOne = spareOne;
	}

	public String getBatchPath() {
		return batchPath;
	}

	public void setBatchPath(String batchPath) {
		this.batchPath = batchPath;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public int getImgAmount() {
		return imgAmount;
	}

	public void setImgAmount(int imgAmount) {
		this.imgAmount = imgAmount;
	}

	/**
	 * Returns the live list, not a copy, so adding to or clearing the result changes this batch
	 * directly.
	 */
	public List<ImageInfo> getImages() {
		return images;
	}

	/**
	 * Replaces the list reference; passing null makes a later getImgsPath call throw
	 * NullPointerException when it loops.
	 */
	public void setImages(List<ImageInfo> images) {
		this.images = images;
	}

	public List<BatchMetadata> getMetas() {
		return metas;
	}

	public void setMetas(List<BatchMetadata> metas) {
		this.metas = metas;
	}

	/**
	 * 批次中各影像的本地路径(压缩传输时使用)
	 */
	public List<String> getImgsPath() {
		// A new list is built on each call, in the same order as images, and null image paths are
		// kept as null entries. For example, two images with paths a and b give [a, b], and an
		// empty images list gives an empty result.
		List<String> paths = new ArrayList<String>();
		for (ImageInfo image : images) {
			paths.add(image.getImgPath());
		}
		return paths;
	}
}
