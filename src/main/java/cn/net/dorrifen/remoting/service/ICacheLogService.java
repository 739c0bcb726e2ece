package cn.net.dorrifen.remoting.service;

import cn.net.dorrifen.exception.SinoImageException;

/**公开的节点日志服务*/
public interface ICacheLogService
{
	/**查询最近批次统计日志，以备用于上报日志*/
	public String[] countCacheByBatch(String[] logInfo) throws SinoImageException;
	
}
