/*
 * STAND-IN: replaces the ECM client library and its content store, which cannot be had. Documents
 * are kept in a local folder (system property "ecm.store.dir", default java.io.tmpdir/ecm-store),
 * one subfolder per store address (the document's ip_port), one folder per batch number holding
 * each file under its file name. Answers RE0000 on success, as the project expects.
 */
package cn.net.dorrifen.ecm.proxyclient.httpclient.service;

import cn.net.dorrifen.ecm.proxyclient.IEcmClientService;
import cn.net.dorrifen.ecm.proxyclient.httpclient.vo.DocVO;
import cn.net.dorrifen.ecm.proxyclient.httpclient.vo.FileVO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class EcmClientServiceImpl implements IEcmClientService {

	private static final String SUCCESS = "RE0000";
	private static final String FAILURE = "RE9999";

	private File batchDir(DocVO doc) {
		File root = new File(System.getProperty("ecm.store.dir",
				System.getProperty("java.io.tmpdir") + File.separator + "ecm-store"));
		return new File(new File(root, doc.getIp() + "_" + doc.getPort()), doc.getBatchNo());
	}

	@Override
	public String upLoadFile(DocVO doc) {
		return store(doc);
	}

	@Override
	public String updateFile(DocVO doc) {
		if (!batchDir(doc).isDirectory()) {
			return FAILURE;
		}
		return store(doc);
	}

	private String store(DocVO doc) {
		File dir = batchDir(doc);
		try {
			Files.createDirectories(dir.toPath());
			for (FileVO file : doc.getFile()) {
				File target = new File(dir, file.getFileName());
				if ("DEL".equals(file.getFileOperType())) {
					Files.deleteIfExists(target.toPath());
				} else {
					Files.copy(new File(file.getFilePath()).toPath(), target.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return SUCCESS;
		} catch (IOException e) {
			return FAILURE;
		}
	}

	@Override
	public DocVO queryFile(DocVO doc) {
		DocVO result = new DocVO();
		File xml = new File(batchDir(doc), doc.getBatchNo() + "@1");
		if (xml.isFile()) {
			result.setBatchNo(doc.getBatchNo());
			result.setDocContent(read(xml));
		}
		return result;
	}

	@Override
	public DocVO getFile(DocVO doc) {
		DocVO result = new DocVO();
		FileVO wanted = doc.getFile().get(0);
		File file = new File(batchDir(doc), wanted.getFileName());
		if (file.isFile()) {
			FileVO found = new FileVO();
			found.setBatchNo(doc.getBatchNo());
			found.setFileName(wanted.getFileName());
			found.setFileContent(read(file));
			result.setBatchNo(doc.getBatchNo());
			result.setFile(Collections.singletonList(found));
		}
		return result;
	}

	@Override
	public String delFile(DocVO doc) {
		File dir = batchDir(doc);
		File[] files = dir.listFiles();
		if (files == null) {
			return FAILURE;
		}
		for (File file : files) {
			file.delete();
		}
		return dir.delete() ? SUCCESS : FAILURE;
	}

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException("读取文件失败：" + file, e);
		}
	}
}
