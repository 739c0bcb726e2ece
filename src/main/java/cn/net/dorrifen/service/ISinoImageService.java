package cn.net.dorrifen.service;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.exception.SinoImageException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 影像系统对外服务接口
 */
public interface ISinoImageService {
	
	/**
	 * 获取影像类型下配置的属性信息。
	 * @param imgClassID 影像类型
	 * @throws SinoImageException
	 */
	Map<String,String> imgClassProperties(String imgClassID) throws SinoImageException;
	
	
	/**
	 * 	生成批次号
	 * @param bankNo 行号
	 * @param tellerNo 柜员号
	 * @param iclsId 影像类型
	 * @throws SinoImageException
	 */
	String generateBatchNo(String bankNo , String tellerNo,String iclsId) throws SinoImageException;
	
	/**
	 * 保存批次
	 * @param batch
	 * @throws SinoImageException
	 */
	void saveBatch(BatchInfo batch) throws SinoImageException;
	
	/**
	 * 更新批次
	 * @param batch
	 * @throws SinoImageException
	 */
	void updateBatch(BatchInfo batch) throws SinoImageException;
	
	/**
	 * 删除批次
	 * @param imgClassID
	 * @param batchNo
	 * @param nodeNo
	 * @throws SinoImageException
	 */
	void deleteBatch(String imgClassID, String batchNo, String nodeNo)throws SinoImageException;
	
	/**
	 * 上传影像信息
	 * @param imgMap 影像信息
	 * @param file 影像文件输入流
	 * @throws SinoImageException
	 */
	List<Map<String,String>> upload(Map<String,String> imgMap, InputStream file)throws SinoImageException;
	
	/**	
	 * 下载影像
	 * @param imgPath 影像路径
	 * @throws SinoImageException
	 */
	InputStream download(String imgPath)throws SinoImageException;
	
	/**
	 * 查询节点上指定影像类型下的批次数量
	 * @param nodeId
	 * @param iclsId
	 * @throws SinoImageException
	 */
	String batchCount(String nodeId, String iclsId)throws SinoImageException;

	/**
	 * 根据批次号查询批次
	 * @param batchNo
	 * @param nodeNo
	 * @throws SinoImageException
	 */
	BatchInfo getBatchByNo(String batchNo, String nodeNo)throws SinoImageException;

	/**
	 * 根据序号查询影像
	 * @param iclsId
	 * @param batchNo
	 * @param imgSeq
	 */
	BatchInfo getImageBySeq(String iclsId, String batchNo, String imgSeq);


	/**
	 * 根据版本信息获取需更新的文件
	 * @param xml
	 */
	String updateComponent(String xml);
}
