/*
 * Serves the console's batch and breakpoint requests by passing each call to a
 * NativeBatchDaoProxy. It adds light argument checks and turns DAO results into the String answers
 * the interface expects. Nothing here creates the proxy, so it must be injected through the setter
 * before any call. SinoImageException is unchecked: queryBatchImage throws it without a throws
 * clause.
 */
package cn.net.dorrifen.remoting.service.impl;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.remoting.service.ICacheDataService;
import cn.net.dorrifen.service.impl.NativeBatchDaoProxy;

import java.util.List;
import java.util.Map;

/**
 * 基于数据库的实现
 */
public class CacheDataServiceImpl implements ICacheDataService {

    private NativeBatchDaoProxy nativeBatchDaoProxy;

    public NativeBatchDaoProxy getNativeBatchDaoProxy() {
        return nativeBatchDaoProxy;
    }

    public void setNativeBatchDaoProxy(NativeBatchDaoProxy nativeBatchDaoProxy) {
        this.nativeBatchDaoProxy = nativeBatchDaoProxy;
    }

    @Override
    public String db_oper(String[] sqlList) throws SinoImageException {
        // Each statement must begin with SELECT in any letter case, and the first one that doesn't
        // aborts the call. Leading spaces are not trimmed, so " select 1" is rejected, and a null
        // entry throws NullPointerException.
        for (String sql : sqlList) {
            if (!sql.toUpperCase().startsWith("SELECT"))
                throw new SinoImageException("ECODE", "");
        }
        return null;
    }

    @Override
    public String addBatch(BatchInfo batch) throws SinoImageException {
        nativeBatchDaoProxy.insertBatch(batch);
        // Once the insert returns, the caller's own batch number is the result.
        return batch.getBatchNo();
    }

    @Override
    public List<BatchInfo> queryBatch(BatchInfo batchInfo)
            throws SinoImageException {
        return nativeBatchDaoProxy.queryBatch(batchInfo);
    }

    @Override
    public BatchInfo queryBatchImage(String imgClassID, String batchNo,
            String[] broCells) {
        // A null or empty class id or batch number is rejected before the DAO is reached.
        // findBatchIndexByNo below passes them through unchecked.
        if (imgClassID == null || imgClassID.equals(""))
            throw new SinoImageException("", "参数错误：影像类型编号为空");
        if (batchNo == null || batchNo.equals(""))
            throw new SinoImageException("", "参数错误：批次号为空");
        return nativeBatchDaoProxy.queryBatchByNo(imgClassID, batchNo,
                broCells);
    }

    @Override
    public BatchInfo findBatchIndexByNo(String imgClassID, String batchNo,
            String[] broCells) {
        return nativeBatchDaoProxy.findBatchIndexByNo(imgClassID, batchNo,
                broCells);
    }

    @Override
    public String updateBatch(BatchInfo batch) throws SinoImageException {
        nativeBatchDaoProxy.updateBatch(batch);
        return batch.getBatchNo();
    }

    @Override
    public String changeBatchState(BatchInfo batch) throws SinoImageException {
        return null;
    }

    @Override
    public String changeAnnotation(BatchInfo batch) throws SinoImageException {
        return null;
    }

    @Override
    public String deleteBatch(String batchNo, String iclsId, String[] broCells)
            throws SinoImageException {
        // The interface takes the batch number first, but the DAO takes the class id first, so the
        // two are swapped here.
        return nativeBatchDaoProxy.deleteBatchByNo(iclsId, batchNo, broCells);
    }

    @Override
    public String addBreakPoint(List<BreakpointInfo> brkpointList)
            throws SinoImageException {
        nativeBatchDaoProxy.insertBps(brkpointList);
        // The result is the number of breakpoints passed in, not a count read back from the
        // database.
        return brkpointList != null ? String.valueOf(brkpointList.size()) : "0";
    }

    @Override
    public Map<String, BreakpointInfo> queryBreakPoint(
            BreakpointInfo breakpointInfo) throws SinoImageException {
        // Only the batch number and node number of the probe form the lookup, and a null probe
        // throws NullPointerException.
        return nativeBatchDaoProxy.findBpByBatchNo(
                breakpointInfo.getBatchNo(), breakpointInfo.getNodeNo());
    }

    @Override
    public String deleteBreakPoint(String batchNo, String nodeNo)
            throws SinoImageException {
        return String.valueOf(nativeBatchDaoProxy.deleteBps(batchNo, nodeNo));
    }

    @Override
    public String batchCount(String nodeId, String iclsId) {
        return nativeBatchDaoProxy.batchCount(nodeId, iclsId);
    }

    @Override
    public void createTables(List<String> sqls) {
        nativeBatchDaoProxy.createTables(sqls);

    }

    @Override
    public List<String> queryTCed(String iclsid) {
        return nativeBatchDaoProxy.selectTablesCreated(iclsid);
    }

    @Override
    public List<BatchInfo> db_queryformigerate(String iclsId, String nodeId, String sourceType, String synceState, String createTime, String rownum) {
        // Arguments pass through by position, so the interface's imgNum, limitSize, createtime and
        // quicklimittime arrive as sourceType, synceState, createTime and rownum.
        return nativeBatchDaoProxy.queryForMigerate(iclsId, nodeId, sourceType, synceState, createTime, rownum);
    }

	@Override
	public BatchInfo queryImageBySeq(String imgClassID, String batchNo,
			String imgSeq, boolean toUrl, String[] broCells) {
		// The interface's keepDb flag arrives here as toUrl and is passed on unchanged.
		return nativeBatchDaoProxy.queryImageBySeq(imgClassID, batchNo, imgSeq, toUrl, broCells);
	}

}
