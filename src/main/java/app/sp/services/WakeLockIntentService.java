package app.sp.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

import d.sp.DebugConfig;

/**
 * Acquires partial wakelock
 *
 * Wake locks are used by default; they may be disabled for any Service that extends this base class
 * by adding the following <meta-data> tag to AndroidManifest.xml:
 *
 <service android:name="YourService">
   <!-- some of your filters here -->

   <meta-data
       android:name="shouldUseWakeLock"
       android:value="false" />

 </service>

 * WARNING: Ensure that your manifest also has the following to request the WAKE_LOCK permission:
 *
<uses-permission
    android:name="android.permission.WAKE_LOCK" />
 *
 */
public abstract class WakeLockIntentService extends IntentService {

	private static final String TAG = WakeLockIntentService.class.getName();

	private PowerManager.WakeLock wakeLock;

	public WakeLockIntentService(String name) {
		super(name);
	}

	/**
	 * Reads this service's own manifest meta-data. Returns true when there is no meta-data, no
	 * shouldUseWakeLock key, or the component is not found.
	 */
	protected boolean isWakeLockRequired() {
		try {
			PackageManager pm = this.getPackageManager();
			ComponentName cn = new ComponentName(this, this.getClass());
			ServiceInfo info = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
			if ( info.metaData != null ) {
				return info.metaData.getBoolean("shouldUseWakeLock", true);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("D::SP::0.3.0+d", e.getMessage(), e);
		}
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (DebugConfig.DEBUG) Log.d("D::SP::0.3.0+d", TAG + "#onCreate()");
		// Acquire partial wake lock to keep the service running until we're done
		if (isWakeLockRequired()
				&& checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Acquired with no timeout, so it is held until onDestroy, after all queued intents
			// are handled.
			wakeLock.acquire();
		}
	}

	@Override
	public void onDestroy() {
		if (DebugConfig.DEBUG) Log.d("D::SP::0.3.0+d", TAG + "#onDestroy()");
		// Release the wake lock acquired in onCreate()
		try {
			// Releasing a lock that is not held throws; the catch makes sure super.onDestroy still
			// runs.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Throwable e) {
			Log.e("D::SP::0.3.0+d", e.getMessage(), e);
		}
		super.onDestroy();
	}

}
