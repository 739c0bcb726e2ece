/*
 * Data holder for one image row with its image-level metadata list; BatchInfo holds a list of
 * these, and its getImgsPath reads imgPath from each.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 影像信息：影像表 &lt;ICLSID&gt;_IMAGE 的一行，连同其元数据。
 */
public class ImageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Image number; ImageMetadata rows refer back to an image by this value.
	 */
	private String imgNo;
	/**
	 * Ties the image to its BatchInfo by value, so it should match the batchNo of the batch that
	 * lists it.
	 */
	private String batchNo;
	private String nodeNo;
	private String iclsId;
	private String tellerNo;
	private String imgName;
	/**
	 * Local file path; BatchInfo.getImgsPath collects this field from every image.
	 */
	private String imgPath;
	/**
	 * Size and digest are kept as text, like the matching fields in BreakpointInfo.
	 */
	private String imgSize;
	private String imgMd5;
	private String imgMemi;
	private String imgOper;
	/**
	 * Sequence kept as a string, so sorting by it is lexical unless the caller converts it.
	 */
	private String imgSequence;
	private String frontFlag;
	private String afixxFlag;
	private String createTime;
	private String lastModTime;
	private String sourceType;
	private String state;
	private String sparesOne;
	private String operType;
	/**
	 * Primitive int, so it reads 0 when never set.
	 */
	private int version;
	/**
	 * Starts as an empty list so metadata can be added without first calling setMetas.
	 */
	private List<ImageMetadata> metas = new ArrayList<ImageMetadata>();

	public String getImgNo() {
		return imgNo;
	}

	public void setImgNo(String imgNo) {
		this.imgNo = imgNo;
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

	public String getTellerNo() {
		return tellerNo;
	}

	public void setTellerNo(String tellerNo) {
		this.tellerNo = tellerNo;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getImgSize() {
		return imgSize;
	}

	public void setImgSize(String imgSize) {
		this.imgSize = imgSize;
	}

	public String getImgMd5() {
		return imgMd5;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public String getImgMemi() {
		return imgMemi;
	}

	public void setImgMemi(String imgMemi) {
		this.imgMemi = imgMemi;
	}

	public String getImgOper() {
		return imgOper;
	}

	public void setImgOper(String imgOper) {
		this.imgOper = imgOper;
	}

	public String getImgSequence() {
		return imgSequence;
	}

	public void setImgSequence(String imgSequence) {
		this.imgSequence = imgSequence;
	}

	public String getFrontFlag() {
		return frontFlag;
	}

	public void setFrontFlag(String frontFlag) {
		this.frontFlag = frontFlag;
	}

	public String getAfixxFlag() {
		return afixxFlag;
	}

	public void setAfixxFlag(String afixxFlag) {
		this.afixxFlag = afixxFlag;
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

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSparesOne() {
		return sparesOne;
	}

	public void setSparesOne(String sparesOne) {
		this.sparesOne = sparesOne;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Returns the live list; changes through the result affect this image.
	 */
	public List<ImageMetadata> getMetas() {
		return metas;
	}

	public void setMetas(List<ImageMetadata> metas) {
		this.metas = metas;
	}
}
