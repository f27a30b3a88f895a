/*
 * Shows a fixed three-row list built from the SplashPage constants in declaration order. Each row
 * has an icon and an optional title, and every row but the last has a down arrow. Reordering the
 * constants reorders the screen.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import app.util.ViewUtils;

import d.fad7.fragments.BaseFragment;

public final class SplashFragment extends BaseFragment
{
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A titleRes of 0 means the row has no title. RADIO uses it, and the adapter clears the text
	 * instead of loading a resource.
	 */
	private enum SplashPage
	{
		RADIO(0, R.drawable.fragment__splash__image__radio),
		EQUALIZER(R.string.text__equalizer, R.drawable.fragment__splash__image__equalizer),
		SCHEDULES(R.string.text__loading_please_wait_a_moment, R.drawable.fragment__splash__image__schedules);

		private int titleRes;
		private int imageRes;

		SplashPage(final int titleRes, final int imageRes)
		{
			this.titleRes=titleRes;
			this.imageRes=imageRes;
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setAdapter(new SplashAdapter(requireContext()));
	}

	private final class SplashAdapter extends RecyclerView.Adapter<SplashViewHolder>
	{
		private final SplashPage[] items;

		public SplashAdapter(final Context context)
		{
			// values() returns the constants in declaration order, so RADIO, EQUALIZER and
			// SCHEDULES become rows 0, 1 and 2.
			items=SplashPage.values();
			setHasStableIds(true);
		}

		@Override
		public void onBindViewHolder(@NonNull final SplashViewHolder holder, final int position)
		{
			final SplashPage item=items[position];
			// 0 is not a valid resource id, so the text is cleared rather than passed to
			// setText(int).
			if(item.titleRes>0) {
				holder.titleView.setText(item.titleRes);
			}else {
				holder.titleView.setText(null);
			}
			holder.iconView.setImageResource(item.imageRes);
			// With three rows, positions 0 and 1 show the arrow and position 2 hides it.
			if(position+1<items.length) {
				holder.arrowView.setVisibility(View.VISIBLE);
			}else {
				holder.arrowView.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount()
		{
			return items.length;
		}

		@NonNull
		@Override
		public SplashFragment.SplashViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
		{
			final LayoutInflater inflater=LayoutInflater.from(parent.getContext());
			final View view=inflater.inflate(R.layout.adapter__of_items__list_item__item, parent, false);
			return new SplashViewHolder(view);
		}

		@Override
		public long getItemId(final int position)
		{
			// The list never changes, so the position works as a stable id.
			return position;
		}
	}

	protected static final class SplashViewHolder extends RecyclerView.ViewHolder
	{
		private final ImageView iconView;
		private final ImageView arrowView;
		private final TextView titleView;
		private final TextView subtitleView;

		public SplashViewHolder(final View itemView)
		{
			super(itemView);
			this.iconView=ViewUtils.findView(itemView, R.id.image__icon);
			arrowView=ViewUtils.findView(itemView, R.id.image__down);
			titleView=ViewUtils.findView(itemView, R.id.text__title);
			subtitleView=ViewUtils.findView(itemView, R.id.text__subtitle);
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment__splash;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
