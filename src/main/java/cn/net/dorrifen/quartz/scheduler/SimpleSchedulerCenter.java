/*
 * Keeps a process-wide registry of SimpleTrigger objects keyed by task name, with static methods
 * to add, start, stop, update, restart and delete them. Stopping calls stopTrigger, then stopTask,
 * and removes the entry only when stopTask returns true. Update, restart and delete act only when
 * stopOneScheduler returns true, which it also does for a name that is not registered.
 */
package cn.net.dorrifen.quartz.scheduler;

import cn.net.dorrifen.quartz.task.SimpleTrigger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SimpleSchedulerCenter {

    /**
     * Shared by every caller. Keys are the task ids that SchedulerListenner supplies.
     */
    public  static Map<String,SimpleTrigger> scheduleMap = new HashMap<String, SimpleTrigger>();

    private static Logger _log = Logger.getLogger(SimpleSchedulerCenter.class);

    /**
     * 添加定时作业对象
     */
    public static void addShceduler(String name ,SimpleTrigger simpleTrigger){
        // put replaces any trigger already under this name without stopping it.
        scheduleMap.put(name, simpleTrigger);
        _log.debug("添加定时作业, add scheduler task , the name is " + name);
    }

    /**
     * 启动所有定时作业
     */
    public static void startAllSchduler(){
        Iterator<String> it = scheduleMap.keySet().iterator();
        if(it != null){
            String key = "";
            SimpleTrigger simpleTrigger = null;
            while(it.hasNext()){
                key = it.next();
                simpleTrigger = scheduleMap.get(key);
                // start is called on every entry, whether or not it was started before.
                simpleTrigger.start();
            }
        }
    }

    /**
     * 停止所有定时作业
     */
    public static void stopAllScheduler() {
    	
    	// 遍历副本, 以便在循环中从scheduleMap删除
    	Map<String,SimpleTrigger> tempMap = new HashMap<String,SimpleTrigger>();
    	tempMap.putAll(scheduleMap);
    	
        Iterator<String> it = tempMap.keySet().iterator();
        
        if(it != null){
            String key = "";
            SimpleTrigger simpleTrigger = null;
            while(it.hasNext()){
                key = it.next();
                simpleTrigger = scheduleMap.get(key);
                simpleTrigger.stopTrigger();
                // If stopTask returns false, the entry stays in scheduleMap and can be stopped
                // again on a later call.
                if(simpleTrigger.stopTask(key)){
                	scheduleMap.remove(key);
                }
            }
        }
    }

    /**
     * 启动一个定时作业
     * @param name 定时作业名称
     */
    public static void startOneSchduler(String name){
        Object simpleTrigger = scheduleMap.get(name);
        if(simpleTrigger != null){
            SimpleTrigger _simpleTrigger = (SimpleTrigger)simpleTrigger;
            _simpleTrigger.start();
            _log.debug("定时作业任务启动完成, the scheduler task start over, the name is " + name);
        }else{
        	_log.info("启动不存在的定时作业, start the scheduler task does not exist , the name is " + name);
        }
    }

    /**
     * 停止一个定时作业
     * @param name 定时作业名称
     */
    public static boolean stopOneScheduler(String name ,String taget){
        Object simpleTrigger = scheduleMap.get(name);
        if(simpleTrigger != null){
            SimpleTrigger _simpleTrigger = (SimpleTrigger)simpleTrigger;
            _simpleTrigger.stopTrigger();
            boolean isStoped = _simpleTrigger.stopTask(name);
            if(isStoped){
            	scheduleMap.remove(name);
            	_log.debug("停止定时作业成功, ["+taget+"] stop scheduler task success, the task name is " + name);
            }else{
            	_log.info("停止定时作业失败,["+taget+"] stop scheduler task fail , the task name is "  + name);
            }
            return isStoped;
        }else{
        	_log.info(taget+" 停止时不存在的定时作业名称="+name  + ", scheduler task does not exist");
        }
        // An unknown name counts as stopped. For example, updating a new name "T1" goes straight
        // on to add and start it.
        return true;
    }

    /**
     * 更新定时作业,先停止再启动
     * @param name 定时作业名称
     */
    public static void updateOneScheduler(String name,SimpleTrigger simpleTrigger){
    	_log.debug("调用更新定时作业接口, call the update scheduler task , name is " + name);
       if(stopOneScheduler(name,"updateOneScheduler")){
    	   if(scheduleMap.get(name) != null){
    		   scheduleMap.get(name).stopAllTask();
    	   }
    	   addShceduler(name, simpleTrigger);
    	   // If stopping the old trigger failed, this branch is skipped: the new trigger is
    	   // dropped and the old one stays registered.
    	   startOneSchduler(name);
       }
       _log.debug("调用更新定时作业接口完成, call the update scheduler task over , name is " + name);
    }

    /**
     * 重启一个定时作业,先停止再启动
     * @param name 定时作业名称
     */
    public static void restartOneShceduler(String name){
        if(stopOneScheduler(name,"restartOneShceduler")){
            startOneSchduler(name);
        }
    }

    /**
     * 删除定时作业对象,先停止再删除
     * @param name 定时作业名称
     */
    public static void deleteOneScheduler(String name){
    	_log.debug("调用删除定时作业接口, call the delete scheduler task , name is " + name);
        if(stopOneScheduler(name,"deleteOneScheduler")){
        	scheduleMap.remove(name);
        }
        _log.debug("调用删除定时作业接口完成, call the delete scheduler task over , name is " + name);
    }

}
