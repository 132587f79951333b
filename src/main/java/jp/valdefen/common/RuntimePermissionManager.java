/*
 * Requests Android runtime permissions one at a time and tracks each pending request as a
 * RuntimePermissionRequest, keyed by permission name in a shared map. checkPermission finishes a
 * request at once when the permission is held; otherwise it stores the request in the map and asks
 * the system using one fixed request code. The caller must forward the system's permission
 * callback to onRequestPermissionsResult, which removes each answered permission from the map and
 * finishes its request. cancelRequest finishes a pending request as denied.
 */
package jp.valdefen.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 実行時権限取得クラス
 */
public final class RuntimePermissionManager {

    public interface IPermissionResultListener {
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Every system request made here uses this code; results with any other code are never matched
     * to pending requests.
     */
    private static final int REQUEST_RUNTIME_PERMISSION = 20000;

    private RuntimePermissionManager() {

    }

    /**
     * Guards requestHashMap only; the listener list is not locked.
     */
    private static final Object syncObj = new Object();
    private static ArrayList<IPermissionResultListener> listeners = new ArrayList<>();
    /**
     * Holds at most one pending request per permission, so repeated checks while a request is
     * waiting share one request object.
     */
    private static HashMap<String, RuntimePermissionRequest> requestHashMap = new HashMap<>();

    public static void addListener(@NonNull IPermissionResultListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(@NonNull IPermissionResultListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds a package: URI from this app's own package name and opens the system's
     * application-details screen for it.
     */
    public static void openApplicationDetailsSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * 権限を取得しているかの判定
     * @return 権限を取得しているか
     */
    public static boolean hasPermission(Activity activity, String permission) {
        // Below API 23, permissions are granted at install time, so any permission counts as held
        // without asking.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * パーミッションの取得をリクエストします.
     * <p/>
     * 権限を取得している場合のみ、取得状態が即時完了している状態で{@link RuntimePermissionRequest}を返します。
     * 権限を取得していない場合はリクエストを発行し、リクエストが完了していない状態で{@link RuntimePermissionRequest}を返します。
     * 同じ権限に対する未完了リクエストがある場合、その{@link RuntimePermissionRequest}を返します。
     *
     * @param permission 権限
     * @return 取得をリクエストした情報
     */
    public static RuntimePermissionRequest checkPermission(Activity activity, String permission) {
        return checkPermission(activity, permission, true);
    }

    /**
     * パーミッションの取得をリクエストします.
     * <p/>
     * 権限を取得している場合のみ、取得状態が即時完了している状態で{@link RuntimePermissionRequest}を返します。
     * 権限を取得していない場合はリクエストを発行し、リクエストが完了していない状態で{@link RuntimePermissionRequest}を返します。
     * 同じ権限に対する未完了リクエストがある場合、その{@link RuntimePermissionRequest}を返します。
     *
     * @param permission                  権限
     * @param requestIfDontNeedExplanation Android M・説明を出力しない設定・説明が必要だと判断した場合リクエストを発行するか
     * @return リクエスト情報
     */
    public static RuntimePermissionRequest checkPermission(Activity activity, String permission, boolean requestIfDontNeedExplanation) {
        // Created up front and discarded if a pending request for the same permission already
        // exists.
        RuntimePermissionRequest req = new RuntimePermissionRequest(permission);

        //権限を持っている場合は、即時許可設定とする.
        if (hasPermission(activity, permission)) {
            req.finish(true);
        } else {
            synchronized (syncObj) {
                //待機中の同じ権限があれば、そのRequestを代わりに返す.
                if (requestHashMap.containsKey(permission)) {
                    req = requestHashMap.get(permission);
                } else {
                    requestHashMap.put(permission, req);
                }
            }

            // This check also runs for a reused pending request, so a second check while waiting
            // can send another system request for the same permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                //Android M以上で以下の場合にtrueになります.
                //  1.ユーザに対してこのパーミッションを求める理由を説明する必要がある場合（過去にリクエストしたことがある場合等）
                //  2.ユーザが「二度と表示しない」をtickしていないときに、過去にこのパーミッションをリクエストして却下された場合
                if (requestIfDontNeedExplanation) {
                    requestPermission(activity, req);
                } else {
                    // Only marks the request as needing an explanation; it stays pending in the
                    // map until the caller calls requestPermission or cancelRequest.
                    req.shouldShowExplanation();
                }
            } else {
                //Android M以前の場合当然falseなのでリクエストされます.
                //Android M以上で以下の場合にfalseになります
                //  1.「端末のポリシーにより要求したパーミッションが却下」された場合
                //  2.ユーザが許可時に「二度と表示しない」をチェックした場合
                //  3.まだパーミッションをリクエストしていない（同じアプリ起動中の2回目もtrueになる）
                //  3の場合も毎回falseになるし、許可時にわざわざ「二度と表示しない」をチェックする人は少ないので
                //  通常falseになるケースは1のケースしかない
                requestPermission(activity, req);
            }
        }

        return req;
    }

    /**
     * Removes the pending entry by permission name and finishes whatever request is stored there
     * as denied; finished requests and permissions with no entry are left alone.
     */
    public static void cancelRequest(RuntimePermissionRequest req) {
        if (!req.isFinished()) {
            RuntimePermissionRequest haveReq = null;
            synchronized (syncObj) {
                haveReq = requestHashMap.remove(req.getPermission());
            }
            if (haveReq != null) haveReq.finish(false);
        }
    }

    public static void requestPermission(Activity activity, RuntimePermissionRequest req) {
        if (!req.isFinished()) {
            ActivityCompat.requestPermissions(activity, new String[]{req.getPermission()}, REQUEST_RUNTIME_PERMISSION);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result finishes nothing, so pending requests stay in the map.
        if (requestCode == REQUEST_RUNTIME_PERMISSION && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                RuntimePermissionRequest req = null;
                synchronized (syncObj) {
                    // permissions and grantResults are read at the same index; a permission with
                    // no pending entry is skipped.
                    req = requestHashMap.remove(permissions[i]);
                }
                // For example, a CAMERA result of PERMISSION_GRANTED finishes the stored CAMERA
                // request with isGranted true and runs its finished listeners.
                if (req != null) req.finish(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }

        // Listeners get every result, including other request codes and empty results.
        // A copy is walked, so a listener may remove itself while it is called.
        for (IPermissionResultListener listener : new ArrayList<>(listeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
