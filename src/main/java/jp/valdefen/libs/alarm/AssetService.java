package jp.valdefen.libs.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

/**
 * AssetService
 * 
 */
public class AssetService extends Service {

	// JNI
	static {
		// The library loads when the class is loaded, and a failure surfaces as
		// UnsatisfiedLinkError on first use.
		System.loadLibrary("asset");
	}
	
	private static boolean sLoaded = false;
	
	/* A Binder which can be used by clients of the service. */
	public class LocalBinder extends Binder {
		/* Gets a reference to this AssetService. */
		AssetService getService() {
			return AssetService.this;
		}
	}

	public native void asset();

	// The bind intent's "asset" extra, which the native asset() reads.
	private String mAsset;

	private Handler mServiceHandler;
	private Looper mServiceLooper;
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		// バックグラウンドスレッドのHandlerを用意
		HandlerThread thread = new HandlerThread("", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		// asset() runs on this background looper rather than the main thread.
		mServiceHandler = new Handler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quitSafely();
	}

	@Override
	public IBinder onBind(Intent intent) {
		mAsset = intent.getStringExtra("asset");
		// The binder is returned at once, while asset() finishes later on the handler thread.
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				asset();
			}
		});
		return mBinder;
	}
}
