/*
 * A started, unbound service that only logs its lifecycle. When the user removes the app's task,
 * it sets the stored last working radio region id to -1 and stops itself.
 */
package app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.utils.AppSettings;

public final class MonitorService extends Service
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i("TOM::worldRadio#37-1.2.10", "ae39a72d-a42c98ed-5f995c22-af785236.MonitorService::onCreate()");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i("TOM::worldRadio#37-1.2.10", "ae39a72d-a42c98ed-5f995c22-af785236.MonitorService::onDestroy()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		Log.i("TOM::worldRadio#37-1.2.10", "ae39a72d-a42c98ed-5f995c22-af785236.MonitorService::onStartCommand()");
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return (START_STICKY);
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
		Log.i("TOM::worldRadio#37-1.2.10", "ae39a72d-a42c98ed-5f995c22-af785236.MonitorService::onTaskRemoved()");
		AppSettings.setLastWorkingRadioRegionId(this, -1);
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}
}
