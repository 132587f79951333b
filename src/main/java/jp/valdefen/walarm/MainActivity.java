/*
 * Hosts the Unity player as an alarm front end: it lets the window show and wake the screen over
 * the lock screen, and registers itself as the alarm listener on the application's AlarmUtil.
 * Alarm intents that reach the running activity go to AlarmUtil, and fired alarms are sent on as
 * Unity messages. Permission and activity results are passed to static managers. A static
 * ServiceConnection tracks binding, which onStop undoes.
 */
package jp.valdefen.walarm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.common.ActivityResultListenerManager;
import jp.valdefen.common.RuntimePermissionManager;
import jp.valdefen.libs.alarm.AlarmApplication;
import jp.valdefen.libs.alarm.AlarmHelper;
import jp.valdefen.libs.alarm.AlarmUtil;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity implements AlarmUtil.AlarmListener {
    private static final String TAG = "MainActivity";

    /**
     * Static, so every instance and any caller of getServiceCon share one connection and one
     * mBound flag.
     */
    public static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mBound = false;
        }
    };

    private static boolean mBound = false;

    public static ServiceConnection getServiceCon() {
        return mServiceConnection;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the alarm screen appear over the keyguard, wake the display and stay lit.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        AlarmHelper.init(this);
        getAlarmUtil().setOnAlarmListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipping when not bound avoids the IllegalArgumentException that unbindService throws
        // for an unregistered connection.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
    }

    private AlarmApplication getAlarmApplication() {
        // Throws ClassCastException unless the manifest's application class is an
        // AlarmApplication.
        return (AlarmApplication) getApplication();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns this alarm intent, not the
        // launch one.
        setIntent(intent);
        getAlarmUtil().handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RuntimePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListenerManager.onActivityResult(requestCode, resultCode, data);
    }

    public AlarmUtil getAlarmUtil() {
        return getAlarmApplication().getAlarmUtil();
    }

    @Override
    public void OnAlarmTriggered(String data) {
        Log.e(TAG, "OnAlarmTriggered data=" + data);
        // Calls the OnAlarmTriggered method on the Unity GameObject named AlarmReceiver, passing
        // the alarm data string.
        UnityPlayer.UnitySendMessage("AlarmReceiver", "OnAlarmTriggered", data);
    }
}
