/*
 * Shared base for image services: it checks inputs and makes batch numbers under a class-wide
 * lock, and keeps per-instance scan state (a staging map of image records keyed by image number,
 * breakpoint data and the scan directory). Subclasses stage images with saveTempImage, drop them
 * with remove, and set or read the directory through the accessors.
 */
package cn.net.dorrifen.service;

import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.transport.common.ValidTools;
import cn.net.dorrifen.util.AssertUtil;
import cn.net.dorrifen.util.BatchNoUtil;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.VersionInfoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 影像业务抽象处理类
 */
public abstract class AbstractSinoImageService implements ISinoImageService{
	
	/** 暂存扫描图像信息map*/
	protected Map<String,Map<String,String>> tempImageMap = new HashMap<String, Map<String,String>>();
	/** 断点信息数据*/
	protected Map<String,BreakpointInfo> bpMap = null;
	/** 扫描临时目录*/
	protected String batchPath = null;
	/** 断点标识在暂存影像信息中的键*/
	protected String ISBP = "ISBP";
	/**
	 * 生成批次号方法
	 */
	public String generateBatchNo(String bankNo,String tellerNo,String iclsId) {
		// Locking on the class object lets only one thread at a time, across all instances and
		// subclasses, make a batch number. The limits are 8 characters for bank and teller numbers
		// and 6 for the image class, so a 9-character bankNo such as 123456789 fails before
		// BatchNoUtil runs.
		synchronized (AbstractSinoImageService.class) {
			//参数非空非法值校验
			AssertUtil.hasText(bankNo, "行号为空。");
			AssertUtil.isTrue(bankNo.length()<=8, "行号长度异常，行号长度不能大于8位。【bankNo=" + bankNo + "】");
			AssertUtil.hasText(tellerNo, "柜员号为空。");
			AssertUtil.isTrue(tellerNo.length()<=8, "柜员号长度异常，柜员号长度不能大于8位。【tellerNo=" + tellerNo + "】");
			AssertUtil.hasText(iclsId, "影像类型为空。");
			AssertUtil.isTrue(iclsId.length()<=6, "影像类型长度异常，长度不能大于6位。【iclsId=" + iclsId + "】");
			//检查图像类型
			ValidTools.checkImgClass(iclsId);
			
			//调用批量号生成方法
			return BatchNoUtil.generateBatchNo(bankNo,tellerNo,iclsId);
		}
	}
	
	protected void saveTempImage(String imgNo, String imgClassID, String batchNo, String imgMd5, 
			                String imgName, String imgPath, boolean isBp){
		
		Map<String,String> imgMap = new HashMap<String,String>();
		imgMap.put(MsgConstant.BATCHNO, batchNo);
		imgMap.put(MsgConstant.ICLSID, imgClassID);
		imgMap.put(MsgConstant.IMGMD5, imgMd5);
		imgMap.put(MsgConstant.IMGNAME, imgName);
		imgMap.put(MsgConstant.IMGPATH, imgPath);
		imgMap.put(MsgConstant.IMGNO, imgNo);
		imgMap.put(ISBP, String.valueOf(isBp));
		
		// The record is keyed by imgNo, so staging the same image number again replaces the
		// earlier record; isBp is stored as the text true or false under the ISBP key.
		tempImageMap.put(imgNo, imgMap);
	}
	/**
	 * Removing an image number that was never staged leaves the map unchanged.
	 */
	protected void remove(String imgNo){
		AssertUtil.hasText(imgNo, "影像编号非法参数!");
		tempImageMap.remove(imgNo);
	}
	
	protected void setBatchPath(String batchPath){
		this.batchPath = batchPath;
	}

	protected String getBatchPath() {
		return batchPath;
	}
	
	public String updateComponent(String xml){
		return VersionInfoUtil.getNewFiles(xml,null);
	}
}
