/*
 * STAND-IN: one file of a content-store document, as the ECM client library's FileVO (which cannot
 * be had); only the members this project and the stand-in use.
 */
package cn.net.dorrifen.ecm.proxyclient.httpclient.vo;

public class FileVO {

	private String batchNo;
	private String fileName;
	private String filePath;
	private String fileSeq;
	private String fileTitle;
	private String fileType;
	private String fileOperType;
	private byte[] fileContent;

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileSeq(String fileSeq) {
		this.fileSeq = fileSeq;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileOperType() {
		return fileOperType;
	}

	public void setFileOperType(String fileOperType) {
		this.fileOperType = fileOperType;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}
}
