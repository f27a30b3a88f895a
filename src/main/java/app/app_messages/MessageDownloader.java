/*
 * Fetches this app's message list over HTTPS on a background thread, stores it through
 * MessageProvider, then posts one notification per active unread message. downloadAndNotify starts
 * the thread. Inside it, configureTrust prepares the connection and storeMessages writes the JSON
 * reply with a bulk insert. showNotifications then reads rows back through queryActiveMessages and
 * hands each one to MessageLauncher. A static AtomicBoolean shared by all callers keeps at most
 * one download running, and storage always finishes before notifications are built.
 */
package app.app_messages;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.util.ResourceUtils;

import d.sp.ProviderUris;
import app.sp.util.TextJoiner;

import app.app_messages.MessageProvider.MessagesContract;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.provider.BaseColumns._ID;
import static app.app_messages.MessageProvider.MessagesContract.*;

public final class MessageDownloader {
    private static final String LOG_TAG = "dl-am::0.8.0+dl-app-messages";
    private static final String NOTIFICATION_CHANNEL_ID =
        "dl-am::0.8.0+dl-app-messages.432dabd5-a15ee28a-18e2eb90-d997bfb4";
    private static final String NOTIFICATION_TAG = NOTIFICATION_CHANNEL_ID;

    /**
     * Process-wide busy flag, set by the worker thread and cleared in its finally block, so a
     * failed run does not leave it set.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);

    public static void downloadAndNotify(Context ctx, NotificationOptions notificationOptions, MessageLauncher msgLauncher) {
        // A cheap pre-check that avoids creating a thread while a run is visibly in progress. Two
        // callers can both pass it, so the real guard is the compareAndSet inside the thread.
        if (downloading.get()) return;

        // The worker keeps only the application context, which lives as long as the process,
        // rather than the caller's context.
        Context appCtx = ctx.getApplicationContext();
        new Thread(() -> {
            if (!downloading.compareAndSet(false, true)) {
                Log.i(LOG_TAG, "Cannot start new message downloader " +
                    "because another one is running!");
                return;
            }

            Log.i(LOG_TAG, "Starting new message downloader...");
            try {
                // Builds the request from these parts: a host from the radio.server.host system
                // property with a fallback, a fixed port, the language from currentLanguage, the
                // group name resource and the package name. Locale.US keeps the port digits ASCII.
                String urlSpec = String.format(Locale.US,
                    "https://%s:%d/all-messages-for-one-app?language_code=%s&app_group_code_name=%s&app_code_name=%s",
                    System.getProperty("radio.server.host", "messages.example"), 39297,
                    currentLanguage(),
                    appCtx.getString(AppResources.dl_app_messages__app_group_code_name),
                    appCtx.getPackageName()
                );

                HttpsURLConnection conn = (HttpsURLConnection) new URL(urlSpec).openConnection();
                // The socket factory must be replaced before connect() so that the custom trust
                // check applies to the handshake.
                conn = configureTrust(conn);
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Any status but 200 ends the run without touching stored messages or
                // notifications.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_TAG, "Downloading messages: server responded: " + responseCode);
                    conn.disconnect();
                    return;
                }
                try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
                    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[65536];
                        int n;
                        // Reads until read returns -1 and skips zero-length reads; the whole reply
                        // is held in memory before parsing.
                        while ((n = in.read(buffer)) >= 0) {
                            if (n > 0) out.write(buffer, 0, n);
                        }
                        out.flush();
                        // Storing must come first, because showNotifications queries the provider
                        // and so sees the rows just inserted.
                        Log.i(LOG_TAG, "Downloaded new message(s): " +
                            storeMessages(appCtx, out.toByteArray()));
                        Log.i(LOG_TAG, "Showed notifications: " +
                            showNotifications(appCtx, notificationOptions, msgLauncher));
                    }
                }
                conn.disconnect();
            } catch (Throwable e) {
                // Network, JSON, certificate and provider errors all end here and are only logged;
                // the caller gets no signal.
                Log.e(LOG_TAG, e.getMessage(), e);
            } finally {
                downloading.compareAndSet(true, false);
            }
        }).start();
    }

    /**
     * Posts a notification for each active message, then dispatches that message through
     * msgLauncher. Returns the number found, or 0 when none qualify.
     */
    private static int showNotifications(Context ctx, NotificationOptions notificationOptions,
                                         MessageLauncher msgLauncher) throws Throwable {
        List<Message> messages = queryActiveMessages(ctx);
        if (messages == null || messages.isEmpty()) return 0;

        NotificationManager mgr = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Message msg : messages) {
            long now = System.currentTimeMillis();
            Bitmap largeIcon = BitmapFactory.decodeResource(
                ctx.getResources(), notificationOptions.iconResId);
            String channel_name = ctx.getString(AppResources.dl_app_messages__notification_channel_name);
            // Channels exist only from Android O; on older versions the builder's channel id is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                mgr.createNotificationChannel(channel);
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(
                ctx, NOTIFICATION_CHANNEL_ID);
            b.setContentTitle(msg.title);
            b.setContentText(ResourceUtils.fromHtml(msg.body));
            b.setSmallIcon(notificationOptions.titleResId);
            b.setLargeIcon(largeIcon);
            b.setWhen(now);
            b.setCategory("service");
            b.setPriority(NotificationCompat.PRIORITY_LOW);
            b.setContentIntent(notificationOptions.contentIntent);
            b.setAutoCancel(true);
            // The tag built from str_id plus the row id as int identify the notification, so
            // posting the same message again replaces it instead of adding another.
            mgr.notify(NOTIFICATION_TAG + "." + msg.strId, (int) msg.id, b.build());
            // The launcher is called for every message right away, independent of the
            // notification's contentIntent.
            msgLauncher.dispatch(ctx, msg);
        }
        return messages.size();
    }

    /**
     * Returns the language part of the default locale. Example: for "en" neither separator occurs,
     * both indexOf calls give -1, p is -1, and "en" is returned unchanged.
     */
    private static String currentLanguage() {
        String lc = Locale.getDefault().getLanguage();
        int p = Math.min(lc.indexOf('-'), lc.indexOf('_'));
        return p > 0 ? lc.substring(0, p) : lc;
    }

    /**
     * Installs a TLS context whose only trust manager accepts a server chain that first passes the
     * platform's default validation. The leaf certificate must then match one fixed serial number.
     * Hostname verification stays the default, and connect and read each time out after 10
     * seconds.
     */
    private static HttpsURLConnection configureTrust(HttpsURLConnection conn) throws Throwable {
        final TrustManagerFactory platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted roots.
        platformTrust.init((KeyStore) null);
        final X509TrustManager platformTrustManager = (X509TrustManager) platformTrust.getTrustManagers()[0];
        final TrustManager[] trustManagers = new TrustManager[]{
            new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                // Accepts only a server certificate that the platform trusts and that has the expected
                // serial number.
                public void checkServerTrusted(X509Certificate[] certs, String authType)
                    throws CertificateException {
                    // Platform validation runs first and throws on an untrusted chain, so the
                    // serial comparison only sees chains the platform already accepted.
                    platformTrustManager.checkServerTrusted(certs, authType);
                    BigInteger serialNumber = null;
                    if (certs != null && certs.length > 0) {
                        serialNumber = certs[0].getSerialNumber();
                    }
                    // longValue keeps only the low 64 bits of the serial, so only those bits are
                    // compared.
                    if (serialNumber != null &&
                        serialNumber.longValue() == 1597688901L) {
                        return;
                    }
                    if (DebugFlags.enabled)
                        Log.e(LOG_TAG, String.format("Server cert serial number: 0x%08x", serialNumber));
                    throw new CertificateException("Unknown X509Certificate");
                }
            }
        };
        // Null key managers mean no client certificate is offered; null randomness uses the
        // default source.
        final SSLContext sslCtx = SSLContext.getInstance("TLS");
        sslCtx.init(null, trustManagers, null);
        conn.setSSLSocketFactory(sslCtx.getSocketFactory());
        conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

    /**
     * Returns the row count that bulkInsert reports.
     */
    private static int storeMessages(Context ctx, byte[] body) throws Throwable {
        // An empty reply clears the table without parsing: the "1=1" selection matches every row,
        // and 0 is returned.
        if (body == null || body.length <= 0) { // Delete all messages
            ctx.getContentResolver()
                .delete(ProviderUris.getContentUri(ctx, MessageProvider.class, MessagesContract.class),
                    "1=1", null);
            return 0;
        }
        // Expects a JSON array of objects with str_id, start_time, end_time and an i18n object
        // keyed "0" to "4". A missing required key throws and aborts the whole batch before any
        // insert, while optString lets the three button keys be absent.
        JSONArray arr = new JSONArray(new String(body));
        List<ContentValues> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            // Status is never put, so new rows take the contract's column default of 0, which is
            // STATUS_UNREAD.
            ContentValues cv = new ContentValues();
            JSONObject item = arr.getJSONObject(i);
            cv.put(COLUMN_STR_ID, item.getString("str_id"));
            cv.put(COLUMN_START_TIME, item.getLong("start_time"));
            cv.put(COLUMN_END_TIME,   item.getLong("end_time"));
            JSONObject tt = item.getJSONObject("i18n");
            cv.put(COLUMN_TITLE, tt.getString("0"));
            cv.put(COLUMN_BODY,  tt.getString("1"));
            cv.put(COLUMN_POSITIVE_BUTTON, tt.optString("2"));
            cv.put(COLUMN_NEGATIVE_BUTTON, tt.optString("3"));
            cv.put(COLUMN_NEUTRAL_BUTTON,  tt.optString("4"));
            list.add(cv);
        }

        // The URI carries SQLiteDatabase.CONFLICT_IGNORE as a query parameter for the provider.
        // Since str_id is unique in the contract, under that mode a repeated message leaves the
        // stored row and its status as they were.
        final Uri uri = ProviderUris.getContentUri(ctx, MessageProvider.class, MessagesContract.class)
            .buildUpon()
            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.on_conflict",
                Integer.toString(SQLiteDatabase.CONFLICT_IGNORE))
            .build();
        return ctx.getContentResolver().bulkInsert(uri, list.toArray(new ContentValues[0]));
    }

    /**
     * Returns unread messages with start_time < now < end_time, both strict, or null when nothing
     * matches. Example: start 100 and end 200 qualify at now 150 but not at now 200.
     */
    private static List<Message> queryActiveMessages(Context ctx) throws Throwable {
        // now is in seconds, the unit the start and end comparisons use.
        final long now = System.currentTimeMillis() / 1000L;
        Cursor cur = ctx.getContentResolver().query(
            ProviderUris.getContentUri(ctx, MessageProvider.class, MessagesContract.class),
            new String[]{
                _ID, COLUMN_STR_ID, COLUMN_TITLE, COLUMN_BODY, COLUMN_POSITIVE_BUTTON,
                COLUMN_NEGATIVE_BUTTON, COLUMN_NEUTRAL_BUTTON
            },
            TextJoiner.joinWithSpaces(new Object[]{
                COLUMN_STATUS, '=', STATUS_UNREAD, "AND",
                COLUMN_START_TIME, '<', now, "AND",
                COLUMN_END_TIME,   '>', now
            }),
            null, null);
        try {
            // An empty cursor returns null, which showNotifications treats like an empty list; the
            // finally block still closes the cursor.
            if (!cur.moveToFirst()) return null;

            List<Message> messages = new ArrayList<>(cur.getCount());
            // Column indexes are looked up once before the loop, from the projection above.
            final int _id = cur.getColumnIndex(_ID);
            final int str_id = cur.getColumnIndex(COLUMN_STR_ID);
            final int title = cur.getColumnIndex(COLUMN_TITLE);
            final int body = cur.getColumnIndex(COLUMN_BODY);
            final int positive_button = cur.getColumnIndex(COLUMN_POSITIVE_BUTTON);
            final int negative_button = cur.getColumnIndex(COLUMN_NEGATIVE_BUTTON);
            final int neutral_button = cur.getColumnIndex(COLUMN_NEUTRAL_BUTTON);
            do {
                Message msg = new Message(cur.getLong(_id), cur.getString(str_id),
                    cur.getString(title), cur.getString(body), cur.getString(positive_button),
                    cur.getString(negative_button), cur.getString(neutral_button));
                messages.add(msg);
            } while (cur.moveToNext());
            return messages;
        } finally {
            cur.close();
        }
    }
}
