/*
 * Hands each connection passed to processStreamIo to a shared static thread pool, wrapped in its
 * own IoStreamThreadWork that reads and answers that connection's messages.
 */
package cn.net.dorrifen.transport.server;

import cn.net.dorrifen.transport.core.SinoImageIOHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户服务端连接句柄实现
 */
public class MinaServerHandler extends SinoImageIOHandler {

	private static Logger _log = LoggerFactory.getLogger(MinaServerHandler.class);
	private static int socketMaxThreadPool = 300;

	/**
	 * Threads grow past the 60 core ones only after 100 tasks are queued; with 300 threads busy
	 * and the queue full, AbortPolicy makes execute throw RejectedExecutionException.
	 */
	private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(60, socketMaxThreadPool, 10,
			TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(100), new ThreadPoolExecutor.AbortPolicy());

	/**
	 * 把接收的请求委派给线程处理 <br>
	 * 
	 */
	@Override
	protected void processStreamIo(IoSession session, InputStream in,
			OutputStream out) {
		_log.debug("正在委派线程处理连接：session-{}" ,session.getId());
		
		threadPool.execute(new IoStreamThreadWork(in,out,session));
	}

}
