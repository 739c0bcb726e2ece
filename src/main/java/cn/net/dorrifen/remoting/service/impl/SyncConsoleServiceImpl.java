/*
 * Applies configuration pushed by the console. Each method hands the XML string unchanged to one
 * reset method of the shared LazySingleton instance, so changes land in that process-wide holder
 * rather than in state kept here.
 */
package cn.net.dorrifen.remoting.service.impl;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.console.LazySingleton;
import cn.net.dorrifen.remoting.service.ISyncConsoleService;

public class SyncConsoleServiceImpl implements ISyncConsoleService {

	@Override
	public void cestore_oper(String xmlStr) throws SinoImageException {
		// Nothing is parsed or checked here, and any exception from the reset method reaches the
		// caller unchanged.
		LazySingleton.getInstance().resetCEStorageDes(xmlStr);
	}

	@Override
	public void imgclass_oper(String xmlStr) throws SinoImageException {
		LazySingleton.getInstance().resetLoadImgClass(xmlStr);
	}

	@Override
	public void iclsStore(String xmlStr) throws SinoImageException {
		LazySingleton.getInstance().resetCEStorageDes(xmlStr);
	}

	@Override
	public void nodeinfo(String xmlStr) throws SinoImageException {
		LazySingleton.getInstance().resetNodeInfo(xmlStr);
	}

	@Override
	public void fspath(String xmlStr) throws SinoImageException {
		LazySingleton.getInstance().resetStorageDes(xmlStr);
	}

	@Override
	public void task(String xmlStr) throws SinoImageException {
		LazySingleton.getInstance().resetTaskDes(xmlStr);
	}

	@Override
	public void nodeicls(String xmlStr) throws SinoImageException {
		LazySingleton.getInstance().resetStorageStrategy(xmlStr);
	}

	@Override
	public void nodeiclstask(String xmlStr) throws SinoImageException {
		LazySingleton.getInstance().resetTaskStrategy(xmlStr);
	}

}
