/*
 * Keeps each alarm's AlarmConfig in memory, keyed by alarm id with weekday, and persists the whole
 * map as one JSON object string in a private SharedPreferences file, together with a notification
 * id counter. The constructor loads both. register and unregister change the map and save by
 * default, while their isSave=false overloads let callers batch changes and call save or
 * saveAndNotifyReload themselves.
 */
package jp.valdefen.libs.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSettings {
    private static final String TAG = "AlarmSettings";
    private static final String PREFS_NAME = "AlarmSettings";
    private static final String PREFS_NOTIFYID_KEY = "alarm_notification_id";
    private static final String PREFS_JSON_KEY = "alarm_settings_json";

    Context mContext;
    SharedPreferences mPrefs;
    /**
     * Each save serializes this whole map, so an entry removed here is also dropped from storage.
     */
    HashMap<String, AlarmConfig> mSettings;
    /**
     * Last notification id handed out; it is 0 when nothing is stored.
     */
    int mNotificationId;

    public AlarmSettings(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Missing or malformed JSON yields an empty map instead of an error. An entry that throws
     * while parsing, or for which AlarmConfig.parse returns null, is skipped while the others
     * still load.
     */
    private void load() {
        mNotificationId = mPrefs.getInt(PREFS_NOTIFYID_KEY, 0);
        mSettings = new HashMap<>();

        String jsonString = mPrefs.getString(PREFS_JSON_KEY, null);
        JSONObject obj;
        if (jsonString == null) {
            obj = new JSONObject();
        } else {
            try {
                obj = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                obj = new JSONObject();
            }
        }
        Log.e(TAG, "load:" + obj.toString());

        Iterator<String> alarmIdWithWeekdays = obj.keys();

        // アラームごとに設定を読み込む
        while (alarmIdWithWeekdays.hasNext()) {
            String alarmIdWithWeekday = alarmIdWithWeekdays.next();

            // アラームごとの設定データ
            JSONObject alarmObj;
            try {
                alarmObj = obj.getJSONObject(alarmIdWithWeekday);
                AlarmConfig config= AlarmConfig.parse(alarmIdWithWeekday, alarmObj);
                if (config != null) {
                    mSettings.put(alarmIdWithWeekday, config);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An entry whose toJSONObject throws is left out of the result instead of failing the whole
     * save.
     */
    public String getSettingsJson() {
        // hashmapにあるものをペアレントのjsonObjectへ
        JSONObject objAll = new JSONObject();
        for (String alarmId : mSettings.keySet()) {
            AlarmConfig config = mSettings.get(alarmId);
            try {
                objAll.put(alarmId, config.toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return objAll.toString();
    }

    public void save() {
        save(false);
    }
    public void saveAndNotifyReload() {
        save(true);
    }
    /**
     * Writes the JSON and the counter in one commit, which blocks until written. With isChanged it
     * also sets the "reload" boolean, which nothing here sets back to false.
     */
    private void save(boolean isChanged) {
        String json = getSettingsJson();
        Log.e(TAG, "save:" + json + ", reload:" + isChanged);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREFS_JSON_KEY, json);
        editor.putInt(PREFS_NOTIFYID_KEY, mNotificationId);
        if (isChanged) {
            // reloadキーだけ変更された旨をいれておく
            editor.putBoolean("reload", true);
        }
        editor.commit();
    }

    /**
     * Convenience overload that always saves.
     */
    public void register(String alarmIdWithWeekday,
                         int hour, int minute, int second,
                         int weekday,
                         boolean isRepeat,
                         int snoozeInterval,
                         boolean isSnooze,
                         String title,
                         String text0,
                         String text1,
                         String text2,
                         String text3,
                         String text4,
                         String soundId0,
                         String soundId1,
                         String soundId2,
                         String soundId3,
                         String soundId4,
                         int delta0,
                         int delta1,
                         int delta2,
                         int delta3,
                         int delta4,
                         int chainId,
                         boolean isStart) {
        register(alarmIdWithWeekday, hour, minute, second, weekday, isRepeat, snoozeInterval, isSnooze, title,
                text0, text1, text2, text3, text4,
                soundId0, soundId1, soundId2, soundId3, soundId4,
                delta0, delta1, delta2, delta3, delta4,
                chainId, isStart, true);
    }

    public void register(String alarmIdWithWeekday,
                         int hour, int minute, int second,
                         int weekday,
                         boolean isRepeat,
                         int snoozeInterval,
                         boolean isSnooze,
                         String title,
                         String text0,
                         String text1,
                         String text2,
                         String text3,
                         String text4,
                         String soundId0,
                         String soundId1,
                         String soundId2,
                         String soundId3,
                         String soundId4,
                         int delta0,
                         int delta1,
                         int delta2,
                         int delta3,
                         int delta4,
                         int chainId,
                         boolean isStart,
                         boolean isSave) {

        // Empty or null ids are ignored, and an existing id is overwritten with the new config.
        if (TextUtils.isEmpty(alarmIdWithWeekday)) return;
        mSettings.put(alarmIdWithWeekday, new AlarmConfig(alarmIdWithWeekday, hour, minute, second,
                weekday,
                isRepeat,
                snoozeInterval,
                isSnooze,
                title,
                text0, text1, text2, text3, text4,
                soundId0, soundId1, soundId2, soundId3, soundId4,
                delta0, delta1, delta2, delta3, delta4,
                chainId, isStart));
        if (isSave) save();
    }

    // 一回きりのアラームが終わっていたら削除する
    public void unregisterOld() {
        // Ids are collected first and removed after the loop, because removing from mSettings
        // while iterating its key set would throw ConcurrentModificationException. Only
        // non-repeating alarms whose id decodes to weekday 0 are tested with DateUtil.isPast. The
        // map is saved with the reload flag even when nothing was removed.
        ArrayList<String> alarmIds = new ArrayList<>();
        for (String alarmIdWithWeekday : mSettings.keySet()) {
            AlarmConfig data = mSettings.get(alarmIdWithWeekday);
            if (data.isRepeat()) {
                continue;
            }
            int hour = data.getHour();
            int minute = data.getMinute();
            int second = data.getSecond();
            int weekday = AlarmUtil.weekdayFromAlarmId(alarmIdWithWeekday);
            if (weekday == 0 && DateUtil.isPast(hour, minute, second, weekday)) {
                alarmIds.add(alarmIdWithWeekday);
            }
        }
        for (String alarmIdWithWeekday : alarmIds) {
            mSettings.remove(alarmIdWithWeekday);
        }
        save(true);
    }

    public void unregister(String alarmIdWithWeekday) {
        unregister(alarmIdWithWeekday, true);
    }

    public void unregister(String alarmIdWithWeekday, boolean isSave) {
        // Empty or unknown ids return early without saving.
        if (TextUtils.isEmpty(alarmIdWithWeekday) || !mSettings.containsKey(alarmIdWithWeekday)) return;
        mSettings.remove(alarmIdWithWeekday);
        if (isSave) save();
    }

    /**
     * Returns a copy, so callers can change or iterate it while register and unregister modify the
     * map.
     */
    public HashSet<String> alarmIdSet() {
        HashSet<String> alarmIdList = new HashSet<>(mSettings.keySet());
        return alarmIdList;
    }

    /**
     * Returns null when no config is registered for the id.
     */
    public AlarmConfig getAlarmConfig(String alarmIdWithWeekday) {
        return mSettings.get(alarmIdWithWeekday);
    }

    /**
     * Increments and saves before returning, so the first call with nothing stored returns 1 and
     * later ids keep rising across restarts.
     */
    public int getAndIncNotificationId() {
        mNotificationId++;
        save();
        return mNotificationId;
    }
}
