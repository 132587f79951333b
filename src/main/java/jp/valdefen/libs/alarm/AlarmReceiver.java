/*
 * Forwards every alarm broadcast it receives to AlarmService, keeping the action, data Uri and all
 * extras. From API 26 on, it first checks whether AlarmService is already running in the
 * foreground. If it is, it uses plain startService. If not, it uses startForegroundService and
 * sets the "nc" extra so the service knows it was started that way.
 */
package jp.valdefen.libs.alarm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive (Context context, Intent intent)
    {
        Intent i = new Intent();
        i.setAction(intent.getAction());
        i.setData(intent.getData());
        // putExtras(Intent) copies every extra, not just the keys AlarmIntent knows, so "nid" and
        // any other extras reach the service.
        i.putExtras(intent);
        i.setClass(context, AlarmService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //実際にフォアグランドになっているかを取得。
            ActivityManager.RunningServiceInfo service = AlarmUtil.getServiceInfo(context);
            if(service != null && service.foreground) {
                Log.e(TAG, "onReceive: service isForeground:" + service.foreground);
                context.startService(i);
            }else {
                Log.e(TAG, "onReceive: service is null. or not foreground.");
                // Tells AlarmService it was started as a foreground service.
                i.putExtra(AlarmIntent.DATA_NEED_CALL_FOREGROUND, true);
                ContextCompat.startForegroundService(context, i);
            }
        }else{
            context.startService(i);
        }
    }

}
