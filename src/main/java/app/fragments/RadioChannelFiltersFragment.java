/*
 * Shows a tab strip and reports each newly selected tab through an internal broadcast.
 * onCreateView() finds the TabLayout, and onViewCreated() attaches the listener. The listener
 * sends the tab's position to the action named in the TAB_CHANGE_RECEIVER argument.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.radio.online.fm.am.internet.R;

import broadcast.internal.BroadcastHelper;
import app.util.ViewUtils;

public final class RadioChannelFiltersFragment
		extends BaseRadioFragment {
	private TabLayout tabLayout;
	private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// Read on each selection. A missing or empty receiver sends nothing, and reselecting
			// the current tab sends nothing either.
			final String receiver = getArguments()
					.getString("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_CHANGE_RECEIVER");
			if (TextUtils.isEmpty(receiver)) return;
			BroadcastHelper.sendInternalBroadcast(requireContext(), new Intent(receiver)
					.putExtra("2d5a6665-14e80ef9-e0424855-6b4105e7.RadioChannelFiltersFragment.TAB_INDEX", tab.getPosition()));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no view returned, the framework does not call onViewCreated(), so tabLayout is
		// never used while null.
		if (getShowsDialog() && !canInflateContent(inflater)) return null;
		final View v = inflater.inflate(R.layout.fragment__radio_channel_filters, container, false);
		tabLayout = ViewUtils.findView(v, R.id.tab_layout);
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// The listener is attached only after inflation, since tabLayout is set in the inflating
		// onCreateView().
		tabLayout.addOnTabSelectedListener(tabSelectedListener);
	}
}
