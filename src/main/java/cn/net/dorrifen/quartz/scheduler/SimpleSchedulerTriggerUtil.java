/*
 * Turns a colon-separated start time and a duration string into settings on a SimpleTrigger. The
 * field layout is chosen by runType: "1" is day, "2" week, "3" month and "4" year.
 * setTriggerStartTime sets the repeat type first, splits the time, then hands off to the matching
 * make method. That method reads the fields by position with Integer.parseInt. Any other runType
 * leaves only the repeat type set.
 */
package cn.net.dorrifen.quartz.scheduler;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.quartz.task.SimpleTrigger;

/**
* <ul>
* <li>Description: 加载定时作业策略</li>
* </ul>
*/
public class SimpleSchedulerTriggerUtil {

    /**
     * 设置定时作业策略。
     * 作业开始时间解析（以":"分隔）：
     * 第一种（日策略）:时:分
     * 第二种（周策略）:星期:时:分
     * 第三种（月策略）：日:时:分
     * 第四种（年策略）：月:日:时:分
     * @param taskTime  定时作业的时间
     * @param durationTime 持续时间
     * @param simpleTrigger
     * @param runType 策略分类
     * @throws SinoImageException
     */
    public static void setTriggerStartTime(String taskTime,String durationTime,SimpleTrigger simpleTrigger,String runType) throws SinoImageException {
    		//设置作业策略分类
    		simpleTrigger.setRepeatType(runType);
            // For example, "2:08:30" becomes ["2","08","30"], which runType "2" reads as day 2 at
            // 08:30.
            String[] times = parseTime(taskTime);
            if("1".equals(runType)){
            	//日策略
            	makeDailyTrigger(times,durationTime,simpleTrigger);
            }else if("2".equals(runType)){
            	//周策略
            	makeWeeklyTrigger(times,durationTime,simpleTrigger);
            }else if("3".equals(runType)){
            	//月策略
            	makeMonthlyTrigger(times,durationTime,simpleTrigger);
            }else if("4".equals(runType)){
            	//年策略
            	makeYearTrigger(times,durationTime,simpleTrigger);
            }
    }

    public static String[] parseTime(String taskTime) {
        // split drops trailing empty strings, so "8:" gives ["8"]. The make methods then throw
        // ArrayIndexOutOfBoundsException when they read a field that is not there. Non-numeric
        // fields throw NumberFormatException. Neither is a SinoImageException.
        return taskTime.split(":");
    }

    /**
     * 设置日策略,runType=1 的作业策略，定义作业的开始时间和持续时间
     * @param times 作业时间策略
     * @param simpleTrigger 定时触发器
     */
    private static void makeDailyTrigger(String[] times,String durationTime,SimpleTrigger simpleTrigger) throws SinoImageException {
        // parseInt accepts leading zeros, so "08:30" gives hour 8 and minute 30. No range check is
        // done here.
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        simpleTrigger.setStartTime(hour, minute);
        // A null durationTime, or the text "null" passed by SchedulerListenner for a missing key,
        // makes parseInt throw NumberFormatException.
        simpleTrigger.setDurationTime(Integer.parseInt(durationTime));
    }

    /**
     * 设置周策略,runType=2 的作业策略，定义作业的开始时间和持续时间
     * @param times 作业时间策略
     * @param simpleTrigger 定时触发器
     */
    private static void makeWeeklyTrigger(String[] times,String durationTime,SimpleTrigger simpleTrigger) throws SinoImageException {
        int dayOfWeek = Integer.parseInt(times[0]);
        int hour = Integer.parseInt(times[1]);
        int minute = Integer.parseInt(times[2]);
        simpleTrigger.setStartTime(hour,minute);
        // dayOfWeek is passed on as parsed, with no range check in this class.
        simpleTrigger.setDayOfWeek(dayOfWeek);
        simpleTrigger.setDurationTime(Integer.parseInt(durationTime));
    }
    
    /**
     * 设置月策略,runType=3 的作业策略，定义作业的开始时间和持续时间
     * @param times 作业时间策略
     * @param simpleTrigger 定时触发器
     */
    private static void makeMonthlyTrigger(String[] times,String durationTime,SimpleTrigger simpleTrigger) throws SinoImageException {
        int dayOfMonth = Integer.parseInt(times[0]);
        int hour = Integer.parseInt(times[1]);
        int minute = Integer.parseInt(times[2]);
        simpleTrigger.setStartTime(hour,minute);
        simpleTrigger.setDayOfMonth(dayOfMonth);
        simpleTrigger.setDurationTime(Integer.parseInt(durationTime));
    }
    
    private static void makeYearTrigger(String[] times,String durationTime,SimpleTrigger simpleTrigger) throws SinoImageException {
        // The year layout shifts each field right by one. For example, "12:31:23:59" gives month
        // 12, day 31 and 23:59.
        int Month = Integer.parseInt(times[0]);
        int dayOfMonth = Integer.parseInt(times[1]);
        int hour = Integer.parseInt(times[2]);
        int minute = Integer.parseInt(times[3]);
        simpleTrigger.setStartTime(hour,minute);
        simpleTrigger.setDayOfMonth(dayOfMonth);
        // The year layout also sets the day of month, as the monthly layout does, and adds the
        // month.
        simpleTrigger.setMonth(Month);
        simpleTrigger.setDurationTime(Integer.parseInt(durationTime));
    }


}
