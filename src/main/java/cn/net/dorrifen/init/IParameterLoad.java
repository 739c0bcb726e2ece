/*
 * Contract for loading startup parameters; SystemBuilder calls load() once during its
 * initialization.
 */
package cn.net.dorrifen.init;

/**
 * 系统加载初始化参数接口
 */
public interface IParameterLoad {
	
	public abstract void load();
	
}
