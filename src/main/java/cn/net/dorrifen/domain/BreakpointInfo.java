/*
 * Data holder recording one image file already received for a batch, keyed by batch, node and
 * image class, with the file's name, path, size and MD5 so an interrupted transfer can resume.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;

/**
 * 断点续传信息：表 breakpoint 的一行(已收到的一个影像文件)。
 */
public class BreakpointInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String batchNo;
	private String nodeNo;
	private String iclsId;
	/**
	 * Together with batchNo, identifies which image of the batch this row marks as received.
	 */
	private String imgName;
	private String imgPath;
	/**
	 * Size and digest are kept as strings, so comparing them against a received file needs
	 * conversion or string matching by the caller.
	 */
	private String imgSize;
	/**
	 * Expected in the 32-character lowercase hex form that Md5 produces, if it is compared with
	 * that class's output.
	 */
	private String imgMd5;
	private String createTime;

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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
