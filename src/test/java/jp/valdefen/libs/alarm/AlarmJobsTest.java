/*
 * Drives AlarmHelper's static entry points the way Unity scripts would, and plays the host's part
 * by firing alarms from the shadow AlarmManager and handing the started-service intents to one
 * AlarmService. Each test registers an alarm from JSON, may move MainActivity to the background,
 * and rings the alarm. It then checks the scheduled alarm clocks, the saved settings JSON, the
 * posted notifications, the media player, and the messages logged under the Unity tag. The helper
 * methods hold the steps the tests share. The service is built on the first ring and reused for
 * every later delivery.
 */
package jp.valdefen.libs.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.walarm.MainActivity;

/**
 * Jobs 2 to 12: what Unity asks of AlarmHelper and what happens when an alarm rings, each started
 * as the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * A one-stage alarm at 07:30:00. The JSON keys are the register format's short names, used as
     * they stand, and the snooze test expects the next alarm sn seconds on (300 here).
     */
    static final String ONE_SHOT = "{\"id\":\"a1\",\"tt\":\"Wake up\",\"t0\":\"First\",\"s0\":\"default\","
            + "\"h\":7,\"m\":30,\"sc\":0,\"sn\":300}";
    /**
     * Adds a second stage (t1, s1) and d0/d1. After stage 0 rings, the background test expects the
     * next alarm 45 seconds on, which is the d1 value.
     */
    static final String CHAIN = "{\"id\":\"a1\",\"tt\":\"Wake up\",\"t0\":\"First\",\"s0\":\"default\","
            + "\"t1\":\"Second\",\"s1\":\"default\",\"d0\":30,\"d1\":45,\"h\":7,\"m\":30,\"sc\":0,\"sn\":300}";

    Application app;
    ActivityController<MainActivity> activity;
    ShadowAlarmManager alarms;
    NotificationManager notifications;
    /**
     * Null until the first ring builds it. Later deliveries reuse the same instance, so its media
     * player state carries over between steps.
     */
    AlarmService service;

    @Before
    public void setUp() {
        // Every data source reports a duration of 1000 ms. A sound therefore ends after about one
        // second of idle main-looper time, which the sound-ending test relies on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setup() runs create, start and resume, so AlarmApplication counts MainActivity as
        // visible until toBackground stops it.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    static JSONObject settings() throws Exception {
        return new JSONObject(AlarmHelper.getAlarmSettingsJson());
    }

    static List<String> scheduledIds(ShadowAlarmManager alarms) {
        List<String> ids = new ArrayList<>();
        // Every scheduled alarm must carry AlarmClockInfo. Its id is read from the extra of the
        // PendingIntent's saved intent, for example a1_3 for weekday 3.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertNotNull(alarm.getAlarmClockInfo());
            ids.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
        }
        return ids;
    }

    List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /** The host's part: AlarmManager fires the next alarm, Android starts the service it asks for. */
    void ring() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets the receiver run and request the service start before that
        // request is read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AlarmIntent.ACTION_ALARM_START, start.getAction());
        // The service is built only once, so later onStartCommand calls reach the same instance
        // and its player.
        if (service == null) service = Robolectric.buildService(AlarmService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
    }

    /** Delivers the next intent that the code started for AlarmService to the running service. */
    void deliverToService() {
        // Picks up the intent that stopAlarm, snoozeAlarm or a notification action started.
        // startId 2 follows the 1 used in ring.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    void assertSetFromNow(long millis) {
        // Allows five seconds of slack for the time spent since scheduling. For 45_000, the gap
        // must fall in (40_000, 45_000].
        long fromNow = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(fromNow), fromNow <= millis && fromNow > millis - 5_000);
    }

    void toBackground() {
        activity.pause().stop();
    }

    @Test
    public void registerSetsOneAlarmClockPerWeekdayAndSavesSettings() throws Exception {
        // With w of 5, the test expects ids a1_1 and a1_3, one alarm clock for each bit set (bits
        // 0 and 2). Each is saved with its own weekday number in w.
        AlarmHelper.registerHourMinWeekly(ONE_SHOT.replace("}", ",\"w\":5}"));
        assertEquals(List.of("a1_1", "a1_3"), scheduledIds(alarms).stream().sorted().toList());
        JSONObject saved = settings();
        assertEquals(2, saved.length());
        assertEquals("Wake up", saved.getJSONObject("a1_3").getString("tt"));
        assertEquals(3, saved.getJSONObject("a1_3").getInt("w"));

        // A second alarm with an empty tt is expected to change nothing: there are still two
        // alarms and two saved entries.
        AlarmHelper.register(ONE_SHOT.replace("\"id\":\"a1\"", "\"id\":\"b2\"").replace("Wake up", ""));
        assertEquals(2, scheduledIds(alarms).size());
        assertEquals(2, settings().length());

        // Sent again without weekdays, the alarm keeps only its "_0" entry.
        AlarmHelper.register(ONE_SHOT);
        assertEquals(List.of("a1_0"), scheduledIds(alarms));
        assertEquals("[\"a1_0\"]", settings().names().toString());
    }

    @Test
    public void unregisterCancelsEveryWeekdayVariant() throws Exception {
        AlarmHelper.register(ONE_SHOT.replace("}", ",\"w\":127}"));
        // 127 sets all seven weekday bits, so a1 gets seven alarms and the daily b2 adds one more,
        // eight in all.
        AlarmHelper.registerHourMinDaily(ONE_SHOT.replace("\"id\":\"a1\"", "\"id\":\"b2\""));
        assertEquals(8, scheduledIds(alarms).size());
        AlarmHelper.unregister("a1");
        assertEquals(List.of("b2_0"), scheduledIds(alarms));
        assertEquals("[\"b2_0\"]", settings().names().toString());
    }

    @Test
    public void unregisterAllKeepsSnoozesUnlessAsked() throws Exception {
        AlarmHelper.register(ONE_SHOT);
        AlarmHelper.register(ONE_SHOT.replace("\"id\":\"a1\"", "\"id\":\"b2\"").replace("}", ",\"s\":true}"));
        // With false, the entry saved with s true is kept. With true, everything goes, both
        // scheduled and saved.
        AlarmHelper.unregisterAll(false);
        assertEquals(List.of("b2_0"), scheduledIds(alarms));
        assertEquals("[\"b2_0\"]", settings().names().toString());
        AlarmHelper.unregisterAll(true);
        assertTrue(scheduledIds(alarms).isEmpty());
        assertEquals(0, settings().length());
        // What unregisterAll saved is what a new process reads.
        assertEquals("{}", new AlarmSettings(app).getSettingsJson());
    }

    @Test
    public void ringingInBackgroundNotifiesPlaysAndSetsNextChainAlarm() throws Exception {
        AlarmHelper.register(CHAIN);
        toBackground();
        ring();

        // The alarm notification is expected under id 123, with tt as its title, t0 as its text,
        // and Snooze then Stop as its actions.
        Notification posted = shadowOf(notifications).getNotification(123);
        assertEquals("Wake up", shadowOf(posted).getContentTitle());
        assertEquals("First", shadowOf(posted).getContentText());
        assertEquals(2, posted.actions.length);
        assertEquals("Snooze", posted.actions[0].title);
        assertEquals("Stop", posted.actions[1].title);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.mMediaPlayer.isPlaying());
        assertEquals("a1", AlarmHelper.getNowRingingAlarmId());

        // After stage 0 rings, the next chain alarm comes d1 seconds on and the saved c counter
        // becomes 1.
        assertSetFromNow(45_000);
        assertEquals(1, settings().getJSONObject("a1_0").getInt("c"));
    }

    @Test
    public void ringingWhileVisibleGoesToUnity() throws Exception {
        AlarmHelper.register(ONE_SHOT);
        // Without toBackground, MainActivity is still visible. The ring starts the activity
        // instead of playing sound, though the service still goes to the foreground.
        ring();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.mMediaPlayer.isPlaying());
        Intent toActivity = shadowOf(app).getNextStartedActivity();
        // Handing the started intent to the running activity is what logs the Unity message
        // carrying the alarm's data as JSON.
        activity.newIntent(toActivity);
        String message = unityMessages().get(0);
        assertTrue(message, message.startsWith("AlarmReceiver.OnAlarmTriggered: {"));
        JSONObject data = new JSONObject(message.substring(message.indexOf('{')));
        assertEquals("a1", data.getString("id"));
        assertEquals("First", data.getString("t0"));
    }

    @Test
    public void stopAlarmEndsTheOneShot() throws Exception {
        AlarmHelper.register(ONE_SHOT);
        toBackground();
        ring();
        AlarmHelper.stopAlarm();
        // stopAlarm only starts the service with an intent, and the service acts on it here. A
        // one-shot then leaves nothing ringing, posted, scheduled or saved.
        deliverToService();
        assertEquals("", AlarmHelper.getNowRingingAlarmId());
        assertFalse(service.mMediaPlayer.isPlaying());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, settings().length());
    }

    @Test
    public void notificationStopSetsTheRepeatingAgain() throws Exception {
        AlarmHelper.register(ONE_SHOT.replace("}", ",\"r\":true}"));
        toBackground();
        ring();
        // actions[1] is Stop, and sending its PendingIntent reaches the service like stopAlarm
        // does.
        shadowOf(notifications).getNotification(123).actions[1].actionIntent.send();
        deliverToService();
        assertEquals("", AlarmHelper.getNowRingingAlarmId());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Because r is true, the alarm is set again and its saved entry is kept with r.
        assertEquals(List.of("a1_0"), scheduledIds(alarms));
        assertTrue(settings().getJSONObject("a1_0").getBoolean("r"));
    }

    @Test
    public void snoozeSetsTheAlarmSnSecondsOn() throws Exception {
        AlarmHelper.register(ONE_SHOT);
        toBackground();
        ring();
        AlarmHelper.snoozeAlarm();
        deliverToService();
        assertFalse(service.mMediaPlayer.isPlaying());
        assertSetFromNow(300_000);
        // The saved entry is marked s, which unregisterAll(false) keeps.
        assertTrue(settings().getJSONObject("a1_0").getBoolean("s"));
    }

    @Test
    public void soundEndingAtTheLastStageEndsTheAlarm() throws Exception {
        AlarmHelper.register(ONE_SHOT.replace("}", ",\"r\":true}"));
        toBackground();
        ring();
        // Two seconds outlasts the 1000 ms sound. With a single stage, that is the last stage, so
        // the alarm ends by itself, is set again because r is true, and c returns to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", AlarmHelper.getNowRingingAlarmId());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(List.of("a1_0"), scheduledIds(alarms));
        assertEquals(0, settings().getJSONObject("a1_0").getInt("c"));
    }

    @Test
    public void showListSendsTheAssetTextToUnity() throws Exception {
        // Cleared so that the next started service is the AssetService bind that showList makes.
        shadowOf(app).clearStartedServices();
        AlarmHelper.showList("alarmassets.txt");
        Intent bind = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AssetService.class, bind).create().bind();
        // The asset text arrives asynchronously, so the test polls up to 100 times at 20 ms, about
        // two seconds.
        for (int i = 0; i < 100 && unityMessages().isEmpty(); i++) Thread.sleep(20);
        assertEquals(List.of("AlarmReceiver.OnReceiveAsset: default\n"), unityMessages());
    }
}
