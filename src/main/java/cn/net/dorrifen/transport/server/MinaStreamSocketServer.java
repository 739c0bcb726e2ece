/*
 * Starts the stream-mode socket server: a NIO acceptor with six I/O processors and a 10-second
 * idle time in both directions, handled by MinaServerHandler and bound to the port from the loaded
 * configuration.
 */
package cn.net.dorrifen.transport.server;

import cn.net.dorrifen.init.config.LoadSinoConfig;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于mina的流模式socket服务端
 * 
 */
public class MinaStreamSocketServer {
	private static Logger logger = LoggerFactory.getLogger(MinaStreamSocketServer.class);
	
	private static int PORT = 3005; // 服务端口

	public static void main(String[] args) {

		
		// IoAcceptor 对客户端发来的请求进行监听 processor
		IoAcceptor acceptor = null;  
		try {
			// 创建一个非阻塞的server端Socket ，用NIO
			acceptor = new NioSocketAcceptor(6);
			// 设置读写都空闲的时间为10秒
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);

			acceptor.setHandler(new MinaServerHandler());
			
			// The configured port replaces the default before binding; a non-numeric value throws
			// NumberFormatException, which is logged and leaves the server unbound.
			PORT = Integer
			.valueOf(LoadSinoConfig.getConfigBean().getSocketPort());
			
			acceptor.bind(new InetSocketAddress(PORT));
		} catch (Exception e) {
			logger.error("服务端启动异常....",e);
			e.printStackTrace();
		}
	}

}
