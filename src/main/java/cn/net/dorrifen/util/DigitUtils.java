/*
 * Supplies a random UUID as 32 hex characters, dropping the hyphens from its standard form.
 */
package cn.net.dorrifen.util;

import java.util.UUID;

public abstract class DigitUtils {

	/**
	 * 生成一个随机的 UUID 字符串
	 */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

}
