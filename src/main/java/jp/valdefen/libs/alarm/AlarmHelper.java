/*
 * Static bridge that Unity-side code calls to manage alarms. init stores the MainActivity in a
 * shared static field and, on API 26 and above, creates two notification channels. Every method
 * except setAsset reads that field, so init must run first or those calls throw
 * NullPointerException. Registering, unregistering, stopping, snoozing and reading settings are
 * all handed to the activity's AlarmUtil. showList binds AssetService to load an asset list, and
 * setAsset pushes text back to the Unity object "AlarmReceiver" through UnitySendMessage.
 */
package jp.valdefen.libs.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.walarm.MainActivity;
import jp.valdefen.walarm.R;

public class AlarmHelper {

    /**
     * Shared state for all the static methods; it stays null until init runs and is replaced
     * whenever init is called again.
     */
    public static MainActivity activity = null;

    /**
     * Alarmの初期化.
     * Activityをセットし、通知チャンネルを作成する。
     * @param activity MainActivity
     */
    public static void init(MainActivity activity) {
        AlarmHelper.activity = activity;
        // Notification channels exist only from API 26, so on older devices init does nothing
        // beyond storing the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notification_channel_id = AlarmHelper.activity.getString(R.string.notification_channel_id);
            String notification_channel_name = AlarmHelper.activity.getString(R.string.notification_channel_name);
            // High-importance channel whose id and name come from string resources; its launcher
            // badge is turned off on the next line.
            NotificationChannel channel = new NotificationChannel(notification_channel_id, notification_channel_name, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) AlarmHelper.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            String notification_channel_id2 = AlarmHelper.activity.getString(R.string.notification_channel_id2);
            String notification_channel_name2 = AlarmHelper.activity.getString(R.string.notification_channel_name2);
            // The second channel uses IMPORTANCE_NONE, so Android does not show notifications
            // posted to it.
            NotificationChannel channel2 = new NotificationChannel(notification_channel_id2, notification_channel_name2, NotificationManager.IMPORTANCE_NONE);
            channel2.setShowBadge(false);
            notificationManager.createNotificationChannel(channel2);
        }
    }

    /**
     * アラームの登録を行う.
     * @param json アラームの登録設定。
     * 以下の項目を含むJSON文字列を渡します。
     * "id" : 文字列型。重複しない一意であること。
     * "tt" : タイトル
     * "t0" : 本文0
     * "s0" : サウンドアセットID0
     * "t1" : 本文1
     * "s1" : サウンドアセットID1
     * "t2" : 本文2
     * "s2" : サウンドアセットID2
     * "t3" : 本文3
     * "s3" : サウンドアセットID3
     * "t4" : 本文4
     * "s4" : サウンドアセットID4
     * "h",:整数型。UTCでの時をセットします。
     * "m",:整数型。UTCでの分をセットします。
     * "sc",:整数型。UTCでの秒をセットします。
     * "w" : 整数型。UTCでの曜日をビットフラグにしてセットします（日～土の順）。曜日を使用しない場合は0を渡します。
     * "sn",:整数型。スヌーズ間隔をセットします。使用しない場合は0を渡します。
     * "s" : boolean型型。スヌーズを使うかどうか？
     * "d0" : integer型。アラームを発生させるディレイ秒0
     * "d1" : integer型。アラームを発生させるディレイ秒1
     * "d2" : integer型。アラームを発生させるディレイ秒2
     * "d3" : integer型。アラームを発生させるディレイ秒3
     * "d4" : integer型。アラームを発生させるディレイ秒4
     * "c" : 整数型。カウンタを指定したい場合にセットします。
     */
    public static void register(String json) {
        activity.getAlarmUtil().registerFromHelper(activity, json);
    }

    /**
     * 指定時分で登録する（１日毎）
     * （登録パラメータはregisterと同じ）
     * @param json アラームの登録設定。（登録パラメータはregisterと同じ）
     */
    public static void registerHourMinDaily(String json) {
        // This makes the same registerFromHelper call as register. Any difference between one-off,
        // daily and weekly alarms must come from the JSON contents, such as the "w" weekday bit
        // flags, not from which entry point is used.
        activity.getAlarmUtil().registerFromHelper(activity, json);
    }

    /**
     * 指定時分で登録する（１週間毎）
     * （登録パラメータはregisterと同じ）
     * @param json アラームの登録設定（登録パラメータはregisterと同じ）
     */
    public static void registerHourMinWeekly(String json) {
        activity.getAlarmUtil().registerFromHelper(activity, json);
    }
    /**
     * アラームの登録解除を行う.
     * @param id 登録解除したいアラームID.
     * register時に渡したidを文字列で渡します。
     */
    public static void unregister(String id) {
        activity.getAlarmUtil().unregisterFromHelper(activity, id);
    }

    /**
     * 現在登録されているすべてのアラームを登録解除します。
     * @param delSnooze スヌーズも削除するか？
     */
    public static void unregisterAll(boolean delSnooze) {
        activity.getAlarmUtil().unregisterAll(activity, delSnooze);
    }

    /**
     * 現在鳴っているアラームIDを取得.
     * @return アラームID
     */
    public static String getNowRingingAlarmId() {
        String id = activity.getAlarmUtil().getNowRingingAlarmId();
        // Null, meaning nothing is ringing, becomes an empty string. Otherwise the last two
        // characters are dropped, so "7_2" becomes "7". This needs a single-character suffix after
        // the underscore and an id of at least two characters.
        if (id==null) {
            return "";
        }
        //末尾の"_hoge"は省略。
        return id.substring(0, id.length()-2);
    }

    /**
     * アラームの設定情報をJSON文字列にて取得
     * @return アラームの設定情報のJSON文字列を取得します。
     * 各要素の意味は、registerのコメントをご参照ください。
     */
    public static String getAlarmSettingsJson() {
        String json  = activity.getAlarmUtil().getSettingsJson();
        // Null is mapped to an empty string, so the caller always gets a non-null string.
        if (json==null) {
            return "";
        }
        return json;
    }

    /**
     * アラームを停止させます。
     */
    public static void stopAlarm() {
        activity.getAlarmUtil().stopAlarm(activity);
    }

    /**
     * アラームをスヌーズさせます。
     */
    public static void snoozeAlarm() {
        activity.getAlarmUtil().snoozeAlarm(activity);
    }

    /**
     * アセットファイルをサービス経由で読み込みます.
     * @param listPath アセットファイルリストのファイルパス.「"assets/alarmassets.txt" なら "alarmassets.txt"」
     */
    public static void showList(final String listPath) {
        Intent intent = new Intent(activity, AssetService.class);
        // The "asset" extra holds a path relative to the assets folder, for example
        // "alarmassets.txt".
        intent.putExtra("asset", listPath);
        new AssetInfo(activity.getApplicationContext());
        // BIND_AUTO_CREATE creates AssetService if it is not already running. The connection from
        // MainActivity.getServiceCon receives the bind callbacks.
        activity.bindService(intent, MainActivity.getServiceCon(), Context.BIND_AUTO_CREATE);
    }

    /**
     * アセットファイル内容をユニティ側にコールバックします.
     * AlarmReceiver#OnReceiveAssetで受け取ります。
     * @param data アセットの内容を文字列で渡します.
     */
    public static void setAsset(String data) {
        // This does not touch the activity field, so it works even before init has been called.
        UnityPlayer.UnitySendMessage("AlarmReceiver", "OnReceiveAsset", data);
    }

}
