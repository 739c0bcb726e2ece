/*
 * Adds to Spring's FileSystemUtils two methods that build a directory path and create it on disk.
 * The cache path is laid out by a pattern of parts, and the temporary path is fixed to
 * tempDir/batchNo.
 */
package cn.net.dorrifen.util;

import cn.net.dorrifen.init.console.ConsoleConstant;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

/**
 * 文件系统工具类：沿用 Spring 的 {@link org.springframework.util.FileSystemUtils}，并生成缓存与临时目录
 */
public abstract class FileSystemUtils extends org.springframework.util.FileSystemUtils {

	private static final Random RANDOM = new Random();

	/**
	 * 按存储规则(FSIDEAR，如 1/2/3 即 年/月/日)在存储根路径下生成并创建批次目录，目录以批次号结尾
	 */
	public static String getCachePath(String iclsId, String batchNo, String rootDir, String fsPattern) {
		// Read once, so every date part of one path comes from the same moment.
		Calendar now = Calendar.getInstance();
		StringBuilder path = new StringBuilder(rootDir);
		if (fsPattern != null) {
			// Parts that match no known constant are skipped, and a null pattern gives
			// rootDir/batchNo.
			for (String part : fsPattern.split(ConsoleConstant.FS_SEPARATOR)) {
				String dir = null;
				if (ConsoleConstant.FS_YEAR.equals(part)) {
					dir = String.valueOf(now.get(Calendar.YEAR));
				} else if (ConsoleConstant.FS_MONTH.equals(part)) {
					// Calendar months start at 0, hence the +1: March is 2 and becomes "03". Days
					// are zero-padded too, so day 5 becomes "05".
					dir = String.format("%02d", now.get(Calendar.MONTH) + 1);
				} else if (ConsoleConstant.FS_DAY.equals(part)) {
					dir = String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
				} else if (ConsoleConstant.FS_ICLSID.equals(part)) {
					dir = iclsId;
				} else if (ConsoleConstant.FS_RANDOM.equals(part)) {
					// Gives a new directory on each call, so two calls for the same batch produce
					// different paths.
					dir = String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
				}
				if (dir != null) {
					path.append(File.separator).append(dir);
				}
			}
		}
		path.append(File.separator).append(batchNo);
		return mkdirs(path.toString());
	}

	/**
	 * 临时目录 tempDir/batchNo，不存在则创建
	 */
	public static String getTempPath(String tempDir, String batchNo) {
		return mkdirs(tempDir + File.separator + batchNo);
	}

	private static String mkdirs(String path) {
		File dir = new File(path);
		// An existing directory is accepted as it is, while a plain file at the path makes mkdirs
		// fail and the method throw.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalStateException("无法创建目录【" + path + "】");
		}
		return dir.getPath();
	}
}
