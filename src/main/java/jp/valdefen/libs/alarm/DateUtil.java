/*
 * Turns an alarm's hour, minute, second and optional weekday (1 = Sunday to 7 = Saturday, 0 = any
 * day) into an epoch time and compares it with now. compareNow orders the target against a
 * Calendar, comparing the weekday first when one is given and then hour, minute and second.
 * getCurrentMillis uses that result to pick this or the next day or week, and isFuture and isPast
 * wrap it as booleans.
 */
package jp.valdefen.libs.alarm;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * DateUtil
 *  日時計算
 */
public class DateUtil {

	/**
	 * @brief getCurrentMillis
	 * 現在の日付から、指定の日にちに変更し、timeInMillisを生成
	 */	public static long getCurrentMillis(int hour, int minute, int second, int weekday, boolean isTomorrow) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());
		// The comparison is taken before the calendar is moved, so it reflects the real current
		// time.
		int dateCompare = compareNow(hour, minute, second, weekday, calendar);
		
		if(weekday != 0) {
			// 曜日を指定
			// The week starts on Sunday, as in compareNow, whatever the locale's first day.
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);
			// For example, on Wednesday (4) a Monday (2) alarm compares -1: setting DAY_OF_WEEK
			// moves back to this week's Monday and 7 days are added, giving next Monday.
			calendar.set(Calendar.DAY_OF_WEEK, weekday);
			if(dateCompare == -1) {
				// 現在時刻より前の場合は、次の週
				calendar.add(Calendar.DATE, 7);
			}
		} else {
			// 曜日を指定しない アラーム
			if(dateCompare == -1 || (isTomorrow && dateCompare == 0)) {
				// 現在時刻より前の場合は、次の日時刻
				hour += 24;
			}
		}

		// An hour of 24 or more rolls into the next day because Calendar is lenient by default, so
		// a past 07:00 becomes hour 31, that is 07:00 tomorrow.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar.getTimeInMillis();
	}

	/**
	 * @brief isFuture
	 * 現在の時刻より未来か
	 */	public static boolean isFuture(int hour, int minute, int second, int weekday) {
		return isFuture(hour, minute, second, weekday, null);
	}
	
	/**
	 * @brief isFuture
	 * 現在の時刻より未来か
	 */	public static boolean isFuture(int hour, int minute, int second, int weekday, Calendar nowCalendar) {

		Calendar calendar;
		if(nowCalendar == null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.setTimeZone(TimeZone.getDefault());
		} else {
			calendar = nowCalendar;
		}

		// 判定結果が-1または0なら、未来じゃない
		int dateCompare = compareNow(hour, minute, second, weekday, calendar);
		// An exact match (0) counts as not in the future.
		return dateCompare == 1? true : false;
	}

	
	/**
	 * @brief isPast	 * 現在の時刻より過去か
	 */	public static boolean isPast(int hour, int minute, int second, int weekday) {
		return isPast(hour, minute, second, weekday, null);
	}

	/**
	 * @brief isPast
	 * 現在の時刻より過去か
	 */	public static boolean isPast(int hour, int minute, int second, int weekday, Calendar nowCalendar) {

		Calendar calendar;
		if(nowCalendar == null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.setTimeZone(TimeZone.getDefault());
		} else {
			calendar = nowCalendar;
		}

		int compareNow = compareNow(hour, minute, second, weekday, calendar);
		return compareNow == -1? true : false;
	}


	/**
	 * @brief compareNow
	 * @return 未来:+1 現在:0 過去-1
	 */	private static int compareNow(int hour, int minute, int second, int weekday, Calendar calendar ) {
				
		int nHour = calendar.get(Calendar.HOUR_OF_DAY);
		int nMinute = calendar.get(Calendar.MINUTE);
		int nSecond = calendar.get(Calendar.SECOND);
		int nWeekday = calendar.get(Calendar.DAY_OF_WEEK);
			
		if(weekday != 0) {
			// Weekdays are compared within one Sunday-start week, so a Sunday target seen on a
			// Saturday is past, not tomorrow.
			if(nWeekday < weekday) {
				return 1;
			} else if( weekday < nWeekday) {
				return -1;
			}
		}

		if(nHour < hour) {
			return 1;
		} else if( hour < nHour) {
			return -1;
		}

		if(nMinute < minute) {
			return 1;
		} else if( minute < nMinute) {
			return -1;
		}

		if(nSecond < second) {
			return 1;
		} else if( second < nSecond) {
			return -1;
		}

		// 完全一致
		return 0;
	}
}
