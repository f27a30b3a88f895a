/*
 * AlarmService hands over the alarm in three extras of the launching intent. showAlarm reads the
 * message and logo from them on every launch, and the click listener reads the player intent when
 * a button is pressed. Both buttons tell AlarmService to cancel the ringing and then close the
 * screen.
 */
package app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.radio.online.fm.am.internet.R;

import app.services.AlarmService;
import app.util.ViewUtils;
import d.fad7.ActivityWithFragments;

/**
 * The screen AlarmService opens when a schedule rings: the channel's name and logo, Play (starts
 * the scheduled channel and stops the ringing) and Dismiss (only stops the ringing). It shows over
 * the lock screen.
 */
public class AlarmActivity extends ActivityWithFragments
{
    /**
     * All extra keys share this prefix; senders must use these constants so that the keys match.
     */
    private static final String PREFIX = "e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity";
    public static final String EXTRA_ALARM_MESSAGE = PREFIX + ".ALARM_MESSAGE";
    public static final String EXTRA_LOGO_URI = PREFIX + ".LOGO_URI";
    public static final String EXTRA_PLAYER_SERVICE_INTENT = PREFIX + ".PLAYER_SERVICE_INTENT";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The action bar is turned off in the options before super.onCreate builds the screen.
        getOptions().setActionBarEnabled(false);
        getOptions().setContentLayout(R.layout.activity__alarm);
        super.onCreate(savedInstanceState);
        // From API 27 the activity itself takes these settings; older versions need the window
        // flags instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        ViewUtils.findView(this, R.id.button__play).setOnClickListener(clickListener);
        ViewUtils.findView(this, R.id.button__dismiss).setOnClickListener(clickListener);
        showAlarm();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // showAlarm and the click listener both read getIntent(), so the newest alarm's extras
        // replace the old ones here.
        setIntent(intent);
        showAlarm();
    }

    private void showAlarm()
    {
        final CharSequence message = getIntent().getCharSequenceExtra(EXTRA_ALARM_MESSAGE);
        ((TextView)ViewUtils.findView(this, R.id.text__title)).setText(message != null ? message : getText(R.string.app_name));
        final Uri logoUri = getIntent().getParcelableExtra(EXTRA_LOGO_URI);
        final SimpleDraweeView logoView = ViewUtils.findView(this, R.id.image__logo);
        if(logoUri != null) {
            logoView.setImageURI(logoUri);
        }else {
            // A missing logo URI shows the bundled radio drawable.
            logoView.setImageResource(R.drawable.ic_tabletop_radio);
        }
    }

    /**
     * Play first starts the stored player service intent and only then cancels the ringing. If
     * that extra is missing, Play acts exactly like Dismiss.
     */
    private final View.OnClickListener clickListener = view -> {
        if(view.getId() == R.id.button__play) {
            final Intent playerIntent = getIntent().getParcelableExtra(EXTRA_PLAYER_SERVICE_INTENT);
            if(playerIntent != null) {
                startService(playerIntent);
            }
        }
        AlarmService.AlarmIntentBuilder.newCancel(this).start();
        finish();
    };
}
