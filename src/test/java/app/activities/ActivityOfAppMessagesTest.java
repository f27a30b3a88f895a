/*
 * Tests the app-message screen with messages written straight into MessageProvider. Before each
 * test, the server host property is pointed elsewhere, any download under way is waited out by
 * polling MessageDownloader's private downloading flag, and the provider's messages are deleted.
 * After each test, the property is restored. One test dispatches a message as MessageDownloader
 * does and checks the intent, the text shown, the read status and the OK button. The other checks
 * that the screen finishes when no message is waiting.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.radio.online.fm.am.internet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import app.app_messages.Message;
import app.app_messages.MessageDownloader;
import app.app_messages.MessageLauncher;
import app.app_messages.MessageProvider;
import app.app_messages.MessageProvider.MessagesContract;
import d.sp.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class ActivityOfAppMessagesTest
{
    /**
     * The radio.server.host value before each test, which restoreTheServer puts back.
     */
    private String host;

    /**
     * Screens of earlier tests download the server's messages 3 s after their start, into the provider
     * that is current then: the downloads are pointed where nothing listens, one under way is awaited, and
     * what they stored is removed.
     */
    @Before
    public void noMessageDownloadReachesThisTest() throws Exception
    {
        host = System.getProperty("radio.server.host");
        System.setProperty("radio.server.host", "127.0.0.2");
        // The flag is read by reflection as a static AtomicBoolean, so renaming or retyping it in
        // MessageDownloader breaks this step.
        final Field downloading = MessageDownloader.class.getDeclaredField("downloading");
        downloading.setAccessible(true);
        // Polling every 20 ms with no limit: a download that never clears the flag stops the test
        // here.
        while(((AtomicBoolean)downloading.get(null)).get()) {
            Thread.sleep(20);
        }
        final Application app = RuntimeEnvironment.getApplication();
        // A null selection deletes every row of the messages table.
        app.getContentResolver().delete(ProviderUris.getContentUri(app, MessageProvider.class, MessagesContract.class), null, null);
    }

    @After
    public void restoreTheServer()
    {
        System.setProperty("radio.server.host", host);
    }

    @Test
    public void dispatchedMessageIsShownAndMarkedRead()
    {
        final Application app = RuntimeEnvironment.getApplication();
        final Uri uri = ProviderUris.getContentUri(app, MessageProvider.class, MessagesContract.class);
        final ContentValues values = new ContentValues();
        values.put(MessagesContract.COLUMN_STR_ID, "m1");
        values.put(MessagesContract.COLUMN_TITLE, "News");
        values.put(MessagesContract.COLUMN_BODY, "<b>New</b> stations");
        // A start of 0 and an end of Long.MAX_VALUE put any current time inside the message's
        // window.
        values.put(MessagesContract.COLUMN_START_TIME, 0L);
        values.put(MessagesContract.COLUMN_END_TIME, Long.MAX_VALUE);
        // parseId takes the row id from the URI insert returns; that id is used by the query below
        // and by the Message.
        final long id = ContentUris.parseId(app.getContentResolver().insert(uri, values));

        // as MessageDownloader does it: from the application context
        new MessageLauncher(ActivityOfAppMessages.createIntent(app), MessageLauncher.LaunchTarget.ACTIVITY)
                .dispatch(app, new Message(id, "m1", "News", "<b>New</b> stations", "Got it", null, null));
        final Intent started = shadowOf(app).getNextStartedActivity();
        // Android refuses to start an activity from a non-activity context without
        // FLAG_ACTIVITY_NEW_TASK, so the launcher must add it.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Robolectric only records the start, so the activity is built from the recorded intent.
        final ActivityOfAppMessages activity = Robolectric.buildActivity(ActivityOfAppMessages.class, started).setup().get();

        assertEquals("News", ((TextView)activity.findViewById(R.id.text__title)).getText().toString());
        // The body is rendered as HTML, so "<b>New</b> stations" shows as "New stations".
        assertEquals("New stations", ((TextView)activity.findViewById(R.id.text__message)).getText().toString());
        try(Cursor c = app.getContentResolver().query(uri, new String[] {MessagesContract.COLUMN_STATUS}, "_id=?", new String[] {Long.toString(id)}, null)) {
            assertTrue(c.moveToFirst());
            // Showing the message has marked it read by the end of setup.
            assertEquals(MessagesContract.STATUS_READ, c.getInt(0));
        }
        final TextView okButton = activity.findViewById(R.id.button__ok);
        // The button's text comes from the Message passed to dispatch.
        assertEquals("Got it", okButton.getText().toString());
        okButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutMessageItCloses()
    {
        final ActivityOfAppMessages activity = Robolectric.buildActivity(ActivityOfAppMessages.class,
                ActivityOfAppMessages.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The provider was emptied before the test, so nothing is waiting and the screen finishes
        // during setup.
        assertTrue(activity.isFinishing());
    }
}
