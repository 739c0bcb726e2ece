/*
 * Runs the thumbnail pass for one image folder on its own thread by handing the folder path to
 * ThumbnailatorUtil.thumbFolderByDefaultSize. Start and end are logged. A null or empty folder is
 * rejected with SINO-20306, and any failure inside the pass is rethrown as SINO-20302 wrapping the
 * cause. toMemoryInfo is a separate helper that reports JVM free and total heap.
 */
package cn.net.dorrifen.common;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.util.ThumbnailatorUtil;

import org.apache.log4j.Logger;

public class ThumbnailatorThread implements Runnable {
	Logger _log = Logger.getLogger(ThumbnailatorThread.class);
	private String imageFolder;//文件夹名称
	
	public ThumbnailatorThread(String iamgeFolder) {
		this.imageFolder = iamgeFolder;
	}

	@Override
	public void run() {
		// A null or empty folder skips all work and goes straight to the SINO-20306 branch below.
		if(this.imageFolder != null && !this.imageFolder.equals("")) {
			try {
				_log.info(new StringBuilder("开始为文件夹[")
							.append(this.imageFolder)
							.append("]下的影像创建缩略图").toString());
				ThumbnailatorUtil.thumbFolderByDefaultSize(this.imageFolder);
				_log.info(new StringBuilder("影像文件夹[")
							.append(this.imageFolder)
							.append("]创建缩略图完毕。").toString());
			}
			catch(Exception exp) {
				// The failure is logged at info level, then rethrown with the folder name and the
				// original exception as the cause, so the thread ends with that exception.
				_log.info(new StringBuilder("SINO-20302：影像文件夹[")
				  .append(this.imageFolder)
				  .append("]创建缩略图失败").toString());
	    		throw new SinoImageException("SINO-20302", 
	    				new StringBuilder("影像文件夹[")
	    				.append(this.imageFolder)
	    				.append("]").toString(), exp);
	    	}
		}
    	else {
    		throw new SinoImageException("SINO-20306", 
    				new StringBuilder("文件夹[")
    				  .append(this.imageFolder)
    				  .append("]").toString());
    	}		
	}
	
	/**
	 * 测试代码
	 */
	public static void main(String[] args) {
		System.out.println(toMemoryInfo());
		ThumbnailatorThread thread = new ThumbnailatorThread(
				"D:/home\\2014\\3\\NO90870011111100xdsqpc14032416123602");
		new Thread(thread).start();
	}
	
	/**
	 * Byte counts are cut to whole megabytes by integer division, for example 268435456 free bytes
	 * become 256, giving "256M/512M(free/total)".
	 */
	public static String toMemoryInfo() {
		Runtime currRuntime = Runtime.getRuntime();
		int nFreeMemory = (int) (currRuntime.freeMemory() / 1024 / 1024);
		int nTotalMemory = (int) (currRuntime.totalMemory() / 1024 / 1024);
		return new StringBuilder(String.valueOf(nFreeMemory)).append("M/")
				.append(nTotalMemory).append("M(free/total)").toString();
	}

}
