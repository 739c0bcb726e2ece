/*
 * STAND-IN: a content-store document (one batch), as the ECM client library's DocVO (which cannot
 * be had); only the members this project and the stand-in use.
 */
package cn.net.dorrifen.ecm.proxyclient.httpclient.vo;

import java.util.ArrayList;
import java.util.List;

public class DocVO {

	private String batchNo;
	private String ip;
	private String port;
	private String sysId;
	private String tellOrgNo;
	private String uploadTime;
	private String updateTime;
	private String operType;
	private int totalFile;
	private byte[] docContent;
	private List<FileVO> file = new ArrayList<FileVO>();

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public void setTellOrgNo(String tellOrgNo) {
		this.tellOrgNo = tellOrgNo;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public void setTotalFile(int totalFile) {
		this.totalFile = totalFile;
	}

	public byte[] getDocContent() {
		return docContent;
	}

	public void setDocContent(byte[] docContent) {
		this.docContent = docContent;
	}

	public List<FileVO> getFile() {
		return file;
	}

	public void setFile(List<FileVO> file) {
		this.file = file;
	}
}
