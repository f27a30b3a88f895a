/*
 * Detects the device's country once, stores it as the web service country code and then starts an
 * update of all regions. detectCountry runs on the background thread and returns null when a code
 * is already stored. Otherwise it tries the telephony network country ISO, then falls back to an
 * HTTPS country-code request. The resulting code is matched to a Channel, falling back to the
 * first entry of RadioWebService.CHANNELS. onPostExecute runs on the main thread and saves the
 * code and starts the updater only when a channel came back.
 */
package app.country;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.services.RadioWebService.Channel;
import app.utils.AppSettings;

import app.network2.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class CountryCodeTask extends AsyncTask<Void, Void, Channel>
{
	private final Context appContext;

	public CountryCodeTask(final Context context)
	{
		// The application context outlives any activity, so holding it while the task runs in the
		// background keeps no short-lived context alive.
		appContext = context.getApplicationContext();
	}

	@Override
	protected Channel doInBackground(final Void... params)
	{
		return detectCountry(appContext);
	}

	@Override
	protected void onPostExecute(final Channel channelCandidate)
	{
		super.onPostExecute(channelCandidate);
		if(channelCandidate != null)
		{
			Log.i("APP::worldRadio#37-1.2.10", "3318347b-d804ec17-80fa9ffd-141a2205.CountryCodeGetter: country code: " + channelCandidate.countryCode);
			AppSettings.setWebServiceCountryCode(appContext, channelCandidate.countryCode);
			RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(appContext).start();
		}
	}

	public static Channel detectCountry(final Context context)
	{
		// A null result makes onPostExecute do nothing, so an already stored code is never
		// overwritten.
		if(!TextUtils.isEmpty(AppSettings.getWebServiceCountryCode(context))) return null;// Country code already set

		String countryCode = null;
		try
		{
			countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
			Log.i("APP::worldRadio#37-1.2.10", "3318347b-d804ec17-80fa9ffd-141a2205.CountryCodeGetter: TelephonyManager#getNetworkCountryIso() >> " + countryCode);
		}
		catch(final Throwable th)
		{
			Log.e("APP::worldRadio#37-1.2.10", th.getMessage(), th);
		}

		if(TextUtils.isEmpty(countryCode))
		{
			// Without a network nothing is stored, so a later call still gets past the stored-code
			// check and can try again.
			if(!NetworkUtils.isNetworkAvailable(context)) return null;
			try
			{
				final HttpURLConnection conn = NetworkUtils.openConnection("https://" + System.getProperty("radio.server.host", "country-code.example") + "/apis/1/country-code");
				conn.connect();
				try
				{
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						final InputStream is = conn.getInputStream();
						final int bufferSize = 10;
						final byte[] buffer = new byte[bufferSize];
						final StringBuilder builder = new StringBuilder();
						int bytesRead;
						// The read happens before the length check, so a chunk read once 10
						// characters are gathered is dropped; for example reads of 4, 4 and 4
						// bytes give 12 characters, and the next read ends the loop.
						while((bytesRead = is.read(buffer)) >= 0 && builder.length() < bufferSize)
						{
							if(bytesRead > 0) builder.append(new String(buffer, 0, bytesRead));
						}
						// Trimming drops surrounding whitespace such as a trailing newline before
						// the code is matched.
						countryCode = builder.toString().trim();
					}
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch(final Throwable th)
			{
				Log.e("APP::worldRadio#37-1.2.10", th.getMessage(), th);
			}
		}

		final Channel channelCandidate = RadioWebService.findChannelByCode(countryCode);
		// An unknown or missing code still yields a channel, so a country code is stored even when
		// detection failed.
		return channelCandidate != null ? channelCandidate : RadioWebService.CHANNELS.get(0);
	}
}
