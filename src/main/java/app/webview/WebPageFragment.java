/*
 * A web view fragment that keeps JavaScript enabled in its WebView. It adds an ads fragment to the
 * host's ads container on first creation. The overrides named b and c call their superclass
 * versions. c sets a progress-bar flag before delegating.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentTransaction;

import com.radio.online.fm.am.internet.R;

import app.fragments.AdsFragment;

import d.fad7.web.WebViewFragment;

@SuppressWarnings("unused")
public final class WebPageFragment extends WebViewFragment
{
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		final WebView webView = getWebView();
		// The anonymous WebClient answers false for every URL.
		webView.setWebViewClient(new WebClient()
		{
			@Override
			protected boolean shouldOverrideUrlLoading(final String url)
			{
				return false;
			}
		});

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// JavaScript runs, but it cannot open new windows on its own without a user gesture.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
	}

	@Override
	public void b(final Bundle savedInstanceState)
	{
		super.b(savedInstanceState);
		// Add the ads fragment only on first creation and only if the activity has a container for it
		if(savedInstanceState == null && J().findViewById(R.id.fragment__ads) != null)
		{
			final AdsFragment fragment = new AdsFragment();
			final FragmentTransaction fragmentTransaction = o().b();
			fragmentTransaction.b(R.id.fragment__ads, fragment);
			fragmentTransaction.a();
		}
	}

	@Override
	public void c(final Bundle savedInstanceState)
	{
		// The flag is set before the superclass call, so it is already in place when super.c runs.
		n().putBoolean("WebViewFragment.KEEP_PROGRESS_BAR_AS_IS", true);
		super.c(savedInstanceState);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment__web;
	}
}
