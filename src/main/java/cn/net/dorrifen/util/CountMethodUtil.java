/*
 * Keeps four process-wide call counters in static int fields, each selected by comparing a method
 * key with one of four MsgConstant keys. count increments the matching counter, getCount reads it
 * and cleanCount sets it back to zero. The counters are shared by every caller in the class loader
 * and live until the process ends.
 */
package cn.net.dorrifen.util;

/**
 * 
 ***********************************************************
 * @类功能描述: 接口调用次数实时计算 <br/>
 ***********************************************************
 */
public class CountMethodUtil {
	private static int count = 0;

	private static int addCount = 0;

	private static int delCount = 0;

	private static int updCount = 0;

	/**
	 * 
	 ***********************************************************
	 * @功能描述: 接口调用计数 <br/>
	 ***********************************************************
	 */
	public static void count(String method) {
		// The checks are independent ifs, so a key equal to none of the constants changes nothing,
		// and a null key throws NullPointerException because equals is called on it.
		if (method.equals(MsgConstant.METHOD_COUNT)) {
			count++;
		}
		if (method.equals(MsgConstant.ADD_METHOD_COUNT)) {
			addCount++;
		}
		if (method.equals(MsgConstant.UPD_METHOD_COUNT)) {
			updCount++;
		}
		if (method.equals(MsgConstant.DEL_METHOD_COUNT)) {
			delCount++;
		}
	}

	/**
	 * 
	 ***********************************************************
	 * @功能描述: 获得总计数 <br/>
	 ***********************************************************
	 */
	public static int getCount(String method) {
		if (method.equals(MsgConstant.METHOD_COUNT)) {
			return count;
		}
		if (method.equals(MsgConstant.ADD_METHOD_COUNT)) {
			return addCount;
		}
		if (method.equals(MsgConstant.UPD_METHOD_COUNT)) {
			return updCount;
		}
		if (method.equals(MsgConstant.DEL_METHOD_COUNT)) {
			return delCount;
		}

		// Only a key matching no constant reaches this line; unboxing the null Integer throws
		// NullPointerException instead of returning a number.
		return (Integer) null;
	}

	/**
	 * 
	 ***********************************************************
	 * @功能描述: 清空总计数 <br/>
	 ***********************************************************
	 */
	public static void cleanCount(String method) {
		if (method.equals(MsgConstant.METHOD_COUNT)) {
			count = 0;
		}
		if (method.equals(MsgConstant.ADD_METHOD_COUNT)) {
			addCount = 0;
		}
		if (method.equals(MsgConstant.UPD_METHOD_COUNT)) {
			updCount = 0;
		}
		if (method.equals(MsgConstant.DEL_METHOD_COUNT)) {
			delCount = 0;
		}
	}

}
