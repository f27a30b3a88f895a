/*
 * Shows and edits one row of the schedules table: whether it is enabled, which radio channel it
 * uses, its time of day, its repeat days, a backup audio file and a stop-after duration. Edits go
 * into the bundle from getState(), and every getter checks that bundle first, then the loaded
 * schedule cursor, then a default. ScheduleViewModel loads the schedule row in onCreate, and
 * ChannelViewModel loads the chosen channel so its name and logo can be shown. Picker results come
 * back through onActivityResult and onDialogResult. save() builds one insert or update from the
 * edited fields and hands it to CPOExecutor along with a JobService schedules-update pending
 * intent.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.DisplayNameReader;
import app.utils.TimeFormatter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.radio.online.fm.am.internet.R;

import app.data.CursorLiveData;
import app.data.CursorViewModel;
import app.util.ViewUtils;
import app.intent.IntentBuilder;
import app.intent.IntentHelper;

import d.fad7.ActivityWithFragments;
import d.fad7.MessageDialogFragment;
import d.fad7.DialogListener;
import d.sp.ProviderUris;
import app.sp.services.CPOExecutor;
import app.sp.util.OperationBuilders;
import app.sp.util.TextJoiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also acts as the DialogListener for its own day and stop-after pickers, so both dialog results
 * come back through onDialogResult.
 */
public final class ScheduleItemFragment extends BaseRadioFragment
        implements DialogListener {

    // region Constants
    private final static String TAG = ScheduleItemFragment.class.getName();
    /**
     * Argument key for the schedule row id; -1 means a new schedule, so save() inserts, while any
     * other id makes it update that row.
     */
    public static final String EXTRA_SCHEDULE_ID = TAG + ".SCHEDULE_ID";
    /**
     * Argument key; when true, save() finishes the host activity. start() always sets it to true.
     */
    public static final String EXTRA_FINISH_ACTIVITY_ON_SAVED = TAG + ".FINISH_ACTIVITY_ON_SAVED";
    /**
     * State keys for edited values: a key is present only once the user or the loaded row set it,
     * and save() writes a column only when its key is present.
     */
    private final static String EXTRA_ENABLED = TAG + ".ENABLED";
    private final static String EXTRA_RADIO_CHANNEL_ID = TAG + ".RADIO_CHANNEL_ID";
    private final static String EXTRA_TIME_IN_DAY = TAG + ".TIME_IN_DAY";
    private final static String EXTRA_DAYS_IN_WEEK = TAG + ".DAYS_IN_WEEK";
    private final static String EXTRA_BACKUP_MEDIA_URI = TAG + ".BACKUP_MEDIA_URI";
    private final static String EXTRA_STOP_AFTER = TAG + ".STOP_AFTER";
    // endregion
    private final static long[] STOP_AFTER_VALUES = new long[]{0, 300000, 600000, 1200000, 1800000, 3600000};
    private ScheduleViewModel scheduleViewModel;
    /**
     * Owned by this fragment: onScheduleLoaded closes the previous cursor before storing the new
     * one.
     */
    private Cursor scheduleCursor;
    private ChannelViewModel channelViewModel;
    /**
     * Owned the same way: onChannelLoaded closes the previous cursor before replacing it.
     */
    private Cursor channelCursor;
    private CompoundButton enabledSwitch;
    private TextView daysInWeekView;
    private TextView radioChannelView;
    private TextView backupMusicView;
    private TimePicker timePicker;
    private TextView stopAfterView;
    private SimpleDraweeView logoView;
    // region Private helper
    private int getDaysInWeek() {
        // Resolves the repeat-day bit mask from state, then from the stored row, and finally 0,
        // which the picker and the label show as no days.
        final Bundle state = getState();
        if (state.containsKey(EXTRA_DAYS_IN_WEEK))
            return state.getInt(EXTRA_DAYS_IN_WEEK, 0);
        if (scheduleCursor != null && scheduleCursor.moveToFirst())
            return scheduleCursor.getInt(scheduleCursor.getColumnIndex("days_in_week"));
        return 0;
    }

    /**
     * Same lookup order as getDaysInWeek; the 0 fallback is shown as the "none" choice by both the
     * label and the picker.
     */
    private long getStopAfter() {
        final Bundle state = getState();
        if (state.containsKey(EXTRA_STOP_AFTER))
            return state.getLong(EXTRA_STOP_AFTER, 0);
        if (scheduleCursor != null && scheduleCursor.moveToFirst())
            return scheduleCursor.getLong(scheduleCursor.getColumnIndex("stop_after"));
        return 0;
    }

    /**
     * The fallback is the milliseconds elapsed since midnight at call time; at 08:30 that is
     * 8×3,600,000 + 30×60,000 = 30,600,000.
     */
    private long getTimeInDay() {
        long timeInDay = Math.abs(System.currentTimeMillis() - TimeFormatter.getMidnightCalendar().getTimeInMillis());
        final Bundle state = getState();
        if (state.containsKey(EXTRA_TIME_IN_DAY))
            return state.getLong(EXTRA_TIME_IN_DAY, timeInDay);
        if (scheduleCursor != null && scheduleCursor.moveToFirst())
            return scheduleCursor.getLong(scheduleCursor.getColumnIndex("time_in_day"));
        return timeInDay;
    }

    // endregion
    // region Loading Channel
    private final Observer<Cursor> channelObserver = this::onChannelLoaded;

    /**
     * Requeries the channel view model with the space-joined selection "channel_id = <id>", using
     * -1 when no channel id is in state. Observing again with the same observer and owner is
     * ignored by LiveData, so repeated calls do not stack observers.
     */
    private void loadChannel() {
        channelViewModel.cursorLiveData.requery(
                null,
                TextJoiner.joinWithSpaces(new Object[]{
                        "channel_id", '=',
                        getState().getLong(EXTRA_RADIO_CHANNEL_ID, -1)
                }),
                null, null
        );
        channelViewModel.cursorLiveData.observe(this, channelObserver);
    }

    // endregion
    private void save() {
        Log.d("NOX::worldRadio#37-1.2.10", "#save()");
        final Bundle state = getState();
        // The schedules content URI; for an update, the row id is appended to it below.
        final Uri baseUri = ProviderUris.getContentUri(requireContext(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class);
        final long scheduleId = getArguments().getLong(EXTRA_SCHEDULE_ID, -1);
        final ContentProviderOperation.Builder operation;
        // An id of -1 builds an insert into the table, and any other id builds an update of that
        // row; an id of 7 targets baseUri with "/7" appended.
        if (scheduleId == -1)
            operation = OperationBuilders.newInsert(baseUri);
        else
            operation = OperationBuilders.newUpdate(ContentUris.withAppendedId(baseUri, scheduleId));
        // Only edited fields are written, so an update leaves untouched columns as stored, and an
        // insert gets only the set fields plus time_in_day.
        if (state.containsKey(EXTRA_ENABLED))
            operation.withValue("enabled", state.getBoolean(EXTRA_ENABLED, true) ? 1 : 0);
        if (state.containsKey(EXTRA_RADIO_CHANNEL_ID))
            operation.withValue("channel_id", state.getLong(EXTRA_RADIO_CHANNEL_ID, -1));
        // Always written, even when unedited, using getTimeInDay's fallback chain.
        operation.withValue("time_in_day", getTimeInDay());
        if (state.containsKey(EXTRA_DAYS_IN_WEEK))
            operation.withValue("days_in_week", state.getInt(EXTRA_DAYS_IN_WEEK, 0));
        if (state.containsKey(EXTRA_BACKUP_MEDIA_URI))
            operation.withValue("backup_media_uri", state.getString(EXTRA_BACKUP_MEDIA_URI));
        if (state.containsKey(EXTRA_STOP_AFTER))
            operation.withValue("stop_after", state.getLong(EXTRA_STOP_AFTER));
        Log.d("NOX::worldRadio#37-1.2.10",
                "Calling CPOExecutor with JobService.ServiceIntentBuilder.forSchedulesUpdate() as post pending intent...");
        // The executor targets the authority of the schedules URI and receives the single built
        // operation. The JobService schedules-update pending intent is attached through
        // addPostPendingIntents before the service is started.
        CPOExecutor.ExecutorBuilder executorBuilder = CPOExecutor.ExecutorBuilder.create(requireContext(), null, baseUri.getAuthority());
        executorBuilder.addOperations(operation.build());
        executorBuilder
                .addPostPendingIntents(
                        JobService.ServiceIntentBuilder.forSchedulesUpdate(requireContext()).buildPendingIntent(
                                0,
                                IntentBuilder.fix_pending_intent_flags(PendingIntent.FLAG_UPDATE_CURRENT)
                        )
                ).startService();
        // Reads the argument set by start(), so an editor opened through start() closes itself
        // after saving.
        if (shouldFinishOnSaved())
            finishActivity();
    }

    private boolean shouldFinishOnSaved() {
        return getArguments().getBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, false);
    }

    /**
     * Hosts this fragment in DialogWhenLargeActivity, passing the schedule id and asking it to
     * finish once saved.
     */
    public static void start(Context context, long scheduleId) {
        Bundle arguments = new Bundle();
        arguments.putLong(EXTRA_SCHEDULE_ID, scheduleId);
        arguments.putBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, true);
        ActivityWithFragments.ActivityBuilder activityBuilder =
                new ActivityWithFragments.ActivityBuilder(context, DialogWhenLargeActivity.class);
        activityBuilder.newTask();
        activityBuilder.setFragment(ScheduleItemFragment.class, arguments);
        activityBuilder.setTitle(R.string.schedules);
        activityBuilder.start();
    }

    /**
     * Builds full localized day names, Monday first, by setting DAY_OF_WEEK on one calendar and
     * formatting it each time.
     */
    private void showDaysPicker() {
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
        final List<String> dayList = new ArrayList<>();
        final int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        for (int d : days) {
            calendar.set(Calendar.DAY_OF_WEEK, d);
            dayList.add(dayFormat.format(calendar.getTime()));
        }
        // Each day's checked state comes from the stored mask, index by index against
        // DAYS_IN_WEEK.
        final boolean[] items = new boolean[dayList.size()];
        final int daysInWeek = getDaysInWeek();
        // A day is checked when all of its bits are set in the stored mask
        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; i++)
            items[i] = (RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek) == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];
        final MessageDialogFragment dialog = new MessageDialogFragment();
        // The tag must match the case in onDialogResult, or the result is ignored.
        dialog.setDialogTag("e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf.DAYS_IN_WEEK_PICKER");
        // This fragment is registered as the listener, so the choice arrives in onDialogResult
        // under the tag set above.
        dialog.setListeners(new DialogListener[]{this});
        dialog.setTitle(R.string.repeat);
        dialog.setMultiChoiceItems(dayList.toArray(new String[dayList.size()]), items, null);
        dialog.setPositiveButton(android.R.string.ok);
        dialog.setNegativeButton(android.R.string.cancel);
        dialog.show(getParentFragmentManager());
    }

    /**
     * Opens the editor with id -1, so onViewCreated preselects the whole week and save() inserts a
     * new row.
     */
    public static void startNewSchedule(Context context) {
        start(context, -1);
    }

    /**
     * Lists each STOP_AFTER_VALUES entry, labelling values of 0 or less as "none" and the others
     * with formatDuration. The checked index is the entry equal to the current value, or -1 when
     * none matches, leaving nothing selected.
     */
    private void showStopAfterPicker() {
        final List<String> items = new ArrayList<>();
        int i, checked = -1;
        long stopAfter = getStopAfter();
        for (i = 0; i < STOP_AFTER_VALUES.length; i++) {
            if (STOP_AFTER_VALUES[i] <= 0)
                items.add(getString(R.string.none));
            else
                items.add(TimeFormatter.formatDuration(requireContext(), STOP_AFTER_VALUES[i]));
            // An exact match is needed; a stored value that is not in the array leaves checked at
            // -1.
            if (STOP_AFTER_VALUES[i] == stopAfter) checked = i;
        }
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setDialogTag("e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf.STOP_AFTER_PICKER");
        dialog.setListeners(new DialogListener[]{this});
        dialog.setTitle(R.string.text__stop_after);
        dialog.setSingleChoiceItems(items.toArray(new String[items.size()]), checked, null);
        dialog.setPositiveButton(android.R.string.ok);
        dialog.setNegativeButton(android.R.string.cancel);
        dialog.show(getParentFragmentManager());
    }

    /**
     * Request code 1 is handled in onActivityResult. On KitKat and later, ACTION_OPEN_DOCUMENT is
     * used, and the read permission on the result is taken there.
     */
    private void pickBackupMusic() {
        startActivityForResult(
                new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("audio/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/ogg"})
                        .putExtra(Intent.EXTRA_LOCAL_ONLY, true),
                1
        );
    }

    /**
     * Runs on every schedule query result. The previous cursor is closed first. enabled comes from
     * state, then the row, and defaults to true when neither has it.
     */
    private synchronized void onScheduleLoaded(Cursor cursor) {
        final Bundle state = getState();
        if (scheduleCursor != null) scheduleCursor.close();
        scheduleCursor = cursor;
        final boolean hasCursor = scheduleCursor != null && scheduleCursor.moveToFirst();
        final boolean enabled;
        if (state.containsKey(EXTRA_ENABLED))
            enabled = state.getBoolean(EXTRA_ENABLED, true);
        else if (hasCursor)
            enabled = scheduleCursor.getInt(scheduleCursor.getColumnIndex("enabled")) == 1;
        else
            enabled = true;
        enabledSwitch.setChecked(enabled);
        updateTimePicker(getTimeInDay());
        updateDaysInWeekText(getDaysInWeek());
        long channelId;
        if (state.containsKey(EXTRA_RADIO_CHANNEL_ID))
            channelId = state.getLong(EXTRA_RADIO_CHANNEL_ID, -1);
        else
            channelId = -1;
        // With no channel in state, the id is taken from the loaded row and copied into state so
        // that loadChannel's selection can use it. As a result, the channel counts as edited and
        // save() writes it back.
        if (channelId == -1) {
            if (hasCursor)
                channelId = scheduleCursor.getLong(scheduleCursor.getColumnIndex("channel_id"));
            else
                channelId = -1;
            if (channelId != -1) {
                state.putLong(EXTRA_RADIO_CHANNEL_ID, channelId);
                loadChannel();
            }
        }
        // Refreshes the backup-music and stop-after labels from the new cursor. The menu is then
        // invalidated so onCreateOptionsMenu can recompute whether saving is allowed.
        updateBackupMusicText();
        updateStopAfterText();
        final FragmentActivity fa = getActivity();
        if (fa != null) fa.invalidateOptionsMenu();
    }

    private void pickRadioChannel() {
        final Bundle args = new Bundle();
        args.putBoolean("aa256778-77c8c385-72dfe1ec-217c4293.DONT_PLAY_CHANNEL_ON_CLICKED", true);
        // Request code 0 links this picker to case 0 in onActivityResult, where the chosen channel
        // id is read from the returned URI.
        RadioChannelsFragment.startAsDialog(requireContext(), args, this, 0);
    }

    /**
     * Looks up the backup media URI in state, then in the row. Empty clears the label; otherwise,
     * the label shows the name DisplayNameReader returns.
     */
    private void updateBackupMusicText() {
        final Bundle state = getState();
        final String backupMedia;
        if (state.containsKey(EXTRA_BACKUP_MEDIA_URI))
            backupMedia = state.getString(EXTRA_BACKUP_MEDIA_URI);
        else if (scheduleCursor != null && scheduleCursor.moveToFirst())
            backupMedia = scheduleCursor.getString(scheduleCursor.getColumnIndex("backup_media_uri"));
        else
            backupMedia = null;
        if (TextUtils.isEmpty(backupMedia)) {
            backupMusicView.setText(null);
        } else {
            // Any failure, such as a malformed URI, is logged, and the label keeps its previous
            // text.
            try {
                backupMusicView.setText(
                        DisplayNameReader.getDisplayName(requireContext(), Uri.parse(backupMedia))
                );
            } catch (Throwable e) {
                Log.e("NOX::worldRadio#37-1.2.10", e.getMessage(), e);
            }
        }
    }

    private void updateStopAfterText() {
        // Values of 0 or less show the "none" string, and larger ones are formatted with
        // formatDuration.
        long stopAfter = getStopAfter();
        if (stopAfter <= 0)
            stopAfterView.setText(R.string.none);
        else
            stopAfterView.setText(TimeFormatter.formatDuration(requireContext(), stopAfter));
    }

    /**
     * Joins the abbreviated names of the days whose bits are all set in the mask, in DAYS_IN_WEEK
     * order, with ", ". A mask matching two days gives two names joined this way. Returns null
     * when no day matches, which updateDaysInWeekText treats as empty.
     */
    public static CharSequence formatDaysInWeek(int daysInWeek) {
        final Calendar calendar = TimeFormatter.getMidnightCalendar();
        final SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
        final SparseIntArray bitToCalendarDays = RadioChannelsProvider.Schedules.getBitToCalendarDays();
        StringBuilder stringBuilder = null;
        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; i++)
            if ((RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek) == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i]) {
                if (stringBuilder == null) stringBuilder = new StringBuilder();
                else {
                    stringBuilder.append(',').append(' ');
                }
                // Converts the matched bit to its Calendar day constant so the formatter prints
                // that weekday's name.
                calendar.set(Calendar.DAY_OF_WEEK, bitToCalendarDays.get(RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i]));
                stringBuilder.append(dayFormat.format(calendar.getTime()));
            }
        return stringBuilder;
    }

    private void updateDaysInWeekText(int daysInWeek) {
        final CharSequence daysInWeekStr = formatDaysInWeek(daysInWeek);
        // An empty or null result shows the "none" string instead of a blank label.
        if (TextUtils.isEmpty(daysInWeekStr))
            daysInWeekView.setText(R.string.none);
        else
            daysInWeekView.setText(daysInWeekStr);
    }

    @Override
    protected Object getStateKey() {
        // The state bundle key combines the class name and the tracking id.
        return TAG + '.' + getTrackingId();
    }

    @Override
    public String getTrackingId() {
        return "e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares the options menu before super.onCreate. It then starts the schedule query, with
        // id -1 used for a new schedule, and observes it with onScheduleLoaded.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        final CursorLiveData liveData = (scheduleViewModel = ViewModelProviders.of(this).get(ScheduleViewModel.class)).cursorLiveData;
        liveData.query(
                ProviderUris.getContentUri(
                        requireContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.Schedules.class, getArguments().getLong(EXTRA_SCHEDULE_ID, -1)
                ), null, null, null, null
        );
        liveData.observe(this, this::onScheduleLoaded);
        channelViewModel = ViewModelProviders.of(this).get(ChannelViewModel.class);
        // Runs the first channel query with whatever channel id state holds, or -1.
        loadChannel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save action is handled here; other items return false.
        switch (item.getItemId()) {
            case R.id.action__save:
                save();
                return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows the channel's display name and logo, clearing both when the cursor is null or empty.
     * The previous cursor is closed first, and the menu is refreshed afterwards.
     */
    private synchronized void onChannelLoaded(Cursor cursor) {
        if (channelCursor != null) channelCursor.close();
        channelCursor = cursor;
        final boolean hasCursor = channelCursor != null && channelCursor.moveToFirst();
        radioChannelView.setText(
                hasCursor ? channelCursor.getString(channelCursor.getColumnIndex(
                        "display_name"
                )) : null
        );
        final String logoUri = hasCursor ? channelCursor.getString(channelCursor.getColumnIndex(
                "logo_uri"
        )) : null;
        // An empty logo URI clears the image rather than parsing an empty string.
        if (TextUtils.isEmpty(logoUri))
            logoView.setImageBitmap(null);
        else
            logoView.setImageURI(Uri.parse(logoUri));
        final FragmentActivity fa = getActivity();
        if (fa != null) fa.invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up every view field that the loaders and updaters later use. Listeners are
        // attached in onViewCreated.
        final View v = inflater.inflate(R.layout.fragment__schedule_item, container, false);
        enabledSwitch = ViewUtils.findView(v, R.id.fragment__schedule_item__switch__enabled);
        logoView = ViewUtils.findView(v, R.id.fragment__schedule_item__drawee__radio_logo);
        timePicker = ViewUtils.findView(v, R.id.fragment__schedule_item__time_picker);
        daysInWeekView = ViewUtils.findView(v, R.id.fragment__schedule_item__text__days_in_week);
        radioChannelView = ViewUtils.findView(v, R.id.fragment__schedule_item__text__radio_channel);
        backupMusicView = ViewUtils.findView(v, R.id.fragment__schedule_item__text__backup_music);
        stopAfterView = ViewUtils.findView(v, R.id.fragment__schedule_item__text__stop_after);
        return v;
    }

    /**
     * Routes taps on the four row groups to their pickers.
     */
    private final View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.fragment__schedule_item__view_group__days_in_week:
                showDaysPicker();
                break;
            case R.id.fragment__schedule_item__view_group__radio_channel:
                pickRadioChannel();
                break;
            case R.id.fragment__schedule_item__view_group__backup_music:
                pickBackupMusic();
                break;
            case R.id.fragment__schedule_item__view_group__stop_after:
                showStopAfterPicker();
                break;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each toggle writes to state, marking enabled as edited so that save() writes it.
        enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                getState().putBoolean(EXTRA_ENABLED, isChecked)
        );
        for (int id : new int[]{
                R.id.fragment__schedule_item__view_group__days_in_week,
                R.id.fragment__schedule_item__view_group__radio_channel,
                R.id.fragment__schedule_item__view_group__backup_music,
                R.id.fragment__schedule_item__view_group__stop_after
        })
            view.findViewById(id).setOnClickListener(clickListener);
        // Uses 24-hour mode when the system setting does.
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(requireContext()));
        // Stores the picked time as milliseconds since midnight; 7:15 gives 15×60,000 +
        // 7×3,600,000 = 26,100,000. The menu is then invalidated to recheck the save condition.
        timePicker.setOnTimeChangedListener((picker, hour, minute) -> {
            getState().putLong(EXTRA_TIME_IN_DAY,
                    minute * DateUtils.MINUTE_IN_MILLIS + hour * DateUtils.HOUR_IN_MILLIS);
            final FragmentActivity fa = getActivity();
            if (fa != null) fa.invalidateOptionsMenu();
        });
        // Only on the first creation of a new schedule, so a restored state keeps the user's own
        // day choice.
        if (savedInstanceState == null && getArguments().getLong(EXTRA_SCHEDULE_ID, -1) == -1) {
            // New schedules repeat on all seven days by default
            getState().putInt(EXTRA_DAYS_IN_WEEK, RadioChannelsProvider.Schedules.WHOLE_WEEK);
            updateDaysInWeekText(RadioChannelsProvider.Schedules.WHOLE_WEEK);
        }
    }

    /**
     * Reverses the stored value; 26,100,000 gives hour 7, and (26,100,000 % 3,600,000) / 60,000 =
     * 15 minutes. From Android M, setHour and setMinute replace the deprecated setters.
     */
    private void updateTimePicker(long timeInDay) {
        int hour = (int) (timeInDay / DateUtils.HOUR_IN_MILLIS);
        int minute = (int) ((timeInDay % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds nothing while the fragment's menu is hidden.
        if (!isMenuVisible()) return;
        inflater.inflate(R.menu.fragment__schedule_item, menu);
        // Resolves the channel from state, then the row, else -1. Save stays disabled until a
        // channel is known and getTimeInDay is not negative.
        long channelId;
        final Bundle state = getState();
        if (state.containsKey(EXTRA_RADIO_CHANNEL_ID))
            channelId = state.getLong(EXTRA_RADIO_CHANNEL_ID, -1);
        else if (scheduleCursor != null && scheduleCursor.moveToFirst())
            channelId = scheduleCursor.getLong(scheduleCursor.getColumnIndex("channel_id"));
        else
            channelId = -1;
        menu.findItem(R.id.action__save).setEnabled(
                channelId != -1 && getTimeInDay() >= 0
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from pickRadioChannel, and 1 comes from pickBackupMusic. A result
        // other than RESULT_OK leaves the state unchanged.
        switch (requestCode) {
            // Radio channel picked
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The channel id is the last path segment of the returned content URI;
                    // loadChannel then refreshes the name and logo.
                    getState().putLong(EXTRA_RADIO_CHANNEL_ID, ContentUris.parseId(data.getData()));
                    loadChannel();
                }
                break;
            // Backup media picked
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Asks IntentHelper to take read permission on the picked document before its
                    // URI string is stored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        IntentHelper.takeUriPermission(requireContext(), data,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getState().putString(EXTRA_BACKUP_MEDIA_URI, data.getDataString());
                    updateBackupMusicText();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogResult(MessageDialogFragment builder, String tag, Message msg) {
        // Results without a tag are ignored, and only the positive button changes anything.
        if (tag == null) return;
        switch (tag) {
            case "e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf.DAYS_IN_WEEK_PICKER":
                if (msg.what == BUTTON_POSITIVE) {
                    Bundle arguments = builder.getArguments();
                    boolean[] multiChoiceItems = arguments.getBooleanArray(
                            "959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.MULTI_CHOICE_ITEMS_CHECKED_ITEMS"
                    );
                    // Rebuilds the mask by ORing DAYS_IN_WEEK[i] for each checked index; checking
                    // indices 0 and 2 gives DAYS_IN_WEEK[0] | DAYS_IN_WEEK[2].
                    int daysInWeek = 0;
                    for (int i = 0; i < multiChoiceItems.length; i++) {
                        if (multiChoiceItems[i])
                            daysInWeek = daysInWeek | RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];
                    }
                    // An unchanged selection writes nothing, so the key stays absent and save()
                    // does not write days_in_week.
                    if (getDaysInWeek() != daysInWeek) {
                        getState().putInt(EXTRA_DAYS_IN_WEEK, daysInWeek);
                        updateDaysInWeekText(daysInWeek);
                    }
                }
                break;
            case "e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf.STOP_AFTER_PICKER":
                if (msg.what == BUTTON_POSITIVE) {
                    Bundle arguments = builder.getArguments();
                    int checkedItem = arguments.getInt(
                            "959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.SINGLE_CHOICE_ITEMS_CHECKED_ITEM", -1
                    );
                    // No selection (-1) maps to 0, the "none" value; otherwise, the checked index
                    // selects the entry from STOP_AFTER_VALUES.
                    getState().putLong(EXTRA_STOP_AFTER, checkedItem < 0 ? 0 : STOP_AFTER_VALUES[checkedItem]);
                    updateStopAfterText();
                }
                break;
            default:
                break;
        }
    }

    // region ViewModels
    protected final static class ChannelViewModel extends CursorViewModel {
        /**
         * Starts with a channels query that carries a limit parameter of 1. loadChannel later
         * requeries it with the selected channel id.
         */
        public ChannelViewModel(Application app) {
            super(app);
            cursorLiveData.query(
                    ProviderUris.getContentUri(
                            app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class
                    ).buildUpon().appendQueryParameter(
                            "4210a3a5-141f0147-11609534-6f7cc523.limit", Integer.toString(1)
                    ).build(), null, null, null, null
            );
        }
    }

    /**
     * The schedule URI is set in onCreate(), since it depends on the schedule id.
     */
    protected final static class ScheduleViewModel extends CursorViewModel {
        /**
         * Runs no query of its own, so no schedule data arrives until onCreate issues one.
         */
        public ScheduleViewModel(Application app) {
            super(app);
        }
    }
    // endregion
}
