package cn.net.dorrifen.transport.security.validate;

import java.io.File;
import java.io.IOException;

/**
 * MD5校验工具类
 */
public final class MD5Utils {
	/**
	 * Obtain md5 string of file.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static String getFileMD5String(File file) throws IOException {
		return new Md5().getFileMD5String(file);
	}

	/**
	 * Obtain the string's md5 string.
	 * 
	 * @param str
	 * @return
	 */
	public static String getMD5String(String str) {
		return new Md5().getMD5String(str);
	}

	public static boolean checkStringMD5(String str, String md5) {
		return new Md5().checkStringMD5(str, md5);
	}

}
