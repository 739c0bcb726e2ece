/*
 * STAND-IN: replaces the ECM client library (a content store reached over HTTP), which cannot be
 * had. Only the members this project calls; see EcmClientServiceImpl for what the stand-in does.
 */
package cn.net.dorrifen.ecm.proxyclient;

import cn.net.dorrifen.ecm.proxyclient.httpclient.vo.DocVO;

public interface IEcmClientService {

	String upLoadFile(DocVO doc);

	String updateFile(DocVO doc);

	DocVO queryFile(DocVO doc);

	DocVO getFile(DocVO doc);

	String delFile(DocVO doc);
}
