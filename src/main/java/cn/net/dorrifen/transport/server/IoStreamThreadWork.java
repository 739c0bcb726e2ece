/*
 * Serves one client connection over blocking streams: it reads text lines, splits each into an
 * operation code, encryption marker, MD5 and body, verifies and optionally DES-decrypts the body,
 * passes it to the ISocketController bean and writes back a length-prefixed framed reply.
 * splitMessage stores the operation code, key and image class id on the MINA session, and
 * sendMessage reads them back to build the reply, so a request must be split before its success
 * reply is sent. The loop runs until a heartbeat, a disconnect notice or an error, and a finally
 * block then closes the session and streams.
 */
package cn.net.dorrifen.transport.server;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.ImgClsBean;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.transport.TransferConstant;
import cn.net.dorrifen.transport.security.encrypt.DESUtil;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.transport.server.controller.ISocketController;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XmlParseUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 基于Socket流模式下的通讯线程处理类
 */
public class IoStreamThreadWork implements Runnable {

	public static final int BUFFER_SIZE = 2048;
	private static Logger log = Logger.getLogger(IoStreamThreadWork.class);
	/** 加密秘钥 */
	private static final String KEY = "key";
	/** 操作代码 */
	private static final String OPER_CODE = "operCode";
	/** 影像类别标识 */
	private static final String ICLS_ID = "iclsId";

	private BufferedReader reader = null; // 字符输入流
	private PrintWriter writer = null; // 字符输出流
	private DataOutputStream dos = null; // 数据流
	private DataInputStream dis = null;
	private IoSession session; // 会话
	private boolean state = true;
	private ISocketController socketController; // 消息处理接口

	/**
	 * 基于Socket流模式下的通讯线程处理类构造器
	 * @param in
	 * @param os
	 * @param session
	 */
	public IoStreamThreadWork(InputStream in, OutputStream os, IoSession session) {
		try {
			// The UTF-8 reader and writer wrap the same streams as the data streams below; the
			// writer flushes on each println.
			reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
			writer = new PrintWriter(new OutputStreamWriter(os, "utf-8"), true);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("SINO-20203", e);
		}

		dos = new DataOutputStream(os);
		dis = new DataInputStream(in);

		this.session = session;

		socketController = SpringContextHelper
				.getBean(ISocketController.class);
	}

	@Override
	public synchronized void run() {
		long starbuilder = System.currentTimeMillis();
		handleMessage();
		long endbuilder = System.currentTimeMillis();
		log.debug("业务操作总耗时:【" + (endbuilder - starbuilder) + "】");
	}

	/**
	 * 消息处理接口<br>
	 */
	private void handleMessage() {
		try {
			while (state) {
				// 读取消息
				String msg = readMsg();

				log.debug("接收到的报文：【" + msg + "】");

				// A heartbeat is answered with the bare SUCCESS constant, with no length prefix or
				// MD5, and ends the connection.
				if (msg.equalsIgnoreCase(TransferConstant.HEARTBEAT)) {
					writer.println(TransferConstant.SUCCESS);

					state = false;
					return;
				} else if (msg.equalsIgnoreCase(TransferConstant.CONNECT_INTERRUPT)) {

					state = false;
					return;
				}

				/** 根据服务代码调用不同的方式 */
				String[] xml = splitMessage(msg);

				/** 较验代码 */
				if (xml[0].equalsIgnoreCase(TransferConstant.UPLOAD_FILE)) {
					// Upload requests get an "OK" acknowledgement before the controller is invoked
					// with the raw data streams.
					sendMessage("OK", true); // 发送接收成功标识
				}

				sendMessage(socketController.invokeNamedMethod(xml[0], xml[1],
						dis, dos), true);

			}
		} catch (SinoImageException e) {
			// Errors end the loop and are answered in the framed error format before the finally
			// block closes the connection.
			state = false;
			sendMessage(e.buildMessage(), false);

			log.error("传输失败：", e);

		} catch (RuntimeException e) {
			state = false;
			sendMessage(e.getMessage(), false);

			log.error("传输失败：", e);
		} finally {
			close();
		}
	}

	/**
	 * 接受消息流
	 * 
	 * @return
	 * @throws SinoImageException
	 */
	private String readMsg() throws SinoImageException {
		String str;
		try {
			str = reader.readLine();

			log.error("############ str is:" + str);
			// The pattern strips any CR and LF characters left in the line.
			return str.replaceAll("[\\n\\r]*", "");
		} catch (IOException e) {
			throw new SinoImageException("SINO-20202", e);
		}

	}

	/**
	 * 发送消息内容
	 * 
	 * @param msg
	 * @param sucess
	 */
	private void sendMessage(String msg, boolean sucess) {

		// 返回消息 消息类型＋影像类别标识(未加密为000000)＋消息体
		if (!StringUtils.hasText(msg)) {
			sendMessage("未知错误！", false);
			return;
		}

		// A success reply is status, operation code, image class id or the no-encryption marker,
		// MD5 and body joined by SEPARATOR; an error reply has no class id field.
		StringBuffer result = new StringBuffer(sucess ? TransferConstant.SUCCESS : TransferConstant.ERROR);
		// 添加操作代码
		result.append(TransferConstant.SEPARATOR).append(session.getAttribute(OPER_CODE))
				.append(TransferConstant.SEPARATOR);
		String resultStr;
		// 用于日志中隐去秘钥
		String secretKey = null;

		if (!sucess) {

			resultStr = this.getErrorXml(msg).replaceAll("[\\n\\r]*", "");
			result.append(MD5Utils.getMD5String(resultStr)).append(TransferConstant.SEPARATOR)
					.append(resultStr);
		} else {
			Object encryption = session.getAttribute(KEY);

			String formatXml = msg.replaceAll("[\\n\\r]*", "");

			if (encryption != null
					&& !((String) encryption).equalsIgnoreCase(TransferConstant.NO_ENCRYPTION)) { // 加密

				// 字典配置的对照秘钥
				String key = (String) encryption;
				secretKey = key;

				// With a key the body is DES-encrypted and the MD5 is taken over the ciphertext;
				// the reply names the image class id, never the key.
				String text = new DESUtil(key).encryptStr(formatXml);

				result.append(session.getAttribute(ICLS_ID)).append(TransferConstant.SEPARATOR)
						.append(MD5Utils.getMD5String(text)).append(TransferConstant.SEPARATOR)
						.append(text);

			} else { // 未加密

				String md5 = MD5Utils.getMD5String(formatXml);

				result.append(TransferConstant.NO_ENCRYPTION).append(TransferConstant.SEPARATOR).append(md5)
						.append(TransferConstant.SEPARATOR).append(formatXml);

				log.debug("未加密报文内容为【" + formatXml + "】md5=【" + md5 + "】");
			}
		}

		// 拼接报文 

		resultStr = result.toString()
				.replaceAll("[\\n\\r]*", "");

		// The prefix counts characters of the framed text, not bytes, and is left-padded with
		// zeros to eight digits: a 123-character reply becomes "00000123" followed by the text;
		// lengths of eight digits or more are written unpadded.
		int len = resultStr.length();
		String lenStr = String.valueOf(len);

		// 补零
		if (lenStr.length() < 8) {
			int count = 8 - lenStr.length();
			for (int i = 0; i < count; i++) {
				lenStr = "0" + lenStr;
			}
		}

		resultStr = lenStr + resultStr;

		log.debug("返回报文为：【" + (StringUtils.hasText(secretKey) ? resultStr.replace(secretKey, "******") : resultStr) + "】");

		writer.println(resultStr);

	}

	/**
	 * 解析报文，按分隔符"<::>"拆分为操作代码和正文
	 * 
	 * @param msg
	 *            输入消息
	 * @return 操作代码与正文组成的数组
	 * @throws SinoImageException
	 */
	private String[] splitMessage(String msg) throws SinoImageException {

		List<String> resolvedMsg = new ArrayList<String>();

		if (!StringUtils.hasText(msg))
			throw new SinoImageException("SINO-20204");

		// split takes a regular expression; fields beyond the fourth are ignored and fewer than
		// four are rejected with SINO-20204.
		String[] splitMsg = msg.split(TransferConstant.SEPARATOR);

		if (splitMsg.length < 4)
			throw new SinoImageException("SINO-20204");

		// XML根据消息头部信息获取操作码
		String operCode = splitMsg[0];

		resolvedMsg.add(operCode); // 0操作代码

		// Stored before verification so that even an error reply carries the operation code.
		session.setAttribute(OPER_CODE, operCode);

		String encryption = splitMsg[1]; // 1 影像类别标识
		String md5 = splitMsg[2]; // 2 MD5较验值
		// 3 正文内容
		String xml = splitMsg[3];
		xml.trim();
		xml.replace("\r\n", "");

		// The MD5 is checked against the body as received, before any decryption.
		if (!StringUtils.hasText(md5) || !StringUtils.hasText(xml)
				|| !MD5Utils.checkStringMD5(xml, md5))
			throw new SinoImageException("SINO-20206");

		// 是否需要解密
		if (StringUtils.hasText(encryption)
				&& !encryption.equalsIgnoreCase(TransferConstant.NO_ENCRYPTION)) {

			ImgClsBean clsBean = StaticConfigParameter
					.getImgClsByID(encryption);

			if (clsBean == null)
				throw new SinoImageException("SINO-20205", encryption);

			// The DES key comes from the image class configuration under ICLSKEY; without one the
			// body passes through as is and replies go out unencrypted.
			String key = clsBean.getPropertyByKey("ICLSKEY");

			if (StringUtils.hasText(key)) {

				resolvedMsg.add(new DESUtil(key).decryptStr(xml));

				// 存储秘钥至session会话，应答中以影像类别标识代替秘钥
				session.setAttribute(KEY, key);
				session.setAttribute(ICLS_ID, encryption);
			} else {
				resolvedMsg.add(xml);

				// 未配置秘钥，密钥设为000000
				session.setAttribute(KEY, TransferConstant.NO_ENCRYPTION);
			}

		} else {
			resolvedMsg.add(xml);
			session.setAttribute(KEY, TransferConstant.NO_ENCRYPTION);
		}

		// The list always holds exactly two elements: operation code and body.
		return resolvedMsg.toArray(new String[2]);
	}

	/**
	 * 关闭Session
	 * 
	 * @return
	 */
	private boolean close() {
		log.debug("连接{" + session + "}正在关闭......");

		// close(true) closes the session immediately instead of waiting for pending writes.
		if (session.isConnected()) {
			session.close(true); // 关闭
		}

		try {
			reader.close();
			writer.close();
			dos.close();
			dis.close();
		} catch (IOException e) {
			log.error("关闭文件流异常：", e);
			e.printStackTrace();
		}

		return !session.isConnected();
	}

	/**
	 * 返回错误异常消息
	 * 
	 * @param ex
	 * @return
	 */
	private String getErrorXml(String ex) {
		// Builds a root element holding the message and the current date, substituting a default
		// text when the message is empty.
		Document errorXml = XmlParseUtil.createDocument();
		Element root = errorXml.addElement("root");
		if (!StringUtils.hasText(ex))
			ex = "未知错误!";

		root.addElement("exception").addText(ex);
		root.addElement("date").addText(new Date().toString());

		return errorXml.asXML();
	}

}
