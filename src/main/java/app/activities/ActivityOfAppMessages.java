/*
 * The activity reads its message from its current intent, falling back to a provider query, and
 * writes the read status back through the same provider URI. onCreate and onNewIntent both end in
 * showMessage, so a second launch while the screen is open replaces the shown message.
 */
package app.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.radio.online.fm.am.internet.R;

import app.app_messages.Message;
import app.app_messages.MessageLauncher;
import app.app_messages.MessageProvider;
import app.app_messages.MessageProvider.MessagesContract;
import app.util.ResourceUtils;
import app.util.ViewUtils;
import d.fad7.ActivityWithFragments;
import d.sp.ProviderUris;

/**
 * Shows the app message that MessageLauncher put into its intent, else (opened from the notification)
 * the newest active unread one, and finishes when there is none: title, body, the message's own
 * button text; marks it read, so that later downloads don't show it again.
 */
public class ActivityOfAppMessages extends ActivityWithFragments
{
    /**
     * MessageDownloader starts it from a worker thread with the application context, so it needs a
     * task of its own.
     */
    public static Intent createIntent(final Context context)
    {
        return new Intent(context, ActivityOfAppMessages.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The layout goes into the options before super.onCreate; the views looked up right after
        // it come from this layout.
        getOptions().setContentLayout(R.layout.activity__app_messages);
        super.onCreate(savedInstanceState);
        // OK only closes the screen; the message was already marked read when it was shown.
        ViewUtils.findView(this, R.id.button__ok).setOnClickListener(view -> finish());
        showMessage();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // showMessage reads getIntent(), so without this it would keep showing the message of the
        // first launch.
        setIntent(intent);
        showMessage();
    }

    private void showMessage()
    {
        final Message sent = MessageLauncher.fromIntent(getIntent());
        final Message message = (sent != null) ? sent : queryNewestMessage();
        if(message == null) {
            // Nothing to show, whether the intent had no message or the query found none, closes
            // the screen at once.
            finish();
            return;
        }
        ((TextView)ViewUtils.findView(this, R.id.text__title)).setText(message.title);
        ((TextView)ViewUtils.findView(this, R.id.text__message)).setText(ResourceUtils.fromHtml(message.body));
        final Button okButton = ViewUtils.findView(this, R.id.button__ok);
        // A null or empty button text falls back to the platform's own OK label.
        if(TextUtils.isEmpty(message.positiveButton)) {
            okButton.setText(android.R.string.ok);
        }else {
            okButton.setText(message.positiveButton);
        }

        // Only unread rows are ever queried, so once this update sets the status to read the
        // message is not picked again. A message with id 42 updates the row where _id is "42".
        final ContentValues values = new ContentValues();
        values.put(MessageProvider.MessagesContract.COLUMN_STATUS, MessageProvider.MessagesContract.STATUS_READ);
        getContentResolver().update(ProviderUris.getContentUri(this, MessageProvider.class, MessageProvider.MessagesContract.class),
                values, "_id=?", new String[] {Long.toString(message.id)});
    }

    /**
     * The notification's intent was made before the download, so it holds no message: it shows the
     * newest unread message that is active now (times in epoch seconds, as MessageDownloader stores
     * them).
     */
    private Message queryNewestMessage()
    {
        // Milliseconds are cut to whole seconds to match the stored times: 5999 ms gives "5".
        final String now = Long.toString(System.currentTimeMillis() / 1000L);
        // Both bounds are strict, so a message whose start or end time equals now is not active.
        // Sorting by start time descending puts the latest-starting message first.
        try(Cursor c = getContentResolver().query(ProviderUris.getContentUri(this, MessageProvider.class, MessagesContract.class),
                new String[] {BaseColumns._ID, MessagesContract.COLUMN_STR_ID, MessagesContract.COLUMN_TITLE, MessagesContract.COLUMN_BODY, MessagesContract.COLUMN_POSITIVE_BUTTON},
                MessagesContract.COLUMN_STATUS + "=? AND " + MessagesContract.COLUMN_START_TIME + "<? AND " + MessagesContract.COLUMN_END_TIME + ">?",
                new String[] {Integer.toString(MessagesContract.STATUS_UNREAD), now, now},
                MessagesContract.COLUMN_START_TIME + " DESC")) {
            // The column indexes follow the projection order. A null cursor or no rows gives null,
            // which makes showMessage finish.
            return (c != null && c.moveToFirst()) ? new Message(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), null, null) : null;
        }
    }
}
