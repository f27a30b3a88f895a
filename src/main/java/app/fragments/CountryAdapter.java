/*
 * Backs a RecyclerView list of countries, each a RadioWebService.Channel, with a flag, a localized
 * name, a station count and a single-choice radio button. The constructor writes each channel's
 * display name into extra, which the sort, the text filter and binding all read. filterCountries()
 * narrows what getVisibleCountries() returns. A tap on a row or its button goes through
 * selectCountry(), which stores the choice, redraws, refreshes the options menu, calls the
 * onCountrySelected() hook and can scroll to the chosen row.
 */
package app.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.services.RadioWebService;
import app.utils.SearchMode;

import com.radio.online.fm.am.internet.R;

import app.util.ResourceUtils;
import app.util.ViewUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("Convert2Diamond")
public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final Context context;

	private final Fragment fragment;

	private final List<RadioWebService.Channel> countries;

	private final List<RadioWebService.Channel> filteredCountries;

	/**
	 * A colour with alpha 0 means no custom tint, and bindCountry() then leaves the row's own text
	 * and button colours alone.
	 */
	private final int foregroundColor;

	/**
	 * The single chosen country is null until selectCountry() first runs, and binding compares it
	 * with equals().
	 */
	private RadioWebService.Channel selectedCountry;

	public CountryAdapter(final Fragment fragment, final @Nullable List<RadioWebService.Channel> countries,
										 final @Nullable Integer foreground, final SearchMode searchMode) {
		this.context = fragment.requireContext();
		this.fragment = fragment;
		// With no list given, a copy of RadioWebService.CHANNELS is used, so the sort below never
		// reorders the shared list. The copy is shallow, so the display-name writes (Channel.extra) below still
		// reach the shared Channel objects.
		this.countries = countries != null ? countries : new ArrayList<RadioWebService.Channel>(RadioWebService.CHANNELS);
		this.filteredCountries = new ArrayList<RadioWebService.Channel>(this.countries.size());
		this.foregroundColor = foreground != null
													 ? foreground.intValue()
													 : ResourceUtils.getColor(fragment.requireContext(), R.color.adapter__countries__foreground);
		// The display name (extra) must be filled before the sort and before filterCountries, which both read
		// it; filtering assumes it is non-null.
		for (RadioWebService.Channel channel : this.countries)
			channel.extra = fragment.requireContext().getString(channel.nameResId);

		// Only the self-made copy is sorted, so a list passed in keeps the caller's order. Names
		// compare with the default-locale Collator, and a channel with a null name sorts ahead of
		// named ones.
		if (null == countries) Collections.sort(this.countries, new Comparator<RadioWebService.Channel>() {
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(RadioWebService.Channel l, RadioWebService.Channel r) {
				if (l.extra == null && r.extra == null) return 0;
				if (l.extra == null) return -1;
				if (r.extra == null) return 1;
				return collator.compare(l.extra, r.extra);
			}
		});
	}

	/**
	 * An empty filter result stands for no filter, so the full list is shown; filterCountries()
	 * leaves it empty on a null or blank query.
	 */
	private List<RadioWebService.Channel> getVisibleCountries() {
		return filteredCountries.isEmpty() ? countries : filteredCountries;
	}

	@Override
	public long getItemId(int position) {
		return getVisibleCountries().get(position).hashCode();
	}

	@Override
	public int getItemCount() {
		return getVisibleCountries().size();
	}

	private void bindCountry(final CountryViewHolder holder, final int position) {
		final RadioWebService.Channel country = getVisibleCountries().get(position);
		// Example: 0x00FF0000 has alpha 0, so nothing is tinted; 0xFFFF0000 has alpha 255, so the
		// name and the button take that red.
		final boolean customColor = (Color.alpha(foregroundColor) > 0);
		holder.flagImage.setImageResource(country.flagResId);

		if (customColor) holder.nameText.setTextColor(foregroundColor);
		holder.nameText.setText(country.extra);
		// The channel's position field is shown as the station count, and a value of 0 or below
		// leaves the count text empty.
		final int count = country.position;
		if (count > 0) holder.stationCountText.setText(Integer.toString(count));
		else holder.stationCountText.setText(null);

		if (customColor && holder.checkBox instanceof AppCompatRadioButton) {
			// The unchecked and checked states both map to the same colour, so the button keeps
			// one tint either way.
			final ColorStateList color =
					new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}},
														 new int[]{foregroundColor, foregroundColor});
			((AppCompatRadioButton) holder.checkBox).setSupportButtonTintList(color);
		}
		// A recycled holder still carries the listener of the row it showed before. Clearing it
		// first stops setChecked() from firing that listener, which would click the earlier row.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(country.equals(selectedCountry));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holder.itemView.performClick();
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (country.equals(selectedCountry)) return;
				selectCountry(country, null);
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CountryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment__country_selector__list_item__country, parent, false));
	}

	/**
	 * Rebuilds the match list from scratch on each call, and the finally block redraws even on the
	 * early returns. Example: "  FR " is trimmed and lower-cased to "fr", and every country whose
	 * lower-cased name contains "fr" is kept.
	 */
	public synchronized void filterCountries(final @Nullable String queryText) {
		try {
			filteredCountries.clear();
			if (null == queryText) return;
			final Locale local = Locale.getDefault();
			final String filter = queryText.trim().toLowerCase(local);
			if (filter.isEmpty()) return;
			for (RadioWebService.Channel country : countries) {
				// Relies on extra having been set for every channel in the constructor.
				if (!country.extra.toLowerCase(local).contains(filter)) continue;
				filteredCountries.add(country);
			}
		} finally {
			notifyDataSetChanged();
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof CountryViewHolder) bindCountry((CountryViewHolder) holder, position);
	}

	public synchronized void selectCountry(final RadioWebService.Channel country, final @Nullable RecyclerView recyclerView) {
		// Null or the already chosen country returns at once, so the hook and the menu refresh run
		// once per real change.
		if (null == country || country.equals(selectedCountry)) return;
		selectedCountry = country;
		notifyDataSetChanged();
		fragment.requireActivity().supportInvalidateOptionsMenu();

		onCountrySelected(country);

		if (recyclerView != null) {
			final int size = getVisibleCountries().size();
			// The index is searched in the visible list, so while a filter is active a country
			// outside it is not scrolled to.
			for (int index = 0; index < size; index++) {
				if (!getVisibleCountries().get(index).equals(country)) continue;
				Log.i("RUY::worldRadio#37-1.2.10",
							"173f9b47-edc24e8f-40879049-fd294d9a.CountryAdapter -> selecting #" + index);
				final int indexToScroll = index;
				// The scroll is posted to run later on the view's thread rather than inside this
				// call.
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						recyclerView.scrollToPosition(indexToScroll);
					}
				});
				break;
			}
		}
	}

	protected void onCountrySelected(RadioWebService.Channel channel) {
	}

	public final class CountryViewHolder
			extends RecyclerView.ViewHolder {
		public final ImageView flagImage;

		public final TextView nameText;

		public final TextView stationCountText;

		public final CompoundButton checkBox;

		public CountryViewHolder(final View view) {
			super(view);

			this.flagImage = ViewUtils.findView(view, R.id.image__flag);
			this.nameText = ViewUtils.findView(view, R.id.text__name);
			this.stationCountText = ViewUtils.findView(view, R.id.text__station_count);
			this.checkBox = ViewUtils.findView(view, R.id.radio_button__checked);
		}
	}
}
