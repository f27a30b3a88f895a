/*
 * Runs the app's background jobs, chosen by intent action: it refreshes alarms for enabled radio
 * schedules, handles a single schedule alarm, sets and shows a weekly app-use reminder, and fires
 * a wrapped PendingIntent. ServiceIntentBuilder builds the intents and queues them as
 * JobIntentService work, and onHandleWork runs the matching inner task on the calling thread. Both
 * schedule tasks wrap their work in enterForeground and exitForeground. These share the
 * runningJobs counter, so one foreground notification is shown from the first running task until
 * the last one ends. The schedules updater schedules itself again at the earliest run time it
 * computes, so the alarms keep renewing.
 */
package app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.TimeFormatter;

import com.radio.online.fm.am.internet.R;

import d.sp.ProviderUris;
import app.sp.services.CPOExecutor;
import app.sp.util.OperationBuilders;
import app.sp.util.TextJoiner;
import d.wls.CommandReceiver;
import d.wls.IntentExecutorService;
import d.wls.IntentTask;

import app.intent.IntentBuilder;
import app.intent.ServiceLauncher;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class JobService extends JobIntentService
{
	/**
	 * Number of schedule tasks now between enterForeground and exitForeground; the foreground
	 * notification stays up while it is above zero.
	 */
	private final AtomicInteger runningJobs;
	
	
	
	public JobService()
	{
		runningJobs = new AtomicInteger(0);
	}
	
	
	/**
	 * Only the step from 0 to 1 calls startForeground with notification id 5, so overlapping tasks
	 * reuse the one notification; synchronized on the service pairs this with exitForeground.
	 */
	private synchronized void enterForeground()
	{
		if (runningJobs.incrementAndGet() == 1)
			startForeground(5, buildForegroundNotification(this));
	}
	
	private synchronized void exitForeground()
	{
		int  running;
		
		
		// A call with the counter already at zero does nothing, so an extra exit can't push it
		// below zero.
		if ((running = runningJobs.get()) <= 0)
			return;
		
		runningJobs.compareAndSet(running, running - 1);
		// The notification is removed (true) only when this exit brought the count to zero.
		if (runningJobs.get() <= 0)
			stopForeground(true);
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("TOM::worldRadio#37-1.2.10", "#onStartCommand() >> " + intent);
		// On Android O and later, an intent that arrives through onStartCommand is handled right
		// here instead of through the job queue, and the service stops once the latest one is
		// done. START_NOT_STICKY means the system does not restart the service for it. Older
		// versions go through the superclass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			onHandleWork(intent);
			stopSelf(startId);
			return (START_NOT_STICKY);
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void onHandleWork(Intent intent)
	{
		String         action;
		PendingIntent  pi;
		
		Log.d("TOM::worldRadio#37-1.2.10", "#onHandleWork() >> " + intent);
		// A null action returns here, and an action that matches no case falls through the switch,
		// so both end with no work.
		if ((action = intent.getAction()) == null)
			return;
		
		switch(action)
		{
			case ServiceIntentBuilder.RADIO_SCHEDULE_RUNNER_ACTION :
			{
				new RadioScheduleRunner(intent).run();
				break;
			}
			case ServiceIntentBuilder.RADIO_SCHEDULES_UPDATE_ACTION :
			{
				new RadioSchedulesUpdater(intent).run();
				break;
			}
			case ServiceIntentBuilder.REMINDER_NOTIFIER_ACTION :
			{
				new ReminderNotifier(intent).run();
				break;
			}
			case ServiceIntentBuilder.REMINDER_UPDATER_ACTION :
			{
				new ReminderAlarmSetter(intent).run();
				break;
			}
			case ServiceIntentBuilder.PENDING_INTENT_RUNNER_ACTION :
			{
				// Reads the PendingIntent put in by forPendingIntent; a missing extra ends the
				// job, and a send that throws, for example on a cancelled PendingIntent, is only
				// logged.
				if (((pi = intent.getParcelableExtra(ServiceIntentBuilder.EXTRA__PENDING_INTENT)) == null))
					break;
				
				try
				{
					pi.send();
				}
				catch(Throwable e)
				{
					Log.e("TOM::worldRadio#37-1.2.10", e.getMessage(), e);
				}
				break;
			}
		}
	}
	
	/**
	 * Builds the notification that startForeground needs: lowest priority, hidden on the lock
	 * screen, with no shown time, on a channel created with IMPORTANCE_NONE on Android O and
	 * later. A tap opens MainActivity through a PendingIntent made by an
	 * IntentExecutorService.Builder created with a new random UUID.
	 */
	private static Notification buildForegroundNotification(Context context)
	{
		final Bitmap 		   largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		final String  		   channelId = "com.radio.online.fm.am.internet.JobService.19e3c215-bd7392f4-bc0a9d8d-11815133";
		final NotificationManager	   nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		
		
		final PendingIntent  tapHandler;
		final Notification   notification;
	
		final IntentExecutorService.Builder  builder = new IntentExecutorService.Builder(context, UUID.randomUUID());

		
		builder.configure(
			new MainActivity.MainActivityIntentBuilder(context)
				.prepare()
				.build()
			,IntentExecutorService.IntentType.ACTIVITY
		);
		
		tapHandler = builder.buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		// create own notification channel:
		// -------------------------------
			nm.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE));
		
		// build notification
		// =========================================================================
		// N.B. attaching a channel-id to notification-builder to work on Android O
		// ------------------------------------------------------------------------
		notification = new NotificationCompat.Builder(context, channelId)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(context.getString(R.string.updating))
			.setSmallIcon(R.drawable.ic__stat__main)
			.setLargeIcon(largeIcon)
			
			.setWhen(System.currentTimeMillis())
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setPriority(NotificationCompat.PRIORITY_MIN)
			
			.setContentIntent(tapHandler)
			.setAutoCancel(true)
			
			.setShowWhen(false)
			.setVisibility(NotificationCompat.VISIBILITY_SECRET)
		.build();
		
		return(notification);
	}
	
	/**
	 * Returns the service itself; inside the inner task classes `this` is the task, so they call
	 * this wherever a Context is needed.
	 */
	private Context getService()
	{
		return (this);
	}
	

	
	/**
	 * Makes intents aimed at JobService with one of the actions below. start() queues them as
	 * JobIntentService work instead of starting the service directly, and always returns null
	 * because no ComponentName is produced.
	 */
	public static final class ServiceIntentBuilder extends ServiceLauncher
	{
		private static final String RADIO_SCHEDULES_UPDATE_ACTION = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af.UPDATE_ALARMS_FOR_RADIO_SCHEDULES";
		private static final String       RADIO_SCHEDULE_RUNNER_ACTION = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af.RUN_RADIO_SCHEDULE";
		private static final String               REMINDER_UPDATER_ACTION = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af.UPDATE_APP_USE_REMINDER";
		private static final String               REMINDER_NOTIFIER_ACTION = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af.REMIND_USER_TO_USE_APP";
		private static final String          PENDING_INTENT_RUNNER_ACTION = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af.RUN_PENDING_INTENT";

		private static final String                        EXTRA__RADIO_SCHEDULE_ID = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af.RADIO_SCHEDULE_ID";
		private static final String                            EXTRA__PENDING_INTENT = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af.PENDING_INTENT";
		
		
		
		private ServiceIntentBuilder(Context context, String action, Uri data)
		{
			super(context, new Intent(context, JobService.class).setAction(action).setData(data));
			setAutoBuildUriForPendingIntent(true);
		}
		
		
		
		public static ServiceIntentBuilder forSchedulesUpdate(Context context)
		{
			return (new ServiceIntentBuilder(context, ServiceIntentBuilder.RADIO_SCHEDULES_UPDATE_ACTION, null));
		}
		
		/**
		 * The id travels as a long extra; RadioScheduleRunner reads -1 as "no id", so a schedule
		 * with id -1 could never run.
		 */
		public static ServiceIntentBuilder forSchedule(Context context, long scheduleId)
		{
			return (new ServiceIntentBuilder(context, ServiceIntentBuilder.RADIO_SCHEDULE_RUNNER_ACTION, null).setScheduleId(scheduleId));
		}
		
		public static ServiceIntentBuilder forUseReminder(Context context)
		{
			return (new ServiceIntentBuilder(context, ServiceIntentBuilder.REMINDER_NOTIFIER_ACTION, null));
		}
		
		public static ServiceIntentBuilder forUseReminderUpdate(Context context)
		{
			return (new ServiceIntentBuilder(context, ServiceIntentBuilder.REMINDER_UPDATER_ACTION, null));
		}

		public static ServiceIntentBuilder forPendingIntent(Context context, PendingIntent pi)
		{
			return (new ServiceIntentBuilder(context, ServiceIntentBuilder.PENDING_INTENT_RUNNER_ACTION, null).setPendingIntent(pi));
		}
		
		
		/**
		 * The unchecked cast lets a chain continue as whatever subclass type the caller asks for;
		 * a wrong T fails only where the result is assigned.
		 */
		public <T extends ServiceIntentBuilder> T setScheduleId(long scheduleId)
		{
			getIntent().putExtra(ServiceIntentBuilder.EXTRA__RADIO_SCHEDULE_ID, scheduleId);
			return ((T) this);
		}
		
		public <T extends ServiceIntentBuilder> T setPendingIntent(PendingIntent pi)
		{
			getIntent().putExtra(ServiceIntentBuilder.EXTRA__PENDING_INTENT, pi);
			return ((T) this);
		}
		
		
		
		@Override
		public ComponentName start()
		{
			// Every kind of work uses job id 0, so all of it goes through the same
			// JobIntentService job queue.
			JobIntentService.enqueueWork(getContext(), JobService.class, 0, build());
			return (null);
		}
	}
	
	/**
	 * Lists the enabled schedules and sets a RadioScheduleRunner alarm for each at its next
	 * occurrence. It then sets its own alarm at the earliest of those times, so the next round of
	 * alarms is computed after the first one fires.
	 */
	private final class RadioSchedulesUpdater extends IntentTask
	{
		public RadioSchedulesUpdater(Intent intent)
		{
			super(intent);
		}
		
		
		@Override
		public void run()
		{
			Cursor  cursor;
			
			
			try
			{
				enterForeground();
				{{
					long  nearestTime = Long.MAX_VALUE;
					
					
					// A null cursor, or no enabled rows, returns before the self-rescheduling
					// below, so the chain stops until forSchedulesUpdate is queued again; the
					// outer finally still calls exitForeground.
					if ((cursor = getContentResolver().query(ProviderUris.getContentUri(getService(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class), null, TextJoiner.joinWithSpaces("enabled", '=', 1), null, null)) == null)
						return;
					
					try
					{
						if (! cursor.moveToFirst())
							return;
						
						// Midnight of today in millis; time_in_day is read as a millisecond offset
						// from this midnight.
						final long  timeInMillis = TimeFormatter.getMidnightCalendar().getTimeInMillis();
						
						
						do
						{
							long   scheduleId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
							long   timeInDay = cursor.getLong(cursor.getColumnIndex("time_in_day"));
							// If the offset is still ahead of the time elapsed since midnight, the
							// run is today, otherwise tomorrow. Example: now is midnight M plus 9
							// h and time_in_day is 8 h; 8 h is not greater than 9 h, so runAt = M
							// + 8 h + 24 h.
							long   runAt =
									(timeInDay > (System.currentTimeMillis() - timeInMillis) ?
										timeInDay + timeInMillis
									:	timeInDay + timeInMillis + AlarmManager.INTERVAL_DAY);
							
							
							nearestTime = Math.min(nearestTime, runAt);
							Log.i("TOM::worldRadio#37-1.2.10", "#runJob() >> scheduling RadioScheduleRunner for radio schedule #" + scheduleId + ", at: " + new Date(runAt));
							// The string passed ends with the schedule id, so each schedule's
							// alarm gets its own distinct value.
							CommandReceiver.scheduleForegroundService(getService(), ServiceIntentBuilder.forSchedule(getService(), scheduleId).build(), "c4196ed6-ed3c-47da-9fe5-67eb551fb2af." + scheduleId, runAt, 5000L);
						}
						while(cursor.moveToNext());
					}
					finally
					{
						if (cursor != null)
							cursor.close();
					}
					Log.i("TOM::worldRadio#37-1.2.10", "#runJob() >> scheduling AlarmsUpdaterForRadioSchedules at nearest-alarm-time: " + new Date(nearestTime));
					
					// At least one row was read to get here, so nearestTime is a real run time and
					// not Long.MAX_VALUE.
					CommandReceiver.scheduleForegroundService(getService(), ServiceIntentBuilder.forSchedulesUpdate(getService()).build(), "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99.AlarmsUpdaterForRadioSchedules", nearestTime, 5000L);
				}}
			}
			finally
			{
				exitForeground();
			}
		}
	}
	
	/**
	 * Handles one schedule alarm. It reloads the schedule row, stops if the schedule is disabled
	 * or not set for today, builds a play intent for its channel, disables one-time schedules, and
	 * posts an alarm through AlarmService.
	 */
	private final class RadioScheduleRunner extends IntentTask
	{
		public RadioScheduleRunner(Intent intent)
		{
			super(intent);
		}
		

		@Override
		public void run()
		{
			Log.i("TOM::worldRadio#37-1.2.10", "#run()");
			
			Cursor  cursor;
			
			
			try
			{
			enterForeground();
			{{
			long    scheduleId;
			
			
			if ((scheduleId = getIntent().getLongExtra(ServiceIntentBuilder.EXTRA__RADIO_SCHEDULE_ID, -1)) == -1)
				return;
			else
			{
				Uri   uri;
				
				
				// The row's uri is kept because the one-time disable update below targets this
				// same row and authority.
				if ((cursor = getContentResolver().query((uri = ProviderUris.getContentUri(getService(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class, scheduleId)), null, null, null, null)) != null)
				{
					try
					{
						if (cursor.moveToFirst())
						{
							final boolean  once;
							final int      daysInWeek;
							
							
							if (cursor.getInt(cursor.getColumnIndex("enabled")) == 0)
								return;
							// A days_in_week of 0 marks a one-time schedule, which runs on any
							// day; any other value runs only when isScheduledToday accepts it for
							// today.
							if ((! (once = ((daysInWeek = cursor.getInt(cursor.getColumnIndex("days_in_week"))) == 0))) && ! RadioChannelsProvider.Schedules.isScheduledToday(daysInWeek))
								return;
							else
							{
								long    channelId = cursor.getLong(cursor.getColumnIndex("channel_id")),
								        stopIn    = cursor.getLong(cursor.getColumnIndex("stop_after"));
								String  backupMediaUri = cursor.getString(cursor.getColumnIndex("backup_media_uri"));
								final Intent  player;
								
								
								// stop_after is a duration: zero or less means no stop time
								// (Long.MAX_VALUE), otherwise stopping is set for now plus the
								// duration, so 3600000 stops one hour from now. An empty
								// backup_media_uri becomes null.
								player = RadioChannelPlayerService.PlayerIntentBuilder
								              .newPlayIntent(getService(), channelId)
								              .setBackupMediaUri((TextUtils.isEmpty(backupMediaUri) ? null : Uri.parse(backupMediaUri)))
								              .setStopTime(stopIn <= 0 ? Long.MAX_VALUE : stopIn + System.currentTimeMillis())
								              .build();
								// a schedule without week days runs only once, so it gets disabled
								if (once)
									CPOExecutor.ExecutorBuilder.create(getService(), null, uri.getAuthority())
									           .addOperations(
									          	   OperationBuilders.newUpdate(uri)
									          	                    .withValue("enabled", 0)
									          	                    .build()
									           )
									           .start();
								
								showScheduleNotification(channelId, player);
							}
						}
					}
					finally
					{
						if (cursor != null)
							cursor.close();
					}
				}
			}
			}}
			}
			finally
			{
				exitForeground();
			}
		}
		
		/**
		 * Looks up the channel's display name and logo. A failed lookup is only logged, and the
		 * name then falls back to the app name with no logo. It then starts AlarmService in the
		 * foreground with the player intent. The alarm id ends with the channel id, so two
		 * schedules for the same channel use the same id.
		 */
		private void showScheduleNotification(long channelId, Intent actionIntentForPlayer)
		{
			Cursor    cursor;
			String    title;
			Uri       logoUri;
			
			
		  AlarmService.AlarmIntentBuilder  builder;
			
			
			title = null;
			logoUri = null;
			
			if ((cursor = getContentResolver().query(ProviderUris.getContentUri(getService(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), null, TextJoiner.joinWithSpaces("channel_id", '=', channelId), null, null)) != null)
			{
				try
				{
					if (cursor.moveToFirst())
					{
						title = cursor.getString(cursor.getColumnIndex("display_name"));
						{{
							String  s;
							
							
							if (! TextUtils.isEmpty((s = cursor.getString(cursor.getColumnIndex("logo_uri")))))
								logoUri = Uri.parse(s);
						}}
					}
				}
				catch(Throwable e)
				{
					Log.e("TOM::worldRadio#37-1.2.10", e.getMessage(), e);
				}
				finally
				{
					if (cursor != null)
						cursor.close();
				}
			}
			if (title == null)
				title = getString(R.string.app_name);
			
			builder = AlarmService.AlarmIntentBuilder.newAlarm(getService());
			builder.setAlarmId("c0632e2e-ec0c58dc-56f91219-b5413d54.RadioScheduleRunner." + Long.toString(channelId));
			builder.setTitle(title);
			builder.setIconUri(logoUri);
			builder.setPlayerIntent(actionIntentForPlayer);
			builder.startForeground();
		}
	}
	
	/**
	 * Sets a repeating RTC_WAKEUP alarm every 7 days (604800000 ms), first due one week after the
	 * last recorded app use, which queues ReminderNotifier. A last-use value of 0 or less sets
	 * nothing. If the last use is more than a week ago, the first time is already past and
	 * AlarmManager fires it soon. Any exception is only logged.
	 */
	private final class ReminderAlarmSetter extends IntentTask
	{
		public ReminderAlarmSetter(Intent intent)
		{
			super(intent);
		}
		
		
		@Override
		public void run()
		{
			long  lastUse;
			
			
			try
			{
				if ((lastUse = AppSettings.getLastAppUse(getService())) <= 0)
					return;
				
				else
				{
					final AlarmManager  am = (AlarmManager) getSystemService(ALARM_SERVICE);
					final long          nextUse = lastUse + 604800000L;
					
					
					Log.i("TOM::worldRadio#37-1.2.10", "setting an alarm to remind user to use app at: " + new Date(nextUse));
					am.setRepeating(
						AlarmManager.RTC_WAKEUP,
						nextUse,
						604800000L,
						ServiceIntentBuilder.forUseReminder(getService())
						                    .buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_CANCEL_CURRENT))
					);
				}
			}
			catch(Throwable e)
			{
				Log.e("TOM::worldRadio#37-1.2.10", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Posts the reminder to use the app, with the default sound and a short vibration; tapping it
	 * opens MainActivity. The tag is the class name and the id is always 0, so a new reminder
	 * replaces the one still showing rather than stacking.
	 */
	private final class ReminderNotifier extends IntentTask
	{
		private final String ownClassName;
		private final String notificationTag;
		
		
		
		{
			ownClassName = ReminderNotifier.class.getName();
			notificationTag = ownClassName;
		}
		
		
		public ReminderNotifier(Intent intent)
		{
			super(intent);
		}
		
		
		@Override
		public void run()
		{
			String
					text;
			Bitmap
					largeIcon;
			NotificationCompat.Builder
					builder;
			PendingIntent
					content;
			Uri
					sound;
			
			
			try
			{
				largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
				content = new MainActivity.MainActivityIntentBuilder(getService()).prepare().buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT));
				text = getString(R.string.ps__remind_user_to_use_app, getString(R.string.app_name));
				
				// The reminder goes to the channel of the app's other reminders (app.receivers.
				// ReminderNotifier); creating a channel that exists changes nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(app.receivers.ReminderNotifier.CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new NotificationCompat.Builder(getService(), app.receivers.ReminderNotifier.CHANNEL_ID);
				builder.setTicker(text);
				builder.setContentTitle(getString(R.string.app_name));
				builder.setContentText(text);
				builder.setSmallIcon(R.drawable.ic__stat__main);
				builder.setLargeIcon(largeIcon);
				builder.setWhen(System.currentTimeMillis());
				builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
				builder.setVibrate(new long[]{0, 500});
				builder.setAutoCancel(true);
				builder.setContentIntent(content);
				if ((sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) != null)
					builder.setSound(sound);
				
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationTag, 0, builder.build());
				
				largeIcon.recycle();
			}
			catch(Throwable e)
			{
				Log.e("TOM::worldRadio#37-1.2.10", e.getMessage(), e);
			}
		}
	}
}
