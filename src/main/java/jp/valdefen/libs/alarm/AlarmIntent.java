/*
 * Defines the extra keys and action strings for alarms, and builds the intents passed between
 * AlarmReceiver, AlarmService and MainActivity. generateStartIntent turns an AlarmConfig into a
 * START intent aimed at AlarmReceiver, with a "trigger" data Uri carrying the id, and
 * toAlarmConfig reads those same extras back. The stop, snooze and activity intents copy a fixed
 * set of extras through newIntentWithSameExtra and reuse the original data Uri. dataToUnity turns
 * a trigger intent into JSON for Unity. The chain helpers use the "c" counter to pick which of the
 * five text, sound and delta slots applies.
 */
package jp.valdefen.libs.alarm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import jp.valdefen.walarm.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmIntent {
    public static final int DEFAULT_DELTA = 30;

    /**
     * These short keys serve both as intent extra names and as JSON field names in dataToUnity,
     * and they match the keys listed for AlarmHelper.register. Renaming one changes what is read
     * and written on both sides.
     */
    public static final String DATA_WEEKDAYFLAG = "w";
    public static final String DATA_ISREPEAT = "r";
    public static final String DATA_SNINTERVAL = "sn";
    public static final String DATA_ALARMID = "id";
    public static final String DATA_ISSNOOZE = "s";
    public static final String DATA_HOUR = "h";
    public static final String DATA_MINUTE = "m";
    public static final String DATA_SECOND = "sc";
    public static final String DATA_TITLE = "tt";
    public static final String DATA_TEXT0 = "t0";
    public static final String DATA_TEXT1 = "t1";
    public static final String DATA_TEXT2 = "t2";
    public static final String DATA_TEXT3 = "t3";
    public static final String DATA_TEXT4 = "t4";
    public static final String DATA_SOUNDID0 = "s0";
    public static final String DATA_SOUNDID1 = "s1";
    public static final String DATA_SOUNDID2 = "s2";
    public static final String DATA_SOUNDID3 = "s3";
    public static final String DATA_SOUNDID4 = "s4";
    public static final String DATA_CHAINCOUNT = "c";
    public static final String DATA_DELTA0 = "d0";
    public static final String DATA_DELTA1 = "d1";
    public static final String DATA_DELTA2 = "d2";
    public static final String DATA_DELTA3 = "d3";
    public static final String DATA_DELTA4 = "d4";
    /**
     * "nid" is added only by the stop, snooze and activity generators. newIntentWithSameExtra does
     * not copy it, so each generator adds it after copying.
     */
    public static final String DATA_NOTIFICATION_ID = "nid";
    public static final String DATA_START = "start";
    /**
     * AlarmReceiver sets "nc" when it starts AlarmService with startForegroundService.
     * newIntentWithSameExtra does not copy it.
     */
    public static final String DATA_NEED_CALL_FOREGROUND = "nc";

    //アラーム開始
    public static final String ACTION_ALARM_START = "jp.valdefen.walarm.action.START";

    //アラーム停止
    public static final String ACTION_ALARM_STOP = "jp.valdefen.walarm.action.STOP";

    //アラームスヌーズ
    public static final String ACTION_ALARM_SNOOZE = "jp.valdefen.walarm.action.SNOOZE";

    private static final String TAG = "AlarmIntent";

    /**
     * 現在のIntentとエキストラが同じIntentを作成.
     * @param intent 元の設定
     * @return 新しいIntent
     */
    private static Intent newIntentWithSameExtra(Intent intent) {
        // Only the listed keys are copied; the action, data Uri, component and flags are not, so
        // every caller sets those itself. A missing int extra becomes 0, a missing boolean false
        // and a missing string null, so after copying a missing key and an explicit default look
        // the same.
        Intent newIntent = new Intent();
        // A null source gives back an empty Intent instead of throwing, which is what lets the
        // null checks in the callers work.
        if(intent != null){
            newIntent.putExtra(DATA_ALARMID, intent.getStringExtra(DATA_ALARMID)); // 登録に使用したID
            newIntent.putExtra(DATA_HOUR, intent.getIntExtra(DATA_HOUR, 0)); //UTCでの時
            newIntent.putExtra(DATA_MINUTE, intent.getIntExtra(DATA_MINUTE, 0)); //UTCでの分
            newIntent.putExtra(DATA_SECOND, intent.getIntExtra(DATA_SECOND, 0));//UTCでの秒
            newIntent.putExtra(DATA_WEEKDAYFLAG, intent.getIntExtra(DATA_WEEKDAYFLAG, 0)); //曜日フラグ
            newIntent.putExtra(DATA_ISREPEAT, intent.getBooleanExtra(DATA_ISREPEAT, false)); //繰り返し
            newIntent.putExtra(DATA_SNINTERVAL, intent.getIntExtra(DATA_SNINTERVAL, 0)); //スヌーズ間隔
            newIntent.putExtra(DATA_ISSNOOZE, intent.getBooleanExtra(DATA_ISSNOOZE, false)); //スヌーズ有効
            newIntent.putExtra(DATA_TITLE, intent.getStringExtra(DATA_TITLE));
            newIntent.putExtra(DATA_TEXT0, intent.getStringExtra(DATA_TEXT0));
            newIntent.putExtra(DATA_TEXT1, intent.getStringExtra(DATA_TEXT1));
            newIntent.putExtra(DATA_TEXT2, intent.getStringExtra(DATA_TEXT2));
            newIntent.putExtra(DATA_TEXT3, intent.getStringExtra(DATA_TEXT3));
            newIntent.putExtra(DATA_TEXT4, intent.getStringExtra(DATA_TEXT4));
            newIntent.putExtra(DATA_SOUNDID0, intent.getStringExtra(DATA_SOUNDID0));
            newIntent.putExtra(DATA_SOUNDID1, intent.getStringExtra(DATA_SOUNDID1));
            newIntent.putExtra(DATA_SOUNDID2, intent.getStringExtra(DATA_SOUNDID2));
            newIntent.putExtra(DATA_SOUNDID3, intent.getStringExtra(DATA_SOUNDID3));
            newIntent.putExtra(DATA_SOUNDID4, intent.getStringExtra(DATA_SOUNDID4));
            newIntent.putExtra(DATA_DELTA0, intent.getIntExtra(DATA_DELTA0, 0));
            newIntent.putExtra(DATA_DELTA1, intent.getIntExtra(DATA_DELTA1, 0));
            newIntent.putExtra(DATA_DELTA2, intent.getIntExtra(DATA_DELTA2, 0));
            newIntent.putExtra(DATA_DELTA3, intent.getIntExtra(DATA_DELTA3, 0));
            newIntent.putExtra(DATA_DELTA4, intent.getIntExtra(DATA_DELTA4, 0));
            newIntent.putExtra(DATA_CHAINCOUNT, intent.getIntExtra(DATA_CHAINCOUNT, 0)); // 連鎖数.
            newIntent.putExtra(DATA_START, intent.getBooleanExtra(DATA_START, false));
        }

        return newIntent;
    }

    /**
     * Intentからアラーム設定情報を取得.
     * @param intent Intent
     * @return アラーム設定情報
     */
    public static AlarmConfig toAlarmConfig(Intent intent) {

        // These keys and defaults mirror what generateStartIntent writes. A null intent throws
        // NullPointerException here because there is no null check.
        String id = intent.getStringExtra(DATA_ALARMID);
        int hour = intent.getIntExtra(DATA_HOUR, 0);
        int minute =  intent.getIntExtra(DATA_MINUTE, 0);
        int second =  intent.getIntExtra(DATA_SECOND, 0);
        int weekdayFlag = intent.getIntExtra(DATA_WEEKDAYFLAG, 0);
        boolean isRepeat = intent.getBooleanExtra(DATA_ISREPEAT, false);
        int snInterval = intent.getIntExtra(DATA_SNINTERVAL, 0);
        boolean isSnooze = intent.getBooleanExtra(DATA_ISSNOOZE, false);
        String title = intent.getStringExtra(DATA_TITLE);
        String text0 = intent.getStringExtra(DATA_TEXT0);
        String text1 = intent.getStringExtra(DATA_TEXT1);
        String text2 = intent.getStringExtra(DATA_TEXT2);
        String text3 = intent.getStringExtra(DATA_TEXT3);
        String text4 = intent.getStringExtra(DATA_TEXT4);
        String soundId0 = intent.getStringExtra(DATA_SOUNDID0);
        String soundId1 = intent.getStringExtra(DATA_SOUNDID1);
        String soundId2 = intent.getStringExtra(DATA_SOUNDID2);
        String soundId3 = intent.getStringExtra(DATA_SOUNDID3);
        String soundId4 = intent.getStringExtra(DATA_SOUNDID4);
        int delta0 = intent.getIntExtra(DATA_DELTA0, 0);
        int delta1 = intent.getIntExtra(DATA_DELTA1, 0);
        int delta2 = intent.getIntExtra(DATA_DELTA2, 0);
        int delta3 = intent.getIntExtra(DATA_DELTA3, 0);
        int delta4 = intent.getIntExtra(DATA_DELTA4, 0);
        int chainId = intent.getIntExtra(DATA_CHAINCOUNT, 0);
        boolean startFlag = intent.getBooleanExtra(DATA_START, false);

        // The constructor takes positional arguments, so this order must match AlarmConfig's
        // parameter list exactly. The chain count is passed in the slot named chainId.
        AlarmConfig alarmConfig = new AlarmConfig(
            id,
            hour,
            minute,
            second,
            weekdayFlag,
            isRepeat,
            snInterval,
            isSnooze,
            title,
            text0,
            text1,
            text2,
            text3,
            text4,
            soundId0,
            soundId1,
            soundId2,
            soundId3,
            soundId4,
            delta0,
            delta1,
            delta2,
            delta3,
            delta4,
            chainId,
            startFlag
        );

        return alarmConfig;
    }

    /**
     * アラーム開始用のIntent.
     * @param context Context
     * @param alarmConfig config
     * @return アラーム開始用Intent。受取先：AlarmReceiver
     */
    public static Intent generateStartIntent(Context context, AlarmConfig alarmConfig){

        String id = alarmConfig.getId();
        int hour = alarmConfig.getHour();
        int minute = alarmConfig.getMinute();
        int second = alarmConfig.getSecond();
        int weekdayFlag = alarmConfig.getWeekdayFlag();
        boolean isRepeat = alarmConfig.isRepeat();
        int snInterval = alarmConfig.getSnoozeInterval();
        boolean isSnooze = alarmConfig.isSnooze();
        String title = alarmConfig.getTitle();
        String text0 = alarmConfig.getText0();
        String text1 = alarmConfig.getText1();
        String text2 = alarmConfig.getText2();
        String text3 = alarmConfig.getText3();
        String text4 = alarmConfig.getText4();
        String soundId0 = alarmConfig.getSoundId0();
        String soundId1 = alarmConfig.getSoundId1();
        String soundId2 = alarmConfig.getSoundId2();
        String soundId3 = alarmConfig.getSoundId3();
        String soundId4 = alarmConfig.getSoundId4();
        int delta0 = alarmConfig.getDelta0();
        int delta1 = alarmConfig.getDelta1();
        int delta2 = alarmConfig.getDelta2();
        int delta3 = alarmConfig.getDelta3();
        int delta4 = alarmConfig.getDelta4();
        int chainId = alarmConfig.getChainCount();
        boolean startFlag = alarmConfig.getStartFlag();

        // Intent用Uri作成
        Uri.Builder builder = new Uri.Builder();
        // Uri.Builder adds a leading slash, so the path reads "/trigger", which is what
        // dataToUnity checks with startsWith. An id such as "2_3" ends up as the query "id=2_3".
        // Intent.filterEquals ignores extras, so this data Uri is what makes start intents for
        // different ids compare unequal.
        builder.appendPath("trigger").appendQueryParameter(DATA_ALARMID, id); // id=2_3みたいな_付きも入る。
        Uri uri = builder.build();

        Intent intent = new Intent();
        intent.setAction(ACTION_ALARM_START);
        intent.setData(uri);
        intent.putExtra(DATA_ALARMID, id);
        intent.putExtra(DATA_HOUR, hour);
        intent.putExtra(DATA_MINUTE, minute);
        intent.putExtra(DATA_SECOND, second);
        intent.putExtra(DATA_WEEKDAYFLAG, weekdayFlag);
        intent.putExtra(DATA_ISREPEAT, isRepeat);
        intent.putExtra(DATA_SNINTERVAL, snInterval);
        intent.putExtra(DATA_ISSNOOZE, isSnooze);
        intent.putExtra(DATA_TITLE, title);
        intent.putExtra(DATA_TEXT0, text0);
        intent.putExtra(DATA_TEXT1, text1);
        intent.putExtra(DATA_TEXT2, text2);
        intent.putExtra(DATA_TEXT3, text3);
        intent.putExtra(DATA_TEXT4, text4);
        intent.putExtra(DATA_SOUNDID0, soundId0);
        intent.putExtra(DATA_SOUNDID1, soundId1);
        intent.putExtra(DATA_SOUNDID2, soundId2);
        intent.putExtra(DATA_SOUNDID3, soundId3);
        intent.putExtra(DATA_SOUNDID4, soundId4);
        intent.putExtra(DATA_DELTA0, delta0);
        intent.putExtra(DATA_DELTA1, delta1);
        intent.putExtra(DATA_DELTA2, delta2);
        intent.putExtra(DATA_DELTA3, delta3);
        intent.putExtra(DATA_DELTA4, delta4);
        intent.putExtra(DATA_CHAINCOUNT, chainId);
        intent.putExtra(DATA_START, startFlag);
        // An explicit component makes the broadcast go only to AlarmReceiver, whatever the action
        // string is.
        intent.setClass(context, AlarmReceiver.class);

        return intent;
    }

    /**
     * 要求されたIntentに基づきActivity起動用のIntentを作成.
     * @param context Context
     * @param intent 元にするIntent
     * @return アクティビティ起動用Intent。受取先：MainActivity
     */
    public static Intent generateStartIntentToActivity(Context context, Intent intent){

        // A null source intent still gives a usable intent carrying only the action, class and
        // flags.
        Intent newIntent = newIntentWithSameExtra(intent);
        newIntent.setAction(ACTION_ALARM_START);
        if(intent != null){
            newIntent.setData(intent.getData());
        }
        newIntent.setClass(context, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity, such as a receiver or service.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return newIntent;
    }

    /**
     * アラーム停止用のIntent.
     * @param context Context
     * @param intent 元にするIntent
     * @param notificationId 表示したNotificationのID.
     * @return アラーム停止用Intent。受取先：AlarmService
     */
    public static Intent generateStopIntent(Context context, Intent intent, int notificationId){

        Intent newIntent = newIntentWithSameExtra(intent);
        // This is added after the copy, because newIntentWithSameExtra does not carry "nid". The
        // handler uses it to know which notification to remove.
        newIntent.putExtra(DATA_NOTIFICATION_ID, notificationId); // 削除する通知のID

        newIntent.setAction(ACTION_ALARM_STOP);
        if(intent != null){
            // Copying the data Uri keeps "/trigger?id=..." on the new intent, so the id survives
            // for later reading.
            newIntent.setData(intent.getData());
        }
        // The target is the service directly, not AlarmReceiver, so stop requests skip the
        // receiver's foreground-service decision.
        newIntent.setClass(context, AlarmService.class);

        return newIntent;
    }

    /**
     * アラームスヌーズ用のIntent.
     * @param context Context
     * @param intent 元にするIntent
     * @param notificationId 表示したNotificationのID.
     * @return アラームスヌーズ用Intent。受取先：AlarmService
     */
    public static Intent generateSnoozeIntent(Context context, Intent intent, int notificationId){

        Intent newIntent = newIntentWithSameExtra(intent);
        newIntent.putExtra(DATA_NOTIFICATION_ID, notificationId);
        // This is forced to true whatever "s" held in the source, overriding the copied value.
        newIntent.putExtra(DATA_ISSNOOZE, true);

        newIntent.setAction(ACTION_ALARM_SNOOZE);
        if(intent != null){
            newIntent.setData(intent.getData());
        }
        newIntent.setClass(context, AlarmService.class);

        return newIntent;
    }

    /**
     * アラームMainActivity起動用のIntent.
     * @param context Context
     * @param intent 元にするIntent
     * @param notificationId 表示したNotificationのID.
     * @return アクティビティ起動用Intent。受取先：MainActivity
     */
    public static Intent generateActivityIntent(Context context, Intent intent, int notificationId){

        Intent newIntent = newIntentWithSameExtra(intent);
        newIntent.putExtra(DATA_NOTIFICATION_ID, notificationId);

        // Unlike the other generators, this has no null check, so the source intent must be
        // non-null. No action is set either, so the activity receives this intent with a null
        // action.
        newIntent.setData(intent.getData());
        newIntent.setClass(context, MainActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return newIntent;
    }

    /**
     * Intentをunityで受け取れるフォーマットのJSON文字列に.
     * Data部分に入れた情報をエクストラにパースした文字列を返す。
     * @param intent 素のIntent
     * @return JSON文字列
     */
    public static String dataToUnity(Intent intent) {

        // Returns null when the intent has no data Uri or the path does not start with "/trigger";
        // both cases are only logged. In the JSON the id comes from the Uri query parameter, not
        // the "id" extra. The snooze flag, chain count, start flag and "nid" are left out.
        String jsonString = null;
        Uri data = intent.getData();
        if (data == null) {
            Log.e(TAG, "dataToUnity: data is null.");
        }else {
            String path = data.getPath();
            if (path != null && path.startsWith("/trigger")) {
                // getQueryParameter decodes the value, so an id written by generateStartIntent,
                // such as "2_3", comes back unchanged here.
                String alarmId = data.getQueryParameter(DATA_ALARMID);
                int hour = intent.getIntExtra(DATA_HOUR, 0);
                int minute = intent.getIntExtra(DATA_MINUTE, 0);
                int second = intent.getIntExtra(DATA_SECOND, 0);
                int weekdayFlag = intent.getIntExtra(DATA_WEEKDAYFLAG, 0);
                boolean isRepeat = intent.getBooleanExtra(DATA_ISREPEAT, false);
                int snInterval = intent.getIntExtra(DATA_SNINTERVAL, 0);
                String title = intent.getStringExtra(DATA_TITLE);
                String text0 = intent.getStringExtra(DATA_TEXT0);
                String text1 = intent.getStringExtra(DATA_TEXT1);
                String text2 = intent.getStringExtra(DATA_TEXT2);
                String text3 = intent.getStringExtra(DATA_TEXT3);
                String text4 = intent.getStringExtra(DATA_TEXT4);
                String soundId0 = intent.getStringExtra(DATA_SOUNDID0);
                String soundId1 = intent.getStringExtra(DATA_SOUNDID1);
                String soundId2 = intent.getStringExtra(DATA_SOUNDID2);
                String soundId3 = intent.getStringExtra(DATA_SOUNDID3);
                String soundId4 = intent.getStringExtra(DATA_SOUNDID4);
                int delta0 = intent.getIntExtra(DATA_DELTA0, 0);
                int delta1 = intent.getIntExtra(DATA_DELTA1, 0);
                int delta2 = intent.getIntExtra(DATA_DELTA2, 0);
                int delta3 = intent.getIntExtra(DATA_DELTA3, 0);
                int delta4 = intent.getIntExtra(DATA_DELTA4, 0);

                JSONObject jsonObject = new JSONObject();
                try {
                    // The id is passed through AlarmUtil.getBaseAlarmIdFromAlarmId before being
                    // stored, instead of being used as it arrived.
                    jsonObject.put(DATA_ALARMID, AlarmUtil.getBaseAlarmIdFromAlarmId(alarmId));
                    // JSONObject.put with a null value removes the key, so unset titles, texts and
                    // sound ids are missing from the JSON instead of appearing as null.
                    jsonObject.put(DATA_TITLE, title);
                    jsonObject.put(DATA_TEXT0, text0);
                    jsonObject.put(DATA_TEXT1, text1);
                    jsonObject.put(DATA_TEXT2, text2);
                    jsonObject.put(DATA_TEXT3, text3);
                    jsonObject.put(DATA_TEXT4, text4);
                    jsonObject.put(DATA_SOUNDID0, soundId0);
                    jsonObject.put(DATA_SOUNDID1, soundId1);
                    jsonObject.put(DATA_SOUNDID2, soundId2);
                    jsonObject.put(DATA_SOUNDID3, soundId3);
                    jsonObject.put(DATA_SOUNDID4, soundId4);
                    jsonObject.put(DATA_DELTA0, delta0);
                    jsonObject.put(DATA_DELTA1, delta1);
                    jsonObject.put(DATA_DELTA2, delta2);
                    jsonObject.put(DATA_DELTA3, delta3);
                    jsonObject.put(DATA_DELTA4, delta4);
                    jsonObject.put(DATA_HOUR, hour);
                    jsonObject.put(DATA_MINUTE, minute);
                    jsonObject.put(DATA_SECOND, second);
                    jsonObject.put(DATA_WEEKDAYFLAG, weekdayFlag);
                    jsonObject.put(DATA_SNINTERVAL, snInterval);
                    jsonObject.put(DATA_ISREPEAT, isRepeat);
                    //chainCountは追加しない。
                } catch (JSONException e) {
                    // If a put fails, the exception is only printed. The partly filled object is
                    // still serialized below, so Unity can get JSON with some fields missing.
                    e.printStackTrace();
                }
                jsonString = jsonObject.toString();
            } else {
                Log.e(TAG, "dataToUnity: path is match. path="+path);
            }
        }

        return jsonString;
    }

    /**
     * 連鎖数の上限数を返す.
     * @param intent Intent
     * @return 連鎖アラーム数
     */
    public static int getChainMax(Intent intent){
        // Slot 0 always counts. Slots 1 to 4 count only while both their text and sound are
        // non-null, and counting stops at the first gap. For example, if t1 and s1 are set but s2
        // is null, the result is 2 even if t3 and s3 are set.
        int max = 1;
        if (intent.getStringExtra(DATA_TEXT1) != null && intent.getStringExtra(DATA_SOUNDID1) != null) {
            max = 2;
            if (intent.getStringExtra(DATA_TEXT2) != null && intent.getStringExtra(DATA_SOUNDID2) != null) {
                max = 3;
                if (intent.getStringExtra(DATA_TEXT3) != null && intent.getStringExtra(DATA_SOUNDID3) != null) {
                    max = 4;
                    if (intent.getStringExtra(DATA_TEXT4) != null && intent.getStringExtra(DATA_SOUNDID4) != null) {
                        max = 5;
                    }
                }
            }
        }
        return max;
    }

    /**
     * 連鎖数からの設定idを返す.
     * 最大値を超えた場合は0に戻す。
     * 0:text0等
     * 1:text1 ...
     * ＠return 連鎖数に応じた設定id
     */
    public static int getChainId(Intent intent){
        int max = getChainMax(intent);
        int id = 0;
        // The chain count wraps modulo the number of usable slots, so repeated firings cycle
        // through them. With max 3 and "c" equal to 7, the id is 1. With max 1 the id is always 0.
        // A negative "c" gives a negative remainder, which matches no branch in the getters below,
        // so they fall back to slot 0.
        if(max > 1) {
            id = intent.getIntExtra(DATA_CHAINCOUNT, 0) % max;
        }

        return id;
    }

    /**
     * intentのchainCountに合わせたテキストを返す。
     * @param intent Intent
     * @return 連鎖で切り替わったテキスト
     */
    public static String getTextAsChainCount(Intent intent){
        String key = DATA_TEXT0; // 連鎖なしでtext0のみの場合もあるので.
        // Any chain id other than 1 to 4 keeps the text0 key. Because getChainMax requires both
        // text and sound, slot 1 is never chosen when t1 is set but s1 is missing.
        int chain = getChainId(intent);

        if(chain == 1){
            key = DATA_TEXT1;
        }else if(chain == 2){
            key = DATA_TEXT2;
        }else if(chain == 3){
            key = DATA_TEXT3;
        }else if(chain == 4){
            key = DATA_TEXT4;
        }

        return intent.getStringExtra(key);
    }

    /**
     * intentのchainCountに合わせたdeltaを返す。
     * @param intent Intent
     * @return 連鎖で切り替わったdelta
     */
    public static int getDeltaAsChainCount(Intent intent){
        String key = DATA_DELTA0;
        // This picks a slot the same way as getTextAsChainCount. A missing delta key returns 0.
        int chain = getChainId(intent);

        if(chain == 1){
            key = DATA_DELTA1;
        }else if(chain == 2){
            key = DATA_DELTA2;
        }else if(chain == 3){
            key = DATA_DELTA3;
        }else if(chain == 4){
            key = DATA_DELTA4;
        }

        return intent.getIntExtra(key, 0);
    }

    /**
     * intentのchainCountに合わせたサウンドidを返す。
     * @param intent Intent
     * @return 連鎖で切り替わったサウンドid
     */
    public static String getSoundIdAsChainCount(Intent intent){
        String key = DATA_SOUNDID0; // 連鎖なしでsound0のみの場合もあるので.
        // This uses the same slot choice as getTextAsChainCount, so the sound and text shown on
        // one firing always come from the same index.
        int chain = getChainId(intent);

        if(chain == 1){
            key = DATA_SOUNDID1;
        }else if(chain == 2){
            key = DATA_SOUNDID2;
        }else if(chain == 3){
            key = DATA_SOUNDID3;
        }else if(chain == 4){
            key = DATA_SOUNDID4;
        }

        return intent.getStringExtra(key);
    }

    /**
     * Intentを人が読める文字列に変換
     * @param intent 対象Intent
     * @return 文字列
     */
    public static String toString(Intent intent){
        // A null intent returns null rather than the text "null".
        if(intent == null){
            return null;
        }

        String s = intent.toString();
        StringBuilder sb = new StringBuilder(s);
        sb.append(" extra{ ");
        sb.append(DATA_ALARMID + ":" + intent.getStringExtra(DATA_ALARMID) + ", ");
        sb.append(DATA_HOUR + ":" + intent.getIntExtra(DATA_HOUR, 0) + ", ");
        sb.append(DATA_MINUTE + ":" + intent.getIntExtra(DATA_MINUTE, 0) + ", ");
        sb.append(DATA_SECOND + ":" + intent.getIntExtra(DATA_SECOND, 0) + ", ");
        sb.append(DATA_WEEKDAYFLAG + ":" + intent.getIntExtra(DATA_WEEKDAYFLAG, 0) + ", ");
        sb.append(DATA_ISREPEAT + ":" + intent.getBooleanExtra(DATA_ISREPEAT, false) + ", ");
        sb.append(DATA_SNINTERVAL + ":" + intent.getIntExtra(DATA_SNINTERVAL, 0) + ", ");
        sb.append(DATA_ISSNOOZE + ":" + intent.getBooleanExtra(DATA_ISSNOOZE, false) + ", ");
        sb.append(DATA_TITLE + ":" + intent.getStringExtra(DATA_TITLE) + ", ");
        sb.append(DATA_TEXT0 + ":" + intent.getStringExtra(DATA_TEXT0) + ", ");
        sb.append(DATA_TEXT1 + ":" + intent.getStringExtra(DATA_TEXT1) + ", ");
        sb.append(DATA_TEXT2 + ":" + intent.getStringExtra(DATA_TEXT2) + ", ");
        sb.append(DATA_TEXT3 + ":" + intent.getStringExtra(DATA_TEXT3) + ", ");
        sb.append(DATA_TEXT4 + ":" + intent.getStringExtra(DATA_TEXT4) + ", ");
        sb.append(DATA_SOUNDID0 + ":" + intent.getStringExtra(DATA_SOUNDID0) + ", ");
        sb.append(DATA_SOUNDID1 + ":" + intent.getStringExtra(DATA_SOUNDID1) + ", ");
        sb.append(DATA_SOUNDID2 + ":" + intent.getStringExtra(DATA_SOUNDID2) + ", ");
        sb.append(DATA_SOUNDID3 + ":" + intent.getStringExtra(DATA_SOUNDID3) + ", ");
        sb.append(DATA_SOUNDID4 + ":" + intent.getStringExtra(DATA_SOUNDID4) + ", ");
        // Unlike everywhere else, the deltas and chain count default to -1 here, so a missing key
        // shows as -1 and is not confused with a real 0.
        sb.append(DATA_DELTA0 + ":" + intent.getIntExtra(DATA_DELTA0, -1) + ", ");
        sb.append(DATA_DELTA1 + ":" + intent.getIntExtra(DATA_DELTA1, -1) + ", ");
        sb.append(DATA_DELTA2 + ":" + intent.getIntExtra(DATA_DELTA2, -1) + ", ");
        sb.append(DATA_DELTA3 + ":" + intent.getIntExtra(DATA_DELTA3, -1) + ", ");
        sb.append(DATA_DELTA4 + ":" + intent.getIntExtra(DATA_DELTA4, -1) + ", ");
        sb.append(DATA_CHAINCOUNT + ":" + intent.getIntExtra(DATA_CHAINCOUNT, -1) + ", ");
        sb.append(DATA_START + ":" + intent.getBooleanExtra(DATA_START, false));
        sb.append(DATA_NEED_CALL_FOREGROUND + ":" + intent.getBooleanExtra(DATA_NEED_CALL_FOREGROUND, false));
        sb.append(" } ");

        return sb.toString();
    }
}
