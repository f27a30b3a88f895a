/*
 * Talks to a radio web service over TLS sockets using length-prefixed JSON frames, and parses a
 * country list from a reply. Each request method checks server support, opens a socket through
 * createSocket, builds a JSON body with buildRequest carrying credentials and a method and id byte
 * pair, adds its own fields and sends it with writeFrame. Fetch methods return the socket's input
 * stream, so the caller reads the reply and closing that stream closes the socket. Report methods
 * close the socket right after sending. One SSL socket factory is built on first use and shared by
 * all later calls.
 */
package app.services;

import android.content.Context;
import android.os.Build;

import app.utils.AppSettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RadioApiClient
{
    /**
     * Shared by the whole process; null until the first createSocket call, then set once and never
     * replaced.
     */
    private static final AtomicReference<SSLSocketFactory> socketFactory = new AtomicReference<SSLSocketFactory>();

    /**
     * Opens a TLS socket to the server's host and port, building the shared factory first if
     * needed. Before returning, it makes sure the certificate is checked against that host.
     */
    private static Socket createSocket(final Context context, final RadioWebService.RadioServer server)
            throws IOException
    {
        SSLSocketFactory socketFactory = RadioApiClient.socketFactory.get();

        // The trust store comes from whichever server first reaches this point; every later call
        // reuses the factory built from it, whatever server it passes.
        if (socketFactory == null) {
            final KeyStore trustStore = server.loadKeyStore(context);

            final TrustManagerFactory trustManagerFactory;
            try {
                // Failures to find or initialise the trust manager are wrapped, so callers only
                // handle IOException.
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);

            } catch (Throwable x) {
                throw new IOException(x);
            }

            final SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("TLS");
                // Only trust managers are supplied: no client key managers, and the default source
                // of randomness.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            } catch (Throwable x) {
                throw new IOException(x);
            }

            socketFactory = sslContext.getSocketFactory();
            // Two threads may build factories at the same time. The thread that loses drops its
            // own factory and uses the one that won, so all callers share one instance.
            if (!RadioApiClient.socketFactory.compareAndSet(null, socketFactory)) {
                socketFactory = RadioApiClient.socketFactory.get();
            }
        }

        final SSLSocket socket = (SSLSocket) socketFactory.createSocket(server.getHost(), server.getPort());
        // A read that waits 30 seconds for data throws SocketTimeoutException.
        socket.setSoTimeout(30000);
        // The server's certificate must name the host the socket was opened to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SSLParameters parameters = socket.getSSLParameters();
            // With this set, the hostname check runs inside the handshake, which starts on the
            // first read or write. A mismatch therefore surfaces as an exception from that I/O.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server.getHost(), socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Certificate doesn't name " + server.getHost());
        }
        return socket;
    }

    /**
     * Sends a request for one region's channels (method 0, id 1) with the configured country code
     * and the region id, and returns the open reply stream for the caller to read and close.
     */
    public static InputStream getRegionChannels(final Context context,
                                                final RadioWebService.RadioServer server,
                                                final long regionId)
            throws IOException
    {
        // The support check runs before any connection is opened, so an unsupported server causes
        // no network traffic.
        if (!server.isSupported()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = createSocket(context, server);

        final JSONObject json = buildRequest(server, (byte) 0, (byte) 1);
        try {
            json.put("country_code", AppSettings.getWebServiceCountryCode(context));
            json.put("region_id", regionId);

        } catch (final Throwable x) {
            throw new IOException(x);
        }

        writeFrame(socket, json.toString().getBytes());

        return socket.getInputStream();
    }

    /**
     * Sends a regions request (method 0, id 0) with the country code and include_special_regions
     * set to true; the caller reads and closes the returned stream.
     */
    public static InputStream getRegions(final Context context, final RadioWebService.RadioServer server)
            throws IOException
    {
        if (!server.isSupported()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = createSocket(context, server);

        final JSONObject json = buildRequest(server, (byte) 0, (byte) 0);
        try {
            json.put("country_code", AppSettings.getWebServiceCountryCode(context));
            json.put("include_special_regions", true);

        } catch (final Throwable x) {
            throw new IOException(x);
        }

        writeFrame(socket, json.toString().getBytes());

        return socket.getInputStream();
    }

    /**
     * Sends a request (method 0, id 10) that carries nothing beyond auth, method and id, and
     * returns the reply stream.
     */
    public static InputStream getCountryStats(final Context context, final RadioWebService.RadioServer server)
            throws IOException
    {
        if (!server.isSupported()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = createSocket(context, server);

        final JSONObject json = buildRequest(server, (byte) 0, (byte) 10);
        writeFrame(socket, json.toString().getBytes());

        return socket.getInputStream();
    }

    // Writes a length-prefixed frame to the socket.
    private static void writeFrame(final Socket socket, final byte[] data)
            throws IOException
    {
        // The stream is flushed, not closed: closing it would close the socket before the response
        // is read. A failed write closes the socket, which no caller can use then.
        try {
            // Buffering lets the header and the body go out together on the single flush.
            final DataOutputStream ds = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            // The header is two big-endian bytes holding the payload length; for a 300-byte
            // payload they are 0x01 and 0x2C.
            ds.writeShort(data.length);
            ds.write(data);
            ds.flush();
        } catch (final IOException x) {
            socket.close();
            throw x;
        }
    }

    /**
     * Builds the common request body: auth as "username:password" from the server's credentials,
     * plus the method and id bytes, which JSON stores as plain numbers.
     */
    private static JSONObject buildRequest(final RadioWebService.RadioServer server,
                                           final byte method,
                                           final byte id)
            throws IOException
    {
        final JSONObject json;
        try {
            json = new JSONObject();

            json.put("auth", String.format("%s:%s", server.getUsername(), new String(server.getPasswordChars())));
            json.put("method", method);
            json.put("id", id);

        } catch (final Throwable x) {
            throw new IOException(x);
        }

        return json;
    }

    /**
     * Reports that a radio's stream started playing (method 1, id 2). It writes one frame and
     * closes the socket without reading a reply.
     */
    public static void reportStreamPlay(final Context context,
                                        final RadioWebService.RadioServer server,
                                        final long radioId,
                                        final long streamId)
            throws IOException
    {
        if (!server.isSupported()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = createSocket(context, server);

        final JSONObject json = buildRequest(server, (byte) 1, (byte) 2);
        try {
            json.put("country_code", AppSettings.getWebServiceCountryCode(context));
            json.put("radio_id", radioId);
            json.put("stream_id", streamId);

        } catch (final Throwable x) {
            throw new IOException(x);
        }

        writeFrame(socket, json.toString().getBytes());

        socket.close();
    }

    /**
     * Reports a radio play (method 1, id 9) the same way. A radioId of -1 sends nothing, but only
     * after the support check, so an unsupported server still throws.
     */
    public static void reportRadioPlay(final Context context, final RadioWebService.RadioServer server, final long radioId)
            throws IOException
    {
        if (!server.isSupported()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        if (radioId == -1L) {
            return;
        }

        final Socket socket = createSocket(context, server);

        final JSONObject json = buildRequest(server, (byte) 1, (byte) 9);
        try {
            json.put("country_code", AppSettings.getWebServiceCountryCode(context));
            json.put("radio_id", radioId);

        } catch (Throwable x) {
            throw new IOException(x);
        }

        writeFrame(socket, json.toString().getBytes());

        socket.close();
    }

    /**
     * Reads the whole stream to EOF and parses it as a JSON array of objects with country-code and
     * station-count. It returns the known channels whose country has at least 40 stations, in
     * array order, with position set to the station count. The stream is closed whatever happens.
     */
    public static ArrayList<RadioWebService.Channel> parseCountries(final InputStream is)
            throws IOException, JSONException
    {
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;

            // read returns -1 only at end of stream; a zero-length read writes nothing and the
            // loop continues.
            while ((bytesRead = is.read(buffer)) >= 0) {
                if (bytesRead > 0) {
                    os.write(buffer, 0, bytesRead);
                }
            }

            buffer = os.toByteArray();

            // An empty body or one that is not an array throws JSONException to the caller.
            final JSONArray json = new JSONArray(new String(buffer));

            // Matched entries are removed from this copy, so RadioWebService.CHANNELS keeps its
            // entries. The Channel objects themselves are shared, so position is written on the
            // originals.
            final List<RadioWebService.Channel> channels = new ArrayList<RadioWebService.Channel>(RadioWebService.CHANNELS);
            final ArrayList<RadioWebService.Channel> filtered = new ArrayList<RadioWebService.Channel>(channels.size());

            for (int i = 0; i < json.length(); i++) {
                final JSONObject item = json.getJSONObject(i);

                final String countryCode = item.getString("country-code");

                RadioWebService.Channel foundChannel = null;
                for (final RadioWebService.Channel channel : channels) {
                    // The match ignores case, and the first matching channel wins.
                    if (channel.countryCode.equalsIgnoreCase(countryCode)) {
                        foundChannel = channel;
                        break;
                    }
                }

                if (foundChannel != null) {
                    final int stationCount = item.getInt("station-count");

                    // Example: a station-count of 120 for a matched channel sets position to 120
                    // and keeps the channel; a count of 39 leaves it out.
                    if (stationCount >= 40) {
                        foundChannel.position = stationCount;

                        filtered.add(foundChannel);
                    }

                    // The channel is removed whether or not it qualified, so a repeated country
                    // code later in the array finds no channel and is ignored.
                    channels.remove(foundChannel);
                }
            }

            return filtered;

        } finally {
            // When is is a socket's input stream, closing it also closes that socket.
            is.close();
        }
    }
}
