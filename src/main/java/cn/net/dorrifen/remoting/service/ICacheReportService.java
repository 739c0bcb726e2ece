package cn.net.dorrifen.remoting.service;

import cn.net.dorrifen.exception.SinoImageException;

/**公开的节点信息服务*/
public interface ICacheReportService {
	/**
	 * 查询节点状态信息
	 * */
	public String nodestate() throws SinoImageException;
	
	/**
	 * 查询选中的分类户的批次增长数
	 * */
	public String batchincrement(String xmlStr) throws SinoImageException;
	
	/**
	 * 查询节点的迁移数和迁移失败数
	 * */
	public String batchmigincrement(String xmlStr) throws SinoImageException;
	
	/**
	 * 查询节点的总批次数
	 * */
	public String batchsum(String xmlStr) throws SinoImageException;
	
	/**
	 * 查询节点的cpu/内存/存储
	 * */
	public String noderesource(String xmlStr) throws SinoImageException;
	
	/**
	 * 其它操作
	 * */
	public String other_oper(String xmlStr) throws SinoImageException;
	
}
