/*
 * Data holder for an update package: a file name and a version string plus the package content as
 * a DataHandler attachment.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;
import javax.activation.DataHandler;

/**
 * 组件更新包：文件名、版本与内容(MTOM 附件)。
 */
public class FileHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String version;
	/**
	 * DataHandler is not itself Serializable, so Java serialization of an instance with this field
	 * set would fail; the value is meant for transport as an attachment.
	 */
	private DataHandler fileHandler;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public DataHandler getFileHandler() {
		return fileHandler;
	}

	public void setFileHandler(DataHandler fileHandler) {
		this.fileHandler = fileHandler;
	}
}
