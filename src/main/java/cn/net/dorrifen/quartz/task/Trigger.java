package cn.net.dorrifen.quartz.task;

import java.util.Map;

/**
 * <p>待处理任务触发器接口</p>
 */
public interface Trigger {

    /**
     * Values for setRepeatType: daily, on dayOfWeek, on dayOfMonth, and on dayOfMonth of month.
     */
    public final static String RT_EVERY_DAY="1";
    public final static String RT_EVERY_WEEK="2";
    public final static String RT_EVERY_MONTH="3";
    public final static String RT_EVERY_YEAR="4";

    /**
     * @return 是否运行时间
     */
    public boolean isRunTime();
    /**
     * @return 指定任务是否运行中
     */
    public boolean isRunning(String name);
    /**
     * 停止所有在线程池中的任务  
     */
    public void stopAllTask();
	/**
	 *  设置开始时间:24小时制
	 * @param hour 小时数
     * @param min 分钟数
	 */
	public void setStartTime(int hour,int min);
	/**
	 *  设置允许持续时间:
     * @param min 分钟数
	 */
	public void setDurationTime(int min);
    /**
     *  设置每月第几号
     * @param day
     */
    public void setDayOfMonth(int day);
    /**
     *  设置每周几
     * @param day
     */
    public void setDayOfWeek(int day) ;
    /**
     *  设置每年第几月
     * @param month
     */
    public void setMonth(int month);
    /**
     *  删除指定任务
     * @param name
     */
    public boolean removeTask(String name);
    /**
     *  设置重复类型
     */
    public void setRepeatType(String repeat);
	/**
	 *  添加任务
	 */
	public void addTask(String name,Class clazz,Map<String, String> parameters);
}
