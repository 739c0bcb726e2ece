/*
 * Client for an image server. The constructor opens a MINA socket session, trying up to three
 * times, and wraps the session's input and output streams in a UTF-8 line reader and writer plus
 * raw data streams, all held as fields. sendMessage joins the operation code, client id or key, an
 * MD5 of the body and the body (DES-encrypted when a key other than the no-encryption value is
 * given) into one line, writes it and gets the reply through read. read strips an 8-character
 * prefix, checks the MD5 and the result code, and returns the XML field. sendFile sends an upload
 * message, needs "OK" back, then streams raw file bytes on the same output and reads one more
 * reply. Every call shares one session and one stream pair, so each request must finish reading
 * its reply before the next write; the two static methods use HTTP instead and need no connection.
 */
package cn.net.dorrifen.transport.client;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.transport.TransferConstant;
import cn.net.dorrifen.transport.security.encrypt.DESUtil;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.util.AssertUtil;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XmlParseUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.dom4j.Document;
import org.dom4j.DocumentException;

public class TransportClient{
	
	private static Logger _log = Logger.getLogger(TransportClient.class);
	
	private static TransportClient client;
	
	/*客户端超时时间，单位：秒*/
	private static final int idleSeconds = 100;
	
	private IoConnector connector;
    
	private IoSession session;
    
    private ConnectFuture future;
    
    // 发送文本消息读取流
 	private BufferedReader reader = null;
 	
 	// 发送文本消息
 	private PrintWriter writer = null;
 	
 	// 发送图像文件到服务端
 	private DataOutputStream dos = null;
 	
 	// 接收服务端数据
 	private DataInputStream dis = null;
 	
	/**
	 * 初始化Mina连接
	 * 
	 * @throws SinoImageException
	 */
	public TransportClient(String ip, int port) throws SinoImageException {
		// Each instance owns its own connector, so close must dispose it or its I/O threads stay
		// alive.
		connector = new NioSocketConnector();
		// 设置空闲时间
        connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleSeconds);
        
		// 设置连接超时时间,单位ms
        connector.setConnectTimeoutMillis(10 * 1000l);
        
        SocketSessionConfig cfg = (SocketSessionConfig) connector.getSessionConfig();
		// Read operations are switched on so the session can be read in a blocking way; the
		// constructor then takes its blocking streams from the session attributes.
		cfg.setUseReadOperation(true);
		cfg.setWriterIdleTime(idleSeconds);
		cfg.setReaderIdleTime(idleSeconds);
		// 设置客户端处理器
        connector.setHandler(new MinaClientHandler());
        
        int i = 0;
        
        _log.info("Mina客户端连接管理器启动！");
        
        long startTime = System.currentTimeMillis();
        // The counter is raised inside the log call, so attempts are logged as 0, 1 and 2. A
        // RuntimeException from connect is only logged, and the loop moves on to the checks below.
        while (i < 3) {
            _log.debug(new StringBuilder("正在第【").append(i++).append("】次尝试连接.....").toString());
            
            try {
				future = connector.connect(new InetSocketAddress(ip, port)).awaitUninterruptibly();
			} catch (RuntimeException exp) {
				_log.error(new StringBuilder("获取连接对象过程中发生异常，原因：【").append(exp.getMessage()).append("】").toString());
			}
			
            // awaitUninterruptibly has already waited for the outcome, so a future that is not
            // done is skipped and the next attempt starts.
            if(!future.isDone()) {
            	continue;
            }
            
            // A refused or timed-out connection only leads to the next loop pass; the connector is
            // disposed after the loop once all three attempts have failed.
            if (!future.isConnected()) {
            	// 连接器留待下次尝试，3次均失败后释放
            	_log.debug(new StringBuilder("ConnectFuture连接失败【").append(connector).append("】").toString());
            } else {
            	/*
            	 * 创建Session,通过Session发送Message
            	 */
            	try {
					session = future.getSession();
				} catch (Error er) {
					_log.error(new StringBuilder("获取连接Session过程中发生错误，原因：【").append(er.getMessage()).append("】,释放资源【").append(connector).append("】").toString());
					connector.dispose();
				} catch (RuntimeException rte) {
					_log.error(new StringBuilder("获取连接Session过程中发生异常，原因：【").append(rte.getMessage()).append("】,释放资源【").append(connector).append("】").toString());
					connector.dispose();
				}
            	
            	// session stays null if getSession failed, which sends the loop to its next
            	// attempt.
            	if(session == null) {
            		_log.error(new StringBuilder("获取Session失败,Session is：【").append(session).append("】,释放资源【").append(connector).append("】").toString());
            		connector.dispose();
            		continue;
            	}
            	
            	// Both attribute values come from the session under the handler's keys. Every
            	// reader and writer built below wraps this same pair, so text lines and raw file
            	// bytes go through one channel in the order they are written.
            	InputStream in = (InputStream) session.getAttribute(MinaClientHandler.KEY_IN);
        		OutputStream out = (OutputStream) session.getAttribute(MinaClientHandler.KEY_OUT);
            	
        		try {
        			reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        			// Auto-flush is on, so each println in write reaches the socket at once
        			// without an explicit flush.
        			writer = new PrintWriter(new OutputStreamWriter(out, "utf-8"), true);
        		} catch (UnsupportedEncodingException e) {
        			throw new SinoImageException("SINO-20100", e);
        		}
        		
        		dos = new DataOutputStream(out);
        		dis = new DataInputStream(in);
            	
        		_log.info(new StringBuilder("客户端启动成功！,已存在的连接数为【").append(connector.getManagedSessionCount()).append("】").toString());
        		
        		_log.debug(new StringBuilder("客户端启动用时【").append(System.currentTimeMillis() - startTime).append("】ms").toString());
        		break;
            }
        }// end while
        
        // A null session after the loop means none of the three attempts produced a usable
        // session, so the constructor fails rather than leaving the stream fields null.
        if(session == null){
        	connector.dispose();// 释放资源
        	throw new SinoImageException("SINO-20100", "尝试连接3次，最终未能成功");
        }
	}
	
	/**
	 * 发送文本类消息
	 * 
	 * @param operCode
	 *            交易类型,必须
	 * @param iclsId
	 *            客户端编号, 非必须
	 * @param key
	 *            密钥，如：000000, 非必须
	 * @param xmlBody
	 *            消息内容，xml体
	 * @return
	 */
	public String sendMessage(String operCode, String iclsId, String key, String xmlBody) throws SinoImageException{
		// Both the operation code and the body are required; the id and the key may be empty.
		if(!StringUtils.hasText(operCode) || !StringUtils.hasText(xmlBody)){
			throw new SinoImageException("SINO-20101");
		}
		
		DESUtil desUtil = null;
		
		// 内容明文
		StringBuffer sb = new StringBuffer(operCode).append(TransferConstant.SEPARATOR);
		// Line breaks are removed because the server reads one message per line; a newline inside
		// the body would split the message.
		xmlBody = xmlBody.replaceAll("[\\n\\r]*", "");// 去除换行符
		
		// 报文需加密
		if(StringUtils.hasText(key) && !key.equals(TransferConstant.NO_ENCRYPTION)){
			// 加密处理
			long encryptStart = System.currentTimeMillis();
			desUtil = new DESUtil(key);
			xmlBody = desUtil.encryptStr(xmlBody);
			_log.debug(new StringBuilder(String.valueOf(xmlBody)).append(" 加密处理用时【").append(System.currentTimeMillis() - encryptStart).append("】ms").toString());
			// With encryption the second field carries the client id; otherwise it carries the key
			// value itself, and a null key would be written as the text "null".
			sb.append(iclsId).append(TransferConstant.SEPARATOR);
		}
		else{
			sb.append(key).append(TransferConstant.SEPARATOR);
		}
		
		// The MD5 is taken over the body as it is sent, which is the ciphertext when a key is
		// used, so the server can check it before decrypting.
		String md5 = MD5Utils.getMD5String(xmlBody);
		// With operation code A, the no-encryption key K and body <x/>, the line is A, K, the MD5
		// of <x/> and <x/>, joined by the separator.
		sb.append(md5).append(TransferConstant.SEPARATOR).append(xmlBody);
		_log.debug(new StringBuilder("发送的xml=【").append(xmlBody).append("】md5=【").append(md5).append("】").toString());
		
		// 发送报文
		write(sb.toString());

		String msg = read();

		// 当接受到的xml需要解密
		if (!msg.equals("OK") && StringUtils.hasText(key) && !key.equals(TransferConstant.NO_ENCRYPTION)) {
			long dencryptStart = System.currentTimeMillis();
			// desUtil is non-null here because this condition is the same key test that created it
			// above; the plain "OK" reply is never decrypted.
			msg = desUtil.decryptStr(msg);
			_log.debug(new StringBuilder("【").append(msg).append("】解密处理用时【").append(System.currentTimeMillis() - dencryptStart).append("】ms").toString());
		}
		_log.info(new StringBuilder("服务端返回的消息为：【").append(msg).append("】").toString());
		return msg;
	}
	
	/**
	 * 向影像服务器发送文件
	 * 
	 * @param iclsId
	 *            客户端编号
	 * @param xml
	 *            发送影像新增消息
	 * 
	 * @param key
	 *            密钥
	 * @param image
	 *            影像文件
	 * @return 服务端返回的结果，DES密钥不为000000的情况下响应报文按密钥进行解密。
	 */
	public String sendFile(String iclsId, String xml, String key, File image) throws SinoImageException {
		// 1.先发送一条告诉服务端要传输文件的消息
		String rs = this.sendMessage(TransferConstant.UPLOAD_FILE, iclsId, key, xml);
		_log.debug(new StringBuilder("返回的报文【").append(rs).append("】").toString());
		
		// The server must accept the upload message with "OK" before any file bytes are written,
		// because the raw bytes follow directly on the same stream.
		if(!"OK".equals(rs)){
			throw new SinoImageException("SINO-20102", xml);
		}
		
		// 文件总大小
		long fileSize = image.length();

		_log.debug(new StringBuilder("上传文件大小为【").append(fileSize).append("】字节").toString());

		FileInputStream fileStream = null;
		DESUtil desUtil = null;

		try {
			fileStream = new FileInputStream(image);

			// 定义每次传送文件的buffersize
			int transbuffersize = 65535;
			// No length header is written; the file bytes go straight onto the stream.
			byte[] buff = new byte[transbuffersize];
			// 转化的大小
			int n = 0;
			// 上传进度Flag
			long count = 0;
			// 文件上传后大小
			long size = 0;
			while (-1 != (n = fileStream.read(buff))) {
				dos.write(buff, 0, n);
				size += n;
				count++;
				// Progress is logged once count reaches 1024 reads; with full 65535-byte reads
				// that is about every 67,107,840 bytes. An empty file makes the first read return
				// -1, so the percentage division never runs with a zero size.
				if (count * 10240l >= 10485760l) {
					_log.debug(new StringBuilder("已上传【").append(size * 100l / fileSize).append("】%").toString());
					count = 0;
				}
			}
			// 读取服务器返回的结果
			String result = read();
			// 对传送的服务器返回xml消息进行解密
			if (StringUtils.hasText(key) && !key.equals(TransferConstant.NO_ENCRYPTION)) {
				// 解密处理
				desUtil = new DESUtil(key);
				long dencryptStart = System.currentTimeMillis();
				// Unlike sendMessage, the upload result is decrypted whenever a key other than the
				// no-encryption value is given, with no exception for "OK".
				result = desUtil.decryptStr(result);
				_log.debug(new StringBuilder("【").append(result).append("】解密处理用时【").append(System.currentTimeMillis() - dencryptStart).append("】ms").toString());
			}
			_log.debug(new StringBuilder("影像【").append(image.getPath()).append("】上传的结果为【").append(result).append("】").toString());
			return result;
		} catch (IOException e) {
			throw new SinoImageException("SINO-20102", e);
        } finally {
        	try {
        		if (fileStream != null) {
        			fileStream.close();
        		}
				// The flush sits in finally so buffered output is pushed to the socket even when
				// the upload fails.
				dos.flush();
			} catch (IOException e) {
				throw new SinoImageException("SINO-20103", e);
			}
		}
	}

	/**
	 * 连接是否仍然打开
	 */
	public boolean isConnected() {
		// session is non-null once the constructor has returned.
		return session.isConnected();
	}

	/**
	 *关闭连接
	 */
	public void close() {
		// The interrupt line is sent only while the session is still open; the session is then
		// closed at once with close(true) and the wrapping streams are closed.
		if (session.isConnected()) {
			write(TransferConstant.CONNECT_INTERRUPT);
			session.close(true).awaitUninterruptibly();
			try {
				reader.close();
				writer.close();
				dos.close();
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			client = null;
		}
		// The connector is disposed even when the session was already disconnected, which releases
		// its threads in every case.
		connector.dispose();
	}
	
	/**
	 * 写入消息
	 * 
	 * @param msg
	 */
	private void write(String msg) {
		// Removing CR and LF keeps each message to exactly one protocol line, matching the
		// line-based read on the other side.
		String message = msg.replaceAll("[\\n\\r]*", "");
		_log.debug(new StringBuilder("发送报文【").append(message).append("】").toString());
		writer.println(message);
	}
	
	/**
	 * 读取消息
	 * 
	 * @return
	 * @throws SinoImageException 
	 */
	public String read() throws SinoImageException {
		try {
			// readLine blocks until the server sends a full line; at end of stream it returns
			// null, which fails the hasText check below.
			String serverMsg = reader.readLine();
			
			AssertUtil.hasText(serverMsg, "服务端返回的报文为空！");
			
			serverMsg = serverMsg.replaceAll("[\\n\\r]*", "");
			
			_log.debug(new StringBuilder("接收到的报文：【").append(serverMsg).append("】").toString());

			int serverMsgLen = serverMsg.length();
			// 截取8位以外的字符串
			serverMsg = serverMsg.substring(8, serverMsgLen);
			String[] split = serverMsg.split(TransferConstant.SEPARATOR);
			// At least four fields are needed: the result is first, the operation code second, and
			// the MD5 and XML are the last two, so any fields in between are ignored.
			AssertUtil.isTrue(split.length > 3, "服务端返回的报文不完整!");
			
			String result = split[0];
			String operCode = split[1];
			String md5 = split[split.length - 2];
			String xml = split[split.length - 1];
			
			AssertUtil.hasText(xml, "消息体为空!");
			
			_log.debug(new StringBuilder("result=【").append(result).append("】").toString());
			_log.debug(new StringBuilder("md5=【").append(md5).append("】").toString());
			_log.debug(new StringBuilder("xml=【").append(xml).append("】").toString());
			_log.debug(new StringBuilder("operCode=【").append(operCode).append("】").toString());
			
			// The MD5 is checked before the result code, so a failure message is only reported
			// from a body whose checksum matched.
			AssertUtil.isTrue(MD5Utils.checkStringMD5(xml, md5), "消息体MD5码校验失败!");
			if (!result.equals(TransferConstant.SUCCESS)) {
				// On a non-success result the body is parsed as XML, and the text of the root's
				// "exception" child becomes the error detail.
				Document doc = XmlParseUtil.string2Document(xml);
				// 请求的交易出现异常时，抛出异常
				throw new SinoImageException("SINO-20104", new StringBuilder(String.valueOf(operCode)).append("交易失败:")
						.append(doc.getRootElement().elementText("exception")).toString());
			}
			
			return xml;
		} catch (IOException e) {
			throw new SinoImageException("101005", e);
		} catch (IllegalArgumentException e) {
			throw new SinoImageException("101005", e);
		} catch (DocumentException e) {
			throw new SinoImageException("101006", e);
		}
	}
	
	/**
	 * 下载影像到本地
	 * 
	 * @param URL
	 *            服务器上的文件路径与文件名称，如 'http://203.0.113.10:8440/sinoimage/image?action=download&path=2011/01/15/2_EFEC72AAD55FA53FAED6D74F2E4A0050.jpg'
	 * @param localPath
	 *            本地文件路径信息(需包含文件名)
	 * @param small
	 *            是否下载小图
	 * @exception SinoImageException
	 *                参数为空、下载失败或关闭文件失败时抛出异常
	 */
	public static void downloadFile(String URL, String localPath, String small) throws SinoImageException {
		if (!StringUtils.hasText(URL) || !StringUtils.hasText(localPath)) {
			throw new SinoImageException("SINO-20101");
		}

		OutputStream out = null;
		HttpPost httpost = null;

		try {
			// 取得请求的url（'?'之前的部分）
			httpost = new HttpPost(URL.substring(0, URL.indexOf("?")));
			MultipartEntity mueny = new MultipartEntity();
			// The path part keeps the leading "?", so for the example above it is "?action=a".
			mueny.addPart("path", new StringBody(URL.substring(URL.indexOf("?"))));
			if(StringUtils.hasText(small)){
				mueny.addPart("small", new StringBody(small));
			}
			
			httpost.setEntity(mueny);

			DefaultHttpClient httpclient = new DefaultHttpClient();

			// 发送HTTP POST请求
			HttpResponse response = httpclient.execute(httpost);
			// This exception is raised inside the try, so the catch below wraps it again and
			// passes only its cause.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new SinoImageException("SINO-20105", response.getStatusLine().toString());
			}

			// The local file is created or overwritten only after a 200 status, so a failed
			// request leaves no new file.
			out = new FileOutputStream(localPath);
			response.getEntity().writeTo(out);
			out.flush();
		} catch (Exception e) {
			throw new SinoImageException("SINO-20105", e.getCause());
        } finally {
			if(httpost != null){
				// abort releases the HTTP connection on success and on failure alike.
				httpost.abort();
	        }
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				throw new SinoImageException("SINO-20103", e.getCause());
			}
		}
	}
	
	/**
	 * 获取Socket服务端
	 * 
	 * @param ip 服务端IP
	 * @param httpPort 服务端HTTP端口
	 * @return 
	 * @throws SinoImageException
	 */
	public static Map<String, String> getSocketServer(String ip, String httpPort) throws SinoImageException{
		Map<String, String> serviceAddr = new HashMap<String, String>();
		// The lookup address is built from the given IP and HTTP port with a fixed path.
		StringBuffer serverUrl = new StringBuffer().append("http://").append(ip).append(":").append(httpPort).append("/sinoimage-cache/server");
		
		HttpPost httpost = new HttpPost(serverUrl.toString());
		try {
			HttpResponse response = new DefaultHttpClient().execute(httpost);
			
			if (200 != response.getStatusLine().getStatusCode()) {
				throw new SinoImageException("SINO-20107");
			}
			
			HttpEntity entity = response.getEntity();
			
			String getMsg = EntityUtils.toString(entity);
			
			// The reply body is split by the separator; the first field is taken as the socket
			// server IP and the second as its port, and any further fields are ignored.
			String[] msg = getMsg.split(TransferConstant.SEPARATOR);
			
			if(msg.length < 2){
				throw new SinoImageException("SINO-20106", getMsg);
			}
			
			serviceAddr.put("SERVICE_IP", msg[0]);
			serviceAddr.put("SERVICE_PORT", msg[1]);
			
		} catch (NullPointerException e) {
			throw new SinoImageException("SINO-20108", e);
		} catch (ClientProtocolException e) {
			throw new SinoImageException("SINO-20109", e);
		} catch (IOException e) {
			throw new SinoImageException("SINO-20110", e);
		} finally {
			if (httpost != null) {
				// The request is aborted on every path to release its connection.
				httpost.abort();
			}
		}
		
		return serviceAddr;
	}
	
}
