/*
 * Answers connectivity questions through system services and provides plain HTTP helpers: a
 * connection with fixed timeouts and a form-style query body. The methods are independent and keep
 * no state beyond a base Uri that is used only to build queries.
 */
package app.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils
{
    public static final boolean isNetworkAvailable(final Context context)
    {
        boolean available = false;

        final ConnectivityManager conn = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // From Android M, each Network is looked up in turn; older releases read the NetworkInfo
        // array directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final Network[] all_networks = conn.getAllNetworks();

            if(all_networks == null)
            {
                available = false;
            }

            else
            {
                // The first network that reports both available and connected ends the search with
                // true, and a null info is skipped; if no network qualifies, or the array is null,
                // the result stays false.
                loop:
                for(final Network network : all_networks)
                {
                    final NetworkInfo network_info = conn.getNetworkInfo(network);

                    if((network_info != null) && network_info.isAvailable()
                       && network_info.isConnected())
                    {
                        available = true;

                        break loop;
                    }
                }
            }
        }

        else
        {
            final NetworkInfo[] all_network_infos = conn.getAllNetworkInfo();

            if(all_network_infos == null)
            {
                available = false;
            }

            else
            {
                loop:
                for(final NetworkInfo network_info : all_network_infos)
                {
                    if(network_info.isAvailable() && network_info.isConnected())
                    {
                        available = true;

                        break loop;
                    }
                }
            }
        }

        return available;
    }

    public static final boolean isWifiEnabled(final Context context)
    {
        return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    public static final HttpURLConnection openConnection(final String url) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();

        // Both timeouts are 30000 ms, after which the connect or read throws; this method does not
        // open the connection.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        return connection;
    }

    /**
     * Serves only as a base for Uri.Builder; buildQuery reads back just the encoded query, so the
     * scheme never appears in its output.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://");

    /**
     * Encodes pairs as a URL query, e.g. keys {"a","b"} with values {1,"x y"} give "a=1&b=x%20y".
     * Null or empty arrays or differing lengths yield an empty array.
     */
    public static final byte[] buildQuery(final String[] keys, final Object[] values)
    {
        if((keys == null) || (values == null) || (keys.length != values.length) || (keys.length == 0))
        {
            return new byte[0];
        }

        final Uri.Builder builder = CONTENT_URI.buildUpon();

        for(int i = 0; i < keys.length; ++i)
        {
            // Each value goes through toString, so a null value throws NullPointerException; the
            // builder percent-encodes keys and values.
            builder.appendQueryParameter(keys[i], values[i].toString());
        }

        // The percent-encoded query is plain ASCII, so the charset used by getBytes does not
        // change the bytes.
        return builder.build().getEncodedQuery().getBytes();
    }
}
