/*
 * Runs alarm ringing as an Android service. onStartCommand dispatches start, stop and snooze
 * intents, and the handlers share mRingingAlarmId and mRingingIntent, which describe the one alarm
 * now ringing and are mirrored to AlarmUtil through setNowRingingAlarmId. A start either hands the
 * alarm to the visible main activity or posts a notification and plays a sound, and the
 * notification's buttons, tap and delete intent route back here as stop or snooze. Stop, snooze, a
 * replacing start, or the last chain count finishing in onCompletion clear the shared state and
 * ask AlarmUtil to schedule the next repeat or snooze.
 */
package jp.valdefen.libs.alarm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.valdefen.walarm.R;

public class AlarmService extends Service implements MediaPlayer.OnCompletionListener {
    private final static String TAG = "AlarmService";

    // 現在鳴っているアラーム
    private String mRingingAlarmId;
    /**
     * Copy of the start intent for the ringing alarm. A null value means nothing is ringing, and
     * that is what start and onCompletion check, while stop and snooze check mRingingAlarmId
     * instead. Both fields are set and cleared together.
     */
    private Intent mRingingIntent;

    private AlarmApplication getAlarmApplication() {
        return (AlarmApplication)getApplication();
    }

    private AlarmUtil getAlarmUtil() {
        return getAlarmApplication().getAlarmUtil();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Binding is refused, so all work arrives through onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        mMediaPlayer = new MediaPlayer();
    }

    /**
     * Releases the player and nulls the field, so a later startSound on this instance builds a new
     * one.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed and call this with a
     * null intent, which is only logged. An intent with no action is ignored.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.e(TAG, "onStartCommand: intent is null.");
        } else {
            Log.e(TAG, "onStartCommand: intent = " + intent);
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case AlarmIntent.ACTION_ALARM_START:
                        onReceiveAlarmAction(this, intent);
                        break;
                    case AlarmIntent.ACTION_ALARM_STOP:
                        onReceiveAlarmStopAction(intent);
                        break;
                    case AlarmIntent.ACTION_ALARM_SNOOZE:
                        onReceiveAlarmSnoozeAction(intent);
                        break;
                    default:
                        Log.e(TAG, "onStartCommand. unknown action.");
                        break;
                }
            }
        }
        return START_STICKY;
    }

    /**
     * If another alarm is still ringing, stopNowRingingAlarm schedules its next occurrence before
     * its state is overwritten. A second start for the same id skips that step. The copy at
     * mRingingIntent is taken before sendLocalNotification removes DATA_NEED_CALL_FOREGROUND from
     * the original, so the stored intent keeps that extra.
     */
    private void onReceiveAlarmAction(Context context, Intent intent) {
        Log.e(TAG, "onReceiveAlarmAction:" + AlarmIntent.toString(intent));

        if (mRingingIntent != null) {
            // 別のアラームが鳴っている場合はそれを止める
            String alarmIdFromIntent = intent.getStringExtra(AlarmIntent.DATA_ALARMID);
            if (mRingingAlarmId.equals(alarmIdFromIntent)) {
                Log.e(TAG, "Not call stopNowRingingAlarm because of same alarmIds. mRingingAlarmId="
                    + mRingingAlarmId + ", alarmIdFromIntent=" + alarmIdFromIntent);
            } else {
                stopNowRingingAlarm();
            }
        }

        mRingingAlarmId = intent.getStringExtra(AlarmIntent.DATA_ALARMID);
        mRingingIntent = new Intent(intent);

        getAlarmApplication().getAlarmUtil().setNowRingingAlarmId(mRingingAlarmId);

        boolean isMainActivityVisible = getAlarmApplication().isMainActivityVisible();
        // With the main activity on screen, the activity gets the alarm and the service only
        // enters the foreground. No notification, sound or chain alarm is set up here in that
        // case.
        if (isMainActivityVisible) {
            Intent newIntent = AlarmIntent.generateStartIntentToActivity(this, intent);
            startActivity(newIntent);
            showNotificationForForegroundService(this);
        } else {
            sendLocalNotification(context, intent);
            startSound(context, intent);
            getAlarmApplication().getAlarmUtil().setupNextChainAlarm(this, mRingingAlarmId, intent);
        }

    }

    /**
     * Sound and all of this app's notifications are cleared even when nothing is ringing. Only
     * with a ringing alarm is the state cleared, the next repeat scheduled and the service
     * stopped. The id from the intent wins over the stored one: an intent id of null with a stored
     * "a1" gives "a1".
     */
    private void onReceiveAlarmStopAction(Intent intent) {
        Log.e(TAG, "onReceiveAlarmStopAction: " + AlarmIntent.toString(intent));

        stopSound();
        getNotificationManager().cancelAll();

        if (mRingingAlarmId == null) {
            Log.e(TAG, "onReceiveAlarmStopAction: mRingingAlarmId is null.");
        } else {
            String alarmIdFromIntent = intent.getStringExtra(AlarmIntent.DATA_ALARMID);
            String alarmId = alarmIdFromIntent != null ? alarmIdFromIntent : mRingingAlarmId;
            Log.e(TAG, "onReceiveAlarmStopAction: alarmId:" + alarmId);

            mRingingAlarmId = null;
            mRingingIntent = null;

            getAlarmApplication().getAlarmUtil().setNowRingingAlarmId(null);
            getAlarmApplication().getAlarmUtil().setupNextRepeatAlarm(this, alarmId, intent);

            stopSelf();
        }
    }

    /**
     * Unlike stop, this keeps the service running and cancels only the notification whose id comes
     * in DATA_NOTIFICATION_ID, where 0 means none was given. The state is cleared before
     * setupNextSnooze runs for the resolved id.
     */
    private void onReceiveAlarmSnoozeAction(Intent intent) {
        Log.e(TAG, "onReceiveAlarmSnoozeAction: " + AlarmIntent.toString(intent));

        stopSound();

        if (mRingingAlarmId == null) {
            Log.e(TAG, "onReceiveAlarmSnoozeAction: mRingingAlarmId is null.");
        } else {
            int notificationId = intent.getIntExtra(AlarmIntent.DATA_NOTIFICATION_ID, 0);
            if (notificationId != 0) {
                getNotificationManager().cancel(notificationId);
            }

            String alarmIdFromIntent = intent.getStringExtra(AlarmIntent.DATA_ALARMID);
            String alarmId = alarmIdFromIntent != null ? alarmIdFromIntent : mRingingAlarmId;

            mRingingIntent = null;
            mRingingAlarmId = null;
            getAlarmApplication().getAlarmUtil().setNowRingingAlarmId(null);

            getAlarmApplication().getAlarmUtil().setupNextSnooze(this, alarmId, intent);
        }
    }


    /**
     * Player shared by startSound, stopSound and onCompletion; it is null after onDestroy.
     */
    MediaPlayer mMediaPlayer;

    /**
     * Builds the asset name as the sound id from AlarmIntent plus ".ogg", or "default.ogg" when no
     * id is set. For example, a sound id of "bell" gives "bell.ogg".
     */
    private String getSoundFilename(Intent intent) {
        String soundId = AlarmIntent.getSoundIdAsChainCount(intent);
        if (soundId == null) {
            soundId = "default";
        }

        return soundId + ".ogg";
    }

    /**
     * reset returns a used player to the idle state, which is the only state in which
     * setDataSource is allowed. On any IOException from fetching, opening or preparing the file,
     * this logs and returns without playing, and the notification already posted stays.
     */
    private void startSound(Context context, Intent intent) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.reset();
        }
        mMediaPlayer.setOnCompletionListener(this);

        String filename = getSoundFilename(intent);

        File soundFile;
        try {
            soundFile = AlarmConverter.getAsset(this, filename);
            // The descriptor may be closed once setDataSource has returned or thrown.
            try (FileInputStream fio = new FileInputStream(soundFile)) {
                mMediaPlayer.setDataSource(fio.getFD(), 0L, soundFile.length());
            }
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Log.e(TAG, "startSound: " + filename);
        // Without looping, onCompletion fires after each single playback.
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();
    }

    /**
     * The player is kept rather than released, and startSound resets it before the next use.
     */
    private void stopSound() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            AlarmConverter.removeAll(this);
        }
    }

    /**
     * Posts the ringing notification under id 123. An empty title or text falls back to the
     * default strings. Each PendingIntent gets its own request code from 0 to 4, so the three
     * built from the same stop intent stay distinct, and FLAG_CANCEL_CURRENT replaces only an
     * earlier one with the same code.
     */
    private void sendLocalNotification(Context context, Intent intent) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_l);

        // 必要な場合はForegroundServiceの通知を再度出す
        boolean needCallStartForeground = intent.getBooleanExtra(AlarmIntent.DATA_NEED_CALL_FOREGROUND, false);
        intent.removeExtra(AlarmIntent.DATA_NEED_CALL_FOREGROUND);

        String channel_id = getString(R.string.notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_notification0);
        builder.setLargeIcon(icon);
        builder.setTicker("ticker");

        String title = intent.getStringExtra(AlarmIntent.DATA_TITLE);
        if (title.isEmpty()) {
            title = context.getString(R.string.default_alarm_title);
        }
        builder.setContentTitle(title);
        String text = AlarmIntent.getTextAsChainCount(intent);
        if (text.isEmpty()) {
            text = context.getString(R.string.default_alarm_text);
        }
        builder.setContentText(text);

        int requestCode = 123;
        Intent activity = AlarmIntent.generateActivityIntent(context, intent, requestCode);
        Intent intentStop = AlarmIntent.generateStopIntent(context, intent, requestCode);
        Intent intentSnooze = AlarmIntent.generateSnoozeIntent(context, intent, requestCode);

        PendingIntent.getActivity(context, 0, activity, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent contentStopPending = PendingIntent.getService(context, 1, intentStop, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent snoozePending = PendingIntent.getService(context, 2, intentSnooze, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent stopPending = PendingIntent.getService(context, 3, intentStop, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent deletePending = PendingIntent.getService(context, 4, intentStop, PendingIntent.FLAG_CANCEL_CURRENT);

        // 通知領域選択時はストップ
        builder.setContentIntent(contentStopPending);

        // The snooze button appears only for a positive interval, so a value of 0 or a missing
        // extra hides it. Stop is always offered.
        int snoozeSec = intent.getIntExtra(AlarmIntent.DATA_SNINTERVAL, 0);
        if (snoozeSec > 0) {
            builder.addAction(R.drawable.ic_snooze, context.getString(R.string.snooze), snoozePending);
        }
        builder.addAction(R.drawable.ic_stop, context.getString(R.string.stop),
                stopPending
        );
        // 通知を消した時もストップ
        builder.setDeleteIntent(deletePending);


        builder.setAutoCancel(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (needCallStartForeground) {
                showNotificationForForegroundService(this);
            }
        }


        getNotificationManager().notify(requestCode, builder.build());
    }

    /**
     * Only on Android O and later does this post a notification on the second channel and promote
     * the service to the foreground with it. The RunningServiceInfo lookup only logs whether the
     * service is already in the foreground.
     */
    private void showNotificationForForegroundService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e(TAG, "showNotificationForForegroundService");
            String channel_id2 = getString(R.string.notification_channel_id2);
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_l);

            ActivityManager.RunningServiceInfo info = AlarmUtil.getServiceInfo(context);
            if (info != null) {
                Log.e(TAG, "serviceInfo:" + info.foreground);
            }

            // This fixed id differs from the ringing notification's 123, so startForeground never
            // replaces that notification.
            int alarmNotificationIdForService = 9999999;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id2);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.ic_notification0);
            builder.setLargeIcon(icon);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.notification_text_foregroundservicein));
            builder.setAutoCancel(true);
            startForeground(alarmNotificationIdForService, builder.build());
        }
    }

    /**
     * Ends the ringing alarm without touching sound or notifications. It copies mRingingIntent
     * with DATA_CHAINCOUNT set to 0 and clears the state first. It then schedules a snooze if
     * DATA_ISSNOOZE is true on the copy, and the next repeat otherwise. A null mRingingIntent
     * makes it do nothing.
     */
    private void stopNowRingingAlarm() {
        // 次回のアラームを設定する
        if (mRingingIntent != null) {
            String alarmIdFromIntent = mRingingIntent.getStringExtra(AlarmIntent.DATA_ALARMID);
            Intent clearSoundIntent = new Intent(mRingingIntent);
            clearSoundIntent.putExtra(AlarmIntent.DATA_CHAINCOUNT, 0);

            Log.e(TAG, "stopNowRingingAlarm: mRingingAlarmId = " + AlarmIntent.toString(mRingingIntent));

            mRingingAlarmId = null;
            mRingingIntent = null;

            getAlarmApplication().getAlarmUtil().setNowRingingAlarmId(null);

            Log.e(TAG, "stopNowRingingAlarm: intent = " + AlarmIntent.toString(clearSoundIntent));

            if (clearSoundIntent.getBooleanExtra(AlarmIntent.DATA_ISSNOOZE, false)) {
                getAlarmApplication().getAlarmUtil().setupNextSnooze(this, alarmIdFromIntent, clearSoundIntent);
            } else {
                getAlarmApplication().getAlarmUtil().setupNextRepeatAlarm(this, alarmIdFromIntent, clearSoundIntent);
            }
        }
    }

    // 音声ファイルが流れ終わったら呼ばれるもの
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Converted files are removed after each playback. Only when AlarmUtil reports the last
        // chain count are the notifications cancelled and the alarm wound down; otherwise the
        // state stays as it is.
        AlarmConverter.removeAll(this);

        if (mRingingIntent == null) {
            Log.e(TAG, "onCompletion. mRingingIntent is null. return.");
            return;
        }

        Intent intent = mRingingIntent;

        if (getAlarmApplication().getAlarmUtil().isLastChainCount(intent)) {
            Log.e(TAG, "onCompletion. stopAlarm is mRingingIntent=" + AlarmIntent.toString(intent));
            getNotificationManager().cancelAll();
            stopNowRingingAlarm();
        }
    }
}
