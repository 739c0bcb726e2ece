package cn.net.dorrifen.transport.server.controller;

import cn.net.dorrifen.exception.SinoImageException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * @description 输入数据为报文<code>xml</code>的字符串形式,<code>in</code>以及<code>out</code>则为流。
 * 可以基于tov或socket实现。一般情况下，业务将会实现为另一个具体业务类并调用该实现作为代理。参数operCode为操作码，用于定位处理方法。
 * @project sino-image
 * @package cn.net.dorrifen.transport.server.controller
 * @file ISocketController.java
 */
public interface ISocketController {
	/**
	 * 
	 * @param operCode 操作码。
	 * @param xml xml报文。需要注意，如果报文和影像处理上采用分离的方案，需要注意将批次号包括在xml内。
	 * @param in 输入流
	 * @param out 输出流。
	 */
	String invokeNamedMethod(String operCode, String xml, InputStream in, OutputStream out)
			throws SinoImageException;
}
