/*
 * Shows the subscription screen, sets optional asset fonts on its title texts, and wires a buy
 * button and a return button that dismisses the screen. Failures in the buy handler are logged and
 * shown as a toast. Activity results are mapped to PurchaseResult by request code, and every
 * result leads to the same empty branch.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.utils.TypefaceCache;

import com.radio.online.fm.am.internet.R;

import app.util.ViewUtils;

import d.wls.ToastsService;

public final class SubscriptionFragment extends BaseRadioFragment
{
	/**
	 * A constant's request code is its ordinal, so PURCHASE_PRO_VERSION is 0 and NONE is 1. Any
	 * code matching no constant, such as 5, maps to NONE.
	 */
	enum PurchaseResult
	{
		PURCHASE_PRO_VERSION,
		NONE;

		private static PurchaseResult fromRequestCode(final int requestCode)
		{
			for(final PurchaseResult purchaseResult: values()) {
				if(purchaseResult.requestCode()==requestCode) {
					return purchaseResult;
				}
			}
			return NONE;
		}

		private int requestCode()
		{
			return ordinal();
		}
	}

	private final View.OnClickListener clickListener=view->{
		switch(view.getId()) {
			case R.id.cmd__buy: {
				final Context context=requireContext();
				try {
					synchronized(this) {
						// FIXME
						throw new RuntimeException("Not yet implemented");
					}
				}catch(Throwable e) {
					Log.e("DEV::worldRadio#37-1.2.10", e.getMessage(), e);
					ToastsService.showShort(context, R.string.msg__unknown_error_try_again);
				}
			} break;
			case R.id.cmd__return: {
				dismiss();
			} break;
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment__subscription, container, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		final Context context=requireContext();
		{
			// The font asset is named in a string resource. An empty string keeps the layout's
			// font, and a null typeface from the cache leaves the text unchanged.
			final String assetFont=getString(R.string.fragment__subscription__logo__title__asset_font);
			if(!TextUtils.isEmpty(assetFont)) {
				final Typeface typeface=TypefaceCache.loadTypeface(context, assetFont);
				if(typeface!=null) {
					final TextView textView=ViewUtils.findView(view, R.id.text__logo__title);
					textView.setTypeface(typeface);
				}
			}
		}
		{
			// A second font resource is shared by both icon titles and is applied only when it
			// loads.
			final String assetFont=getString(R.string.fragment__subscription__icon__title__asset_font);
			if(!TextUtils.isEmpty(assetFont)) {
				final Typeface typeface=TypefaceCache.loadTypeface(context, assetFont);
				if(typeface!=null) {
					for(final TextView textView: new TextView[]{
						ViewUtils.findView(view, R.id.text__icon__timer__title),
						ViewUtils.findView(view, R.id.text__icon__no_ads__title),
					}) {
						textView.setTypeface(typeface);
					}
				}
			}
		}
		// Both buttons share one listener, which dispatches on the view id.
		for(final int button: new int[]{
			R.id.cmd__buy,
			R.id.cmd__return,
		}) {
			view.findViewById(button).setOnClickListener(clickListener);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("DEV::worldRadio#37-1.2.10", "6250e51b-c444b4cf-a04057f1-d32c9b4f.SubscriptionFragment::onActivityResult() -> requestCode="+requestCode+" resultCode="+resultCode);
		// requireContext throws IllegalStateException if the fragment is no longer attached.
		requireContext();
		// Both named results, including unknown codes mapped to NONE, end in the same branch.
		switch(PurchaseResult.fromRequestCode(requestCode)) {
			case PURCHASE_PRO_VERSION:
			case NONE:
			default: {
				// nothing to do
			} break;
		}
	}
}
