/*
 * Holds the state of one permission request: it starts pending, may be flagged as needing an
 * explanation, and finishes once as granted or denied. On finishing, each added finished-listener
 * is called and then dropped. The manager in the same package creates and finishes it; callers
 * read its state or add listeners.
 */
package jp.valdefen.common;

import java.util.ArrayList;

public class RuntimePermissionRequest {
    public interface OnFinishedListener {
        public void onFinished(RuntimePermissionRequest req);
    }

    private ArrayList<OnFinishedListener> onFinishedListener = new ArrayList<>();
    private final Object syncObj = new Object();
    private boolean isFinished = false;
    private boolean isGranted = false;
    private boolean needExplanation = false;
    private String permission;

    RuntimePermissionRequest(String p) {
        permission = p;
    }

    /**
     * 権限許諾要求が完了しているかを取得します.
     *
     * @return 完了かどうか
     */
    public boolean isFinished() {
        return isFinished;
    }

    /**
     * @return 権限許諾を・取得しているか
     */
    public boolean isGranted() {
        return isGranted;
    }

    /**
     * 説明が必要かどうか
     * @return 説明が必要な場合true
     */
    public boolean needExplanation() {
        return needExplanation;
    }

    /**
     * @return 権限
     */
    public String getPermission() {
        return permission;
    }

    /**
     * 説明が必要だと伝えます.
     */
    /*package*/  void shouldShowExplanation() {
        // Once the request is finished, the explanation flag is left unchanged.
        if (isFinished) return;

        needExplanation = true;
    }

    /**
     * リクエストが完了した際のイベントリスナ
     * @param listener 完了時に呼び出すリスナ
     */
    public void addOnFinishedListener(OnFinishedListener listener) {
        synchronized (syncObj) {
            onFinishedListener.add(listener);
        }

        // A listener added after the request has finished is called right away, so late listeners
        // still get the result.
        if (isFinished) onFinished();
    }

    /**
     * 権限取得要求を完了します.
     * @param isGranted 取得できたかをセットします
     */
    /*package*/ void finish(boolean isGranted) {
        // Only the first finish counts; later grant or deny calls are ignored.
        if (isFinished) return;

        isFinished = true;
        this.isGranted = isGranted;

        onFinished();
    }

    private void onFinished() {
        synchronized (syncObj) {
            for (OnFinishedListener listener : onFinishedListener) {
                listener.onFinished(this);
            }
            // Cleared after the calls, so a later onFinished does not call these listeners again.
            onFinishedListener.clear();
        }
    }
}
