/*
 * Launches the Python replacement server as a child process and learns its HTTP base URL from the
 * first line it prints, which must be a JSON object with an "http" string. The URL is cached in a
 * system property, so later calls return it without starting a second process. status fetches the
 * server's counters from /status and starts the server first if no call has done so yet.
 */
package app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Starts the replacement radio server (stubs/server/radio_server.py) once per test JVM, on the ports
 * the app's code names (API-3 9192, HTTPS 443 for the country-code endpoint and the promo card,
 * HTTPS 39297 for the app messages). The test JVM's radio.server.host setting (pom.xml) points the
 * app at it. It stops when the JVM ends.
 */
public final class ReplacementServer
{
    private static final String HTTP_PROPERTY = "radio.test.server.http";

    private ReplacementServer()
    {
    }

    /** Starts the server unless it runs already; returns its plain-HTTP base URL (streams, logos, status). */
    public static synchronized String start() throws IOException
    {
        // A system property survives Robolectric's per-sandbox class loaders
        String http = System.getProperty(HTTP_PROPERTY);
        // synchronized only covers callers of one class loader; the property check is what lets
        // other sandboxes reuse the running server.
        if (http != null) return http;
        final File script = new File(System.getProperty("user.dir"), "stubs/server/radio_server.py");
        // Stderr goes straight to the test output, and stdout is kept for the start line.
        final Process process = new ProcessBuilder("python3", script.getPath(), "--api3-port", "9192",
                "--https-port", "443", "--https-port", "39297", "--exit-on-stdin-eof")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints its first line; null means stdout closed first,
        // so the server ended before starting.
        final String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) throw new IOException("the replacement server did not start");
        // The hook keeps the process (and so its stdin) alive until the JVM ends, then stops it
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        try
        {
            // A start line that is not JSON, or that has no "http" string, becomes an IOException
            // whose message is that line, so the test output shows what the server printed.
            http = new JSONObject(line).getString("http");
        }
        catch (Exception e)
        {
            throw new IOException(line, e);
        }
        // The property is set only after the line parsed.
        System.setProperty(HTTP_PROPERTY, http);
        return http;
    }

    /** What the server counted: {"plays":{id:n},"down_reports":[...],"api3_requests":{...},"promo_events":{...}}. */
    public static JSONObject status() throws Exception
    {
        // Here start() returns the cached URL unless no test has started the server yet.
        final HttpURLConnection connection = (HttpURLConnection) new URL(start() + "/status").openConnection();
        try (InputStream in = connection.getInputStream())
        {
            // The whole body is read as UTF-8 and parsed; an error status makes getInputStream
            // throw instead.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
