/*
 * Encrypts and decrypts message text with DES in ECB mode with PKCS5 padding, under a key taken
 * from a string. Ciphertext travels as Base64 text. A fresh Cipher is built per call, so calls
 * share only the immutable key.
 */
package cn.net.dorrifen.transport.security.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 报文 DES 加解密，密钥为影像类型的 ICLSKEY(按 UTF-8 取前 8 字节，不足补 0)；
 * 密文以不换行的 Base64 文本传输
 */
public class DESUtil {

	private final javax.crypto.SecretKey secretKey;

	public DESUtil(String key) {
		try {
			// copyOf truncates longer keys and pads shorter ones with zero bytes, so DESKeySpec
			// always gets 8 bytes: a 3-byte key becomes those 3 bytes plus 5 zeros. A null key
			// throws NullPointerException here.
			byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
			secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("DES密钥无效", e);
		}
	}

	public String encryptStr(String plain) {
		try {
			// PKCS5 padding rounds up to whole 8-byte blocks: 5 bytes of plain text become 8 bytes
			// of ciphertext, which is 12 Base64 characters, while 8 bytes become 16 bytes.
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("报文加密失败", e);
		}
	}

	/**
	 * 解密；密钥不符或密文损坏时抛出 IllegalArgumentException
	 */
	public String decryptStr(String cipherText) {
		try {
			// Text that is not valid Base64 makes the decoder throw IllegalArgumentException
			// itself, before the catch below is reached.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("报文解密失败，密钥不符或报文已损坏", e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		// Built per call because Cipher objects hold mutable state between init and doFinal.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, secretKey);
		return cipher;
	}
}
