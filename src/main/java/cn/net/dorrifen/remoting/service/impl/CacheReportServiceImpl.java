package cn.net.dorrifen.remoting.service.impl;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.remoting.service.ICacheReportService;

public class CacheReportServiceImpl implements ICacheReportService {

	@Override
	public String nodestate() throws SinoImageException {
		return null;
	}

	@Override
	public String batchincrement(String xmlStr) throws SinoImageException {
		return null;
	}

	@Override
	public String batchmigincrement(String xmlStr) throws SinoImageException {
		return null;
	}

	@Override
	public String batchsum(String xmlStr) throws SinoImageException {
		return null;
	}

	@Override
	public String noderesource(String xmlStr) throws SinoImageException {
		return null;
	}
	
	@Override
	public String other_oper(String xmlStr) throws SinoImageException {
		return null;
	}

}
