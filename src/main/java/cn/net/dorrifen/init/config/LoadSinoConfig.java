/*
 * Keeps one settings bean in a static field, reading it through ReadSinoConfig on the first call
 * to the getter unless a caller has already set one.
 */
package cn.net.dorrifen.init.config;

import cn.net.dorrifen.domain.SinoConfigBean;

/**
 * 加载本地读取的静态信息
 */
public class LoadSinoConfig 
{
	private static SinoConfigBean configBean = null;
	
	public static SinoConfigBean getConfigBean() 
	{
		if(configBean == null)
		{
			configBean = ReadSinoConfig.getSinoConfigBean();
		}
		return configBean;
	}

	public static void setConfigBean(SinoConfigBean configBean) 
	{
		LoadSinoConfig.configBean = configBean;
	}
	
	public static void main(String[] args) 
	{
		getConfigBean();
	}
}
