/*
 * Converts between an int and a little-endian byte array, lowest byte first.
 */
package cn.net.dorrifen.util;

/**
 * int和byte[] 的转换
 */
public class ByteIntSwitch {
	public static void main(String[] args) {
	}

	/**
	 * For example, 0x01020304 with length 4 gives {04,03,02,01}; at most four bytes are filled,
	 * and extra slots stay zero.
	 */
	public static byte[] toByteArray(int source, int iarryLen) {
		byte[] reArry = new byte[iarryLen];

		for (int i = 0; i < 4; i++) {
			if (i >= iarryLen) {
				break;
			}
			reArry[i] = (byte) ((source >> (8 * i)) & 0xFF);
		}

		return reArry;
	}

	/**
	 * Reads exactly four bytes, so the array needs at least four elements.
	 */
	public static int toInt(byte[] sourArry) {
		int reInt = 0;
		for (int i = 0; i < 4; i++) {
			byte bLoop = sourArry[i];
			reInt += (bLoop & 0xff) << (8 * i);
		}

		return reInt;
	}
}
