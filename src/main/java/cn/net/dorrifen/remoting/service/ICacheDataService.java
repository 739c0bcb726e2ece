package cn.net.dorrifen.remoting.service;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.exception.SinoImageException;

import java.util.List;
import java.util.Map;

/**
 * 提供了一组接口给控制台调用，实现数据同步
 */
public interface ICacheDataService {
	/**
	 * 对批次信息中的记录进行操作，仅允许SELECT语句
	 * 
	 * @param sqlList
	 *            需要执行的SQL
	 * @return
	 * @throws SinoImageException
	 */
	public String db_oper(String[] sqlList) throws SinoImageException;

	/**
	 * 将批次信息插入到db中
	 * 
	 * @param batch
	 * @return
	 * @throws SinoImageException
	 */
	public String addBatch(BatchInfo batch) throws SinoImageException;

	/**
	 * 查询缓存目录下的批次信息
	 * 
	 */
	public List<BatchInfo> queryBatch(BatchInfo info);

	/**
	 * 根据影像类型编号、批次号查询批次中缺省授权组的索引影像
	 * 
	 * @param imgClassID
	 *            影像类型编号
	 * @param batchNo
	 *            批次号
	 * @return
	 */
	public BatchInfo queryBatchImage(String imgClassID, String batchNo, String searchStartTime[]);

	/**
	 * 根据影像类型编号、批次号查询批次中缺省授权组的索引影像
	 * 
	 * @param imgClassID
	 *            影像类型编号
	 * @param batchNo
	 *            批次号
	 * @return
	 */
	public BatchInfo findBatchIndexByNo(String imgClassID, String batchNo, String searchStartTime[]);
	
	/**
	 * 创建批次信息表和批次影像表
	 */
	public void createTables(List<String> sqls);

	/**
	 * 更新批次信息
	 * 
	 * @param batch
	 * @return
	 * @throws SinoImageException
	 */
	public String updateBatch(BatchInfo batch) throws SinoImageException;

	/**
	 * 修改批次状态
	 * 
	 * @param batch
	 * @return
	 * @throws SinoImageException
	 */
	public String changeBatchState(BatchInfo batch) throws SinoImageException;

	/**
	 * 更新批次标签
	 * 
	 * @param batch
	 * @return
	 * @throws SinoImageException
	 */
	public String changeAnnotation(BatchInfo batch) throws SinoImageException;

	/**
	 * 删除批次信息
	 * 
	 * @param batch_no
	 * @param imgID
	 * @param clearSearch
	 * @return
	 * @throws SinoImageException
	 */
	public String deleteBatch(String batch_no, String imgID, String clearSearch[]) throws SinoImageException;
	
	/**
	 * 添加断点
	 * @param brkpointList
	 * @return
	 */
	public String addBreakPoint(List<BreakpointInfo> brkpointList)throws SinoImageException;
	
	/**
	 * 查询断点信息
	 * @param brkpoint
	 * @return
	 */
	public Map<String,BreakpointInfo> queryBreakPoint(BreakpointInfo brkpoint)throws SinoImageException;
	
	/**
	 * 删除断点信息
	 * @param batchno
	 * @param nodeno
	 * @return
	 */
	public String deleteBreakPoint(String batchno, String nodeno)throws SinoImageException;
	
	/**
	 * 批次统计信息查询作业
	 * @param nodeNo
	 * @param classID
	 * @return
	 */
	public String batchCount(String nodeNo, String classID);

	/**
	 * 查询根据图像类别已经加载的表
	 */
	public List<String> queryTCed(String clsId);

	/**
	 * 查询需迁移的批次
	 */
	public List<BatchInfo> db_queryformigerate(
			String iclsId, String nodeId, String imgNum,
			String limitSize, String createtime, String quicklimittime)
			;
	
	/**
	 * 按照seq获取待查询的图像
	 * @param imgClassID 影像类型编号
	 * @param batchID 批次号
	 * @param seq 图像序号
	 * @param keepDb
	 * @param searchStartTime
	 * @return 查询的影像
	 */
	public BatchInfo queryImageBySeq(String imgClassID, String batchID, String seq, boolean keepDb, String searchStartTime[]);
}
