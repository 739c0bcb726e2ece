/*
 * Spring initialization hook that brings the node up in order. It reads the config bean and
 * touches LazySingleton, then runs the parameter loader and creates the image-class tables. Last,
 * it starts a producer thread and a consumer thread that share one batch pool. The default
 * ParameterLoadImp is built as the field is initialized, so its IP and port checks run before
 * Spring can inject a replacement.
 */
package cn.net.dorrifen.init;

import cn.net.dorrifen.common.LimitSessionCleanerThread;
import cn.net.dorrifen.common.migrate.BatchConsumer;
import cn.net.dorrifen.common.migrate.BatchProducerProxy;
import cn.net.dorrifen.common.migrate.MigrateBatchPool;
import cn.net.dorrifen.domain.SinoConfigBean;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.init.console.LazySingleton;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * 启动类，类似于servlet初始化时监听，系统启动是自动加载该类方法
 */
public class SystemBuilder implements InitializingBean {

	private Logger logger = Logger.getLogger(SystemBuilder.class);

	/**
	 * 配置参数
	 */
	private SinoConfigBean sinoConfigBean = null;

	/**
	 * Built at construction, so ParameterLoadImp's checks run, and can throw, even if setLoad
	 * later replaces it.
	 */
	private IParameterLoad load = new ParameterLoadImp();

	public void setLoad(IParameterLoad load) {
		this.load = load;
	}

	/**
	 * 参数加载，创建影像分类表并启动后台线程
	 */
	public void afterPropertiesSet() throws Exception {
		sinoConfigBean = LoadSinoConfig.getConfigBean();
		LazySingleton.getInstance();
		//数据加载
		load.load();
		
		//创建影像分类图片表，传输文档列表并根据最近一次同步节点创建所属图片表
		LazySingleton.getInstance().loadImgClassDoc.createTableWithIcls();
		//pc线程启动
		startPCThread();
	}

	/**
	 * Null until afterPropertiesSet has run.
	 */
	public SinoConfigBean getSinoConfig() {
		return sinoConfigBean;
	}

	/**
	 * 启动生产者-消费者线程处理过期的异步任务
	 */
	protected void startPCThread() {
		
		 // The producer and consumer receive the same pool instance, which is the only link
		 // between them here.
		 MigrateBatchPool pool = new MigrateBatchPool(); 
		 BatchProducerProxy pp = new BatchProducerProxy(pool); 
		 BatchConsumer cc = new BatchConsumer(pool); 
		 new Thread(pp).start();
		 new Thread(cc).start();

	}
	
	/**
	 * 启动会话清理线程
	 */
	protected void startSCThread() {
		
		 LimitSessionCleanerThread SCThread = new LimitSessionCleanerThread(); 
		 new Thread(SCThread).start();

	}
}
