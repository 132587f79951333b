/*
 * Keeps one process-wide list of activity-result callbacks. Whatever receives an activity result
 * passes it to onActivityResult, which hands the same request code, result code and Intent to each
 * registered listener in the order the listeners were added.
 */
package jp.valdefen.common;

import android.content.Intent;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public final class ActivityResultListenerManager {

    public interface IActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private ActivityResultListenerManager() {

    }

    private static ArrayList<IActivityResultListener> listeners = new ArrayList<>();

    public static void addListener(@NonNull IActivityResultListener listener) {
        // A listener already in the list is not added twice, so it is called once per result.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(@NonNull IActivityResultListener listener) {
        listeners.remove(listener);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A copy is walked, so a listener may remove itself while it is called.
        for (IActivityResultListener listener : new ArrayList<>(listeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
