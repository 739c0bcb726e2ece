/*
 * Answers requests to /server with the local IP and socket port from StaticConfigParameter, joined
 * by TransferConstant.SEPARATOR, as UTF-8 plain text.
 */
package cn.net.dorrifen.transport.server.http;

import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.transport.TransferConstant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SocketServerController {
	@RequestMapping(value = "/server", produces = "text/plain;charset=utf-8")
	@ResponseBody
	public String download(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Both values are static fields read on each call, so the reply reflects whatever they
		// hold when the request arrives.
		return StaticConfigParameter.localIP+TransferConstant.SEPARATOR+StaticConfigParameter.socketPort;
	}

}
