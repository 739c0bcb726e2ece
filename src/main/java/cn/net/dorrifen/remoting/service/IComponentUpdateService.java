package cn.net.dorrifen.remoting.service;

import cn.net.dorrifen.domain.FileHandler;

public interface IComponentUpdateService {
	/**
	 * 接收升级文件包
	 * @param fileHandler 文件连接
	 * @param appCode 应用代码
	 * @param updateType 更新类型(为空或0时不更新)
	 */
	public void receiveUpdateFile(FileHandler fileHandler,
			String appCode,
			String updateType);

}
