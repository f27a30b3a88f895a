/*
 * Fetches the promo messages from the remote-config server on a background thread, turns the JSON
 * into a map from language to a set of CheapMessage, and asks the launcher to open CheapFragment
 * with them. It also reports track events with one GET each. Both calls build their URL through
 * endpoint and send every error only to the log, so callers get back neither a result nor a
 * failure.
 */
package app.network;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.network2.NetworkUtils;

/**
 * Fetches the promo card's messages and reports its events. The server answers
 * {"<language>":{"<MessageKind>":"<text>",...},...}; an empty object means no card.
 */
public final class RemoteConfigClient
{
    private RemoteConfigClient()
    {
    }

    /**
     * The setting "radio.server.host" points it at another host (a replacement server on this machine).
     */
    private static Uri.Builder endpoint(String path)
    {
        return Uri.parse("https://" + System.getProperty("radio.server.host", "remote-config.example") + "/remote-config")
                .buildUpon().appendPath(path);
    }

    public static void fetchMessagesAsync(Context context, FragmentLauncher launcher)
    {
        new Thread(() ->
        {
            try
            {
                HttpURLConnection connection = NetworkUtils.openConnection(endpoint("messages").build().toString());
                try (InputStream in = connection.getInputStream())
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    JSONObject languages = new JSONObject(out.toString("UTF-8"));
                    HashMap<String, HashSet<CheapMessage>> messages = new HashMap<>();
                    // Each language becomes an entry even when none of its keys match a
                    // MessageKind, so the map is empty only for an empty top-level object. Keys
                    // that are not MessageKind names are ignored.
                    for (Iterator<String> keys = languages.keys(); keys.hasNext(); )
                    {
                        String language = keys.next();
                        JSONObject texts = languages.getJSONObject(language);
                        HashSet<CheapMessage> set = new HashSet<>();
                        for (CheapMessage.MessageKind kind : CheapMessage.MessageKind.values())
                            if (texts.has(kind.name())) set.add(new CheapMessage(kind, texts.getString(kind.name())));
                        messages.put(language, set);
                    }
                    if (!messages.isEmpty()) launcher.openFragment(CheapFragment.class, CheapFragment.createArguments(messages));
                }
                finally
                {
                    // Disconnects in finally, so the connection is released whether parsing
                    // succeeds or throws.
                    connection.disconnect();
                }
            }
            catch (Throwable anyError)
            {
                Logger.logError(anyError.getMessage());
            }
        }).start();
    }

    public static void sendEventAsync(Context context, TrackEvent event)
    {
        new Thread(() ->
        {
            try
            {
                HttpURLConnection connection = NetworkUtils.openConnection(
                        endpoint("track").appendQueryParameter("event", event.value).build().toString());
                // Reading the response code makes the request go out; the body is never read.
                connection.getResponseCode();
                connection.disconnect();
            }
            catch (Throwable anyError)
            {
                Logger.logError(anyError.getMessage());
            }
        }).start();
    }
}
