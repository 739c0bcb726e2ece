/*
 * Turns a Mina session into a blocking InputStream and OutputStream pair. Opening a session
 * creates both, stores them as session attributes and passes them to the subclass's
 * processStreamIo. Incoming buffers are appended to the input stream, where a reading thread waits
 * for them. Closing the session or an error ends that stream, so a blocked reader wakes with end
 * of stream or the stored error.
 */
package cn.net.dorrifen.transport.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流模式的 Mina 连接句柄：会话打开时绑定输入流(会话收到的数据)与输出流(写往会话)，
 * 以会话属性 KEY_IN/KEY_OUT 保存，再交由 processStreamIo 处理；会话关闭或出错时关闭两个流
 */
public abstract class SinoImageIOHandler extends IoHandlerAdapter {

	private static Logger log = LoggerFactory.getLogger(SinoImageIOHandler.class);

	/**
	 * Attribute keys built from the class name, so they do not clash with other session
	 * attributes.
	 */
	public static final String KEY_IN = SinoImageIOHandler.class.getName() + ".in";

	public static final String KEY_OUT = SinoImageIOHandler.class.getName() + ".out";

	/**
	 * 处理一个连接的输入输出流；不得阻塞 Mina 的 I/O 线程
	 */
	protected abstract void processStreamIo(IoSession session, InputStream in, OutputStream out);

	@Override
	public void sessionOpened(IoSession session) {
		// The attributes are set before processStreamIo runs, so messageReceived can find the
		// input stream as soon as data arrives.
		SessionInputStream in = new SessionInputStream();
		SessionOutputStream out = new SessionOutputStream(session);
		session.setAttribute(KEY_IN, in);
		session.setAttribute(KEY_OUT, out);
		processStreamIo(session, in, out);
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		SessionInputStream in = (SessionInputStream) session.getAttribute(KEY_IN);
		// Messages that arrive when no input stream is attached are dropped.
		if (in != null) {
			in.write((IoBuffer) message);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		SessionInputStream in = (SessionInputStream) session.getAttribute(KEY_IN);
		if (in != null) {
			// Only the input side is closed: a reader first drains what is buffered and then gets
			// -1.
			in.close();
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		// Only read-idle closes the session; write-idle and both-idle are ignored.
		if (status == IdleStatus.READER_IDLE) {
			log.warn("连接读取超时，关闭会话：session-{}", session.getId());
			session.closeNow();
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		log.error("连接异常，关闭会话：session-" + session.getId(), cause);
		SessionInputStream in = (SessionInputStream) session.getAttribute(KEY_IN);
		if (in != null) {
			// The error is stored before the session closes, so a waiting reader gets it as an
			// IOException once the buffer is empty, instead of a plain end of stream.
			in.fail(cause);
		}
		session.closeNow();
	}

	/**
	 * 会话收到的数据；读取时返回已到达的数据，不等缓冲区填满
	 */
	static class SessionInputStream extends InputStream {

		/**
		 * Held in read mode between calls: position marks the next unread byte and limit the end
		 * of the data. Auto-expand lets writes grow past the initial 16384 bytes.
		 */
		private final IoBuffer buffer = IoBuffer.allocate(16384).setAutoExpand(true).flip();

		private boolean closed;

		private IOException failure;

		synchronized void write(IoBuffer data) {
			// Compact moves unread bytes to the front and switches to write mode, put appends the
			// new data, flip returns to read mode, and notifyAll wakes any reader blocked in
			// waitForData.
			buffer.compact();
			buffer.put(data);
			buffer.flip();
			notifyAll();
		}

		synchronized void fail(Throwable cause) {
			// Non-IOException causes are wrapped, so readers always receive an IOException.
			failure = cause instanceof IOException ? (IOException) cause : new IOException(cause);
			close();
		}

		private boolean waitForData() throws IOException {
			// Called only from synchronized read methods, so wait releases this lock while a
			// writer adds data or close runs.
			while (!buffer.hasRemaining() && !closed) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException("读取被中断", e);
				}
			}
			// Buffered data is still handed out after a failure; the error is thrown only once
			// nothing is left to read.
			if (!buffer.hasRemaining() && failure != null) {
				throw failure;
			}
			// False here means the stream was closed cleanly with nothing left, which the read
			// methods turn into -1.
			return buffer.hasRemaining();
		}

		@Override
		public synchronized int read() throws IOException {
			// Masking with 0xff maps the signed byte to 0..255, keeping -1 free to mean end of
			// stream.
			return waitForData() ? buffer.get() & 0xff : -1;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			// A zero-length request returns at once without waiting, as InputStream requires.
			if (len == 0) {
				return 0;
			}
			if (!waitForData()) {
				return -1;
			}
			// Returns whatever is buffered up to len, without waiting to fill the array: with 10
			// bytes buffered and len 4096, it returns 10.
			int n = Math.min(len, buffer.remaining());
			buffer.get(b, off, n);
			return n;
		}

		@Override
		public synchronized int available() {
			return buffer.remaining();
		}

		@Override
		public synchronized void close() {
			// Sets the flag and wakes blocked readers; data already buffered can still be read.
			closed = true;
			notifyAll();
		}
	}

	/**
	 * 写往会话的数据；flush 等待已写数据发出
	 */
	static class SessionOutputStream extends OutputStream {

		private final IoSession session;

		/**
		 * Only the most recent write is tracked; flush waits on that write alone.
		 */
		private WriteFuture lastWrite;

		SessionOutputStream(IoSession session) {
			this.session = session;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			// Fails fast once the session is no longer connected rather than queuing data that
			// cannot be sent.
			if (!session.isConnected()) {
				throw new IOException("连接已关闭");
			}
			// Mina sends asynchronously after this call returns, so the bytes are copied in case
			// the caller reuses its array.
			byte[] copy = new byte[len];
			System.arraycopy(b, off, copy, 0, len);
			lastWrite = session.write(IoBuffer.wrap(copy));
		}

		@Override
		public synchronized void flush() throws IOException {
			if (lastWrite != null) {
				// Blocks without responding to interruption until the last queued write completes
				// or fails.
				lastWrite.awaitUninterruptibly();
				if (!lastWrite.isWritten()) {
					throw new IOException("数据发送失败", lastWrite.getException());
				}
			}
		}

		@Override
		public void close() throws IOException {
			// Closing only flushes; the session itself stays open.
			flush();
		}
	}
}
