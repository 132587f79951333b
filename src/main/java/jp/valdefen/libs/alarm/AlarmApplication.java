/*
 * Builds an AlarmUtil once the application is created and registers itself for activity lifecycle
 * callbacks, so it can track whether MainActivity is between onStart and onStop. Other code
 * reaches both through the Application object: getAlarmUtil returns the instance made in onCreate,
 * and isMainActivityVisible reports the flag that the started and stopped callbacks set.
 */
package jp.valdefen.libs.alarm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.valdefen.walarm.MainActivity;

/**
 * Holds the one AlarmUtil of the process and follows whether MainActivity is visible.
 */
public class AlarmApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private AlarmUtil mAlarmUtil;
    /**
     * Only MainActivity instances change this flag, and starts of other activities leave it as it
     * is. If there are two MainActivity instances, stopping either one clears it.
     */
    private boolean mIsMainActivityVisible = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAlarmUtil returns null until this line has run.
        mAlarmUtil = new AlarmUtil(getApplicationContext());
        // Passing this routes every activity's lifecycle events to the overrides below, but only
        // the started and stopped callbacks act on them.
        registerActivityLifecycleCallbacks(this);
    }

    public AlarmUtil getAlarmUtil() {
        return mAlarmUtil;
    }

    /**
     * True from MainActivity's onStart until its onStop.
     */
    public boolean isMainActivityVisible() {
        return mIsMainActivityVisible;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof MainActivity) mIsMainActivityVisible = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof MainActivity) mIsMainActivityVisible = false;
    }

    /**
     * The remaining callbacks exist because the interface requires them, and they do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
