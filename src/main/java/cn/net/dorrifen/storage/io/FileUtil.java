/*
 * Writes received image bytes to a file and deletes files or whole directory trees, with recursive
 * deletion handed to FileSystemUtils.
 */
package cn.net.dorrifen.storage.io;

import cn.net.dorrifen.util.FileSystemUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 影像文件读写与删除
 */
public class FileUtil {

	private static final int BUFFER_SIZE = 65536;

	/**
	 * 从流中读取正好 size 个字节写入 dir/name；流提前结束时抛出 EOFException
	 */
	public static void imgByteWriter(String dir, String name, long size, InputStream in) throws IOException {
		// Creates or truncates the target file before any byte is read, so a failed transfer
		// leaves a partial file behind.
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			long remaining = size;
			while (remaining > 0) {
				// Reads at most the bytes still owed, so the stream is never read past this image.
				// For example, size 100000 reads up to 65536 bytes and then up to 34464.
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (n == -1) {
					throw new EOFException("影像【" + name + "】未接收完整，尚缺" + remaining + "字节");
				}
				out.write(buffer, 0, n);
				remaining -= n;
			}
		} finally {
			// Only the output file is closed; the input stream stays open for the caller.
			out.close();
		}
	}

	/**
	 * 删除单个文件，成功或文件不存在时返回 true
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		// A path that names a directory yields false without deleting anything.
		return !file.exists() || (file.isFile() && file.delete());
	}

	/**
	 * 删除目录及其中所有文件与子目录
	 */
	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		// Returns false when the path does not exist or is a plain file.
		return dir.isDirectory() && FileSystemUtils.deleteRecursively(dir);
	}

	/**
	 * 删除文件或目录，成功或不存在时返回 true
	 */
	public static boolean DeleteFolder(String path) {
		File file = new File(path);
		// Accepts both files and directories, and reports true when nothing is there to delete.
		return !file.exists() || FileSystemUtils.deleteRecursively(file);
	}
}
