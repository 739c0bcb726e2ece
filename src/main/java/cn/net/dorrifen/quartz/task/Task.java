package cn.net.dorrifen.quartz.task;

import java.util.Map;

/**
 * The Interface Task.
 */
public interface Task {

	/**
	 * 启动任务
	 */
	public void startTask();
	/**
	 * 停止任务
	 * @return
	 */
//	TODO 有无必要用布尔型？
	boolean stopTask();
	
	/**
	 * The trigger calls this before starting the thread.
	 */
	public void setParameters(Map<String, String> parameters);

}
