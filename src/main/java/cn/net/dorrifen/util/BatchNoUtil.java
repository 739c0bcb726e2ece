/*
 * Builds batch numbers from bank, teller and image class fields padded with zeros, a timestamp and
 * a rolling two-digit counter, and reads the bank and image class back out by fixed offsets.
 */
package cn.net.dorrifen.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 批次号工具类。批次号 36 位：行号(8 位)、柜员号(8 位)、影像类型(6 位)，不足位右补 0，
 * 再加 yyMMddHHmmss 时间与 2 位序号，如 WD222000No001000TEST0014050611404901
 */
public class BatchNoUtil {

	/**
	 * Shared by all callers; updated only inside the synchronized method.
	 */
	private static int sequence = 0;

	public static synchronized String generateBatchNo(String bankNo, String tellerNo, String iclsId) {
		// Wraps modulo 100: the first call gives 01 and after 99 comes 00. At most 100 distinct
		// suffixes exist within one second.
		sequence = (sequence + 1) % 100;
		// Padding only lengthens values, so a field longer than its width is kept whole, and the
		// fixed offsets used by the getters then no longer line up.
		return pad(bankNo, 8) + pad(tellerNo, 8) + pad(iclsId, 6)
				+ new SimpleDateFormat("yyMMddHHmmss").format(new Date())
				+ String.format("%02d", sequence);
	}

	/**
	 * 批次号中的行号(去掉右补的 0)
	 */
	public static String getBankNo(String batchNo) {
		return unpad(batchNo.substring(0, 8));
	}

	/**
	 * 批次号中的影像类型(去掉右补的 0)
	 */
	public static String getIclsID(String batchNo) {
		// Characters 16 to 21 hold the image class: for the sample, "TEST00" becomes "TEST".
		return unpad(batchNo.substring(16, 22));
	}

	private static String pad(String value, int length) {
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < length) {
			sb.append('0');
		}
		return sb.toString();
	}

	private static String unpad(String value) {
		int end = value.length();
		// Strips every trailing zero, including zeros that were part of the real value: "AB100000"
		// comes back as "AB1".
		while (end > 0 && value.charAt(end - 1) == '0') {
			end--;
		}
		return value.substring(0, end);
	}
}
