/*
 * Copies a prepared ClipData, a URI or plain text to the system clipboard in response to a service
 * start. onStartCommand accepts only ACTION_COPY_TO_CLIPBOARD and hands the work to a
 * ClipboardRunnable through the base class's submit. Every other start, including a null intent,
 * goes to BaseNotifService.
 */
package d.wls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class DickClipboard extends BaseNotifService {
    private static final String CLASS_NAME = DickClipboard.class.getName();
    public static final String ACTION_COPY_TO_CLIPBOARD = CLASS_NAME + ".COPY_TO_CLIPBOARD";
    public static final String EXTRA_LABEL = CLASS_NAME + ".LABEL";
    public static final String EXTRA_TEXT = CLASS_NAME + ".TEXT";
    public static final String EXTRA_CLIP_DATA = CLASS_NAME + ".CLIP_DATA";
    public static final String EXTRA_URI = CLASS_NAME + ".URI";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();

        if (ACTION_COPY_TO_CLIPBOARD.equals(action)) {
            submit(new ClipboardRunnable(intent));

            // Not sticky: a copy request is not brought back by restarting the service after the
            // process is killed.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected class ClipboardRunnable implements Runnable {
        private final Intent intent;

        public ClipboardRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Extras are checked in priority order, CLIP_DATA then URI then TEXT; LABEL is
            // optional and only used by the last two, and may therefore be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                if (intent.hasExtra(EXTRA_CLIP_DATA)) {
                    manager.setPrimaryClip(intent.getParcelableExtra(EXTRA_CLIP_DATA));
                } else if (intent.hasExtra(EXTRA_URI)) {
                    // newUri uses the ContentResolver to find the URI's MIME type for the clip
                    // description.
                    manager.setPrimaryClip(ClipData.newUri(getContentResolver(),
                            intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getParcelableExtra(EXTRA_URI)));
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    manager.setPrimaryClip(ClipData.newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getCharSequenceExtra(EXTRA_TEXT)));
                }
            } else {
                // Before Honeycomb only plain text is supported, so CLIP_DATA is ignored and a URI
                // is copied as its string form.
                @SuppressWarnings("deprecation") final android.text.ClipboardManager manager =
                        (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                if (intent.hasExtra(EXTRA_URI)) {
                    manager.setText(intent.getParcelableExtra(EXTRA_URI).toString());
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    manager.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
                }
            }
            // Reached whether or not any extra matched, so a request with no payload still
            // finishes its command.
            finishCommand(intent);
        }
    }
}
