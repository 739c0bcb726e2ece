/*
 * Prints the MD5 strings of two fixed local files, one per line, so they can be compared by eye.
 */
package test;

import cn.net.dorrifen.transport.security.validate.MD5Utils;

import java.io.File;
import java.io.IOException;

public class TestMD5 {
	public static void main(String[] args){
		
		String oldFilePath="D:\\Users\\tester\\Desktop\\97\\Tulips.jpg";
		String newFilePath="D:\\Users\\tester\\Desktop\\97\\391b8883750a49468d6b0fed9d082212";
		
		try {
			// Both hashes are computed before any print, so a read error on either file prints
			// only the stack trace.
			String oldMd5=MD5Utils.getFileMD5String(new File(oldFilePath));
			String newMd5=MD5Utils.getFileMD5String(new File(newFilePath));
			System.out.println(oldMd5);
			System.out.println(newMd5);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
