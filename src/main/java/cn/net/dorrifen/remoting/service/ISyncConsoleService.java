package cn.net.dorrifen.remoting.service;

import cn.net.dorrifen.exception.SinoImageException;

/**公开的控制台同步服务*/
public interface ISyncConsoleService
{
	/**重置影像类型与节点之间的对应关系*/
	public void cestore_oper(String xmlStr) throws SinoImageException;
	
	/**重置暂存目录与影像类型之间的关系*/
	public void imgclass_oper(String xmlStr) throws SinoImageException;
	
	/**重置影像类型、系统节点、暂存目录之间的关系*/
	public void iclsStore(String xmlStr) throws SinoImageException;
	
	/**重置节点信息*/
	public void nodeinfo(String xmlStr) throws SinoImageException;
	
	/**重置存储目录*/
	public void fspath(String xmlStr) throws SinoImageException;
	
	/**重置任务信息*/
	public void task(String xmlStr) throws SinoImageException;
	
	/**重置影像类型与存储目录的对应关系*/
	public void nodeicls(String xmlStr) throws SinoImageException;
	
	/**重置某影像类型执行哪类任务的对应关系*/
	public void nodeiclstask(String xmlStr) throws SinoImageException;
}
