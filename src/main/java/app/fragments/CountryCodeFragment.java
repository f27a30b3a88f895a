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
 * Starts a country-code lookup once and calls s0() when the lookup finishes.
 */
public final class CountryCodeFragment extends BaseRadioFragment {
	private CountryCodeTask countryCodeTask;

	private View rootView;

	@Override
	public void W() {
		// A cancelled AsyncTask never reaches onPostExecute, so s0() cannot run after this point.
		if (countryCodeTask != null) countryCodeTask.cancel(true);
		super.W();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (v0() && !canInflateContent(inflater)) return null;
		return rootView = inflater.inflate(R.layout.fragment__country_code_getter, container, false);
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		// The null check keeps a second call to b() on the same instance from starting another
		// lookup.
		if (countryCodeTask == null) {
			countryCodeTask = new CountryCodeTask(p()) {
				@Override
				protected void onPostExecute(RadioWebService.Channel channel) {
					super.onPostExecute(channel);
					s0();
				}
			};
			// THREAD_POOL_EXECUTOR runs the lookup in parallel instead of queuing it behind other
			// tasks on the default serial executor.
			countryCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		k(R.string.text__loading);
		m(false);
	}
}
