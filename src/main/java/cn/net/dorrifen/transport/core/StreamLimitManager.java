/*
 * Hands out per-session bandwidth quotas in bytes per second from a shared budget. Each new
 * session gets allocateFactor of whatever the budget has not already granted to sessions in the
 * shared map, so later sessions get smaller shares. The budget, factor and timeout are read once
 * from the "other" config section when the class loads. Callers build a key with getSessionKey,
 * which embeds an expiry time, request a quota with getSocketStreamLimit and return it with
 * releaseSocketFlow. cleanSession drops entries whose embedded expiry has passed.
 */
package cn.net.dorrifen.transport.core;

import cn.net.dorrifen.init.config.ReadSinoConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * 限速类。所有session的socket的总单位为10M/s, 按照0.2的比例决定自己能占用的流量
 */
public class StreamLimitManager {
	private static final Logger log = Logger.getLogger(StreamLimitManager.class);
	
	public static final float IMAGE_FLOW_SIZE = 1024 * 1024 * 10; // 默认为10M/s
	
	public static float totalFlowSize = IMAGE_FLOW_SIZE;

	public static final float ALLOCATE_FACTOR = 0.2f;

	public static float allocateFactor = ALLOCATE_FACTOR;

	public static final int DEFAULT_TIME_OUT = 5; // 默认会话超时时间5分钟

	public static int timeOut = DEFAULT_TIME_OUT;

	/**
	 * Maps each session key to its granted quota, stored as decimal text; the sum of the values is
	 * what new grants are taken from.
	 */
	public static final ConcurrentMap<String, String> map = new ConcurrentHashMap<String, String>(); // 当前正在使用的session

	public static final String SEPARATE = "#"; // 用户名称#时间戳

	public static Object mutex = new Object(); // 互斥锁
	
	static {
		// Each setting is read independently, so a missing or unparsable value keeps only that
		// setting's default.
		try {
			totalFlowSize = new Float(ReadSinoConfig.getSinoConfigBean().getOther().get("other_flow_size"));
		}
		catch (Exception exp) {
			totalFlowSize = IMAGE_FLOW_SIZE;
		}
		
		try {
			allocateFactor = new Float(ReadSinoConfig.getSinoConfigBean().getOther().get("other_flow_factor"));
		}
		catch (Exception exp) {
			allocateFactor = ALLOCATE_FACTOR;
		}
		
		try {
			timeOut = new Integer(ReadSinoConfig.getSinoConfigBean().getOther().get("other_flow_timeout"));
		}
		catch (Exception exp) {
			timeOut = DEFAULT_TIME_OUT;
		}
	}

	/**
	 * @param key 用户姓名
	 */
	public static int getSocketStreamLimit(String key) {
		ConcurrentMap<String, String> usedMap = getSessionMap(); // 当前正被使用的会话的资源
		// With no sessions, the first caller gets the factor times the full budget: 10485760 * 0.2
		// gives 2097152.
		if (usedMap.size() == 0) {
			usedMap.put(key, String.valueOf(float2Int(totalFlowSize * allocateFactor)));
			return float2Int(totalFlowSize * allocateFactor);
		}
		int usedFlow = sumUsedFlow();
		// For example, with 2097152 already granted, (10485760 - 2097152) * 0.2 grants 1677721
		// after truncation.
		int allocateFlow = float2Int((totalFlowSize - usedFlow) * allocateFactor); // 当前所需流量的配额：
		// Putting an existing key again replaces its quota rather than adding to it.
		usedMap.put(key, String.valueOf(allocateFlow));
		return allocateFlow;
	}

	/**
	 * 释放当前正在使用的资源
	 * @param key 用户姓名+登录时的时间戳
	 */
	public static void releaseSocketFlow(String key) {
		ConcurrentMap<String, String> usedMap = getSessionMap(); // 当前正被使用的会话的资源
		usedMap.remove(key);
	}

	/**
	 * 求得当前已经使用的流量
	 */
	public static int sumUsedFlow() {

		ConcurrentMap<String, String> usedMap = getSessionMap(); // 当前正被使用的会话的资源
		int total = 0;
		if (usedMap.size() == 0) {
			return total;
		}
		Iterator<String> it = usedMap.keySet().iterator();
		while (it.hasNext()) {
			// Values are parsed back from text, so each entry must hold an integer string.
			total += Integer.valueOf(usedMap.get(it.next()));
		}
		return total;
	}

	/**
	 * 将float 转化为int
	 */
	public static synchronized int float2Int(float flt) {
		// Truncated toward zero: 1677721.6 becomes 1677721 (also past ten million, where the
		// text form of a float is 1.0E7).
		return (int) flt;
	}

	/**
	 * 获取会话的标识
	 * @param key 用户姓名
	 * @return 用户姓名+"#"+会话超时的时间戳，如果超出这一时间，对该会话进行清理
	 */
	public static synchronized String getSessionKey(String key) {
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		// The expiry is now plus timeOut minutes; with the default of 5, the suffix lies 300000 ms
		// after the current time.
		cal.add(Calendar.MINUTE, timeOut);
		return key + SEPARATE + cal.getTimeInMillis();
	}

	/**
	 * 清理超时的session
	 * @param curTime 当前时间
	 */
	public static void cleanSession(long curTime) {
		ConcurrentMap<String, String> usedMap = getSessionMap(); // 当前正被使用的会话的资源
		log.info("开始清理session，清理前 map size is: " + usedMap.size());
		Iterator<String> it = usedMap.keySet().iterator();
		while (it.hasNext()) {
			String limitKey = it.next();
			// The text after the first '#' is parsed as the expiry in epoch milliseconds, so keys
			// should be built by getSessionKey.
			String key = limitKey.substring(limitKey.indexOf(SEPARATE) + 1); // 结构为：姓名 + #
																				// + 时间戳
			long expire = Long.valueOf(key);
			if (curTime > expire) {
				log.info("清理线程强制释放用户 [" + limitKey.substring(0, limitKey.indexOf(SEPARATE)) + "] 占用的 [" + usedMap.get(limitKey)
						+ "] 字节资源");
				// Removing entries while iterating the key set is allowed for ConcurrentHashMap,
				// whose iterators are weakly consistent.
				usedMap.remove(limitKey);
			}
		}
		log.info("清理session完毕，清理后 map size is: " + usedMap.size());
	}

	public static ConcurrentMap<String, String> getSessionMap() {
		synchronized (mutex) {
			return StreamLimitManager.map;
		}
	}

	/**
	 * A standalone demo of the summing loop over a plain HashMap; it prints 1792 for 1024 + 512 +
	 * 256.
	 */
	public static void main(String[] aa) {
		Map<String, String> usedMap = new HashMap<String, String>();
		usedMap.put("1", "1024");
		usedMap.put("2", "512");
		usedMap.put("3", "256");
		Iterator<String> it = usedMap.keySet().iterator();
		Integer total = 0;
		while (it.hasNext()) {
			total += Integer.valueOf(usedMap.get(it.next()));
		}
		System.out.println("total used ....... " + total);
	}

}
