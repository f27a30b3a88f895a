/*
 * Settings provider that keeps its values in the SQLite database file named below.
 */
package dl.ad_settings;

import d.sp.simplesettings.SimpleSettingsProvider;

public final class AdSettings extends SimpleSettingsProvider {
	@Override
	protected String getDatabaseName(){
		return "da81f734-48e77d89-cdc1cfbc-1f41cd0a.ad-settings.ad-settings.sqlite";
	}
}
