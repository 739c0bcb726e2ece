/*
 * Streams a file to the client as an attachment after checking a signed, expiring link. The path
 * parameter is decoded and split on '&' into five fields. The first four must match the signature
 * in the fifth, and the expiry field is then checked. Bytes come from FileNetStorage by batch
 * number when the src value is "1", and otherwise from the local file system. For the thumbnail
 * type, a "-thumbnail" sibling file may be served or generated. Each rejection sets a response
 * header and returns null with no body.
 */
package cn.net.dorrifen.transport.server.http;

import cn.net.dorrifen.storage.integration.FileNetStorage;
import cn.net.dorrifen.util.DownloadSafetyUtil;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.ThumbnailatorUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DownloadFileController {
	
	private Logger log = Logger.getLogger(DownloadFileController.class);

	@RequestMapping(value = "/download", method = RequestMethod.GET)
	public ModelAndView download(@RequestParam("path") String path,
			@RequestParam("type") String type, 
				HttpServletRequest request, HttpServletResponse response) throws Exception {
		path = DownloadSafetyUtil.decodeStr(path);
		String[] params = path.split("&");
		// The signature covers everything before the last '&', so for "a&b&c&d&sign=X" the text
		// "a&b&c&d" must sign to X. A different field count or a mismatch stops the request here,
		// before any field is parsed.
		if(params.length != 5 || !params[4].equals("sign=" + DownloadSafetyUtil.sign(path.substring(0, path.lastIndexOf("&"))))){
			response.setHeader("Exp-Msg","url异常，参数错误。");
			return null;
		}
		// Fields are positional: file path, expiry, src flag, batch number, signature. Only the
		// first is used whole; the others keep the text after their last '=', so "src=1" yields
		// "1".
		String file = params[0];
		String exp = params[1];
		String src = params[2];
		String batchNoStr = params[3];
		String expire = exp.substring(exp.lastIndexOf("=")+1);
		String fromEcm = src.substring(src.lastIndexOf("=")+1);
		String batchNo = batchNoStr.substring(batchNoStr.lastIndexOf("=")+1);
		
		log.debug("+++++++++++get download msg [path="+path+"type="+type);
		if(DownloadSafetyUtil.isURLExpire(expire)){
			response.setHeader("Error-Msg","请求链接已超时。");
			return null;
		}
		
		BufferedInputStream bis = null;
		String fileName = null;
		long fileLength = 0;
		
		BufferedOutputStream bos = null;
		// Storage content arrives as a whole byte array, so its length for Content-Length is known
		// before streaming; the name is the last segment of the file field split on
		// File.separator.
		if(fromEcm.equals("1")){
			FileNetStorage filenet = new FileNetStorage();
			fileName = file.substring(file.lastIndexOf(File.separator)+1);
			byte[] bytes = filenet.downLoadImg(batchNo,fileName);
			fileLength = bytes.length;
			bis = new BufferedInputStream(new ByteArrayInputStream(bytes));			
		}else{
			// The reassignment comes after the generation call, so if generation throws, file
			// keeps its original path and the original image is served instead.
			if (type.equals(MsgConstant.IMGTYPE_THUMBNAIL)) {
				try {
					String thumbFileName = file + "-thumbnail";
					File imageFile = new File(thumbFileName);
					if (!imageFile.exists()) {
						ThumbnailatorUtil.thumbFileByDefaultSize(file);
					} 
					file= thumbFileName;
				} catch (Exception e) {
					log.debug("缩略图不存在，返回原图。");
				} 
			}
			fileLength = new File(file).length();
			fileName = file.substring(file.lastIndexOf(File.separator)+1);
			bis = new BufferedInputStream(new FileInputStream(file));
			
		}
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\""
				+ fileName + "\"");
		response.setHeader("Content-Length", String.valueOf(fileLength));
		// Copies in 2048-byte chunks until read returns -1; the null return means no view is
		// rendered, since the body has already been written.
		bos = new BufferedOutputStream(response.getOutputStream());

		
		int bytesRead = 0;
		byte[] buff = new byte[2048];
		while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {			
			bos.write(buff, 0, bytesRead);
		}
		bis.close();
		bos.flush();
		bos.close();
		return null;
	}
}
