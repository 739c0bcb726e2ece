/*
 * Formats the current time in fixed or caller-given patterns, shifts time strings by minutes,
 * days, months or years, and compares or checks date and time strings. Each method builds its own
 * SimpleDateFormat per call, using the default time zone and locale. Several results pass through
 * Long.parseLong and back, which drops leading zeros and throws NumberFormatException on non-digit
 * output. Validate combines getCurrentDate, getCurrentTime and format: it builds "yyyy/MM/dd
 * HH:mm" strings and compares them as yyyyMMddHHmm numbers.
 */
package cn.net.dorrifen.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期转换
 */
public class DateUtils {
	
	/**
	 * 获取当前日期串
	 * 
	 * @return 当前日期串,yyyyMMdd字符串
	 */
	public static String getNowDate8Str() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		return sdf.format(date);

	}

	/**
	 * 获取当前日期串
	 * 
	 * @return 当前日期串,yyyyMMdd
	 */
	public static int getNowDate8() {

		// The eight-digit yyyyMMdd text fits in an int, since its largest value is 99991231.
		return Integer.parseInt(getNowDate8Str());

	}
	
	/**
	 * 获取当前日期串
	 * 
	 * @return 当前日期串,yyyyMM
	 */
	public static String getNowYearMonth6Str() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");

		return sdf.format(date);

	}
	
	/**
	 * 获取当前年串
	 * 
	 * @return 当前年串,yyyy
	 */
	public static String getNowYear4Str() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

		return sdf.format(date);

	}

	
	/**
	 * 获取当前时间串
	 * 
	 * @return 当前时间串,yyyyMMddHHmmss
	 */
	public static String getNowDateTime14Str() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		String s_date = sdf.format(date);
		// With a four-digit year, the 14 digits survive the long round trip unchanged.
		long l_date = Long.parseLong(s_date);

		return String.valueOf(l_date);
	}

	/**
	 * 获取当前时间串
	 * 
	 * @return 当前时间串,yyyyMMddHHmm
	 */
	public static String getNowDateTime12Str() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

		String s_date = sdf.format(date);
		long l_date = Long.parseLong(s_date);

		return String.valueOf(l_date);
	}

	/**
	 * 获取当前自定义时间串
	 * 
	 * @param format
	 * @return 当前时间串,自定义格式
	 */
	public static String getNowNumberStr(String format) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		String s_date = sdf.format(date);
		// The pattern must yield only digits, at most 19 for a long; a leading zero is lost, so
		// "HHmm" at 09:05 returns "905".
		long l_date = Long.parseLong(s_date);

		return String.valueOf(l_date);
	}

	/**
	 * 时间增加或减少分钟数
	 * 
	 * @params:time:时间(yyyyMMddHHmm) minDate:分钟数 option:ADD加 其他减
	 * @return 变化的时间
	 */
	public static String getMinusDate(String time, String minDate, String option) {
		// Any option other than "ADD" (case-insensitive) subtracts, so a time ending 0010 with
		// minDate "20" and option "sub" rolls back into the previous day, ending 2350. Unparseable
		// time prints the stack trace and returns an empty string; a non-numeric minDate throws
		// NumberFormatException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		Date date;
		try {
			date = sdf.parse(time);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			if ("ADD".equals(option.toUpperCase())) {
				calendar.add(Calendar.MINUTE, Integer.parseInt(minDate));
			} else {
				calendar.add(Calendar.MINUTE, -Integer.parseInt(minDate));
			}
			String s_date = sdf.format(calendar.getTime());
			long l_date = Long.parseLong(s_date);

			return String.valueOf(l_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 时间增加或减少分钟数
	 * 
	 * @params:time:时间(yyyyMMddHHmmss) minDate:分钟数 option:ADD加 其他减
	 * @return 变化的时间
	 */
	public static String getMinusDate2Sec(String time, String minDate, String option) {
		// Same as getMinusDate but for 14-digit input; the shift is still in minutes, and the
		// seconds pass through unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date;
		try {
			date = sdf.parse(time);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			if ("ADD".equals(option.toUpperCase())) {
				calendar.add(Calendar.MINUTE, Integer.parseInt(minDate));
			} else {
				calendar.add(Calendar.MINUTE, -Integer.parseInt(minDate));
			}
			String s_date = sdf.format(calendar.getTime());
			long l_date = Long.parseLong(s_date);

			return String.valueOf(l_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String addTime(String timeFormat, String baseTime, int s,
			int option) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
		Date date;
		date = sdf.parse(baseTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Options 1 and 2 add years and months; the other branches compare against Calendar.DATE
		// and Calendar.MINUTE, whose values are 5 and 12. Any other option returns baseTime
		// re-formatted and unshifted.
		if (1 == option) {
			calendar.add(Calendar.YEAR, s);
		} else if (2 == option) {
			calendar.add(Calendar.MONTH, s);
		} else if (Calendar.DATE == option) {
			calendar.add(Calendar.DATE, s);
		} else if (Calendar.MINUTE == option) {
			calendar.add(Calendar.MINUTE, s);
		}
		return sdf.format(calendar.getTime());
	}

	/**
	 * 获取当前指定格式日期字符串
	 * 
	 * @param format
	 *            日期格式
	 * @return 当前指定格式日期字符串
	 */
	public static String getNowTime(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date());
	}
	
	/**
	 * 获取指定日期前后若干天的日期串
	 * 
	 * @return 参数日期之前或后指定天数串,yyyyMMdd
	 * @throws ParseException 
	 */
	public static String getPlusDays8Str(String dateStr, int day) throws ParseException {
		// The initial new Date() is replaced by the parse; a negative day moves backwards, so -1
		// on the first of a month gives the previous month's last day.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		date = sdf.parse(dateStr);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, day);
		
		String s_date = sdf.format(cal.getTime());
		long l_date = Long.parseLong(s_date);

		String ddate = String.valueOf(l_date);
		// Taking eight characters assumes the year still has four digits after the long round
		// trip.
		return ddate.substring(0, 8);
	}
	/**
	 * 
	 ***********************************************************
	 * @功能描述:获得当前时间串(如:20111010131010) <br/>
	 ***********************************************************
	 */
	public static String getCurrentDateTime() {
		long now = System.currentTimeMillis();
		Date currentTime = new Date(now);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(currentTime);
	}

	/**
	 * 
	 ***********************************************************
	 * @功能描述:获得当前显示时间串(如:2012/01/06 21:33 ) <br/>
	 ***********************************************************
	 */
	public static String getCurrentDateTimeForShow() {
		long now = System.currentTimeMillis();
		Date currentTime = new Date(now);
		// Formats down to milliseconds but keeps only the first twelve digits, giving yyyy/MM/dd
		// HH:mm.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String date = formatter.format(currentTime);
		StringBuffer time = new StringBuffer();
		time.append(date.substring(0, 4));
		time.append("/");
		time.append(date.substring(4, 6));
		time.append("/");
		time.append(date.substring(6, 8));
		time.append(" ");
		time.append(date.substring(8, 10));
		time.append(":");
		time.append(date.substring(10, 12));

		return time.toString();
	}

	/**
	 * 
	 ***********************************************************
	 * @功能描述:获得当前显示时间串(如:20120106213310668 ) <br/>
	 ***********************************************************
	 */
	public static String getDateFor17() {
		long now = System.currentTimeMillis();
		Date currentTime = new Date(now);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return formatter.format(currentTime);
	}

	/**
	 * 
	 ***********************************************************
	 * @功能描述:获得当前日期( 如:2012/01/06 ) <br/>
	 ***********************************************************
	 */
	public static String getCurrentDate() {
		long now = System.currentTimeMillis();
		Date currentTime = new Date(now);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String date = formatter.format(currentTime);

		StringBuffer time = new StringBuffer();
		time.append(date.substring(0, 4));
		time.append("/");
		time.append(date.substring(4, 6));
		time.append("/");
		time.append(date.substring(6, 8));

		return time.toString();
	}
	
	/**
	 * Same construction as getCurrentDate but with '-' separators, giving yyyy-MM-dd.
	 */
	public static String getDate() {
		long now = System.currentTimeMillis();
		Date currentTime = new Date(now);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String date = formatter.format(currentTime);

		StringBuffer time = new StringBuffer();
		time.append(date.substring(0, 4));
		time.append("-");
		time.append(date.substring(4, 6));
		time.append("-");
		time.append(date.substring(6, 8));

		return time.toString();
	}
	
	/**
	 * 
	 ***********************************************************
	 * @功能描述: 获得当前日期( 如:01-06) <br/>
	 ***********************************************************
	 */
	public static String getTodayDate() {
		StringBuffer date = new StringBuffer();
		String now = getCurrentDateTime();
		// In the 14-digit string, characters 4–5 are the month and 6–7 the day.
		date.append(now.substring(4, 6)).append("-").append(now.substring(6, 8));
		return date.toString();
	}

	/**
	 * 
	 ***********************************************************
	 * @功能描述:获得当前时间( 如20:58 ) <br/>
	 ***********************************************************
	 */
	public static String getCurrentTime() {
		StringBuffer time = new StringBuffer();
		String now = getCurrentDateTime();
		// Characters 8–9 are the hour and 10–11 the minute.
		time.append(now.substring(8, 10)).append(":").append(now.substring(10, 12));
		return time.toString();
	}

	/**
	 * 
	 ***********************************************************
	 * @功能描述:日期校验( 是否前一个日期小于当前日期,前一个日期大于后一个日期,前一个日期等于后一个日期 ) <br/>
	 ***********************************************************
	 */
	public static int Validate(String sDate, String eDate) {
		// Both dates are expected in getCurrentDate's yyyy/MM/dd form, since only then does the
		// "today" check match. A non-today start gets 00:00 and a non-today end gets 24:00, which
		// format reads as hour 24. Result: 1 if the start is before now, else 2 if the start is
		// after the end, else 3 if they are equal, else 0. Example: today as start and a later end
		// date gives s equal to c and s below e, so 0.
		int flag = 0;

		// 1、如果选择的是今天，日期后面补当前时间，否则加上时间0:00
		if (sDate.equals(getCurrentDate())) {
			sDate += " " + getCurrentTime();
		} else {
			 sDate += " 00:00";
		}

		if (eDate.equals(getCurrentDate())) {
			eDate += " " + getCurrentTime();
		} else {
			eDate += " 24:00";
		}

		// 2、将时间转换为long型
        long s = format(sDate);
        long e = format(eDate);
        long c = format(getCurrentDate() + " " + getCurrentTime());
        
        if(s<c){
        	 flag = 1;
        }else if(s>e){
        	 flag = 2;
        }else if(s==e){
        	flag = 3;
        }
      	
		return flag;
	}

	/**
	 * Takes characters 0–3, 5–6, 8–9, 11–12 and 14–15, skipping one separator between fields, so
	 * "yyyy/MM/dd HH:mm" becomes the number yyyyMMddHHmm. A string shorter than 16 characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static long format(String date) {
		StringBuffer format = new StringBuffer();
		
		format.append(date.substring(0, 4));
		format.append(date.substring(5, 7));
		format.append(date.substring(8, 10));
		format.append(date.substring(11, 13));
		format.append(date.substring(14, 16));

		return new Long(format.toString());
	}

	/**
	 * Both strings must parse as long; the result is 1 if s1 is greater, 2 if smaller and 3 if
	 * equal, and the last branch always holds when reached.
	 */
	public static int compareTo(String s1, String s2) {
		int flag = 0;

		long l1 = Long.parseLong(s1);
		long l2 = Long.parseLong(s2);

		if (l1 > l2) {
			flag = 1;
		} else if (l1 < l2) {
			flag = 2;
		} else if (l1 == l2) {
			flag = 3;
		}
 
		return flag;
	}

	/**
	 * Reads the month from characters 5–6 and the day from 8–9, removing one leading zero from
	 * each, so "07" becomes "7" inside "[M-D]".
	 */
	public static String getFormatDate(String format) {
		StringBuffer date = new StringBuffer();
		date.append("[");
		date.append(format.substring(5, 7).replaceFirst("^0", ""));
		date.append("-");
		date.append(format.substring(8, 10).replaceFirst("^0", ""));
		date.append("]");

		return date.toString();
	}

	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 maps Sunday to 0 and
	 * the final else covers Saturday.
	 */
	public static String getWeek() {
		Calendar cal = new GregorianCalendar();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		if (dayOfWeek - 1 == 0) {
			return "星期日";
		} else if (dayOfWeek - 1 == 1) {
			return "星期一";
		} else if (dayOfWeek - 1 == 2) {
			return "星期二";
		} else if (dayOfWeek - 1 == 3) {
			return "星期三";
		} else if (dayOfWeek - 1 == 4) {
			return "星期四";
		} else if (dayOfWeek - 1 == 5) {
			return "星期五";
		} else {
			return "星期六";
		}

	}

	/**
	 * 判断是否是符合条件的yyyyMMdd日期串
	 * 
	 * @param s
	 * @return true 日期符合要求
	 */
	public static boolean isValidDate(String s) {
		// The length check rejects strings a parser would still accept at other lengths;
		// setLenient(false) rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		if (null == s || 8 != s.length()) {
			return false;
		}
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		df.setLenient(false);
		try {
			df.parse(s);
		} catch (ParseException e) {
			return false;
		}
		return true;
	}

	/**
	 * 判断任务是否超时
	 * 
	 * @param nowTimeStr
	 *            当前时间串
	 * @param endTimeStr
	 *            结束时间串
	 * @return flag true：超时 false：未超时
	 */
	public static boolean isOverTime(String nowTimeStr, String endTimeStr) {
		// Each "H:mm" string becomes minutes since midnight, so "9:30" gives 570. Equal minutes
		// count as over time; a part without ':' throws ArrayIndexOutOfBoundsException.
		String[] nowTimeTemp = nowTimeStr.split(":");
		String[] endTimeTemp = endTimeStr.split(":");
		int now = Integer.parseInt(nowTimeTemp[0]) * 60
				+ Integer.parseInt(nowTimeTemp[1]); // 当前时间转成分钟数
		int end = Integer.parseInt(endTimeTemp[0]) * 60
				+ Integer.parseInt(endTimeTemp[1]); // 结束时间转成分钟数
		boolean flag = false;
		if (end > now) {
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	public static boolean isOverTimeByNow(String endTimeStr) {
		// The minute is not zero-padded, so "9:5" is built, which isOverTime reads the same as
		// "09:05".
		Calendar date = new GregorianCalendar();
		String nowTimeStr = date.get(Calendar.HOUR_OF_DAY) + ":"
				+ date.get(Calendar.MINUTE); // 获得当前系统时间
		return isOverTime(nowTimeStr, endTimeStr);
	}
	
}
