/*
 * Content provider for a per-country SQLite database holding radio channels, regions, channel
 * stream URLs, weekday schedules, podcasts, podcast episodes and episode widgets. Static helpers
 * change channel rows from outside the provider in two ways: the favorite flag goes through a
 * ContentProviderOperation run by CPOExecutor, and counter updates go through the ContentResolver
 * as whole SQL statements on a URI carrying the raw-SQL query flag. The provider hooks choose the
 * database file from the web-service country code and move a legacy file into place. They also
 * upgrade the schema by old version. The nested annotated contracts describe each table, and
 * ProviderUris.getCreateSql builds CREATE statements from those contracts during upgrades.
 */
package app.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.fragment.app.FragmentManager;

import app.fragments.RatingFragment;

import d.sp.DatabaseProvider;
import d.sp.ProviderUris;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.TableContract;
import app.sp.services.CPOExecutor;
import d.sp.simplesettings.SimpleSettingsProvider;
import app.sp.util.OperationBuilders;
import app.sp.util.TextJoiner;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

/**
 * DatabaseProvider subclass that supplies the file name, version and upgrade steps; the table
 * contracts below are the source for the generated schema.
 */
public class RadioChannelsProvider extends DatabaseProvider {
	private static final String TAG = "RUY::worldRadio#37-1.2.10";

	public static void checkPackageExists(Context context) throws PackageManager.NameNotFoundException {
	}

	/**
	 * Only favorite values 0 and 1 reach the database, and any other value is just logged. A value
	 * of 1 may first show the rating popup and then falls into the shared update path. Errors from
	 * the popup are caught, so they never stop the favorite update.
	 */
	public static void setChannelFavorite(Context context, FragmentManager fragmentManager, long chId, int favorite) {
		Log.i(TAG, "updateRadioChannelFavoriteAsync() -> channelId=" + chId + ", favorite=" + favorite);
		switch (favorite) {
			case 1:
				try {
					if (fragmentManager != null) {
						final String KEY = "56b7dbe3-128f61d1-46276549-0717366b.RadioChannelsProvider" + ".show" +
								"_rating_popup_when_adding_favorite_count";
						// The counter defaults to 0 and is set to 1 before the popup is shown. So
						// only the first favorite made while no counter exists shows the dialog,
						// and later favorites see 1 and skip it.
						int ratingCount = SimpleSettingsProvider.Settings.getInt(context, KEY, 0);
						if (ratingCount <= 0) {
							SimpleSettingsProvider.Settings.putObject(context, KEY, Integer.valueOf(1));
							new RatingFragment().show(fragmentManager);
						}
					}
				} catch (Throwable throwable) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}
				// fall through
			case 0:
				Uri uri = ProviderUris.getContentUri(context, RadioChannelsProvider.class, RadioChannels.class);
				// The update targets every row whose channel_id equals chId and writes favorite as
				// 0 or 1.
				ContentProviderOperation op = OperationBuilders.newUpdateWhere(
						uri, TextJoiner.joinWithSpaces(RadioChannels.COLUMN_CHANNEL_ID, '=', chId)
				).withValue(RadioChannels.COLUMN_FAVORITE, favorite).build();
				// The executor is built for the authority of the channels URI, so the operation
				// runs against this provider's data.
				CPOExecutor.ExecutorBuilder executorBuilder = CPOExecutor.ExecutorBuilder
						.create(context, null, uri.getAuthority());
				executorBuilder.addOperations(op);
				executorBuilder.start();
				break;
			default:
				Log.e(TAG, "updateRadioChannelFavoriteAsync() -> invalid favorite value: " + favorite);
				break;
		}
	}

	/**
	 * Sets the sub-channel count of the most-listened pseudo region to the number of channels with
	 * listened_times above zero, capped at 40 by MIN. For example, 57 listened channels store 40,
	 * while 12 store 12. The SQL is passed where a selection would go, together with the raw-SQL
	 * flag on the URI.
	 */
	public static void updateSubChannelCounts(Context context) {
		String sql = TextJoiner.joinWithSpaces(
				"UPDATE", Regions.TABLE_NAME, "SET",
				Regions.COLUMN_SUB_CHANNEL_COUNT, '=', "MIN", '(', '(',
				"SELECT", "COUNT(*)", "FROM", RadioChannels.TABLE_NAME,
				"WHERE", RadioChannels.COLUMN_LISTENED_TIMES, '>', 0, ')', ',', 40,
				')', "WHERE", BaseColumns._ID, '=', Regions.REGION_ID_OF_MOST_LISTENED, ';'
		);
		Uri uri = ProviderUris.getContentUri(context, RadioChannelsProvider.class, Regions.class).
				buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql",
						ProviderUris.FLAG_VALUE).build();
		int affectedRows = context.getContentResolver().update(uri, null, sql, null);
		Log.d(TAG, "e3561732-39d8-4887-8eb2-84f06046262f -> updated sub channel count of most listened " +
				"region; affected rows: " + affectedRows);
	}

	/**
	 * Increments listened_times in a single SQL statement, so no value is read and written back. A
	 * channel counts toward updateSubChannelCounts once this has run for it.
	 */
	public static void incrementListenedTimes(Context context, long channelId) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = ProviderUris.getContentUri(
				context, RadioChannelsProvider.class, RadioChannels.class, channelId
		).buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql",
				ProviderUris.FLAG_VALUE).build();
		// The WHERE clause filters on channel_id even though the URI also carries the channel id.
		String sql = TextJoiner.joinWithSpaces(
				"UPDATE", RadioChannels.TABLE_NAME, "SET",
				RadioChannels.COLUMN_LISTENED_TIMES, '=', RadioChannels.COLUMN_LISTENED_TIMES, '+', '1',
				"WHERE", RadioChannels.COLUMN_CHANNEL_ID, '=', Long.valueOf(channelId), ';'
		);
		cr.update(uri, null, sql, null);
	}

	/**
	 * Produces one database file per country code, for example "radio-channels-de.sqlite" for code
	 * "de". Before returning, it moves the legacy unsuffixed file into that name when needed.
	 */
	@Override
	protected String getDatabaseName() {
		Context context = getContext();
		String countryCode = app.utils.AppSettings.getWebServiceCountryCode(context);
		final String fileName = "radio-channels" + "-" + countryCode + ".sqlite";
		final File dbFile = context.getDatabasePath(fileName);
		// Rename old file if exists
		final File fileV0 = context.getDatabasePath("radio-channels.sqlite");
		// The rename happens only when the legacy file is non-empty and the country file does not
		// exist yet, so an existing country database is never overwritten.
		if (fileV0.isFile() && fileV0.length() > 0 && !dbFile.exists()) {
			if (fileV0.renameTo(dbFile)) {
				Log.i(TAG, RadioChannelsProvider.class + "Renamed: " + fileV0 + " -> " + dbFile);
				Log.i(TAG, RadioChannelsProvider.class + "Deleting: " + fileV0 + " -> " + fileV0.delete());
			} else {
				Log.e(TAG, RadioChannelsProvider.class + "Failed to rename: " + fileV0 + " -> " + dbFile);
			}
		}
		return fileName;
	}

	/**
	 * Raising this number sends existing databases through onDatabaseUpgrade, which needs matching
	 * steps for the new version.
	 */
	@Override
	protected int getDatabaseVersion() {
		return 9;
	}

	/**
	 * The switch sets flags by old version, and the ALTER and CREATE statements after it run in a
	 * fixed order. From version 1, channels are cleared, region_id and regions are added,
	 * last_played and channel_urls.id follow, and then listened_times, schedules, podcasts and
	 * widgets are created. From version 5, it adds enabled, listened_times, the podcast tables and
	 * widgets. Version 8 gets only listened_times and widgets.
	 */
	@Override
	protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onDatabaseUpgrade(db, oldVersion, newVersion);
		Log.i(TAG, "#onDatabaseUpgrade() >> oldVersion=" + oldVersion + " newVersion=" + newVersion);

		// Every database older than 9 lacks listened_times, so this flag does not depend on the
		// switch.
		boolean addListenedTimes = oldVersion < 9;
		boolean addLastPlayed = false;
		boolean addScheduleTable = oldVersion <= 4;
		boolean addScheduleEnabled = false;
		boolean addIdColumnToChannelUrls = false;

		switch (oldVersion) {
			case 1:
				// Upgrading from 1 to any later version clears all channels before adding the
				// region column and the regions table.
				switch (newVersion) {
					case 2:
					case 3:
					default:
						// All channel rows are deleted before the region column is added, so no
						// earlier channel survives the upgrade. SQLite accepts the NOT NULL column
						// because it has a non-null default.
						db.delete(RadioChannels.TABLE_NAME, null, null);
						db.execSQL(TextJoiner.joinWithSpaces("ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD",
								"COLUMN", RadioChannels.COLUMN_REGION_ID, "INTEGER", "NOT", "NULL", "DEFAULT",
								Long.valueOf(-1L)));
						db.execSQL(ProviderUris.getCreateSql(Regions.class, null));
						break;
				}
				// fall through
			case 2:
				addLastPlayed = true;
				// fall through
			case 3:
				addIdColumnToChannelUrls = true;
				break;
			// Version 5 breaks on its own, and versions 4, 6, 7 and 8 match no case. Those
			// versions rely only on the comparisons below.
			case 5:
				addScheduleEnabled = true;
				break;
		}

		if (addLastPlayed) {
			db.execSQL(TextJoiner.joinWithSpaces(
					"ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD", "COLUMN", RadioChannels.COLUMN_LAST_PLAYED,
					"INTEGER", "NOT", "NULL", "DEFAULT", Long.valueOf(0L)));
		}
		if (addListenedTimes) {
			db.execSQL(TextJoiner.joinWithSpaces(
					"ALTER", "TABLE", RadioChannels.TABLE_NAME, "ADD", "COLUMN",
					RadioChannels.COLUMN_LISTENED_TIMES, "INTEGER", "NOT", "NULL", "DEFAULT",
					Long.valueOf(0L)));
		}
		if (addIdColumnToChannelUrls) {
			db.execSQL(
					TextJoiner.joinWithSpaces(
							"ALTER", "TABLE", ChannelUrls.TABLE_NAME, "ADD", "COLUMN",
							ChannelUrls.COLUMN_ID, "INTEGER", "NOT", "NULL", "DEFAULT", Long.valueOf(0L)
					)
			);
		}
		if (addScheduleEnabled) {
			db.execSQL(TextJoiner.joinWithSpaces(
					"ALTER", "TABLE", Schedules.TABLE_NAME,
					"ADD", "COLUMN", Schedules.COLUMN_ENABLED, "INTEGER", "DEFAULT", Integer.valueOf(1))
			);
		}
		// The schedules table is created only for databases at version 4 or below.
		if (addScheduleTable) {
			db.execSQL(ProviderUris.getCreateSql(Schedules.class, null));
		}
		// The podcast tables are created below version 7, while widgets also cover version 7
		// itself. A version-7 database therefore gets only the widget table.
		if (oldVersion < 7) {
			db.execSQL(ProviderUris.getCreateSql(Podcasts.class, null));
			db.execSQL(ProviderUris.getCreateSql(PodcastEpisodes.class, null));
		}
		if (oldVersion <= 7) {
			db.execSQL(ProviderUris.getCreateSql(PodcastEpisodeAppWidgets.class, null));
		}
	}

	/**
	 * Contract for channel rows, sorted by display name without regard to case. region_id defaults
	 * to -1 and cannot be null, matching the column added in the version-1 upgrade.
	 */
	@Table(value = RadioChannels.TABLE_NAME, defaultSortOrder = RadioChannels.DEFAULT_SORT_ORDER)
	public interface RadioChannels extends TableContract {
		@Column(notNull = true, type = Column.Type.INTEGER)
		String COLUMN_CHANNEL_ID = "channel_id";
		@Column(type = Column.Type.TEXT)
		String COLUMN_DISPLAY_NAME = "display_name";
		@Column(type = Column.Type.TEXT)
		String COLUMN_DIAL = "dial";
		@Column(type = Column.Type.TEXT)
		String COLUMN_LOGO_URI = "logo_uri";
		@Column(type = Column.Type.TEXT)
		String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_CREATED_AT = "created_at";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_UPDATED_AT = "updated_at";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_LAST_PLAYED = "last_played";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_LISTENED_TIMES = "listened_times";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_FAVORITE = "favorite";
		@Column(defaultValueAsLong = -1L, hasDefaultValue = true, notNull = true, type = Column.Type
				.INTEGER)
		String COLUMN_REGION_ID = "region_id";

		String TABLE_NAME = "radio_channels";
		String DEFAULT_SORT_ORDER = COLUMN_DISPLAY_NAME + " COLLATE NOCASE";
	}

	@Table(value = Regions.TABLE_NAME, defaultSortOrder = Regions.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
	public interface Regions extends TableContract {
		@Column(type = Column.Type.TEXT)
		String COLUMN_DISPLAY_NAME = "display_name";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, notNull = true, type = Column.Type.INTEGER)
		String COLUMN_LAST_UPDATE = "last_update";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, notNull = true, type = Column.Type.INTEGER)
		String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";

		String TABLE_NAME = "regions";

		/**
		 * The _ID of the regions row that updateSubChannelCounts updates.
		 */
		long REGION_ID_OF_MOST_LISTENED = -99L;
	}

	/**
	 * Stream URLs for a channel, linked by channel_id and ordered by item_order. It extends
	 * BaseTable rather than TableContract.
	 */
	@Table(ChannelUrls.TABLE_NAME)
	public interface ChannelUrls extends BaseTable {
		@Column(hasDefaultValue = true, notNull = true, type = Column.Type.INTEGER)
		String COLUMN_ID = "id";
		@Column(notNull = true, type = Column.Type.INTEGER)
		String COLUMN_CHANNEL_ID = "channel_id";
		@Column(notNull = true, type = Column.Type.INTEGER)
		String COLUMN_ITEM_ORDER = "item_order";
		@Column(notNull = true, type = Column.Type.TEXT)
		String COLUMN_URL = "url";
		@Column(type = Column.Type.TEXT)
		String COLUMN_TYPE = "type";

		String TABLE_NAME = "channel_urls";
	}

	/**
	 * Schedules for a channel at a time of day. days_in_week is a bitmask with one bit per
	 * weekday. For example, Monday, Wednesday and Friday give 1 + 4 + 16 = 21, and all seven bits
	 * sum to WHOLE_WEEK, 127.
	 */
	@Table(value = Schedules.TABLE_NAME, defaultSortOrder = Schedules.COLUMN_TIME_IN_DAY)
	public static final class Schedules implements TableContract {
		public static final int MONDAY = 1;
		public static final int TUESDAY = 2;
		public static final int WEDNESDAY = 4;
		public static final int THURSDAY = 8;
		public static final int FRIDAY = 16;
		public static final int SATURDAY = 32;
		public static final int SUNDAY = 64;
		public static final int WHOLE_WEEK = 127;
		public static final int[] DAYS_IN_WEEK = new int[]{
				MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
		};

		/**
		 * Lazily built lookup tables. compareAndSet publishes one instance, and a thread that
		 * loses the race returns the winner's map instead of its own.
		 */
		private static final AtomicReference<SparseIntArray> bitToCalendarDaysCache = new AtomicReference<SparseIntArray>();
		private static final AtomicReference<SparseIntArray> calendarDayToBitsCache = new AtomicReference<SparseIntArray>();

		/**
		 * Maps Calendar day constants to schedule bits, for example Calendar.MONDAY to 1 and
		 * Calendar.SUNDAY to 64.
		 */
		public static SparseIntArray getCalendarDayToBits() {
			SparseIntArray ret = calendarDayToBitsCache.get();
			if (ret != null) {
				return ret;
			}
			ret = new SparseIntArray();
			ret.put(Calendar.MONDAY, MONDAY);
			ret.put(Calendar.TUESDAY, TUESDAY);
			ret.put(Calendar.WEDNESDAY, WEDNESDAY);
			ret.put(Calendar.THURSDAY, THURSDAY);
			ret.put(Calendar.FRIDAY, FRIDAY);
			ret.put(Calendar.SATURDAY, SATURDAY);
			ret.put(Calendar.SUNDAY, SUNDAY);
			if (!calendarDayToBitsCache.compareAndSet(null, ret)) {
				ret = calendarDayToBitsCache.get();
			}
			return ret;
		}

		/**
		 * Inverse of getCalendarDayToBits, mapping each schedule bit back to its Calendar day
		 * constant.
		 */
		public static SparseIntArray getBitToCalendarDays() {
			SparseIntArray ret = bitToCalendarDaysCache.get();
			if (ret != null) {
				return ret;
			}
			ret = new SparseIntArray();
			ret.put(MONDAY, Calendar.MONDAY);
			ret.put(TUESDAY, Calendar.TUESDAY);
			ret.put(WEDNESDAY, Calendar.WEDNESDAY);
			ret.put(THURSDAY, Calendar.THURSDAY);
			ret.put(FRIDAY, Calendar.FRIDAY);
			ret.put(SATURDAY, Calendar.SATURDAY);
			ret.put(SUNDAY, Calendar.SUNDAY);
			if (!bitToCalendarDaysCache.compareAndSet(null, ret)) {
				ret = bitToCalendarDaysCache.get();
			}
			return ret;
		}

		/**
		 * Uses the current day in the default time zone. Wednesday gives bit 4, so a mask of 21
		 * returns true because 21 & 4 = 4. Tuesday gives bit 2, so 21 & 2 = 0 returns false. A
		 * mask of 0 never matches.
		 */
		public static boolean isScheduledToday(int daysInWeek) {
			int calendarDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			int dayBit = getCalendarDayToBits().get(calendarDayOfWeek);
			return ((daysInWeek & dayBit) == dayBit);
		}

		public static final String TABLE_NAME = "schedules";

		@Column(notNull = true, type = Column.Type.INTEGER)
		public static final String COLUMN_CHANNEL_ID = "channel_id";
		@Column(notNull = true, type = Column.Type.INTEGER)
		public static final String COLUMN_TIME_IN_DAY = "time_in_day";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		public static final String COLUMN_DAYS_IN_WEEK = "days_in_week";
		@Column(type = Column.Type.TEXT)
		public static final String COLUMN_BACKUP_MEDIA_URI = "backup_media_uri";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		public static final String COLUMN_STOP_AFTER = "stop_after";
		/**
		 * Defaults to 1, and the version-5 upgrade adds it with DEFAULT 1, so existing schedules
		 * end up enabled.
		 */
		@Column(defaultValueAsLong = 1L, hasDefaultValue = true, type = Column.Type.INTEGER)
		public static final String COLUMN_ENABLED = "enabled";
	}

	/**
	 * Podcast feeds sorted by title without regard to case; last_update cannot be null and
	 * defaults to 0.
	 */
	@Table(value = Podcasts.TABLE_NAME, defaultSortOrder = Podcasts.COLUMN_TITLE + " COLLATE NOCASE")
	public interface Podcasts extends TableContract {
		@Column(type = Column.Type.TEXT)
		String COLUMN_TITLE = "title";
		@Column(type = Column.Type.TEXT)
		String COLUMN_IMAGE_URI = "image_uri";
		@Column(defaultValueAsLong = 0L, notNull = true, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_LAST_UPDATE = "last_update";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_CREATED_AT = "created_at";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_UPDATED_AT = "updated_at";

		String TABLE_NAME = "podcasts";
	}

	/**
	 * Episodes linked to a podcast through podcast_id, which cannot be null, and sorted by title.
	 */
	@Table(value = PodcastEpisodes.TABLE_NAME, defaultSortOrder = PodcastEpisodes.COLUMN_TITLE + " COLLATE NOCASE")
	public interface PodcastEpisodes extends BaseTable {
		@Column(type = Column.Type.TEXT)
		String COLUMN_TITLE = "title";
		@Column(type = Column.Type.TEXT)
		String COLUMN_IMAGE_URI = "image_uri";
		@Column(type = Column.Type.TEXT)
		String COLUMN_URI = "uri";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_LAST_PLAYED = "last_played";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_PUBLISHED_AT = "published_at";
		@Column(defaultValueAsLong = 0L, hasDefaultValue = true, type = Column.Type.INTEGER)
		String COLUMN_FAVORITE = "favorite";
		@Column(notNull = true, type = Column.Type.INTEGER)
		String COLUMN_PODCAST_ID = "podcast_id";

		String TABLE_NAME = "podcast_episodes";
	}

	/**
	 * Links a widget row, keyed by an explicit _ID primary key, to the episode it shows through
	 * episode_id.
	 */
	@Table(value = PodcastEpisodeAppWidgets.TABLE_NAME)
	public interface PodcastEpisodeAppWidgets extends BaseTable {
		@Column(notNull = true, primaryKey = true, type = Column.Type.INTEGER)
		String _ID = android.provider.BaseColumns._ID;
		@Column(notNull = true, type = Column.Type.INTEGER)
		String COLUMN_EPISODE_ID = "episode_id";

		String TABLE_NAME = "podcast_episode_app_widgets";
	}
}
