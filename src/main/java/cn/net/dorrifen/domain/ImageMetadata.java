/*
 * Data holder for one metadata entry of an image, a name, alias and value pair linked to its image
 * by imgNo, nodeNo and iclsId; ImageInfo keeps a list of these.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;

/**
 * 影像元数据：表 &lt;ICLSID&gt;_IMAGE_METADATA 的一行。
 */
public class ImageMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Links the entry to the ImageInfo with the same imgNo; the link is by value only.
	 */
	private String imgNo;
	private String nodeNo;
	private String iclsId;
	private String metaName;
	private String metaAlias;
	/**
	 * Stored as text; callers convert it when another type is needed.
	 */
	private String metaValue;
	private String operType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImgNo() {
		return imgNo;
	}

	public void setImgNo(String imgNo) {
		this.imgNo = imgNo;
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
