/*
 * Turns any serializable object into text and back. serializer writes the object with Java
 * serialization into an in-memory buffer and encodes the bytes as MIME Base64, and deserializer
 * decodes the text and reads one object back. The two converters at the bottom do only the Base64
 * step, and failures surface as SinoImageException.
 */
package cn.net.dorrifen.remoting.common;

import cn.net.dorrifen.exception.SinoImageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * 工具类,进行对象/二进制/字符串的转换
 * */
public class ConversionTools {

	/**
	 * 序列化一个对象
	 * @param object 待序列化的对象
	 * @return 序列化后的字符串
	 * @throws SinoImageException
	 */
	public static String serializer(Object object) throws SinoImageException{
		/*** content是object的序列化结果 */
		String content = null;
		/*** baos用于转换和保持序列化的结果 */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The object and everything it references must be serializable, or writeObject throws
			// an IOException that is wrapped below.
			oos.writeObject(object);
		} catch (IOException ioe)
		{
			throw new SinoImageException("ECODE", "", ioe);
		}
		content = byteArrayToString(baos.toByteArray());
		return content;

	}
	
	/**
	 * 反序列化一个对象
	 * @param str 待反序列化的字符串
	 * @return 反序列化后的对象
	 * @throws SinoImageException
	 */
	public static Object deserializer(String str) throws SinoImageException{
		/*** object 是反序列化的结果 */
		Object obj = null;
		try
		{
			byte[] byte1 = stringToByteArray(str);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(byte1));
			obj = ois.readObject();
		} catch (ClassNotFoundException cnfe)
		{
			throw new SinoImageException("Ecode", "", cnfe);
		} catch (IOException ioe)
		{
			throw new SinoImageException("Ecode", "", ioe);
		}
		return obj;

	}
	
	/**
	 * 将字节数组转换成字符串
	 * @param b 期待转换的字节数组
	 * @return String
	 */
	public static String byteArrayToString(byte[] b)
	{
		// The MIME encoder splits the output into lines of at most 76 characters separated by
		// CRLF, so the text may span several lines.
		return Base64.getMimeEncoder().encodeToString(b);
	}

	/**
	 * 将字符串转换成字节数组 
	 * @param s 期待转换的字符串
	 * @return 字节数组
	 * @throws SinoImageException
	 */
	public static byte[] stringToByteArray(String s) throws SinoImageException
	{
		byte[] b = null;
		try
		{
			// The MIME decoder skips characters outside the Base64 alphabet, including those line
			// breaks, so only malformed data such as bad padding throws here.
			b = Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new SinoImageException("ECODE", "", e);
		}
		return b;

	}
}
