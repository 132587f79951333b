/*
 * Runs one whole alarm as a printed walkthrough, with no assertions. It registers a two-stage
 * alarm, moves MainActivity to the background, lets the shadow AlarmManager fire it, and delivers
 * the requested start to a new AlarmService. It then stops the alarm and asks for the asset list.
 * Each step prints what the Unity side calls or receives, the notifications posted, whether sound
 * plays, and the settings JSON.
 */
package jp.valdefen.libs.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Date;

import jp.valdefen.walarm.MainActivity;

/**
 * The program's start (README: mvn -q test -Dtest=Example). Robolectric launches MainActivity as
 * Android does; this class then plays the Unity scripts' part (AlarmHelper's static methods) and
 * the hosts' part (AlarmManager firing, the service start that AlarmReceiver asks for, the media
 * player, the service bind), and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Every sound reports 3000 ms. The main looper is not idled after the service starts, so
        // the sound is still playing when it is printed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Android: MainActivity started");

        // Stage 0 is at 07:15:00 with a snooze of 300 seconds. Per the chain tests, d1 sets how
        // far on the next chain alarm comes after stage 0 rings.
        String json = "{\"id\":\"morning\",\"tt\":\"Good morning\",\"t0\":\"Time to get up\",\"s0\":\"default\","
                + "\"t1\":\"Really, get up now\",\"s1\":\"default\",\"d0\":60,\"d1\":120,"
                + "\"h\":7,\"m\":15,\"sc\":0,\"sn\":300}";
        System.out.println("Unity: AlarmHelper.register(" + json + ")");
        AlarmHelper.register(json);
        System.out.println("Unity: AlarmHelper.getAlarmSettingsJson() = " + AlarmHelper.getAlarmSettingsJson());

        // Stopping the activity clears the application's visibility flag, so the alarm plays and
        // notifies instead of going to MainActivity.
        activity.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        System.out.println("Android: MainActivity in the background; AlarmManager fires the alarm set for "
                + new Date(alarm.triggerAtTime));
        alarms.fireAlarm(alarm);
        // Lets the receiver run, so its request to start the service exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("Android: AlarmReceiver asks for " + start.getComponent().getShortClassName()
                + " " + start.getAction());
        AlarmService service = Robolectric.buildService(AlarmService.class, start).create().get();
        service.onStartCommand(start, 0, 1);

        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            // Notifications without actions have a null actions array, so an empty array lets the
            // loop run unchanged.
            for (Notification.Action action : posted.actions == null ? new Notification.Action[0] : posted.actions) {
                actions.append(" [").append(action.title).append("]");
            }
            System.out.println("Notification: \"" + shadowOf(posted).getContentTitle() + "\" / \""
                    + shadowOf(posted).getContentText() + "\"" + actions);
        }
        System.out.println("Sound playing: " + service.mMediaPlayer.isPlaying());
        System.out.println("Unity: AlarmHelper.getNowRingingAlarmId() = \"" + AlarmHelper.getNowRingingAlarmId() + "\"");
        System.out.println("Next chain alarm at " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime)
                + "; settings = " + AlarmHelper.getAlarmSettingsJson());

        System.out.println("Unity: AlarmHelper.stopAlarm()");
        AlarmHelper.stopAlarm();
        // stopAlarm only starts the service with an intent, and the service acts on it here, after
        // which sound, notifications and ringing id are printed.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        System.out.println("Sound playing: " + service.mMediaPlayer.isPlaying()
                + "; notifications: " + shadowOf(notifications).getAllNotifications().size()
                + "; ringing: \"" + AlarmHelper.getNowRingingAlarmId() + "\"");
        System.out.println("Unity: AlarmHelper.getAlarmSettingsJson() = " + AlarmHelper.getAlarmSettingsJson());

        System.out.println("Unity: AlarmHelper.showList(\"alarmassets.txt\")");
        AlarmHelper.showList("alarmassets.txt");
        Intent bind = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AssetService.class, bind).create().bind();
        // Waits up to about two seconds for the asset text, which reaches the Unity log
        // asynchronously.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) Thread.sleep(20);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
