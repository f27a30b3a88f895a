/*
 * A SQLite-backed content provider over two tables declared through annotated interfaces. One
 * table has one row per effect type, holding a settings string. The other has one row per
 * equalizer band, holding that band's custom preset level. The static helpers query the provider's
 * content URIs through the ContentResolver. They turn rows into either a band-to-level map or an
 * audiofx Settings object parsed from the stored string.
 */
package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.text.TextUtils;

import d.sp.DatabaseProvider;
import d.sp.ProviderUris;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import app.sp.util.TextJoiner;

import java.util.HashMap;
import java.util.Map;

public final class AudioEffectsProvider extends DatabaseProvider
{
	@Table(AudioEffectsTable.TABLE_NAME)
	public interface AudioEffectsTable extends BaseTable
	{
		String TABLE_NAME = "audio_effects";

		@Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
		String _ID = "_id";

		@Column(type = Column.Type.TEXT)
		String COLUMN_SETTINGS = "settings";

		/**
		 * Being unique, each effect type has at most one row, so reading the first row of a type
		 * query reads the only one.
		 */
		@Column(type = Column.Type.INTEGER, unique = true, notNull = true)
		String COLUMN_TYPE = "type";

		/**
		 * These values are stored in COLUMN_TYPE and switched on in getEffectSettings.
		 */
		int TYPE_EQUALIZER = 0;
		int TYPE_BASS_BOOST = 1;
		int TYPE_VIRTUALIZER = 2;
	}

	@Table(EqualizerPresetTable.TABLE_NAME)
	public interface EqualizerPresetTable extends BaseTable
	{
		String TABLE_NAME = "equalizer_custom_preset";

		@Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
		String _ID = "_id";

		@Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0)
		String COLUMN_LEVEL = "level";

		/**
		 * Being unique, each band has one level, so map keys in getCustomPresetLevels do not
		 * collide.
		 */
		@Column(type = Column.Type.INTEGER, unique = true, notNull = true)
		String COLUMN_BAND = "band";
	}

	/**
	 * Returns an empty map when the cursor is null or has no rows; the null projection fetches
	 * every column.
	 */
	public static Map<Short, Short> getCustomPresetLevels(final Context context)
	{
		final Map<Short, Short> presetLevels = new HashMap<>();
		final Cursor cursor = context.getContentResolver().query(ProviderUris.getContentUri(context, AudioEffectsProvider.class, EqualizerPresetTable.class), null, null, null, null);
		if (cursor != null) try
		{
			if (cursor.moveToFirst())
			{
				// Column indexes are looked up once, before the row loop.
				final int colBand_index = cursor.getColumnIndex(EqualizerPresetTable.COLUMN_BAND);
				final int colLevel_index = cursor.getColumnIndex(EqualizerPresetTable.COLUMN_LEVEL);
				do
				{
					final short band = cursor.getShort(colBand_index);
					final short level = cursor.getShort(colLevel_index);
					presetLevels.put(band, level);
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		return presetLevels;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getEffectSettings(final Context context, final int type)
	{
		// The selection is built from the type column, '=' and the numeric type, and is passed
		// without selection arguments.
		final Cursor cursor = context.getContentResolver().query(ProviderUris.getContentUri(context, AudioEffectsProvider.class, AudioEffectsTable.class),
				new String[]{AudioEffectsTable.COLUMN_SETTINGS}
				,
				TextJoiner.joinWithSpaces(new Object[]{AudioEffectsTable.COLUMN_TYPE, '=', type}),
				null, null
		);
		if (cursor != null) try
		{
			if (cursor.moveToFirst())
			{
				final int columnSettings_index = cursor.getColumnIndex(AudioEffectsTable.COLUMN_SETTINGS);
				final String settingStr = cursor.getString(columnSettings_index);
				// Each Settings(String) constructor parses the form produced by that class's
				// toString and throws IllegalArgumentException on any other form.
				if (!TextUtils.isEmpty(settingStr)) switch (type)
				{
					case AudioEffectsTable.TYPE_EQUALIZER:
						return (T) new Equalizer.Settings(settingStr);
					case AudioEffectsTable.TYPE_BASS_BOOST:
						return (T) new BassBoost.Settings(settingStr);
					case AudioEffectsTable.TYPE_VIRTUALIZER:
						return (T) new Virtualizer.Settings(settingStr);
				}
			}
		}
		finally
		{
			// The finally block closes the cursor even on the early returns inside the switch.
			cursor.close();
		}
		return null;
	}

	@Override
	protected String getDatabaseName()
	{
		return "audio-effects.sqlite";
	}
}
