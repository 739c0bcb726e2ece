/*
 * MINA client session handler that inherits SinoImageIOHandler and overrides the stream hook with
 * an empty body.
 */
package cn.net.dorrifen.transport.client;

import cn.net.dorrifen.transport.core.SinoImageIOHandler;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;


public class MinaClientHandler extends SinoImageIOHandler {


	@Override
	protected void processStreamIo(IoSession session, InputStream in,
			OutputStream out) {
		
	}

}
