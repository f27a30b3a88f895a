/*
 * Shows the user's playback schedules in a list read from the radio channels content provider,
 * each row joined to its channel's name and logo and sorted by time of day. While the app is still
 * under battery optimization, the list and the add action give way to a warning whose button asks
 * the system for an exemption. The check runs again on every resume and when that request returns.
 * A view model keeps the query's cursor across configuration changes and pushes each new cursor to
 * the adapter, and ads appear once at least one schedule exists. Toggling or deleting a row writes
 * to the provider through a batch executor, which afterwards fires a schedules-update pending
 * intent for the job service.
 */
package app.fragments;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.Schedules;
import app.services.JobService.ServiceIntentBuilder;
import app.utils.TimeFormatter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.radio.online.fm.am.internet.R;

import app.data.CursorViewModel;
import app.util.ResourceUtils;
import app.util.ViewUtils;
import app.intent.IntentBuilder;

import d.fad7.ActivityWithFragments.ActivityBuilder;
import d.fad7.fragments.BaseFragment;
import d.sp.ProviderUris;
import app.sp.services.CPOExecutor;
import app.sp.util.OperationBuilders;
import app.sp.util.TextJoiner;
import d.wls.ToastsService;

@SuppressWarnings("WeakerAccess")
public final class SchedulesFragment extends BaseFragment
{
	/**
	 * The list container. It is visible only while the app is exempt from battery optimization,
	 * and is swapped with warningView otherwise. Both views are set in onViewCreated.
	 */
	private View contentView;
	private View warningView;
	private ScheduleAdapter adapter;
	/**
	 * Comes from ViewModelProviders in onCreate, so the same instance and its cursor survive
	 * rotation.
	 */
	private SchedulesLoader viewModel;
	/**
	 * Request code 0 here is the one onActivityResult matches to read the exemption again after
	 * the system dialog closes. The data URI takes the package:<name> form this settings action
	 * expects. A failure to start the activity is logged and shown as a toast instead of crashing.
	 */
	private final View.OnClickListener batteryClickListener=view->{
		switch(view.getId()) {
			case R.id.button__battery_optimization: {
				try {
					final Intent intent=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse(String.format("%s:%s", "package", "com.radio.online.fm.am.internet")));
					startActivityForResult(intent, 0);
				}catch(Throwable e) {
					Log.e("DEV::worldRadio#37-1.2.10", e.getMessage(), e);
					ToastsService.showShort(requireContext(), R.string.msg__unknown_error_try_again);
				}
			} break;
		}
	};

	/**
	 * Before API 23 the system has no battery-optimization exemption list, so the app counts as
	 * exempt there and the warning never shows.
	 */
	private static boolean isBatteryOptimizationIgnored(final Context context)
	{
		boolean ignored;
		if(Build.VERSION.SDK_INT >= /*23*/Build.VERSION_CODES.M) {
			final PowerManager powerManager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
			ignored=powerManager.isIgnoringBatteryOptimizations("com.radio.online.fm.am.internet");
		}else {
			ignored=true;
		}
		return ignored;
	}

	/**
	 * Opens this fragment as the content of a DialogWhenLargeActivity titled with the schedules
	 * string. prepare() is called before the fragment class and title are set.
	 */
	public static void showSchedules(final Context context)
	{
		final ActivityBuilder activityBuilder=new ActivityBuilder(context, DialogWhenLargeActivity.class);
		activityBuilder.prepare();
		activityBuilder.setFragment(SchedulesFragment.class);
		activityBuilder.setTitle(R.string.schedules);
		activityBuilder.start();
	}

	/**
	 * After swapping the list and the warning, the options menu is invalidated so that
	 * onCreateOptionsMenu runs again and adds or drops the add action to match.
	 */
	private void updateBatteryWarning()
	{
		if(isBatteryOptimizationIgnored(requireContext())) {
			contentView.setVisibility(View.VISIBLE);
			warningView.setVisibility(View.GONE);
		}else {
			contentView.setVisibility(View.GONE);
			warningView.setVisibility(View.VISIBLE);
		}
		final FragmentActivity activity=getActivity();
		if(activity!=null) {
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Returns quietly when the layout has no ads container. The container is hidden while visible
	 * is false, and each call with visible true puts a new AdsFragment into it. Errors are logged,
	 * not thrown, so the cursor observer that calls this keeps working.
	 */
	private void updateAdsVisibility(final boolean visible)
	{
		try {
			final View adsView=getView().findViewById(R.id.fragment__ads);
			if(adsView==null) {
				return;
			}
			adsView.setVisibility(visible ? View.VISIBLE : View.GONE);
			if(!visible) {
				return;
			}
			// replace removes any AdsFragment left from an earlier call, so the container holds at
			// most one.
			final FragmentTransaction fragmentTransaction=getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment__ads, new AdsFragment());
			fragmentTransaction.commit();
		}catch(Throwable e) {
			Log.e("DEV::worldRadio#37-1.2.10", e.getMessage(), e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Checked on every resume because the user may change the exemption in system settings
		// while away from this screen.
		updateBatteryWarning();
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		contentView=ViewUtils.findView(view, R.id.content);
		warningView=ViewUtils.findView(view, R.id.battery_optimization_warning);
		for(final View optimizationView: new View[]{
			view.findViewById(R.id.button__battery_optimization),
		}) {
			optimizationView.setOnClickListener(batteryClickListener);
		}
		// The adapter only exists from here on. The cursor observer registered in onCreate can
		// still use it, because LiveData delivers only to a started fragment, and that comes after
		// this.
		adapter=new ScheduleAdapter(requireContext());
		setAdapter(adapter);
		setEmptyText(R.string.text__no_schedules);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result;
		switch(item.getItemId()) {
			// The add action is only in the menu while the app is exempt, so new schedules can't
			// be created from the warning screen.
			case R.id.action__add: {
				ScheduleItemFragment.startNewSchedule(requireContext());
				result=true;
			} break;
			default: {
				result=false;
			}
		}
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Without this flag onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Because the view model outlives configuration changes, its constructor query is not run
		// again on rotation.
		viewModel=ViewModelProviders.of(this).get(SchedulesLoader.class);
		viewModel.cursorLiveData.observe(this, cursor->{
			adapter.changeCursor(cursor);
			// Ads are shown only when there is at least one schedule. A null or empty cursor hides
			// them.
			updateAdsVisibility(cursor!=null && cursor.getCount()>0);
		});
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The add action follows the same exemption check as the list, and isMenuVisible keeps it
		// out while this fragment's menu is hidden.
		if(isMenuVisible() && isBatteryOptimizationIgnored(requireContext())) {
			inflater.inflate(R.menu.fragment__schedules, menu);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			// Code 0 is the exemption request. The result code is ignored, and the state is read
			// fresh from PowerManager instead.
			case 0: {
				updateBatteryWarning();
			} break;
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment__schedules;
	}

	/**
	 * Runs its query once, when the view model is first created for this fragment.
	 */
	protected static final class SchedulesLoader extends CursorViewModel
	{
		public SchedulesLoader(final Application application)
		{
			super(application);
			// A full SELECT goes in the selection slot, with a flag query parameter on the URI.
			// The INNER JOIN leaves out any schedule whose channel_id matches no radio_channels
			// row, so such schedules are not listed. The two aliases are the column names
			// changeCursor looks up.
			this.cursorLiveData.query(
				ProviderUris.getContentUri(application, RadioChannelsProvider.class, Schedules.class).buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", ProviderUris.FLAG_VALUE).build(),
				null,
				TextJoiner.joinWithSpaces(
					"SELECT", "schedules.*", ',',
					"radio_channels.display_name",
					"AS", "d0c81e94_a68f93a0_a1f2f067_b25b890f__channel_display_name",
					',',
					"radio_channels.logo_uri",
					"AS", "d0c81e94_a68f93a0_a1f2f067_b25b890f__channel_logo_uri",
					"FROM", "schedules",
					"INNER", "JOIN", "radio_channels",
					"ON", "schedules.channel_id", '=', "radio_channels.channel_id",
					"ORDER", "BY", "time_in_day"
				),
				null,
				null
			);
		}
	}

	private final class ScheduleAdapter extends BaseFragment.BaseCursorAdapter<RecyclerView.ViewHolder>
	{
		/**
		 * Column indices for the current cursor, refreshed in changeCursor. getColumnIndex returns
		 * -1 for a column the cursor lacks.
		 */
		private int idColumn;
		private int enabledColumn;
		private int channelNameColumn;
		private int channelLogoColumn;
		private int timeColumn;
		private int daysColumn;
		private int stopAfterColumn;
		/**
		 * The theme's colorControlNormal, or white when the attribute can't be resolved. It tints
		 * each row's menu icon.
		 */
		private final int tintColor;

		public ScheduleAdapter(final Context context)
		{
			super(context);
			// Stable ids come from each row's _id; see getItemId.
			setHasStableIds(true);
			tintColor=ResourceUtils.getThemeColor(context, R.attr.colorControlNormal, Color.WHITE);
		}

		@Override
		public synchronized void changeCursor(final Cursor cursor)
		{
			// A null cursor leaves the previous indices in place.
			if(cursor!=null) {
				idColumn=cursor.getColumnIndex("_id");
				enabledColumn=cursor.getColumnIndex("enabled");
				channelNameColumn=cursor.getColumnIndex("d0c81e94_a68f93a0_a1f2f067_b25b890f__channel_display_name");
				channelLogoColumn=cursor.getColumnIndex("d0c81e94_a68f93a0_a1f2f067_b25b890f__channel_logo_uri");
				timeColumn=cursor.getColumnIndex("time_in_day");
				daysColumn=cursor.getColumnIndex("days_in_week");
				stopAfterColumn=cursor.getColumnIndex("stop_after");
			}
			super.changeCursor(cursor);
		}

		@Override
		public long getItemId(final int position)
		{
			// Moving the shared cursor to the row is a side effect that bindViewHolder relies on
			// to read the rest of that row.
			getCursor().moveToPosition(position);
			return getCursor().getLong(idColumn);
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
		{
			final LayoutInflater inflater=LayoutInflater.from(parent.getContext());
			final View view=inflater.inflate(R.layout.fragment__schedules__list_item__schedule, parent, false);
			return new ScheduleViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
		{
			// Holders of any other type are left unbound.
			if(holder instanceof ScheduleViewHolder) {
				bindViewHolder((ScheduleViewHolder)holder, position);
			}
		}

		private void bindViewHolder(@NonNull final ScheduleViewHolder holder, final int position)
		{
			// This must come first: getItemId puts the cursor on this row, and every read below
			// uses that position.
			final long scheduleId=getItemId(position);
			final int enabled=getCursor().getInt(enabledColumn);
			final long timeInDay=getCursor().getLong(timeColumn);
			final int daysInWeek=getCursor().getInt(daysColumn);
			final long stopAfter=getCursor().getLong(stopAfterColumn);
			final String channelName=getCursor().getString(channelNameColumn);
			final String channelLogo=getCursor().getString(channelLogoColumn);
			// The old listener is removed before setChecked. Otherwise binding a recycled row
			// would fire an update for the previous schedule, or write back the value just read.
			holder.enabledSwitch.setOnCheckedChangeListener(null);
			holder.enabledSwitch.setChecked(enabled==1);
			// scheduleId is captured at bind time, so the toggle updates this schedule even after
			// the cursor has moved on. It stores enabled as 1 or 0, then the pending intent sends
			// a schedules update to the job service.
			holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					final Uri schedule_uri=ProviderUris.getContentUri(
						getContext(),
						RadioChannelsProvider.class,
						Schedules.class,
						scheduleId
					);
					final CPOExecutor.ExecutorBuilder executorBuilder=CPOExecutor.ExecutorBuilder.create(getContext(), null, schedule_uri.getAuthority());
					executorBuilder.addOperations(
						OperationBuilders.
						newUpdate(schedule_uri).
						withValue("enabled", isChecked ? 1 : 0).
						build()
					);
					executorBuilder.
					addPostPendingIntents(
						ServiceIntentBuilder.
						forSchedulesUpdate(getContext()).
						buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT))
					).
					startService();
				}
			});
			// A row with a null or empty logo shows a fixed resource URI from this app's package
			// instead.
			if(TextUtils.isEmpty(channelLogo)) {
				holder.logoView.setImageURI(Uri.parse("android.resource://com.radio.online.fm.am.internet/2131231195"));
			}else {
				holder.logoView.setImageURI(Uri.parse(channelLogo));
			}
			holder.titleView.setText(channelName);
			holder.menuButton.setColorFilter(tintColor);
			holder.menuButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Only the delete item is handled. Any other item returns false.
					final PopupMenu popupMenu=new PopupMenu(getContext(), v);
					popupMenu.inflate(R.menu.fragment__schedules__list_item__schedule);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(final MenuItem item)
						{
							boolean result;
							switch(item.getItemId()) {
								case R.id.action__delete: {
									final Uri schedule_uri=ProviderUris.getContentUri(
										getContext(),
										RadioChannelsProvider.class,
										Schedules.class,
										scheduleId
									);
									final CPOExecutor.ExecutorBuilder executorBuilder=CPOExecutor.ExecutorBuilder.
									create(getContext(), null, schedule_uri.getAuthority());
									executorBuilder.addOperations(
										OperationBuilders.
										newDelete(schedule_uri).
										build()
									);
									// As with the toggle, the job service then rebuilds its schedules.
									executorBuilder.addPostPendingIntents(
										ServiceIntentBuilder.
										forSchedulesUpdate(getContext()).
										buildPendingIntent(0, IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT))
									);
									executorBuilder.start();
									result=true;
								} break;
								default: {
									result=false;
								}
							}
							return result;
						}
					});
					popupMenu.show();
				}
			});
			// time_in_day is treated as milliseconds after midnight and added to today's midnight.
			// For example, 30,600,000 gives 08:30 today.
			holder.timeView.setText(TimeFormatter.formatTimeAgo(TimeFormatter.getMidnightCalendar().getTimeInMillis()+timeInDay));
			{
				// When the day text is empty, its view is hidden rather than left blank.
				final CharSequence days=ScheduleItemFragment.formatDaysInWeek(daysInWeek);
				if(TextUtils.isEmpty(days)) {
					holder.daysView.setVisibility(View.GONE);
				}else {
					holder.daysView.setText(days);
					holder.daysView.setVisibility(View.VISIBLE);
				}
			}
			// A stop_after of 0 or less means no duration line is shown.
			if(stopAfter>0) {
				holder.stopAfterView.setText(TimeFormatter.formatDuration(getContext(), stopAfter));
				holder.stopAfterView.setVisibility(View.VISIBLE);
			}else {
				holder.stopAfterView.setVisibility(View.GONE);
			}
			// Tapping the row opens the editor for this schedule's id.
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					ScheduleItemFragment.start(getContext(), scheduleId);
				}
			});
		}

		/**
		 * Each view is looked up once per holder and reused on every bind.
		 */
		public final class ScheduleViewHolder extends RecyclerView.ViewHolder
		{
			public final SimpleDraweeView logoView;
			public final CompoundButton enabledSwitch;
			public final TextView titleView;
			public final ImageView menuButton;
			public final TextView timeView;
			public final TextView daysView;
			public final TextView stopAfterView;

			public ScheduleViewHolder(final View itemView)
			{
				super(itemView);
				logoView=ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__drawee__radio_logo);
				enabledSwitch=ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__switch__enabled);
				menuButton=ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__image__menu);
				titleView=ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__title);
				timeView=ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__time_in_day);
				daysView=ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__days_in_week);
				stopAfterView=ViewUtils.findView(itemView, R.id.fragment__schedules__list_item__schedule__text__stop_after);
			}
		}
	}
}
