/*
 * Raises or lowers the music stream volume, showing the system volume UI, when started with one of
 * its two actions; every other intent goes to BaseNotifService's own handling. VolumeActionBuilder
 * builds those start intents and gives each action its own data URI under this class name, and
 * shouldRunInForeground keeps the service out of the foreground.
 */
package app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import d.wls.BaseNotifService;

public class MediaVolumeUpdaterService extends BaseNotifService
{
	private static final String className = MediaVolumeUpdaterService.class.getName();
	
	
	public static final String volumeUpAction = className + ".ADJUST_MEDIA_VOLUME_UP";
	public static final String volumeDownAction = className + ".ADJUST_MEDIA_VOLUME_DOWN";
	
	
	
	public MediaVolumeUpdaterService() {
		super();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		// A null intent goes straight to the superclass.
		if (intent == null)
			return (super.onStartCommand(intent, flags, id));
		
		else
		{
			final String  action = intent.getAction();
			
			
			// The change runs through submit rather than here; the lambda reads the captured
			// action again to pick raise or lower.
			if (volumeUpAction.equals(action) || volumeDownAction.equals(action))
				submit(() -> ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
					AudioManager.STREAM_MUSIC,
					(volumeUpAction.equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER),
					AudioManager.FLAG_SHOW_UI
				));
			
			else
				return (super.onStartCommand(intent, flags, id));
		}
		
		// After a volume action the service asks the system not to restart it if it is killed.
		return (Service.START_NOT_STICKY);
	}
	
	
	
	@Override
	protected boolean shouldRunInForeground() {
		return (false);
	}
	
	
	
	public static class VolumeActionBuilder extends BaseNotifService.ServiceIntentBuilder
	{
		/**
		 * Authority plus the class name as the path; each factory adds its action as one more path
		 * segment.
		 */
		private static final Uri  baseUri = new Uri.Builder()
		                                           .authority("com.radio.online.fm.am.internet")
		                                           .appendPath(className)
		                                           .build();
		
		
		private VolumeActionBuilder(Context context, String action, Uri data) {
			super(context, MediaVolumeUpdaterService.class, action, data);
		}
		
		
		public static VolumeActionBuilder forVolumeDown(Context context) {
			return (new VolumeActionBuilder(context, volumeDownAction, baseUri.buildUpon().appendPath(volumeDownAction).build()));
		}
		
		public static VolumeActionBuilder forVolumeUp(Context context) {
			return (new VolumeActionBuilder(context, volumeUpAction, baseUri.buildUpon().appendPath(volumeUpAction).build()));
		}
	}
}
