/*
 * Computes MD5 digests of files and strings as lowercase hex text and compares a string's digest
 * with an expected value. One MessageDigest is kept per instance and reused across calls.
 */
package cn.net.dorrifen.transport.security.validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要：32 位小写十六进制串
 */
public class Md5 {

	/**
	 * Shared by every method of the instance; digest() resets it after each result, so calls work
	 * in sequence but must not overlap on one instance.
	 */
	private final MessageDigest digest;

	public Md5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getFileMD5String(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			int n;
			// Streams the file in 64 KiB chunks, so large files are never held in memory at once.
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return toHex(digest.digest());
	}

	public String getMD5String(String str) {
		// Hashes the UTF-8 bytes, so the same text gives the same digest on any platform charset.
		return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
	}

	public boolean checkStringMD5(String str, String md5) {
		// Comparison ignores case, so uppercase hex also matches; a null md5 gives false.
		return getMD5String(str).equalsIgnoreCase(md5);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte becomes two hex digits with a leading zero, such as 0x0a becoming "0a";
			// MD5's 16 bytes give 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
