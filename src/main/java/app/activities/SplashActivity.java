/*
 * Decides at app start which screen comes next and starts background work first. onCreate
 * schedules a job, starts the monitor service, and may queue a full channel-database refresh
 * through checkEmbeddedDatabase. When a web-service country is already saved, it also queues
 * channel updates for that country. It then builds the layout, shows the splash fragment only on a
 * first start, and hands off at once to MainActivity or WizardActivity through openNextScreen,
 * which finishes this activity.
 */
package app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.fragments.SplashFragment;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.services.MonitorService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import com.radio.online.fm.am.internet.R;

import d.fad7.ActivityWithFragments;

import java.io.File;
import java.util.Date;

public final class SplashActivity extends BaseAdsActivity {
    /**
     * Refreshes are forced from here only when the resource flag allows embedded databases;
     * otherwise nothing is queued.
     */
    private void checkEmbeddedDatabase() {
        if (!getResources().getBoolean(R.bool.radio_web_service__use_embedded_databases_if_available)) {
            return;
        }

        final File databaseFile = getDatabasePath("radio-channels.sqlite");
        final boolean isFileExists = databaseFile.isFile();
        Log.d("RUY::worldRadio#37-1.2.10", "cd44b6a8-7c334ee6-cf2be3f6-3392e2f4.SplashActivity -> " + databaseFile + ": length=" + (isFileExists ? databaseFile.length() : -1) + " lastModified=" + (isFileExists ? new Date(databaseFile.lastModified()).toString() : "N/A"));
        // A missing or zero-length file falls straight through to the forced refresh below.
        if (!isFileExists || databaseFile.length() <= 0) {
            // Need update
        } else {
            final PackageManager pm = getPackageManager();
            if (pm == null) {
                // Without a package manager the install time cannot be compared, so no refresh is
                // queued.
                return;
            }
            final long packageInstallTime, databaseFileLastModified;
            try {
                packageInstallTime = pm.getPackageInfo("com.radio.online.fm.am.internet", 0).lastUpdateTime;
                databaseFileLastModified = databaseFile.lastModified();
            } catch (Throwable ex) {
                Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
                return;
            }
            // 180 * 1000 = 180000 ms of slack between the package update time and the file time.
            final long threeMinutesInMilliseconds = 180 * 1000;
            // The refresh is skipped only when the file is more than three minutes newer than the
            // package update. Example: with an update at T and a file at T+10 min, T < T+7 min
            // holds, so it returns; a file at T+1 min gives T < T-2 min, which is false, so the
            // refresh runs.
            if (packageInstallTime < databaseFileLastModified - threeMinutesInMilliseconds) {
                return;
            }
        }

        // The embedded database is missing, empty or not newer than the installed package.
        final RadioChannelsUpdaterService.IntentBuilder ib = RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this);
        // Ignoring the last-update record makes the refresh run even if one finished recently.
        ib.setIgnoreLastUpdate(true);
        ib.start();
    }

    /**
     * The wizard flag set by WizardActivity's OK button picks the target. finish() removes the
     * splash screen, so Back does not return to it.
     */
    private void openNextScreen() {
        final Intent intent;
        if (AppSettings.isWizardShown(this)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, WizardActivity.class);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JobService.ServiceIntentBuilder.forSchedulesUpdate(this).start();

        startService(new Intent(this, MonitorService.class));

        checkEmbeddedDatabase();

        // A count of zero or less marks the first start and drives both the forced update and the
        // splash fragment below.
        final int appStartCount = AppSettings.getAppStartCount(this);

        final boolean forceUpdateRadioChannels = (appStartCount <= 0);
        final String webServiceCountryCode = AppSettings.getWebServiceCountryCode(this);
        // With no country saved yet, no channel update is queued here; WizardActivity starts one
        // once a country is chosen.
        if (!TextUtils.isEmpty(webServiceCountryCode)) {
            final boolean updateAllRegionsAtOnce = (appStartCount <= 0);
            final RadioChannelsUpdaterService.IntentBuilder ibForWebService = RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this);
            ibForWebService.setUpdateOnlyIfEmpty(true);
            ibForWebService.setUpdateAllRegionsAtOnce(updateAllRegionsAtOnce);
            ibForWebService.setIgnoreLastUpdate(forceUpdateRadioChannels);
            ibForWebService.start();


            // A second updater, for the most-listened region only, is always sent to the server on
            // each start that has a country saved.
            final RadioChannelsUpdaterService.IntentBuilder ibActualVersion = RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(this, RadioChannelsProvider.Regions.REGION_ID_OF_MOST_LISTENED);
            ibActualVersion.setAlwaysUpdateFromServer(true);
            ibActualVersion.start();
        }

        // The builder options are set before super.onCreate so they are in place when the base
        // class sets up the activity.
        final ActivityWithFragments.ActivityBuilder ab = getActivityBuilder();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setLayoutId(R.layout.activity__splash);

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && appStartCount <= 0) {
            final View loadingView = findViewById(R.id.loading);
            // The splash fragment replaces the loading view only when the layout has both views.
            if (loadingView != null && findViewById(R.id.fragment__splash) != null) {
                loadingView.setVisibility(View.GONE);

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment__splash, new SplashFragment());
                ft.commit();
            }
        }

        // Runs right after the fragment is committed, so the splash screen is never waited on.
        openNextScreen();
    }
}
