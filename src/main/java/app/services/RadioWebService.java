/*
 * Handles background reports about radio playback: callers build a RadioIntent, onStartCommand
 * picks the matching Runnable and hands it to submit, and each Runnable resolves a RadioServer
 * before reporting. ServerResolver reads the country code from AppSettings and the server ids from
 * resources to choose one of the RadioServer implementations, then caches it per country code in
 * SERVER_CACHE so later reports reuse the same instance. Supported servers go through
 * RadioApiClient, while unsupported ones get a direct form POST with Basic authentication built
 * here. Each Runnable calls finishCommand with its own intent in a finally block, so the command
 * is closed on success, on failure and when offline. CHANNELS is a separate fixed table of
 * countries, each with a name string, an ISO-style code and a flag drawable.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import d.wls.BaseNotifService;
import app.network2.NetworkUtils;

import com.radio.online.fm.am.internet.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Pattern;

/**
 * Service entry point for report intents; everything it runs goes through submit, finishCommand
 * and getContext, which it inherits from BaseNotifService.
 */
public final class RadioWebService extends BaseNotifService {
	
	/**
	 * Fixed at class load and wrapped read-only, so callers can iterate it but any add or remove
	 * throws UnsupportedOperationException.
	 */
	public static final List<Channel> CHANNELS;
	
	static {
		// Every code in this table appears once, so findChannelByCode's first-match scan never
		// hides a later entry; adding a duplicate code would make the later one unreachable by
		// code and equal to the earlier one.
		List<Channel> channels = new ArrayList<>();
		channels.add(new Channel(R.string.name__albania, "AL", R.drawable.adapter__countries__flag__albania));
		channels.add(new Channel(R.string.name__algeria, "DZ", R.drawable.adapter__countries__flag__algeria));
		channels.add(new Channel(R.string.name__andorra, "AD", R.drawable.adapter__countries__flag__andorra));
		channels.add(new Channel(R.string.name__argentina, "AR", R.drawable.adapter__countries__flag__argentina));
		channels.add(new Channel(R.string.name__armenia, "AM", R.drawable.adapter__countries__flag__armenia));
		channels.add(new Channel(R.string.name__azerbaijan, "AZ", R.drawable.adapter__countries__flag__azerbaijan));
		channels.add(new Channel(R.string.name__bangladesh, "BD", R.drawable.adapter__countries__flag__bangladesh));
		channels.add(new Channel(R.string.name__bolivia, "BO", R.drawable.adapter__countries__flag__bolivia));
		channels.add(new Channel(R.string.name__bosnia_and_herzegovina, "BA", R.drawable.adapter__countries__flag__bosnia_and_herzegovina));
		channels.add(new Channel(R.string.name__brazil, "BR", R.drawable.adapter__countries__flag__brazil));
		channels.add(new Channel(R.string.name__burkina_faso, "BF", R.drawable.adapter__countries__flag__burkina_faso));
		channels.add(new Channel(R.string.name__cameroon, "CM", R.drawable.adapter__countries__flag__cameroon));
		channels.add(new Channel(R.string.name__canada, "CA", R.drawable.adapter__countries__flag__canada));
		channels.add(new Channel(R.string.name__chile, "CL", R.drawable.adapter__countries__flag__chile));
		channels.add(new Channel(R.string.name__china, "CN", R.drawable.adapter__countries__flag__china));
		channels.add(new Channel(R.string.name__colombia, "CO", R.drawable.adapter__countries__flag__colombia));
		channels.add(new Channel(R.string.name__costa_rica, "CR", R.drawable.adapter__countries__flag__costa_rica));
		channels.add(new Channel(R.string.name__cote_d_ivoire, "CI", R.drawable.adapter__countries__flag__cote_d_ivoire));
		channels.add(new Channel(R.string.name__croatia, "HR", R.drawable.adapter__countries__flag__croatia));
		channels.add(new Channel(R.string.name__denmark, "DK", R.drawable.adapter__countries__flag__denmark));
		channels.add(new Channel(R.string.name__dominican_republic, "DO", R.drawable.adapter__countries__flag__dominican_republic));
		channels.add(new Channel(R.string.name__ecuador, "EC", R.drawable.adapter__countries__flag__ecuador));
		channels.add(new Channel(R.string.name__egypt, "EG", R.drawable.adapter__countries__flag__egypt));
		channels.add(new Channel(R.string.name__el_salvador, "SV", R.drawable.adapter__countries__flag__el_salvador));
		channels.add(new Channel(R.string.name__finland, "FI", R.drawable.adapter__countries__flag__finland));
		channels.add(new Channel(R.string.name__gambia, "GM", R.drawable.adapter__countries__flag__gambia));
		channels.add(new Channel(R.string.name__germany, "DE", R.drawable.adapter__countries__flag__germany));
		channels.add(new Channel(R.string.name__ghana, "GH", R.drawable.adapter__countries__flag__ghana));
		channels.add(new Channel(R.string.name__greece, "GR", R.drawable.adapter__countries__flag__greece));
		channels.add(new Channel(R.string.name__guatemala, "GT", R.drawable.adapter__countries__flag__guatemala));
		channels.add(new Channel(R.string.name__honduras, "HN", R.drawable.adapter__countries__flag__honduras));
		channels.add(new Channel(R.string.name__hong_kong, "HK", R.drawable.adapter__countries__flag__hong_kong));
		channels.add(new Channel(R.string.name__india, "IN", R.drawable.adapter__countries__flag__india));
		channels.add(new Channel(R.string.name__indonesia, "ID", R.drawable.adapter__countries__flag__indonesia));
		channels.add(new Channel(R.string.name__iran, "IR", R.drawable.adapter__countries__flag__iran));
		channels.add(new Channel(R.string.name__iraq, "IQ", R.drawable.adapter__countries__flag__iraq));
		channels.add(new Channel(R.string.name__ireland, "IE", R.drawable.adapter__countries__flag__ireland));
		channels.add(new Channel(R.string.name__israel, "IL", R.drawable.adapter__countries__flag__israel));
		channels.add(new Channel(R.string.name__italy, "IT", R.drawable.adapter__countries__flag__italy));
		channels.add(new Channel(R.string.name__jamaica, "JM", R.drawable.adapter__countries__flag__jamaica));
		channels.add(new Channel(R.string.name__japan, "JP", R.drawable.adapter__countries__flag__japan));
		channels.add(new Channel(R.string.name__jordan, "JO", R.drawable.adapter__countries__flag__jordan));
		channels.add(new Channel(R.string.name__kazakhstan, "KZ", R.drawable.adapter__countries__flag__kazakhstan));
		channels.add(new Channel(R.string.name__kenya, "KE", R.drawable.adapter__countries__flag__kenya));
		channels.add(new Channel(R.string.name__kuwait, "KW", R.drawable.adapter__countries__flag__kuwait));
		channels.add(new Channel(R.string.name__lebanon, "LB", R.drawable.adapter__countries__flag__lebanon));
		channels.add(new Channel(R.string.name__lithuania, "LT", R.drawable.adapter__countries__flag__lithuania));
		channels.add(new Channel(R.string.name__macedonia, "MK", R.drawable.adapter__countries__flag__macedonia));
		channels.add(new Channel(R.string.name__madagascar, "MG", R.drawable.adapter__countries__flag__madagascar));
		channels.add(new Channel(R.string.name__malawi, "MW", R.drawable.adapter__countries__flag__malawi));
		channels.add(new Channel(R.string.name__malaysia, "MY", R.drawable.adapter__countries__flag__malaysia));
		channels.add(new Channel(R.string.name__mali, "ML", R.drawable.adapter__countries__flag__mali));
		channels.add(new Channel(R.string.name__malta, "MT", R.drawable.adapter__countries__flag__malta));
		channels.add(new Channel(R.string.name__mauritius, "MU", R.drawable.adapter__countries__flag__mauritius));
		channels.add(new Channel(R.string.name__mexico, "MX", R.drawable.adapter__countries__flag__mexico));
		channels.add(new Channel(R.string.name__moldova, "MD", R.drawable.adapter__countries__flag__moldova));
		channels.add(new Channel(R.string.name__mozambique, "MZ", R.drawable.adapter__countries__flag__mozambique));
		channels.add(new Channel(R.string.name__nepal, "NP", R.drawable.adapter__countries__flag__nepal));
		channels.add(new Channel(R.string.name__netherlands, "NL", R.drawable.adapter__countries__flag__netherlands));
		channels.add(new Channel(R.string.name__new_zealand, "NZ", R.drawable.adapter__countries__flag__new_zealand));
		channels.add(new Channel(R.string.name__nicaragua, "NI", R.drawable.adapter__countries__flag__nicaragua));
		channels.add(new Channel(R.string.name__nigeria, "NG", R.drawable.adapter__countries__flag__nigeria));
		channels.add(new Channel(R.string.name__norway, "NO", R.drawable.adapter__countries__flag__norway));
		channels.add(new Channel(R.string.name__pakistan, "PK", R.drawable.adapter__countries__flag__pakistan));
		channels.add(new Channel(R.string.name__palestine, "PS", R.drawable.adapter__countries__flag__palestine));
		channels.add(new Channel(R.string.name__panama, "PA", R.drawable.adapter__countries__flag__panama));
		channels.add(new Channel(R.string.name__paraguay, "PY", R.drawable.adapter__countries__flag__paraguay));
		channels.add(new Channel(R.string.name__peru, "PE", R.drawable.adapter__countries__flag__peru));
		channels.add(new Channel(R.string.name__poland, "PL", R.drawable.adapter__countries__flag__poland));
		channels.add(new Channel(R.string.name__portugal, "PT", R.drawable.adapter__countries__flag__portugal));
		channels.add(new Channel(R.string.name__puerto_rico, "PR", R.drawable.adapter__countries__flag__puerto_rico));
		channels.add(new Channel(R.string.name__qatar, "QA", R.drawable.adapter__countries__flag__qatar));
		channels.add(new Channel(R.string.name__romania, "RO", R.drawable.adapter__countries__flag__romania));
		channels.add(new Channel(R.string.name__russia, "RU", R.drawable.adapter__countries__flag__russia));
		channels.add(new Channel(R.string.name__saudi_arabia, "SA", R.drawable.adapter__countries__flag__saudi_arabia));
		channels.add(new Channel(R.string.name__slovakia, "SK", R.drawable.adapter__countries__flag__slovakia));
		channels.add(new Channel(R.string.name__slovenia, "SI", R.drawable.adapter__countries__flag__slovenia));
		channels.add(new Channel(R.string.name__south_africa, "ZA", R.drawable.adapter__countries__flag__south_africa));
		channels.add(new Channel(R.string.name__south_korea, "KR", R.drawable.adapter__countries__flag__south_korea));
		channels.add(new Channel(R.string.name__spain, "ES", R.drawable.adapter__countries__flag__spain));
		channels.add(new Channel(R.string.name__sweden, "SE", R.drawable.adapter__countries__flag__sweden));
		channels.add(new Channel(R.string.name__taiwan, "TW", R.drawable.adapter__countries__flag__taiwan));
		channels.add(new Channel(R.string.name__tanzania, "TZ", R.drawable.adapter__countries__flag__tanzania));
		channels.add(new Channel(R.string.name__thailand, "TH", R.drawable.adapter__countries__flag__thailand));
		channels.add(new Channel(R.string.name__tunisia, "TN", R.drawable.adapter__countries__flag__tunisia));
		channels.add(new Channel(R.string.name__turkey, "TR", R.drawable.adapter__countries__flag__turkey));
		channels.add(new Channel(R.string.name__uganda, "UG", R.drawable.adapter__countries__flag__uganda));
		channels.add(new Channel(R.string.name__ukraine, "UA", R.drawable.adapter__countries__flag__ukraine));
		channels.add(new Channel(R.string.name__united_arab_emirates, "AE", R.drawable.adapter__countries__flag__united_arab_emirates));
		channels.add(new Channel(R.string.name__united_kingdom, "GB", R.drawable.adapter__countries__flag__united_kingdom));
		channels.add(new Channel(R.string.name__united_states, "US", R.drawable.adapter__countries__flag__united_states));
		channels.add(new Channel(R.string.name__uruguay, "UY", R.drawable.adapter__countries__flag__uruguay));
		channels.add(new Channel(R.string.name__venezuela, "VE", R.drawable.adapter__countries__flag__venezuela));
		channels.add(new Channel(R.string.name__zambia, "ZM", R.drawable.adapter__countries__flag__zambia));
		CHANNELS = Collections.unmodifiableList(channels);
	}
	
	/**
	 * Linear, case-insensitive scan of CHANNELS, so "gb" and "GB" both return the United Kingdom
	 * entry; returns null for a null or empty code and for a code not in the table.
	 */
	public static Channel findChannelByCode(String countryCode) {
		if (TextUtils.isEmpty(countryCode)) return null;
		for (Channel channel : CHANNELS)
			if (channel.countryCode.equalsIgnoreCase(countryCode))
				return channel;
		return null;
	}
	
	/**
	 * Routes the two RadioIntent actions to worker Runnables and leaves every other action, or a
	 * missing one, to the base service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A restarted service can receive a null intent; that case is handed to the base class
		// before getAction is called.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		if (RadioIntent.ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action)) {
			submit(new RadioChannelDownReporter(intent));
			// START_NOT_STICKY means Android does not recreate the service to redeliver a report
			// if the process is killed; each Runnable ends the command itself through
			// finishCommand.
			return START_NOT_STICKY;
		} else if (RadioIntent.ACTION_INCREMENT_STREAM_PLAY.equals(action)) {
			submit(new StreamPlayIncrementer(intent));
			return START_NOT_STICKY;
		} else {
			return super.onStartCommand(intent, flags, startId);
		}
	}
	
	/**
	 * Generic so the caller gets back the same connection type it passed in, ready for chaining; a
	 * server whose getHeaders returns null leaves the connection unchanged.
	 */
	public static <T extends URLConnection> T applyHeaders(RadioServer server, T connection) {
		final String[][] headers = server.getHeaders();
		if (headers != null) {
			// Each row is read as a name in index 0 and a value in index 1, so every row needs at
			// least two entries.
			for (String[] header : headers) connection.setRequestProperty(header[0], header[1]);
		}
		return connection;
	}
	
	/**
	 * Chooses and caches the RadioServer for the country code currently stored in AppSettings.
	 */
	public static final class ServerResolver {
		/**
		 * Used only as a keyed store: the anonymous subclass keeps a HashMap from country code to
		 * server, so get, set and compareAndSet operate on map entries, not on a field of the
		 * String key.
		 */
		private static final AtomicReferenceFieldUpdater<String, RadioServer> SERVER_CACHE = new AtomicReferenceFieldUpdater<String, RadioServer>() {
			private final Map<String, RadioServer> servers = new HashMap<>();
			
			// Both lazySet and set just put the value into the map.
			@Override
			public void lazySet(final String countryCode, final RadioServer newValue) {
				set(countryCode, newValue);
			}
			
			@Override
			public void set(final String countryCode, final RadioServer newValue) {
				servers.put(countryCode, newValue);
			}
			
			@Override
			public RadioServer get(final String countryCode) {
				return servers.get(countryCode);
			}
			
			// The weak form delegates to compareAndSet, so both behave the same.
			@Override
			public boolean weakCompareAndSet(final String countryCode, final RadioServer expectedValue, final RadioServer newValue) {
				return compareAndSet(countryCode, expectedValue, newValue);
			}
			
			@Override
			public boolean compareAndSet(final String countryCode, RadioServer expectedValue, final RadioServer newValue) {
				// Compares by reference, so an expected value of null succeeds only when the code
				// has no entry or its entry is null.
				if (servers.get(countryCode) != expectedValue) return false;
				servers.put(countryCode, newValue);
				return true;
			}
		};
		
		/**
		 * Throws UnsupportedOperationException when the configured server id has no matching case;
		 * the Runnables catch it as a Throwable and log it.
		 */
		public static RadioServer resolve(final Context context) throws UnsupportedOperationException {
			final String fromCountryCode = AppSettings.getWebServiceCountryCode(context);
			RadioServer server = SERVER_CACHE.get(fromCountryCode);
			// A cached server is returned without rereading resources, so changes to the server id
			// resources take effect only for country codes that have not been resolved yet.
			if (server != null) return server;
			int serverId;
			
			// An empty list sends every country to the normal server id.
			final String specialCountryCodes = context.getString(R.string.radio_web_service__special_country_codes);
			// Pattern.quote keeps regex metacharacters in the code literal; because matches() must
			// cover the whole string and (?i) ignores case, code "dz" against the list "AL, DZ,GB"
			// hits the middle alternative, while "G" never matches "GB". Spaces are allowed only
			// after a comma and before the next comma, not before the first item or after the
			// last.
			final String quotedCountryCode = Pattern.quote(fromCountryCode);
			// The special server is used when the country code is an item of the comma-separated list
			if (TextUtils.isEmpty(specialCountryCodes)
					|| !specialCountryCodes.matches(String.format("(?i)^(%s)|(%s\\s*,.+)|(.+,\\s*%s\\s*,.+)|(.+,\\s*%s)$", quotedCountryCode, quotedCountryCode, quotedCountryCode, quotedCountryCode))) {
				serverId = context.getResources().getInteger(R.integer.radio_web_service__server_id);
			} else {
				serverId = context.getResources().getInteger(R.integer.radio_web_service__special_server_id);
			}
			// Each id from 0 to 6 maps to one implementation; for example, id 6 gives Api3Server,
			// which is the only one whose isSupported returns true.
			switch (serverId) {
				case 0:
					server = new HttpsServer();
					break;
				
				case 1:
					server = new VersionedApiServer();
					break;
				
				case 2:
					server = new PrimaryHttpsServer();
					break;
				
				case 3:
					server = new PlainHttpServer();
					break;
				
				case 4:
					server = new SecondaryHttpsServer();
					break;
				
				case 5:
					server = new Api2Server();
					break;
				
				case 6:
					server = new Api3Server();
					break;
				
				default:
					throw new UnsupportedOperationException("Invalid server ID from xml: " + serverId);
			}
			// The server is logged through AbstractServer.toString, which prints host and port.
			Log.i("RUY::worldRadio#37-1.2.10", " -> getServer() >> " + server + " | countryCode=" + fromCountryCode);
			// Stores the server only if the country code has no entry yet; if another call stored
			// one first, the cached instance wins so every caller shares the same server.
			if (!SERVER_CACHE.compareAndSet(fromCountryCode, null, server)) {
				server = SERVER_CACHE.get(fromCountryCode); // Use whatever was passed by another thread
			}
			return server;
		}
		
	}
	
	/**
	 * Handles ACTION_INCREMENT_STREAM_PLAY: updates local play counts and reports the play to the
	 * server.
	 */
	private final class StreamPlayIncrementer implements Runnable {
		private final Intent intent;
		private final long channelId;
		
		public StreamPlayIncrementer(Intent intent) {
			this.intent = intent;
			// A missing extra gives -1, which is passed on unchanged to the provider and
			// RadioApiClient.
			channelId = intent.getLongExtra(RadioIntent.KEY_CHANNEL_ID, -1);
		}
		
		@Override
		public void run() {
			try {
				// Returning here still runs the finally block, so the command is finished even
				// with no network.
				if (!NetworkUtils.isNetworkAvailable(getContext())) return;
				final RadioServer server = ServerResolver.resolve(getContext());
				// Only a supported server updates the local counts and reports; for any other
				// server nothing is counted and only an error is logged.
				if (server.isSupported()) {
					Log.d("RUY::worldRadio#37-1.2.10", "a83dfcd3-99f31af5-091c12f9-c6a9a1e9.StreamPlayIncrementer >> " + server.getHost() + ":" + server.getPort() + " -> channel=" + channelId);
					// The listened count is incremented before the sub-channel counts are
					// recomputed, so the recount sees the new value.
					RadioChannelsProvider.incrementListenedTimes(getContext(), channelId);
					RadioChannelsProvider.updateSubChannelCounts(getContext());
					
					// The remote report runs after the local updates, so a network failure here
					// still leaves the local counts changed.
					RadioApiClient.reportRadioPlay(getContext(), server, channelId);
				} else {
					Log.e("RUY::worldRadio#37-1.2.10", "a83dfcd3-99f31af5-091c12f9-c6a9a1e9.StreamPlayIncrementer >> server not supported: " + server.getHost() + ":" + server.getPort());
				}
			} catch (Throwable error) {
				// Any failure, including an unknown server id, is logged and swallowed so the
				// finally block can finish the command.
				Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
			} finally {
				// An interrupted worker does not call finishCommand.
				if (!Thread.currentThread().isInterrupted()) finishCommand(intent);
			}
		}
	}
	
	/**
	 * Handles ACTION_REPORT_RADIO_CHANNEL_DOWN: sends a channel id and a stream id to the resolved
	 * server.
	 */
	private final class RadioChannelDownReporter implements Runnable {
		private final Intent intent;
		private final long channelId;
		private final long streamId;
		
		public RadioChannelDownReporter(Intent intent) {
			this.intent = intent;
			channelId = intent.getLongExtra(RadioIntent.KEY_CHANNEL_ID, -1);
			streamId = intent.getLongExtra(RadioIntent.KEY_STREAM_ID, -1);
		}
		
		@Override
		public void run() {
			try {
				if (!NetworkUtils.isNetworkAvailable(getContext())) return;
				final RadioServer server = ServerResolver.resolve(getContext());
				// Supported servers report through RadioApiClient.reportStreamPlay; the else
				// branch builds the HTTP request itself from the server's scheme, host, port,
				// paths and parameter names.
				if (server.isSupported()) {
					Log.d("RUY::worldRadio#37-1.2.10", "693b0d36-69292574-25ca7e6d-187ccaf7.RadioChannelDownReporter >> " + server.getHost() + ":" + server.getPort() + " -> channel=" + channelId + " stream=" + streamId);
					RadioApiClient.reportStreamPlay(getContext(), server, channelId, streamId);
				} else {
					// With AbstractServer defaults the result uses scheme "https", port 443 and
					// path "/api/pdr", with the host taken from the chosen server.
					final String urlSpec = new Uri.Builder()
							.scheme(server.getScheme())
							.encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
							.encodedPath(server.getReportPath())
							.build().toString();
					Log.d("RUY::worldRadio#37-1.2.10", "693b0d36-69292574-25ca7e6d-187ccaf7.RadioChannelDownReporter >> " + urlSpec);
					// Pairs parameter names with values by index, so with defaults the body
					// carries radio_id set to channelId and stream_id set to streamId.
					final byte[] post = NetworkUtils.buildQuery(
							new String[]{server.getRadioIdParam(), server.getStreamIdParam()},
							new Object[]{channelId, streamId}
					);
					// Extra headers from the server, such as VersionedApiServer's Accept header,
					// are set before authorization and method.
					HttpURLConnection connection = (HttpURLConnection) applyHeaders(server, NetworkUtils.openConnection(urlSpec));
					// Basic authentication is "username:password" Base64-encoded; NO_WRAP keeps
					// the header value on one line.
					connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", server.getUsername(), new String(server.getPasswordChars())).getBytes(), Base64.NO_WRAP));
					connection.setRequestMethod("POST");
					// setDoOutput must be set before connect so getOutputStream can send the body.
					connection.setDoOutput(true);
					try {
						connection.connect();
						final OutputStream out = connection.getOutputStream();
						out.write(post);
						out.close();
						// Reading the response code waits for the server's reply; the code is only
						// logged and never checked.
						Log.d("RUY::worldRadio#37-1.2.10", "693b0d36-69292574-25ca7e6d-187ccaf7.RadioChannelDownReporter -> responseCode=" + connection.getResponseCode());
					} finally {
						// Runs even if writing or reading fails, so the connection is always
						// released.
						connection.disconnect();
					}
				}
			} catch (Throwable error) {
				Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
			} finally {
				if (!Thread.currentThread().isInterrupted()) finishCommand(intent);
			}
		}
	}
	
	/**
	 * One country entry for CHANNELS; the constructor is private, so the static table holds the
	 * only instances.
	 */
	public static final class Channel implements Serializable {
		
		public final int nameResId;
		public final String countryCode;
		public final int flagResId;
		/**
		 * extra and position are mutable and take no part in equals or hashCode.
		 */
		public String extra;
		public int position;
		
		/**
		 * Two channels are equal when their country codes are equal, whatever their names, flags,
		 * extra or position.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Channel && Objects.equals(countryCode, ((Channel) o).countryCode);
		}
		
		@Override
		public int hashCode() {
			return countryCode.hashCode();
		}
		
		private Channel(final int nameResId, final String countryCode, final int flagResId) {
			this.nameResId = nameResId;
			// The code is upper-cased with the default locale so equals and hashCode see one form;
			// lookups by callers go through findChannelByCode, which ignores case.
			this.countryCode = countryCode.toUpperCase(Locale.getDefault());
			this.flagResId = flagResId;
		}
		
	}
	
	/**
	 * Builds the intents that onStartCommand understands; the action strings and extra keys must
	 * match between this builder and the Runnables.
	 */
	public static class RadioIntent extends ServiceIntentBuilder {
		
		/**
		 * onStartCommand compares the intent action with these exact strings.
		 */
		public static final String ACTION_REPORT_RADIO_CHANNEL_DOWN
				= "dceacfc3-cef861f5-3e057678-ecd746a9.RadioWebService.REPORT_RADIO_CHANNEL_DOWN";
		public static final String ACTION_INCREMENT_STREAM_PLAY
				= "dceacfc3-cef861f5-3e057678-ecd746a9.RadioWebService.INCREMENT_STREAM_PLAY";
		
		/**
		 * Private to the builder, but the nested Runnables read them; setChannelId and setStreamId
		 * write them.
		 */
		private static final String KEY_CHANNEL_ID = "dceacfc3-cef861f5-3e057678-ecd746a9.RadioWebService.CHANNEL_ID";
		private static final String KEY_STREAM_ID = "dceacfc3-cef861f5-3e057678-ecd746a9.RadioWebService.STREAM_ID";
		
		/**
		 * Authority and one path segment only, no scheme; the factory methods extend it so each
		 * intent carries data unique to its action and ids.
		 */
		private static final Uri BASE_URI = new Uri.Builder().authority("com.radio.online.fm.am.internet")
				.appendPath("dceacfc3-cef861f5-3e057678-ecd746a9.RadioWebService").build();
		
		private RadioIntent(Context c, String action, Uri data) {
			super(c, RadioWebService.class, action, data);
		}
		
		/**
		 * For channel 42 the data becomes the base path plus the action and "42", so play intents
		 * for different channels differ in data as well as in extras.
		 */
		public static RadioIntent createPlayIntent(Context c, long channelId) {
			final RadioIntent serviceIntent = new RadioIntent(c, RadioIntent.ACTION_INCREMENT_STREAM_PLAY,
					BASE_URI.buildUpon()
							.appendPath(RadioIntent.ACTION_INCREMENT_STREAM_PLAY)
							.appendPath(Long.toString(channelId))
							.build());
			serviceIntent.setChannelId(channelId);
			return serviceIntent;
		}
		
		/**
		 * Adds both ids to the data path in order, channel then stream, and puts both in extras,
		 * which are what RadioChannelDownReporter reads.
		 */
		public static RadioIntent createReportIntent(Context c, long channelId, long streamId) {
			final RadioIntent serviceIntent = new RadioIntent(c, RadioIntent.ACTION_REPORT_RADIO_CHANNEL_DOWN,
					BASE_URI.buildUpon()
							.appendPath(RadioIntent.ACTION_REPORT_RADIO_CHANNEL_DOWN)
							.appendPath(Long.toString(channelId))
							.appendPath(Long.toString(streamId))
							.build());
			serviceIntent.setChannelId(channelId);
			serviceIntent.setStreamId(streamId);
			
			return serviceIntent;
		}
		
		/**
		 * Returns this cast to whatever RadioIntent type the caller asks for, so calls can be
		 * chained; the cast is unchecked.
		 */
		public <T extends RadioIntent> T setChannelId(long channelId) {
			getIntent().putExtra(KEY_CHANNEL_ID, channelId);
			return (T) this;
		}
		
		public <T extends RadioIntent> T setStreamId(long streamId) {
			getIntent().putExtra(KEY_STREAM_ID, streamId);
			return (T) this;
		}
		
	}
	
	/**
	 * Describes one reporting endpoint: where to connect, how to authenticate, which paths and
	 * parameter names to use, and whether RadioApiClient handles it.
	 */
	public interface RadioServer {
		
		String getScheme();
		
		String getHost();
		
		int getPort();
		
		char[] getPasswordChars();
		
		String getUsername();
		
		/**
		 * Implementations may return null; AbstractServer does, and only Api3Server loads a real
		 * key store.
		 */
		KeyStore loadKeyStore(final Context context) throws IOException;
		
		String getDateFormat();
		
		/**
		 * Rows of {name, value}; null means no extra headers, as applyHeaders expects.
		 */
		String[][] getHeaders();
		
		String getRegionsPath();
		
		String getRadiosPath();
		
		String getReportPath();
		
		String getRegionParam();
		
		String getCountryParam();
		
		String getRadioIdParam();
		
		String getStreamIdParam();
		
		/**
		 * Selects the path in both Runnables: true uses RadioApiClient, false uses the direct POST
		 * in RadioChannelDownReporter or only logs in StreamPlayIncrementer.
		 */
		boolean isSupported();
		
	}
	
	/**
	 * Server id 6 and the only implementation here whose isSupported returns true, so it is the
	 * one sent to RadioApiClient.
	 */
	public static final class Api3Server extends AbstractServer {
		
		private Api3Server() {
		}
		
		@Override
		public String getScheme() {
			return "https";
		}
		
		@Override
		public String getHost() {
			// The setting "radio.server.host" points the app at another host (a replacement server on this machine)
			return System.getProperty("radio.server.host", "203.0.113.10");
		}
		
		@Override
		public int getPort() {
			return 9192;
		}
		
		@Override
		public char[] getPasswordChars() {
			return "API3_PASSWORD_PLACEHOLDER".toCharArray();
		}
		
		@Override
		public String getUsername() {
			return "api3";
		}
		
		@Override
		public KeyStore loadKeyStore(Context context) throws IOException {
			// Loads a PKCS12 store from a raw resource; try-with-resources closes the stream, and
			// any failure, including a bad format, comes back as an IOException.
			try (InputStream ksStream = new BufferedInputStream(context.getResources().openRawResource(R.raw.ks__api3))) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(ksStream,
						"KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray()
				);
				return keyStore;
			} catch (Throwable error) {
				throw new IOException(error);
			}
		}
		
		@Override
		public boolean isSupported() {
			return true;
		}
		
	}
	
	/**
	 * Server id 5: HTTPS on port 9191 with the AbstractServer paths and parameter names; not
	 * supported, so reports use the direct POST.
	 */
	public static final class Api2Server extends AbstractServer {
		
		private Api2Server() {
		}
		
		@Override
		public String getScheme() {
			return "https";
		}
		
		@Override
		public String getHost() {
			return "service-b.example";
		}
		
		@Override
		public int getPort() {
			return 9191;
		}
		
		@Override
		public char[] getPasswordChars() {
			return "API2_PASSWORD_PLACEHOLDER".toCharArray();
		}
		
		@Override
		public String getUsername() {
			return "api2";
		}
		
	}
	
	/**
	 * Server id 4: shares scheme, port and credentials with BaseHttpsServer and overrides only the
	 * host.
	 */
	public static final class SecondaryHttpsServer extends BaseHttpsServer {
		
		private SecondaryHttpsServer() {
		}
		
		@Override
		public String getHost() {
			return "server2.service-a.example";
		}
		
	}
	
	/**
	 * Server id 2: the same as SecondaryHttpsServer except for the host.
	 */
	public static final class PrimaryHttpsServer extends BaseHttpsServer {
		
		private PrimaryHttpsServer() {
		}
		
		@Override
		public String getHost() {
			return "service-a.example";
		}
		
	}
	
	/**
	 * Server id 3: sets host and credentials only and inherits scheme "https" and port 443 from
	 * AbstractServer.
	 */
	public static final class PlainHttpServer extends AbstractServer {
		
		private PlainHttpServer() {
		}
		
		@Override
		public String getHost() {
			return "new.service-b.example";
		}
		
		@Override
		public char[] getPasswordChars() {
			return "PLAIN_HTTP_PASSWORD_PLACEHOLDER".toCharArray();
		}
		
		@Override
		public String getUsername() {
			return "apiuser@mail.example";
		}
		
	}
	
	/**
	 * Server id 0: HTTPS on port 443 with its own host and credentials.
	 */
	public static final class HttpsServer extends AbstractServer {
		
		private HttpsServer() {
		}
		
		@Override
		public String getScheme() {
			return "https";
		}
		
		@Override
		public String getHost() {
			return "service-b.example";
		}
		
		@Override
		public int getPort() {
			return 443;
		}
		
		@Override
		public char[] getPasswordChars() {
			return "SERVICE_A_PASSWORD_PLACEHOLDER".toCharArray();
		}
		
		@Override
		public String getUsername() {
			return "apiuser@service-a.example";
		}
		
	}
	
	/**
	 * Server id 1: the only server that sends an extra header.
	 */
	public static final class VersionedApiServer extends AbstractServer {
		
		private VersionedApiServer() {
		}
		
		@Override
		public String getHost() {
			return "service-c.example";
		}
		
		@Override
		public String[][] getHeaders() {
			// A new array on each call, so applyHeaders always reads a fresh single Accept row.
			return new String[][]{{"Accept", "application/x.radios.v2+json"}};
		}
		
		@Override
		public char[] getPasswordChars() {
			return "SERVICE_C_PASSWORD_PLACEHOLDER".toCharArray();
		}
		
		@Override
		public String getUsername() {
			return "apiuser@service-c.example";
		}
		
	}
	
	/**
	 * Scheme, port and credentials shared by servers 2 and 4, which only set the host.
	 */
	private static abstract class BaseHttpsServer extends AbstractServer {
		
		protected BaseHttpsServer() {
		}
		
		@Override
		public String getScheme() {
			return "https";
		}
		
		@Override
		public int getPort() {
			return 443;
		}
		
		@Override
		public char[] getPasswordChars() {
			return "SERVICE_A_PASSWORD_PLACEHOLDER".toCharArray();
		}
		
		@Override
		public String getUsername() {
			return "apiuser@service-a.example";
		}
		
	}
	
	/**
	 * Defaults for every server: HTTPS on port 443, the shared paths and parameter names, no
	 * headers, no key store, and not supported.
	 */
	private static abstract class AbstractServer implements RadioServer {
		
		protected AbstractServer() {
		}
		
		@Override
		public String toString() {
			// Used in resolve's log line; host and port come from the subclass overrides.
			return getHost() + ":" + getPort();
		}
		
		@Override
		public String getScheme() {
			return "https";
		}
		
		@Override
		public int getPort() {
			return 443;
		}
		
		@Override
		public String getDateFormat() {
			// Fixed pattern exposed through getDateFormat; no subclass overrides it.
			return "yyyy-MM-dd HH:mm:ss";
		}
		
		@Override
		public KeyStore loadKeyStore(Context context) throws IOException {
			return null;
		}
		
		@Override
		public String[][] getHeaders() {
			return null;
		}
		
		@Override
		public String getRegionsPath() {
			return "/api/regions";
		}
		
		@Override
		public String getRadiosPath() {
			return "/api/radios";
		}
		
		@Override
		public String getReportPath() {
			return "/api/pdr";
		}
		
		@Override
		public String getRegionParam() {
			return "region";
		}
		
		@Override
		public String getCountryParam() {
			return "cc";
		}
		
		@Override
		public String getRadioIdParam() {
			return "radio_id";
		}
		
		@Override
		public String getStreamIdParam() {
			return "stream_id";
		}
		
		@Override
		public boolean isSupported() {
			// Subclasses stay on the direct POST path unless they override this, as Api3Server
			// does.
			return false;
		}
		
	}
	
}
