/*
 * Receives an upgrade package and saves it as <base>/<appCode>/<version>_<fileName>, where base is
 * other_KJVerFilePath from the sino configuration. Unless updateType is null, empty or "0", it
 * then unzips the package into a folder named by the padded version. VersionInfoUtil then rewrites
 * the version info for the extracted files. Paths are compared in canonical form before anything
 * is written, and the write is refused when the target falls outside the base folder.
 */
package cn.net.dorrifen.remoting.service.impl;

import cn.net.dorrifen.domain.FileHandler;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.config.ReadSinoConfig;
import cn.net.dorrifen.remoting.service.IComponentUpdateService;
import cn.net.dorrifen.transport.security.compress.ICompressService;
import cn.net.dorrifen.transport.security.compress.ZipCompressImpl;
import cn.net.dorrifen.util.VersionInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.activation.DataHandler;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ComponentUpdateServiceImpl implements IComponentUpdateService {
	private static Logger _log = Logger.getLogger(Logger.class);

	@Override
	public void receiveUpdateFile(FileHandler fileHandler, String appCode,
			String updateType) {
		DataHandler dataHandler = fileHandler.getFileHandler();
		/* 文件名称 */
		String fileName = fileHandler.getFileName();
		/* 文件版本号 */
		String version = fileHandler.getVersion();
		if (fileName == null || fileName.equals(""))
			throw new SinoImageException("", "参数错误：文件名称为空。");

		/* 文件类型 */
		String fileType = dataHandler.getContentType();

		InputStream is = null;
		FileOutputStream fos = null;
		/* 文件包上传的存储文件路径 */
		String basePath = ReadSinoConfig.getSinoConfigBean().getOther()
				.get("other_KJVerFilePath");
		String filePpath = basePath + File.separator + appCode;// 在各更新文件存储文件路径下创建子文件夹。
		File pFolder = new File(filePpath);
		String filePath = filePpath + File.separator + version + "_"
				+ fileName;
		File dest = new File(filePath);
		try {
			// The app folder may equal the base folder, but the file must lie inside the app
			// folder and must not resolve to that folder itself. An IOException while resolving is
			// reported as the same invalid-path error.
			if (!isWithin(new File(basePath + File.separator), pFolder)
					|| !isWithin(pFolder, dest)
					|| dest.getCanonicalFile().equals(pFolder.getCanonicalFile()))
				throw new SinoImageException("", "参数错误：文件路径无效。");
		} catch (IOException e) {
			throw new SinoImageException("", "参数错误：文件路径无效。", e);
		}
		if (!pFolder.exists())
			pFolder.mkdirs();
		// An earlier upload with the same version and name is deleted and replaced.
		if (dest.exists())
			dest.delete();
		try {
			/* 创建文件对象 */
			dest.createNewFile();
			Object content = dataHandler.getContent();
			_log.info("fileName=【" + fileName + "】" + "fileType=【" + fileType
					+ "】" + "content.length()=【" + content.toString().length()
					+ "】");
			is = dataHandler.getInputStream();
			fos = new FileOutputStream(dest);
			byte[] bytes = new byte[2048];
			int len = 0;
			// 将文件流写入文件
			while ((len = is.read(bytes)) != -1) {
				fos.write(bytes, 0, len);
			}
			fos.flush();
			fos.close();
			is.close();
			_log.info("接收升级文件包成功。文件包所在位置【" + filePpath + "】");
		} catch (IOException e) {
			_log.error("接收升级文件包失败。文件包名称【" + fileName + "】", e);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
			throw new SinoImageException("", "接收升级文件包失败，异常信息【"
					+ e.getMessage() + "】", e);
		}
		// 升级类型为空或0时不做更新
		if (updateType == null || updateType.equals("0")||updateType.equals("")) {
			return;
		}
		// 1.转义版本号位xxyyzz格式，以方便比较
		_log.debug("转义版本号位xxyyzz格式，以方便比较...");
		String formatVer = formatVersion(version);
		// 2.进行解压操作
		_log.info("开始解压缩升级文件包...");
		ICompressService compress = new ZipCompressImpl();
		// Extraction goes next to the package: version "1.2.10" unpacks into
		// <base>/<appCode>/010210.
		String folder = filePpath + File.separator + formatVer;
		compress.uncompress(filePath, folder);
		// 3.将解压完成后的文件中xml和业务包中xml版本信息更改
		_log.info("修改版本信息...");
		_log.debug("获取上传的文件列表...");
		String[] files = new File(folder).list();
		_log.debug("加载xml文件...");
		VersionInfoUtil.updateVersion(Arrays.asList(files), formatVer, appCode);
		_log.info("更新版本结束。");
	}

	/**
	 * 判断目标路径是否位于基准目录之内(含基准目录本身)
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
			return true;
		// The trailing separator stops prefix matches on sibling names. With base /data/app, the
		// target /data/apple/x fails while /data/app/x passes.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return targetPath.startsWith(basePath);
	}

	/**
	 * 转义版本号位xxyyzz格式，以方便比较
	 * 
	 * @param version
	 * @return
	 */
	private String formatVersion(String version) {
		// Each dot-separated part below 10 gets a leading zero, so "1.2.10" becomes "010210". A
		// non-numeric part throws NumberFormatException.
		String[] strs = version.split("\\.");
		String formatedVer = "";
		for (String v : strs) {
			if (Integer.valueOf(v) < 10)
				v = "0" + v;
			formatedVer += v;
		}
		return formatedVer;
	}
}
