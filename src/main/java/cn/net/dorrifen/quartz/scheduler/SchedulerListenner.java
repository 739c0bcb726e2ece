/*
 * Builds SimpleTrigger objects from task-strategy maps and registers them with
 * SimpleSchedulerCenter. At startup, run loads every strategy from StaticConfigParameter and
 * starts all triggers, unless getTranServer() on the config bean is true. changeScheduler(jobs)
 * applies a list of changed strategies: rows with TASKSTATE 1 replace the running trigger, and any
 * other state deletes it. Each field is read by key through String.valueOf, so a missing key
 * arrives as the text "null".
 */
package cn.net.dorrifen.quartz.scheduler;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.quartz.task.SimpleTrigger;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* <ul>
* <li>Description: 定时作业监听器</li>
* </ul>
*/

public class SchedulerListenner implements Runnable{
    
	private Logger _log = Logger.getLogger(SchedulerListenner.class);

    public void run() {
		try {
			// Exceptions from loading or starting are logged here and not rethrown, so the thread
			// simply ends.
			if(!LoadSinoConfig.getConfigBean().getTranServer()){
				this.startScheduler();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this._log.error("启动定时作业失败",e);
		}
	}
    
    /**
     * 根据作业策略重新启动定时作业
     **/
    public void changeScheduler(){
    	try {
			this.restartScheduler();
			this._log.debug("SchedulerListenner|||changeScheduler|||定时作业策略改变，重启所有定时作业已调用");
		} catch (Exception e) {
			e.printStackTrace();
			this._log.error("SchedulerListenner|||changeScheduler|||定时作业策略改变重新启动失败，error info-->" + e.getMessage());
		}
    }
    
    /**
     * Unlike the no-argument overload, this one passes SinoImageException on to the caller.
     */
    public void changeScheduler(List<Map<String, String>> jobs) throws SinoImageException {
    	 this.updateScheduler(jobs);
    }
    
    /**
     * 修改了节点信息后重启定时作业
     **/
    public void restartSchedulerByNodeChange(){
    	try {
			this.restartScheduler();
			this._log.debug("SchedulerListenner|||restartSchedulerByNodeChange|||当前节点信息有所改变，重启所有所有定时作业已调用");
		} catch (Exception e) {
			e.printStackTrace();
			this._log.error("SchedulerListenner|||restartSchedulerByNodeChange|||当前节点信息有所改变，重启所有所有定时作业失败，error info-->" + e.getMessage());
		}
    }
    
    /**
     * 重启定时作业
     * @throws SinoImageException 
     **/
	private void restartScheduler() throws SinoImageException{
		List<Map<String, String>> jobs = null;
		this.updateScheduler(jobs);
	}
    
    private void updateScheduler(List<Map<String, String>> jobs) throws SinoImageException{
    	if(jobs != null){
    		SimpleTrigger trigger = null;
    		for(Map<String, String> map: jobs){
    			trigger = new SimpleTrigger();
    			// A missing or non-numeric TASKSTATE makes parseInt throw, which stops the loop
    			// and skips the remaining rows.
    			int flag = this.getInt(map, "TASKSTATE");
    			String taskId = this.getString(map, "NODEICLSTASKID");
    			// State 1 rebuilds the trigger and goes through updateOneScheduler, which first
    			// stops the old trigger under the same taskId; any other state only stops and
    			// removes that taskId.
    			if(flag == 1){
	    			String runType = this.getString(map, "RUNTYPE");
	    			SimpleSchedulerTriggerUtil.setTriggerStartTime(this.getString(map, "STARTTIME"), this.getString(map, "DURATIONTIME"), trigger,runType);
	    			// getJobClass returns null when the class cannot be loaded, and that null is
	    			// still passed to addTask.
	    			Class cls = this.getJobClass(this.getString(map, "TASKCLASS"));
	    			trigger.addTask(taskId,cls, map);
	    			SimpleSchedulerCenter.updateOneScheduler(taskId, trigger);
    			}else{
    				SimpleSchedulerCenter.deleteOneScheduler(taskId);
    			}
    		}
    	}
    }
    
    /**
     * 加载配置文件中对应的作业策略,启动定时作业
     * @throws SinoImageException 
     */
    private void startScheduler()throws SinoImageException{
    		// The outer key is the strategy id, but each trigger is registered under its
    		// NODEICLSTASKID value.
    		Map<String,Map<String,String>> taskMap = StaticConfigParameter.getAllTaskStrategy();
    		this._log.info("query scheduler Map list "+taskMap);
    		if(taskMap != null){
    			SimpleTrigger trigger = null;
    			for(String strategyID :taskMap.keySet()){
    				Map<String,String> task = taskMap.get(strategyID);
    				int flag = this.getInt(task, "TASKSTATE");
    				// Tasks whose state is not 1 are skipped here rather than deleted.
    				if(flag == 1){
    					trigger = new SimpleTrigger();
    					String taskId = this.getString(task, "NODEICLSTASKID");
    	    			String runType = this.getString(task, "RUNTYPE");
    	    			SimpleSchedulerTriggerUtil.setTriggerStartTime(this.getString(task, "STARTTIME"), this.getString(task, "DURATIONTIME"), trigger,runType);
    	    			Class cls = this.getJobClass(this.getString(task, "TASKCLASS"));
    	    			trigger.addTask(taskId,cls, task);
    	    			// addShceduler overwrites an entry with the same taskId without stopping
    	    			// the earlier trigger.
    	    			SimpleSchedulerCenter.addShceduler(taskId,trigger);
    				}
    			}
    			// Called once after all adds, so every trigger in the map is started, including
    			// any registered before this method ran.
    			SimpleSchedulerCenter.startAllSchduler();
    		}
    }
   
    
    /**
     * 获取job作业对象的字节码
     * @param jobClass     job class class path.
     * @return Class, 找不到时为null
     */
    private Class getJobClass(String jobClass){
    	Class cls = null;
    	try {
    		cls = Class.forName(jobClass);
		} catch (ClassNotFoundException e) {
			cls = null;
			this._log.error(jobClass + " class is not found!");
		}
    	return cls;
    }
    
    private int getInt(Map<String, String> map, String key){
    	// "5" gives 5; a missing value arrives as "null" and throws NumberFormatException.
    	return Integer.parseInt(this.getString(map,key));
    }
    
    private String getString(Map<String, String> map, String key){
		return String.valueOf(map.get(key));
	}

}
