/*
 * Starts MainActivity through Robolectric's full setup for each test. It checks what the activity
 * does on start and how it forwards results that Android hands back: permission answers to
 * RuntimePermissionManager's requests and listeners, the app-details settings intent, and activity
 * results to ActivityResultListenerManager's listeners. Both managers hold their listeners
 * statically across tests, so each test removes what it added in a finally block.
 */
package jp.valdefen.walarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.common.ActivityResultListenerManager;
import jp.valdefen.common.RuntimePermissionManager;
import jp.valdefen.common.RuntimePermissionRequest;
import jp.valdefen.libs.alarm.AlarmApplication;

/**
 * Job 1 (app start) and jobs 14 and 15, whose results Android hands to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startSetsWindowFlagsAndMakesBothChannels() {
        // Masks the flags so that only these four screen and lock-screen bits are compared, since
        // other window flags may also be set.
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                flags & (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel alarms = manager.getNotificationChannel(activity.getString(R.string.notification_channel_id));
        NotificationChannel service = manager.getNotificationChannel(activity.getString(R.string.notification_channel_id2));
        // The alarm channel is expected at high importance and the second channel at none, and
        // neither shows a badge.
        assertEquals(activity.getString(R.string.notification_channel_name), alarms.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarms.getImportance());
        assertFalse(alarms.canShowBadge());
        assertEquals(activity.getString(R.string.notification_channel_name2), service.getName());
        assertEquals(NotificationManager.IMPORTANCE_NONE, service.getImportance());
        assertFalse(service.canShowBadge());

        // setup() ran onStart, so the application's visibility flag is on.
        assertTrue(((AlarmApplication) activity.getApplication()).isMainActivityVisible());
    }

    /** Android's part: the system's permission screen answers, and the result goes to MainActivity. */
    void answer(String permission, int result) {
        // The permission request appears as an activity started for a result. The reply carries
        // the names and results in the PackageManager request-permission extras.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void permissionResultsReachRequestsAndListeners() {
        List<String> heard = new ArrayList<>();
        RuntimePermissionManager.IPermissionResultListener listener =
                (requestCode, permissions, grantResults) -> heard.add(Arrays.toString(permissions));
        // A listener may remove itself while it is called, and the others still hear.
        RuntimePermissionManager.addListener(new RuntimePermissionManager.IPermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                RuntimePermissionManager.removeListener(this);
            }
        });
        RuntimePermissionManager.addListener(listener);
        try {
            RuntimePermissionRequest camera = RuntimePermissionManager.checkPermission(activity, Manifest.permission.CAMERA);
            // A request stays unfinished until its answer comes, and checking the same permission
            // in the meantime returns the same request.
            assertFalse(camera.isFinished());
            assertSame(camera, RuntimePermissionManager.checkPermission(activity, Manifest.permission.CAMERA));
            answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            assertTrue(camera.isFinished() && camera.isGranted());

            RuntimePermissionRequest contacts = RuntimePermissionManager.checkPermission(activity, Manifest.permission.READ_CONTACTS);
            answer(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);
            assertTrue(contacts.isFinished() && !contacts.isGranted());
            // The second check while one request was out came back empty from Android.
            assertEquals(List.of("[]", "[" + Manifest.permission.CAMERA + "]", "[" + Manifest.permission.READ_CONTACTS + "]"), heard);

            RuntimePermissionRequest again = RuntimePermissionManager.checkPermission(activity, Manifest.permission.CAMERA);
            // Once the first request has finished, a new check makes a new request.
            assertNotSame(camera, again);
            List<RuntimePermissionRequest> finished = new ArrayList<>();
            again.addOnFinishedListener(finished::add);
            // Cancelling finishes the request as not granted. A finished listener added afterwards
            // is still called, so both additions are heard.
            RuntimePermissionManager.cancelRequest(again);
            assertTrue(again.isFinished() && !again.isGranted());
            again.addOnFinishedListener(finished::add);
            assertEquals(List.of(again, again), finished);

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // Once the app holds the permission, the check returns a request that is already
            // finished and granted, with no screen to answer.
            RuntimePermissionRequest held = RuntimePermissionManager.checkPermission(activity, Manifest.permission.CAMERA);
            assertTrue(held.isFinished() && held.isGranted());
        } finally {
            RuntimePermissionManager.removeListener(listener);
        }
    }

    @Test
    public void applicationDetailsSettingsOpenForThisPackage() {
        // Expected to open the system app-details screen with a package: URI for this app.
        RuntimePermissionManager.openApplicationDetailsSettings(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, opened.getData().toString());
    }

    @Test
    public void activityResultsReachEachListenerOnce() {
        List<String> heard = new ArrayList<>();
        // The first listener removes itself while it is called, and the second still hears.
        ActivityResultListenerManager.IActivityResultListener first = new ActivityResultListenerManager.IActivityResultListener() {
            @Override
            public void onActivityResult(int code, int result, Intent data) {
                heard.add("first " + code + " " + result);
                ActivityResultListenerManager.removeListener(this);
            }
        };
        ActivityResultListenerManager.IActivityResultListener second = (code, result, data) -> heard.add("second " + code + " " + result);
        ActivityResultListenerManager.addListener(first);
        // first is added twice, yet the assertions expect it to hear each result only once.
        ActivityResultListenerManager.addListener(first);
        ActivityResultListenerManager.addListener(second);
        try {
            Intent request = new Intent(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(request, 5);
            // -1 is Activity.RESULT_OK. first removes itself on this result, so only second hears
            // the later result with code 6 and 0 (RESULT_CANCELED).
            shadowOf(activity).receiveResult(request, -1, new Intent());
            assertEquals(List.of("first 5 -1", "second 5 -1"), heard);
            activity.startActivityForResult(request, 6);
            shadowOf(activity).receiveResult(request, 0, new Intent());
            assertEquals(List.of("first 5 -1", "second 5 -1", "second 6 0"), heard);
        } finally {
            // Removed in finally so that a failed assertion does not leave listeners in the static
            // manager for other tests.
            ActivityResultListenerManager.removeListener(first);
            ActivityResultListenerManager.removeListener(second);
        }
    }
}
