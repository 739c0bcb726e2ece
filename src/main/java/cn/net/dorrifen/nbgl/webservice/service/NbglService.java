package cn.net.dorrifen.nbgl.webservice.service;

import javax.jws.WebService;

/**
 * Published as a SOAP web service; clients build their proxies from this interface.
 */
@WebService
public interface NbglService {
	/**
	 * 作业变更通知
	 * @param msg 消息内容
	 * 	业务处理码+ “,”+命令文件名
	 */
	void centerTaskMod(String msg);
	
}
