/*
 * Schedules alarms with the Android AlarmManager and mirrors each one in AlarmSettings, which
 * holds the saved configurations. Every scheduled alarm is keyed by a base ID plus a "_weekday"
 * suffix, with 0 for no weekday and 1 to 7 otherwise. registerFromHelper expands a parsed JSON
 * config into those keyed entries, and register computes the trigger time, cancels any earlier
 * PendingIntent for the key and sets the new one. After an alarm fires, the setupNext methods
 * rebuild the config from the intent extras or the saved settings and call register again for the
 * next chain step, snooze or repeat, while registerAgain and unregisterAll walk the saved ID set
 * and save once at the end.
 */
package jp.valdefen.libs.alarm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import jp.valdefen.walarm.MainActivity;

/**
 * AlarmUtil
 * 	 指定時間でアラームを鳴らすためのユーティリティ。
 *     register アラームを追加
 *     unregisterAll アラームをすべて削除
 *     registerAgain 保存済みのアラームをすべて再セット
 *
 */
public class AlarmUtil {

	private static final String TAG = "AlarmUtil";

	private static final int CHAIN_REPEAT_MAX = 5;			//!< 連鎖回数の上限（chainMax に掛ける係数）
	private static final int DEFAULT_DELTA_TO_CHAIN = 60;		//!< 次のチェインタイミングまでの秒数（指定が無かった場合）

	/**
	 * Only stored and returned through setNowRingingAlarmId and getNowRingingAlarmId; nothing else
	 * in this class reads it.
	 */
	private String mNowRingingAlarmId;
	
	public AlarmSettings mSettings;
	private AlarmListener mListener = null;

	/**
	 * AlarmUtil
	 */
	public AlarmUtil(Context context) {
		mSettings = new AlarmSettings(context);
	}

	/**
	 * setOnAlarmListener
	 */	public void setOnAlarmListener(AlarmListener listener) {
		mListener = listener;
	}

	/**
	 * @brief alarmIdWithWeekday
	 * アラームIDと曜日から、曜日固有のアラームIDを作成
	 */	private String alarmIdWithWeekday(String id, int weekday) {
		// For example, id "morning" and weekday 3 give "morning_3"; getBaseAlarmIdFromAlarmId and
		// weekdayFromAlarmId parse this form back.
		return id + "_" + weekday;
	}

	/**
	 * @brief getBaseAlarmIdFromAlarmId
	 * 固有のアラームIDから、アラームIDを作成
	 * 最後の "_" 以降を取り除く。
	 */	public static String getBaseAlarmIdFromAlarmId(String withWeekdayAndChained) {
		// 最後の "_" 以降を取り除く
		return withWeekdayAndChained.substring(0, withWeekdayAndChained.lastIndexOf("_"));
	}

	/**
	 * @brief weekdayFromAlarmId
	 * 固有のアラームIDから曜日を取得（該当なしは -1）
	 */	public static int weekdayFromAlarmId(String alarmId) {
		// Only the ending is checked, so "morning_3" gives 3; an ID with no "_0" to "_7" ending
		// gives -1, which register rejects without scheduling anything.
		return alarmId.endsWith("_0")? 0 :
			alarmId.endsWith("_1" )? 1 :
			alarmId.endsWith("_2" )? 2 :
			alarmId.endsWith("_3" )? 3 :
			alarmId.endsWith("_4" )? 4 :
			alarmId.endsWith("_5" )? 5 :
			alarmId.endsWith("_6" )? 6 :
			alarmId.endsWith("_7" )? 7 :
			-1;
	}

	/**
	 * @brief registerFromHelper
	 * @param jsonString ヘルパからもらったパラメータセット
	 * HELPERからの呼び出し登録処理
	 */	public void registerFromHelper(Context context, String jsonString) {
		// On a parse failure the error is logged and nothing is registered or removed.
		AlarmConfig nextConfig = AlarmConfig.parse(jsonString);
		if(nextConfig == null) {
			Log.e(TAG, "regsiterFromHelper: AlarmConfig.parse failed. jsonString=" + jsonString);
			return;
		}
		String id = nextConfig.getId();
		
		// 曜日指定のとき…… 指定されたすべての曜日について登録
		int weekdayFlag = nextConfig.getWeekdayFlag();
		// Without a weekday flag only the "_0" ID is written, after the alarms of the earlier
		// weekdays are removed.
		if(weekdayFlag == 0) {
			unregisterFromHelper(context, id);
			String alarmIdWithWday = alarmIdWithWeekday(id, 0);
			// The parsed config is renamed in place rather than cloned, since it is registered
			// only once.
			nextConfig.setId(alarmIdWithWday);
			register(context, nextConfig);
		} else {
			// 古い曜日の設定を削除
			unregisterFromHelper(context, id);
			// 新しい曜日で再設定
			for (int i = 1; i <= 7; i++) {
				// Bit i-1 of the flag selects weekday i, so a flag of 5 (bits 0 and 2) registers
				// the "_1" and "_3" IDs; minus binds tighter than the shift, and the shift tighter
				// than the bitwise and.
				if((weekdayFlag & 1<<i-1) != 0) {
					String alarmIdWithWday = alarmIdWithWeekday(id, i);
					// Each weekday gets its own clone, so setting its ID leaves nextConfig
					// unchanged for the remaining days.
					AlarmConfig aConfig = nextConfig.clone();
					aConfig.setId(alarmIdWithWday);
					register(context, aConfig);
				}
			}
		}
	}

	/**
	 * @brief unregisterFromHelper
	 * @param id ユニークなアラームID
	 * HELPERからの呼び出しアラーム削除処理
	 * アラーム登録の時の、曜日付きIDすべてについて削除する
	 */	public void unregisterFromHelper(Context context, String id) {
		// Runs from 0 to 7 so that the daily "_0" entry and every weekday entry are cancelled,
		// whichever form was registered before.
		for(int weekday = 0; weekday <= 7; weekday++) {
			String idWithWeekday = alarmIdWithWeekday(id, weekday);
			unregister(context, idWithWeekday);
		}
	}

	/**
	 * @brief register
	 */	public void register(Context context, AlarmConfig aConfig) {
		// Saves to preferences and computes the time as for today.
		register(context, aConfig, true, false);
	}

	/**
	 * @brief register
	 */	public void register(Context context, AlarmConfig aConfig, boolean isSaveToPreference) {
		register(context, aConfig, isSaveToPreference, false);
	}
	
	/**
	 * @brief register
	 * 設定：
	 *  id : アラームの唯一のID
	 *  hour: 時
	 *  minute: 分
	 *  second: 秒
	 *  weekday: 曜日
	 *  repeat: リピートするかしないか
	 *  title: 設定タイトル
	 *  desc: 設定文章
	 *  isSaveToPreference: 設定を保存するか
	 *
	 */	public void register(Context context, AlarmConfig aConfig, boolean isSaveToPreference, boolean isTomorrow) {
		Log.e(TAG, "register:" + aConfig + ", isSave:" + isSaveToPreference);

		String id = aConfig.getId();
		int hour = aConfig.getHour();
		int minute = aConfig.getMinute();
		int second = aConfig.getSecond();
		// The weekday comes from the ID suffix, not from the config's weekday flag, so the ID must
		// already carry its suffix.
		int weekday = weekdayFromAlarmId(id);
		if(weekday == -1){
			Log.e(TAG, "invalid weekday");
			return;
		}
		boolean repeat = aConfig.isRepeat();

		int snoozeInterval = aConfig.getSnoozeInterval();
		boolean isSnooze = aConfig.isSnooze();
		
		String title = aConfig.getTitle();
		String desc0 = aConfig.getText0();
		String desc1 = aConfig.getText1();
		String desc2 = aConfig.getText2();
		String desc3 = aConfig.getText3();
		String desc4 = aConfig.getText4();

		String soundId0 = aConfig.getSoundId0();
		String soundId1 = aConfig.getSoundId1();
		String soundId2 = aConfig.getSoundId2();
		String soundId3 = aConfig.getSoundId3();
		String soundId4 = aConfig.getSoundId4();

		int delta0 = aConfig.getDelta0();
		int delta1 = aConfig.getDelta1();
		int delta2 = aConfig.getDelta2();
		int delta3 = aConfig.getDelta3();
		int delta4 = aConfig.getDelta4();
		int chainCount = aConfig.getChainCount();
		boolean startFlag = aConfig.getStartFlag();

		// @memo スヌーズか、最初のアラームかで次の時間計算が異なる。
		int chainId = 0;
		long triggerAtMills = 0;
		// Three cases pick the time: a first alarm (chain count 0) or a next-day repeat uses the
		// clock time via DateUtil, a later chain step fires deltaN seconds from now, and a snooze
		// fires snoozeInterval seconds from now. For example, chain ID 1 with delta1 = 0 falls
		// back to 60 seconds, giving now + 60000 ms.
		if(!isSnooze) {
			// 初回起動だったり
			if(chainCount == 0 || isTomorrow) {
				// 次のアラームの時間計算
				triggerAtMills = DateUtil.getCurrentMillis(hour, minute, second, weekday, isTomorrow);
			} else {
				chainId = aConfig.getChainId();
				// Only chain IDs 0 and 1 have their own delta; every chain ID from 2 up uses
				// delta2.
				int deltaToChain = chainId == 0 ? delta0 :
					chainId == 1 ? delta1 :
					delta2;

				if(deltaToChain <= 0) {// 0以下の指定ならデフォルトの秒数
					deltaToChain = DEFAULT_DELTA_TO_CHAIN;
				}

				Log.e(TAG, "register chainId=" + chainId + ", deltaToChain = " + deltaToChain);
				triggerAtMills = System.currentTimeMillis() + deltaToChain * 1000;
			}
		} else {
			triggerAtMills = System.currentTimeMillis() + snoozeInterval*1000;
		}
		
		// 設定登録
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// 前回セット済みのアラームキャンセル
		unregister(context, am, id, isSaveToPreference);
		// 次回のアラームをセット
		Log.e(TAG, "register triggerAtMills = " + new Date(triggerAtMills));
		
		// The unregister call just before also drops the saved entry, so the mSettings.register
		// call at the end writes it again with the new values.
		PendingIntent pendingIntent = getAlarmPendingIntent(context, aConfig);
		
		// From API 21 the alarm is set as an alarm clock whose show intent opens MainActivity; API
		// 19 and 20 use an exact wakeup alarm; older releases use set, which was exact before API
		// 19.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			PendingIntent activityIntent = getActivityPendingIntent( context );
        	AlarmManager.AlarmClockInfo	info = new AlarmManager.AlarmClockInfo(triggerAtMills,activityIntent);
        	am.setAlarmClock(info, pendingIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMills, pendingIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, triggerAtMills, pendingIntent);
		}
		// Settings are recorded after scheduling; registerAgain passes false here and saves once
		// after its loop.
		mSettings.register(id, hour, minute, second, weekday, repeat, snoozeInterval, isSnooze, title, desc0, desc1, desc2, desc3, desc4, soundId0, soundId1, soundId2, soundId3, soundId4, delta0, delta1, delta2, delta3, delta4, chainCount, startFlag, isSaveToPreference);
	}

	/**
	 * @brief unregister
	 */	public void unregister(Context context, String id) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		unregister(context, am, id, true);
	}

	/**
	 * @brief unregister
	 */	public void unregister(Context context, String id, boolean isSaveToPreference) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		unregister(context, am, id, isSaveToPreference);
	}

	/**
	 * @brief unregister
	 */	public void unregister(Context context, AlarmManager am, String id, boolean isSaveToPreference) {
		Log.e(TAG, "unregsiter: alarmIdWithWeekday:" + id + ", isSave:" + isSaveToPreference);

		// Built through the same generateStartIntent path and request code 0 as in register, from
		// a config holding only the ID.
		PendingIntent pendingIntent = getAlarmPendingIntent(context, id);

		am.cancel(pendingIntent);
		// Cancelling the PendingIntent as well as the AlarmManager entry invalidates it, so a
		// later getBroadcast creates a fresh one.
		pendingIntent.cancel();

		mSettings.unregister(id, isSaveToPreference);
	}

	/**
	 * @brief deleteOldSettings
	 *	何もしない。
	 */	public void deleteOldSettings() {}

	/**
	 * @brief deleteSettingIfNotRepeated
	 *	繰り返しない場合は設定そのものを削除する。
	 */	public void deleteSettingIfNotRepeated(String id) {
		// getAlarmConfig must return a config for this ID; the removal is saved at once.
		if(!mSettings.getAlarmConfig(id).isRepeat()) {
			// リピートしないので登録を削除
			mSettings.unregister(id, true);
		}
	}

	/**
	 * @brief setupNextChainAlarm
	 *	次の連鎖アラームをセットする。
	 */	public void setupNextChainAlarm(Context context, String alarmIdWithWeekday, Intent intent) {
		// 次回のアラーム設定
		Log.e(TAG, "setupNextChainAlarm");

		// Intentにidがあればそこから、なければ保存済みの設定から取得
		String id = intent.getStringExtra(AlarmIntent.DATA_ALARMID);
		// Extras from the firing intent take priority; the saved config under alarmIdWithWeekday
		// is used only when the intent holds no alarm ID.
		AlarmConfig nextConfig = id == null ? mSettings.getAlarmConfig(alarmIdWithWeekday) : AlarmIntent.toAlarmConfig(intent);

		// The chain count is raised and snooze cleared, so register takes its chain branch and
		// fires deltaN seconds from now.
		if(!isLastChainCount(intent)) {
			nextConfig.incChainCount();		
			nextConfig.setSnooze(false);		
			register(context, nextConfig, true, false);
		}
	}

	/**																														  
	 * @brief isLastChainCount
	 */	public boolean isLastChainCount(Intent intent) {
		int chainMax = AlarmIntent.getChainMax(intent);
		if(chainMax ==  1) {
			Log.e(TAG, "isLastChainCount: true. because chainMax is 1");
			return true;
		}

		int chainCount = intent.getIntExtra(AlarmIntent.DATA_CHAINCOUNT, 0);
		
		// For example, chainMax 3 gives a limit of 3 * 5 - 1 = 14: counts 0 to 13 continue and 14
		// or more stop.
		if(chainCount >= chainMax * CHAIN_REPEAT_MAX - 1) {
			Log.e(TAG, "isLastChainCount: true. because chain stop count:" + chainCount);
			return true;
		}

		Log.e(TAG, "isLastChainCount: false chain continue count:" + chainCount);
		return false;
	}

	/**
	 * @brief setupNextRepeatAlarm
	 */	public void setupNextRepeatAlarm(Context context, String alarmIdWithWeekday, Intent intent) {
		// Intentにidがあればそこから、なければ保存済みの設定から取得
		String id = intent.getStringExtra(AlarmIntent.DATA_ALARMID);
		AlarmConfig nextConfig = id == null ? mSettings.getAlarmConfig(alarmIdWithWeekday) : AlarmIntent.toAlarmConfig(intent);

		// リピートせず曜日指定もない場合は登録を削除
		if(!nextConfig.isRepeat() && nextConfig.getWeekdayFlag() == 0) {
			Log.e(TAG, "setupNextAlarmWithStopIntent: unregister alarmId = " + nextConfig.getId());
			// A one-shot alarm with no weekday is removed from both AlarmManager and the saved
			// settings.
			unregister(context, nextConfig.getId(), true);
		} else {
			Log.e(TAG, "setupNextAlarmWithStopIntent: nextAlarm = " + nextConfig);
			nextConfig.setSnooze(false);
			// isTomorrow is true, so register uses the clock time even when a chain count is set,
			// and DateUtil moves a daily alarm due exactly now to the next day.
			register(context, nextConfig, true, true);
		}
	}

	/**
	 * @brief setupNextSnooze
	 */	public void setupNextSnooze(Context context, String alarmIdWithWeekday, Intent intent) {
		Log.e(TAG, "setupNextSnooze ringingAlarmId=" + alarmIdWithWeekday +
			  ", snoozeIntent=" + AlarmIntent.toString(intent));
		// 次回のアラーム設定

		// Intentにidがあればそこから、なければ保存済みの設定から取得
		String id = intent.getStringExtra(AlarmIntent.DATA_ALARMID);
		AlarmConfig nextConfig = id == null ? mSettings.getAlarmConfig(alarmIdWithWeekday) : AlarmIntent.toAlarmConfig(intent);
		
		// Only alarms with more than one chain step count snoozes toward the chain limit;
		// setSnooze(true) makes register schedule now + snoozeInterval seconds.
		if(nextConfig.getChainMax() > 1) {
			nextConfig.incChainCount();						
		}
		nextConfig.setSnooze(true);
		register(context, nextConfig);
	}

	/**
	 * @brief registerAgain
	 * 保存済みのアラームをすべて再設定
	 */	public void registerAgain(Context context) {
		Log.e(TAG, "regsiterAgain");

		HashSet<String> alarmIdSet = mSettings.alarmIdSet();
		Iterator<String> it = alarmIdSet.iterator();
		while (it.hasNext()) {
			String id = it.next();
			AlarmConfig config = mSettings.getAlarmConfig(id);

			int hour = config.getHour();
			int minute = config.getMinute();
			int second = config.getSecond();
			// A one-shot alarm is kept only if DateUtil finds its time strictly ahead of now
			// within today, or within this week for a weekday ID; repeating alarms are always
			// rescheduled.
			int weekday = weekdayFromAlarmId(id);
			// リピートしないアラームで時刻が未来でなければ破棄
			if(!config.isRepeat() && DateUtil.isFuture(hour, minute, second, weekday) == false) {
				// 時間がすでに過ぎているので、登録破棄
				unregister(context, config.getId(), false);
			} else {
				// Passing false defers the save; saveAndNotifyReload writes the result once after
				// the loop.
				register(context, config, false);
			}
		}

		mSettings.saveAndNotifyReload();

		Log.e(TAG, "regsiterAgain end. " + getSettingsJson());
	}


	/**
	 * @brief unregisterAll
	 * 登録されているアラームをすべて削除
	 * withSnooze が false のときはスヌーズ中のアラームを残す
	 */	public void unregisterAll(Context context, boolean withSnooze) {
		HashSet<String> alarmIdSet = mSettings.alarmIdSet();
		Iterator<String> it = alarmIdSet.iterator();
		while (it.hasNext()) {
			String id = it.next();
			AlarmConfig config = mSettings.getAlarmConfig(id);

			// With withSnooze false, alarms now in snooze stay scheduled and saved.
			if(!withSnooze && config.isSnooze()) {
				continue;
			}
			unregister(context, id, false);
		}
		
		// 削除後まとめて保存
		mSettings.save();
	}

	/**
	 * @brief getAlarmPendingIntent
	 */	private PendingIntent getAlarmPendingIntent(Context context, String alarmId) {
		// Only the ID matters here; every other field is zero, empty or false.
		AlarmConfig config = new AlarmConfig(alarmId, 0, 0, 0, 0, false, 0,
					  "","","","","","","","","","",
					  "",0,0,0,0,0,0,false
					  );
		
		return getAlarmPendingIntent(context, config);
	}

	/**
	 * @brief getAlarmPendingIntent	 */	private PendingIntent getAlarmPendingIntent(Context context, AlarmConfig aConfig) {
		Log.d(TAG, "getAlarmPendingIntent alarmConfig:" + aConfig);

		// アラーム鳴動用Intentの作成
		Intent intent = AlarmIntent.generateStartIntent(context, aConfig);
		Log.e(TAG, "getAlarmPendingIntent: intent=" + AlarmIntent.toString(intent));
		// With request code 0 and no flags, an existing PendingIntent whose intent is
		// filterEquals-equal to this one is returned as is, with its old extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		return pendingIntent;
	}

	/**
	 * @brief getActivityPendingIntent	 */	private PendingIntent getActivityPendingIntent( Context context ) {
		Intent intent  = new Intent(context, MainActivity.class );
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.e(TAG, "getActivityPendingIntent: intent=" + AlarmIntent.toString(intent));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		return pendingIntent;		
	}
	/**
	 * @brief handleIntent	 アラーム受信
	 * Unity向けデータがあればリスナーへ通知する
	 */	public void handleIntent(Intent intent) {

		Log.e(TAG, "handleIntent: " + AlarmIntent.toString(intent));

		// The listener is called only when the intent carries Unity data and a listener is set;
		// otherwise the call only logs.
		String jsonValue = AlarmIntent.dataToUnity(intent);
		if(jsonValue != null && mListener != null) {
			mListener.OnAlarmTriggered(jsonValue);
		}
	}

	/**
	 * @brief stopAlarm
	 */
	public void stopAlarm(Context context) {
		// Stopping is left to the service started by this intent; nothing here cancels
		// AlarmManager entries.
		Intent intent = AlarmIntent.generateStopIntent(context, null, 0);
		context.startService(intent);
	}

	/**
	 * @brief snoozeAlarm
	 */
	public void snoozeAlarm(Context context) {
		Intent intent = AlarmIntent.generateSnoozeIntent(context, null, 0);
		context.startService(intent);
	}

	/**
	 * @brief setNowRingingAlarmId
	 */	public void setNowRingingAlarmId(String id) {
		mNowRingingAlarmId = id;
	}
	/**
	 *	getNowRingingAlarmId
	 */
	public String getNowRingingAlarmId() {
		return mNowRingingAlarmId;
	}

    /**
     * @return 設定のJSON文字列
     */
    public String getSettingsJson() {
    	return mSettings.getSettingsJson();
    }

	/**
	 * @brief getAndIncNotificationId
	 */
	public int getAndIncNotificationId() {
		return mSettings.getAndIncNotificationId();
	}

	/**
	 * Scans at most 100 running services for the AlarmService class name and returns null when it
	 * is not among them.
	 */
	public static ActivityManager.RunningServiceInfo getServiceInfo(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
			if (service.service.getClassName().equals("jp.valdefen.libs.alarm.AlarmService")) {
				return service;
			}
		}
		return null;
	}

	
	// Callbackとインターフェイスを定義
	public interface AlarmListener {
		public void OnAlarmTriggered(String jsonValue);
	}
}
