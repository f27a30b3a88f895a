package app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.country.CountryCodeTask;
import app.services.RadioWebService;

import com.radio.online.fm.am.internet.R;

/**
 * Starts a country-code lookup once and calls dismiss() when the lookup finishes.
 */
public final class CountryCodeFragment extends BaseRadioFragment {
	private CountryCodeTask countryCodeTask;

	private View rootView;

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask never reaches onPostExecute, so dismiss() cannot run after this point.
		if (countryCodeTask != null) countryCodeTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getShowsDialog() && !canInflateContent(inflater)) return null;
		return rootView = inflater.inflate(R.layout.fragment__country_code_getter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The null check keeps a second call to onActivityCreated() on the same instance from starting another
		// lookup.
		if (countryCodeTask == null) {
			countryCodeTask = new CountryCodeTask(requireContext()) {
				@Override
				protected void onPostExecute(RadioWebService.Channel channel) {
					super.onPostExecute(channel);
					dismiss();
				}
			};
			// THREAD_POOL_EXECUTOR runs the lookup in parallel instead of queuing it behind other
			// tasks on the default serial executor.
			countryCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.text__loading);
		setCancelable(false);
	}
}
