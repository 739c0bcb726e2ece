/*
 * Generates thumbnails next to source images, for one file or a whole directory. Each thumbnail is
 * first written as <name>-thumbnail.jpg and then renamed to <name>-thumbnail, so the suffix check
 * lets directory runs skip existing thumbnails. Width and height bounds come from configuration,
 * falling back to 200 by 300.
 */
package cn.net.dorrifen.util;

import cn.net.dorrifen.init.config.LoadSinoConfig;

import java.io.File;
import java.io.IOException;

import net.coobird.thumbnailator.Thumbnails;

/**
 * 缩略图生成类
 */
public final class ThumbnailatorUtil {

	/**
	 * 缩略图标志
	 */
	public static final String thumbnailSuffix = "-thumbnail";
	
	/**
	 * 缩略图临时文件后缀名
	 */
	public static final String thumbnailExt = "jpg";
	
	//默认缩略图宽度
	private static final int defaultWidth = 200;
	
	//默认缩略图高度
	private static final int defaultHeight = 300;

	/**
	 * 生成单个图片缩略图
	 * 
	 * @param srcFilePath 原始图片绝对路径
	 * @throws IOException 
	 */
	public static void thumbFileByDefaultSize(String srcFilePath) throws IOException {
		//获取配置文件中的配置缩略图宽度和高度
		int cfgWidth = getDefaultWidth();
		// The path must contain File.separator; otherwise lastIndexOf returns -1 and the folder
		// substring throws.
		int cfgHeight = getDefaultHeight();
		//文件夹
		String folder = srcFilePath.substring(0, srcFilePath.lastIndexOf(File.separator));
		//文件名称
		String fileName = srcFilePath.substring(srcFilePath.lastIndexOf(File.separator) + 1);
		if(fileName.endsWith(thumbnailSuffix)){
			return;
		}
		//压缩图临时路径
		String desFilePath = folder + File.separator + fileName + thumbnailSuffix + "." + thumbnailExt;
		
		//判断压缩图是否已经存在;
		String thumbNailPath = folder + File.separator + fileName + thumbnailSuffix;
		File file = new File(thumbNailPath);	
		// Work happens only when the final, extension-less thumbnail is absent, so repeated runs
		// over a folder redo nothing. For /img/a.png the library writes /img/a.png-thumbnail.jpg,
		// and the rename strips the last dot segment to give /img/a.png-thumbnail.
		if(!file.exists()){
			Thumbnails.of(srcFilePath).size(cfgWidth, cfgHeight).toFile(desFilePath);
			File tempFile = new File(desFilePath);
			tempFile.renameTo(new File(desFilePath.substring(0, desFilePath.lastIndexOf("."))));
		}		
	}
	
	/**
	 * 生成目录下图片缩略图
	 * 
	 * @param srcFolderPath
	 *            原始图片所在目录绝对路径
	 * @throws IOException 
	 */
	public static void thumbFolderByDefaultSize(String srcFolderPath) throws IOException {
		File folder = new File(srcFolderPath);
		if (folder == null || !folder.isDirectory() || folder.list().length == 0) {
			return;
		}
		// Each entry name is joined back onto the folder path so the single-file method can split
		// it again.
		for (String fileName : folder.list()) {
			thumbFileByDefaultSize(srcFolderPath + File.separator + fileName);
		}
	}
	
	/**
	 * 获取配置中的缩略图宽度，如果没有配置或者配置错误使用默认值
	 * @return
	 */
	private static int getDefaultWidth(){
		int cfgWidth = defaultWidth;
		try {
			// The configured value is read on each call; an absent or non-integer value lands in
			// the catch and yields the default.
			return new Integer(LoadSinoConfig.getConfigBean().getOther().get( "other_thumbNail_width"));
		} catch(Exception exp) {
			return cfgWidth;
		}
	}
	
	/**
	 * 获取配置中的缩略图高度，如果没有配置或者配置错误使用默认值
	 * @return
	 */
	private static int getDefaultHeight(){
		int cfgHeight = defaultHeight;
		try {
			return new Integer(LoadSinoConfig.getConfigBean().getOther().get( "other_thumbNail_height"));
		} catch(Exception exp) {
			return cfgHeight;
		}
	}
	
	public static void main(String args[]) throws IOException{
		thumbFolderByDefaultSize("D:/logs");		
	}
}
