/*
 * Builds a two-element report for one node and image type. Element 0 summarizes the batches added
 * and removed since the counters were last cleared, and element 1 is the service's batch
 * statistics string. Reading the counters clears them, and CacheReportServiceImpl.batchincrement
 * clears the same counters.
 */
package cn.net.dorrifen.remoting.service.impl;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.remoting.service.ICacheLogService;
import cn.net.dorrifen.service.ISinoImageService;
import cn.net.dorrifen.util.CountMethodUtil;
import cn.net.dorrifen.util.MsgConstant;

public class CacheLogServiceImpl implements ICacheLogService
{
    
    @Override
    public String[] countCacheByBatch(String[] content) throws SinoImageException
    {
    	ISinoImageService sinoImageService = (ISinoImageService) SpringContextHelper.getBean("sinoImageService");
		// content needs at least two entries, node id then image type, or an
		// ArrayIndexOutOfBoundsException follows.
		String nodeId = content[0];
		String img_type = content[1];
		String[] message = new String[2];
		String count = sinoImageService.batchCount(nodeId, img_type);
		int addBatchCount = CountMethodUtil.getCount(MsgConstant.ADD_METHOD_COUNT);
		int delBatchCount = CountMethodUtil.getCount(MsgConstant.DEL_METHOD_COUNT);
		message[0] = new StringBuilder("批次增加数量：").append(addBatchCount).append("；批次减少数量：").append(delBatchCount)
			.append("；").toString();
		message[1] = count;
		
		CountMethodUtil.cleanCount(MsgConstant.ADD_METHOD_COUNT);
		CountMethodUtil.cleanCount(MsgConstant.DEL_METHOD_COUNT);
    	return message;
    }
}
