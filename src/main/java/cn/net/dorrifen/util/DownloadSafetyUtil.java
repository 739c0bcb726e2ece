/*
 * Produces and checks time-limited, signed download links for the image cache. downloadUrl joins
 * path, an expiry instant, an ECM flag and a batch number into a query tail. It signs that tail
 * with HMAC-SHA256 under urlKey, appends the signature, and Base64-encodes the whole tail as the
 * value of path=. The key is fixed once at class load, while the expiry window is read from
 * configuration on every call. isURLExpire and decodeStr reverse the expiry and encoding steps.
 */
package cn.net.dorrifen.util;

import cn.net.dorrifen.init.config.ReadSinoConfig;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class DownloadSafetyUtil {
	/**
	 * Fallback validity window in minutes, used when other_url_time is absent or not an integer.
	 */
	private static final int defaultURLTime = 30;
	/** 下载参数的签名密钥：配置项other_url_key(同一集群的节点配置相同)，未配置时启动时随机生成 */
	private static final byte[] urlKey = getURLKey();
	
	/**
	 * 根据配置文件计算出图片下载地址的过期时间
	 * @return 过期时间
	 */
	public static long getImageExpireTime() {
		// Expiry is now plus the configured minutes, in epoch milliseconds; with the default 30, a
		// call at 1,000,000 ms yields 2,800,000.
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.add( Calendar.MINUTE, getDefaultURLTime());
		return cal.getTimeInMillis();
	}
	
	/**
	 * 根据时间判断图片下载地址或者其他是否过期
	 * @param expireTime 过期时间
	 * @return 过期标志  true:已过期 false:未过期
	 */
	public static boolean isURLExpire( String expireTime ) {
		// A non-numeric argument makes this parse throw NumberFormatException; an expiry exactly
		// equal to the current time still counts as valid.
		long expire = new Long( expireTime ).longValue();
		long cur = System.currentTimeMillis();
		if ( cur > expire )
			return true;
		else
			return false;
	}
	
	/**
	 * Base64编码
	 * @param plainText 待编码的字符串
	 * @return 编码后的字符串
	 */
	@SuppressWarnings("deprecation")
	public static String encodeStr( String plainText ) {
		byte[] b = plainText.getBytes();
		Base64 base64 = new Base64();
		b = base64.encode( b );
		return new String(b);
	}
	
	/**
	 * Base64解码
	 * @param encodeStr 待解码的经过Base64编码的字符串
	 * @return 解码后的字符串
	 */
	@SuppressWarnings("deprecation")
	public static String decodeStr( String encodeStr ) {
		byte[] b = encodeStr.getBytes();
		Base64 base64 = new Base64();
		b = base64.decode( b );
		return new String(b);
	}
	
	/**
	 * 下载参数的签名(HmacSHA256)，下载时据此校验参数未被改动
	 * @param params 下载参数
	 * @return 十六进制签名
	 */
	public static String sign( String params ) {
		try {
			Mac mac = Mac.getInstance( "HmacSHA256" );
			mac.init( new SecretKeySpec( urlKey, "HmacSHA256" ) );
			// The 32-byte MAC becomes a 64-character lowercase hex string, and any failure, such
			// as an unavailable algorithm, is rethrown unchecked.
			return Hex.encodeHexString( mac.doFinal( params.getBytes( "UTF-8" ) ) );
		} catch (Exception exp) {
			throw new IllegalStateException( exp );
		}
	}
	
	private static byte[] getURLKey() {
		try {
			String key = ReadSinoConfig.getSinoConfigBean().getOther().get( "other_url_key");
			if ( key != null && key.length() > 0 )
				return key.getBytes( "UTF-8" );
		} catch (Exception exp) {
		}
		// Reached when the key is missing or empty, or the configuration cannot be read. The
		// random key exists only in this class, so signatures made before a restart cannot be
		// reproduced after it.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes( key );
		return key;
	}
	
	/**
	 * 读取配置文件，获取下载图片地址的默认有效时间
	 * @return 返回时间。单位：分钟
	 */
	private static int getDefaultURLTime(){
		int defaultCount = defaultURLTime;
		try {
			// A missing entry gives new Integer(null), which throws NumberFormatException and so
			// falls back to 30 minutes.
			return new Integer( ReadSinoConfig.getSinoConfigBean().getOther().get( "other_url_time"));
		} catch (Exception exp) {
			return defaultCount;
		}
	}
	
	public static void main(String[] args) {
		String ip = "203.0.113.10";
		String port = "8080";
		String path = "/home/test/path/001";
		String batchNo = "WD222000No001000TEST0014041512394006";
		String url = downloadUrl(ip, port, path, false, batchNo);
		System.out.println(url);
	}
	
	/**
	 * 创建图片下载地址，包含内部过期时间及参数签名
	 * @param ip 图片缓存IP地址
	 * @param port 图片缓存端口
	 * @param path 图片在cache中的地址
	 * @param fromEcm 是否为ECM图片
	 * @param batchNo 批量号，ECM图片不需要这个参数
	 * @return 图片下载地址
	 */
	public static String downloadUrl(String ip, String port, String path, boolean fromEcm, String batchNo) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://").append( ip ).append( ":" );
		sb.append( port ).append( "/" );
		sb.append( "sinoimage-cache/download?path=" );
		StringBuffer enCoSb = new StringBuffer();
		enCoSb.append( path).append( "&expire=" );
		enCoSb.append( getImageExpireTime() );
		enCoSb.append( "&fromEcm=" );
		enCoSb.append( fromEcm ? "1":"0" );
		enCoSb.append( "&batchNo=" );
		enCoSb.append( batchNo );
		// The signature covers everything before &sign=, so altering path, expiry, flag or batch
		// number changes the value it must match.
		String sign = sign( enCoSb.toString() );
		enCoSb.append( "&sign=" ).append( sign );
		String url = encodeStr( enCoSb.toString() );
		sb.append( url );
		return sb.toString();
	}
}
