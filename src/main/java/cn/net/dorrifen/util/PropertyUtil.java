/*
 * Loads a classpath properties file afresh on every call and returns one key's value, or null when
 * the key is absent; an IOException while loading becomes a SinoImageException.
 */
package cn.net.dorrifen.util;

import cn.net.dorrifen.exception.SinoImageException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 属性文件工具类
 */
public class PropertyUtil {
	/**
	 * 获得指定配置文件的指定键的值
	 * @param propFileName
	 * @param propName
	 * @return
	 */
	public static String getProperty(String propFileName, String propName) {
		Properties props = new Properties();
		InputStream in = PropertyUtil.class.getClassLoader()
				.getResourceAsStream(propFileName);
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			throw new SinoImageException("", "加载配置信息失败。");
		}

		return props.getProperty(propName);
	}
}
