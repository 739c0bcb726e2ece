/*
 * Runs as a polling thread that every 30 seconds checks whether today's time window is open, using
 * the repeat type to require a matching weekday, day of month, or month and day. Tasks are
 * registered by name as a ThreadTask subclass plus a parameter map. While the window is open, each
 * pass creates a fresh instance for any name that has none or whose instance has finished, and
 * starts the ones still NEW. While it is closed, each pass asks every unfinished instance to stop.
 * Start time and duration must be set, and a task added, before start() is called, or every pass
 * fails and is retried.
 */
package cn.net.dorrifen.quartz.task;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>待处理任务触发器类</p>
 */
public class SimpleTrigger extends Thread implements Trigger{ 
      
	/**
	 * -1 marks start hour, start minute and duration as unset; startTask refuses to run while any
	 * of the three is still -1.
	 */
	private int startHour = -1;
    //待处理任务启动时间；
    private int startMinute = -1;
    //待处理任务启动分钟；
    private int durationTime = -1;
    //任务运行时长（分钟）；
    private int dayOfMonth = 1;
    //每月第几号；
    private int dayOfWeek = 0;
    //每周几；
    private int month = 1;
    //每年第几月；
    private int repeatType = 1;
    //重复类型；
    private Map<String, Class> classMap = new HashMap<String, Class>(); 
    //待处理任务类对象Map；
    private Map<String, Map<String, String>> taskParamMap = new HashMap<String, Map<String, String>>();
    //待处理任务参数对象Map；
    private Map<String, ThreadTask> taskMap = new HashMap<String, ThreadTask>(); 
    /**
     * Set by stopTrigger or interruptAllTask and read only at the top of each pass in run, so the
     * loop ends on the next pass, up to 30 seconds later.
     */
    private boolean stopTrigger = false; 
    private String taskId;

    /**日志对象*/
    private static Logger log = Logger.getLogger(SimpleTrigger.class);


    /**
     * @return Returns the taskMap.
     */
    public Map<String, ThreadTask> getTaskMap() {
        return taskMap;
    }
    /**
     * @param taskMap The taskMap to set.
     */
    public void setTaskMap(Map<String, ThreadTask> taskMap) {
        this.taskMap = taskMap;
    }
    /**
     * @return Returns the stopTrigger.
     */
    public boolean isStopTrigger() {
        return stopTrigger;
    }
    /**
     * @param stopTrigger The stopTrigger to set.
     */
    public void setStopTrigger(boolean stopTrigger) {
        this.stopTrigger = stopTrigger;
    }

    /**
     * @return Returns the taskId.
     */
    public String getTaskId() {
        return taskId;
    }
    /**
     * @param taskId The taskId to set.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 中断所有任务
     */
    public void interruptAllTask(){ 
        // The flag is set first so run starts no new instances after the current pass; each task
        // thread is then interrupted, which a task notices only if it sleeps, waits or checks its
        // interrupt status.
        stopTrigger = true; 
        for (String name : taskMap.keySet()){
            taskMap.get(name).interrupt();
        }
    } 

    /**
     * 中断指定任务
     */
    @SuppressWarnings("unused")    
    public void interruptTask(String name){
        taskMap.get(name).interrupt();
    }

    /**
     * 是否运行时间
     *@return
     */
    @Override
    public boolean isRunTime() {
        Calendar date = new GregorianCalendar();
        boolean flag = false;
        int hh = date.get(Calendar.HOUR_OF_DAY);
        int mm = date.get(Calendar.MINUTE);
        // Times are minutes since midnight: start 08:30 with duration 60 gives start 510 and end
        // 570, so 09:15 (555) is inside and 09:30 (570) is not.
        int start = startHour * 60 + startMinute;
        // End is reduced modulo 1440, so 23:00 plus 120 minutes gives end 60 and the window runs
        // on past midnight to 00:59. A duration of 0 never matches.
        int end = (start + durationTime) % 1440;
        int time_n = hh * 60 + mm;
        // A duration of 1440 makes end equal start, which falls to the else branch, where every
        // minute of the day matches.
        if(start<end || durationTime == 0) 
            flag = (time_n >= start && time_n < end);
        else 
            flag = (time_n < end || time_n >= start); 
        return flag;
    } 
    /**
     * @return 指定任务是否运行中
     */
    @Override
    public boolean isRunning(String name) {
        if (taskMap.get(name)!=null)
         return taskMap.get(name).getTaskState().toString().equals("RUNNING");
        else
         return false;
    }
    /**
     * 停止所有在线程池中的任务  
     */
    @Override
    public void stopAllTask(){
        for (String name : taskMap.keySet()){
            // Every unfinished instance, NEW ones included, is asked to stop, and this runs on
            // every pass outside the window, so stopTask implementations get called repeatedly.
            if (taskMap.get(name)!=null && ! taskMap.get(name).getTaskState().toString().equals("FINASH"))
                taskMap.get(name).stopTask();
        }
    }
    /**
     * 停止指定任务
     *@return
     */
    public  boolean stopTask(String name){
        if (taskMap.get(name)!=null)
            return taskMap.get(name).stopTask();
        else
            return true;
    }
    /**
     *  设置开始时间:24小时制
     */
    @Override
    public void setStartTime(int startHour,int startMinute) {
        if (startHour<0 || startHour>23 || startMinute<0 || startMinute>59) 
            throw new IllegalArgumentException("时间格式不正确,请设置正确的小时和分钟数.");
        else { 
            this.startHour = startHour;
            this.startMinute = startMinute;         
        } 
    }
    /**
     *  设置允许持续时间:
     */
    @Override
    public void setDurationTime(int durationTime) {
        // Minutes. Zero passes this check; such a window never opens.
        if (durationTime<0) 
            throw new IllegalArgumentException("运行时长格式不正确,请设置正确的小时和分钟数.");
        else 
            this.durationTime = durationTime;
    }
    /**
     *  设置每月第几号
     */
    @Override
    public void setDayOfMonth(int day) {
        if (day<=0 || day>31) 
            throw new IllegalArgumentException("日期格式不正确.");
        else 
            this.dayOfMonth = day;
    }
    /**
     *  设置每周几
     */
    @Override
    public void setDayOfWeek(int day) {
        if (day<0 || day>=7) 
            throw new IllegalArgumentException("周格式不正确.");
        else 
            this.dayOfWeek = day;
    }
    /**
     *  设置每年第几月
     */
    @Override
    public void setMonth(int month) {
        if (month<=0 || month>12) 
            throw new IllegalArgumentException("月份格式不正确.");
        else 
            this.month = month;
    }
    /**
     *  删除指定任务
     */
    @Override
    public boolean removeTask(String name) {
        // Removing the class and parameters keeps later passes from creating the task again; the
        // running instance is stopped but stays in taskMap, and the result is false in every case.
        classMap.remove(name);
        taskParamMap.remove(name);
        stopTask(name);
        return false;
    }

    /**
     *  设置重复类型
     */
    @Override
    public void setRepeatType(String repeat) {
        try {
            // Expects the Trigger constants "1" to "4"; any other integer is accepted, but then no
            // case in startTask matches, so the window never opens and tasks are stopped each
            // pass.
            this.repeatType = Integer.parseInt(repeat);
        } catch (Exception e) {
            throw new IllegalArgumentException("重复类型不正确.");
        }
    }
    /**
     *  添加任务
     */
    @Override
    @SuppressWarnings("unchecked")
    public void addTask(String name, Class clazz, Map<String, String> parameters) {
        if(taskMap == null) taskMap = new HashMap<String, ThreadTask>(); 
        if(clazz==null){
            throw new IllegalArgumentException("任务类不能为空.");
        }else if (!ThreadTask.class.isAssignableFrom(clazz)){
            throw new IllegalArgumentException("任务类必须继承 ThreadTask.");
        }
        // A name added twice replaces the earlier class and parameters; an instance already
        // created keeps running and is replaced only after it finishes.
        classMap.put(name, clazz);
        taskParamMap.put(name, parameters);
    } 
    /**
     *  停止触发器
     */
    public void stopTrigger(){
        stopTrigger = true; 
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        while (true) {
            try {
                if (stopTrigger) break;  
                startTask();
                Thread.sleep(30 * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
                // a pass that failed waits like any other before the next one
                try { Thread.sleep(30 * 1000L); } catch (InterruptedException ie) { }
            }
        }  
    } 

    /**
     *  开始任务
     */
    @SuppressWarnings("unchecked")
    private void startTask() {
        boolean startTask = false; 
    	if (startHour == -1 || startMinute == -1 || durationTime == -1)  
    	    throw new RuntimeException("未配置任务的开始和运行时长，定时器无法执行。");
    	if(classMap.size() == 0)
    	    throw new RuntimeException("任务列表为空。");
        // Types 2, 3 and 4 first require today's weekday, day of month, or month and day to match;
        // on a non-matching day startTask stays false, which stops running tasks.
        switch (repeatType) {
        case 1:
            startTask = isRunTime(); 
            break;
        case 2:
            if(getWeek() == dayOfWeek) 
                startTask = isRunTime(); 
            break;
        case 3:
            if(getDayOfMonth() == dayOfMonth) 
                startTask = isRunTime(); 
            break;
        case 4: 
            if(getDayOfMonth() == dayOfMonth  && getMonth() == month) 
                startTask = isRunTime(); 
            break;
        }
        if (startTask) {
            for (String name: classMap.keySet()){
                // A Thread can be started only once, so a finished instance is replaced by a new
                // one built from the registered class rather than restarted.
                if (taskMap.get(name)==null || taskMap.get(name).getTaskState().toString().equals("FINASH")){ 
                    try {
                        // If newInstance throws, the exception is printed and the map keeps its
                        // previous entry, so the NEW check below skips this name until a later
                        // pass.
                        taskMap.put(name, (ThreadTask)classMap.get(name).newInstance());
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } 
                    log.info("UPDATE BEGIN3: key=" + name + ",value="
                            + taskMap.get(name));
                }
                // Only NEW instances are started, so one still running from an earlier pass is
                // left alone; parameters are handed over just before start so startTask can read
                // them.
                if (taskMap.get(name) != null && taskMap.get(name).getTaskState().toString().equals("NEW")){
                    taskMap.get(name).setParameters(taskParamMap.get(name));
                    taskMap.get(name).start();
                } 
            } 
        }else
            stopAllTask(); 
    } 
    
    /**
     * @return 今天是周几
     */
    private int getWeek() {
        Calendar cal = new GregorianCalendar(); 
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
        // to 6, the range setDayOfWeek accepts.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    } 
    /**
     * @return 今天是本月第几天
     */
    private int getDayOfMonth() {
        Calendar cal = new GregorianCalendar(); 
        return cal.get(Calendar.DAY_OF_MONTH);
    }
    /**
     * @return 现在是第几月（1-12）
     */
    private int getMonth() {
        Calendar cal = new GregorianCalendar(); 
        // Calendar.MONTH counts from 0, so January becomes 1 to compare with the month given to
        // setMonth.
        return cal.get(Calendar.MONTH) + 1;
    } 
}
