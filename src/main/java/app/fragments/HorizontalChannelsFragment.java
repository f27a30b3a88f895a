/*
 * Shows up to ten radio channels in a horizontal list, either the most listened or the most
 * recently played, read from the channels content provider. onCreate() picks the query from the
 * data_type argument and runs it on a CursorViewModel, whose LiveData hands each cursor to the
 * adapter. onViewCreated() sets the title and creates that adapter. Each row shows a logo and,
 * unless compact mode is set, the display name. A tap sends an internal broadcast to play the
 * channel, and a long press opens a popup menu for the row.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.radio.online.fm.am.internet.R;

import broadcast.internal.BroadcastHelper;
import app.data.CursorViewModel;
import app.util.ViewUtils;

import d.fad7.fragments.BaseFragment;
import d.sp.ProviderUris;
import app.sp.util.TextJoiner;

public final class HorizontalChannelsFragment extends BaseFragment {
	private ChannelsAdapter channelsAdapter;
	private ChannelsViewModel viewModel;

	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoped to this fragment; the query below is issued on its cursorLiveData on every
		// onCreate().
		viewModel = ViewModelProviders.of(this).get(ChannelsViewModel.class);
		// A non-zero data_type selects most-listened and zero, the default, selects recently
		// played. onViewCreated() reads the same argument to pick the title, so the two must stay in step.
		final byte dataType = getArguments().getByte("70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment.data_type", (byte) 0);
		// The joined parts select rows whose listened_times is above 0 and order them by that
		// count descending, then by display name ignoring case. The trailing LIMIT 10 inside the
		// order string caps the result at ten rows. The else branch does the same with
		// last_played.
		if (0 != dataType) viewModel.cursorLiveData.query(ProviderUris.getContentUri(requireContext(), RadioChannelsProvider.class,
																																 RadioChannelsProvider.RadioChannels.class), null,
																									TextJoiner.joinWithSpaces(new Object[]{"listened_times", '>', 0L}), null,
																									TextJoiner.joinWithSpaces(new Object[]{"listened_times", "DESC,display_name", "COLLATE",
																																		 "NOCASE", "LIMIT", 10}));
		else
			viewModel.cursorLiveData.query(ProviderUris.getContentUri(requireContext(), RadioChannelsProvider.class,
																																 RadioChannelsProvider.RadioChannels.class), null,
																 TextJoiner.joinWithSpaces(new Object[]{"last_played", '>', 0L}), null,
																 TextJoiner.joinWithSpaces(new Object[]{"last_played", "DESC,display_name", "COLLATE", "NOCASE",
																										"LIMIT", 10}));
		// The adapter is only created in onViewCreated(), so a cursor delivered while channelsAdapter is still
		// null is not applied.
		viewModel.cursorLiveData.observe(this, cursor -> {
			// Read once into a local so the null check and the call use the same adapter.
			final ChannelsAdapter adapter = channelsAdapter;
			if (adapter != null) adapter.changeCursor(cursor);
		});
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		final Bundle args = getArguments();
		final TextView title = ViewUtils.findView(v, R.id.text__title);
		// compact_mode hides the title here and is also passed to the adapter below, where it
		// hides each row's name.
		if (getArguments().getBoolean("70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment.compact_mode", false)) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			if (0 != getArguments().getByte("70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment.data_type", (byte) 0)) {
				title.setText(R.string.text__most_listened);
			} else {
				title.setText(R.string.recent);
			}
		}
		// The row layout comes from the list_item_res_layout argument and falls back to the
		// default radio channel item.
		channelsAdapter = new ChannelsAdapter(requireContext(),
																					args.getBoolean("70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment.compact_mode", false),
																					args.getInt("70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment.list_item_res_layout",
																									 R.layout.fragment__horizontal_channels__list_item__radio_channel
																					));
		setAdapter(channelsAdapter);
		setEmptyText(R.string.text__no_channels);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment__horizontal_channels;
	}

	private final class ChannelsAdapter
			extends BaseFragment.BaseCursorAdapter<RecyclerView.ViewHolder> {
		/**
		 * Supplies the popup menu resource and handles its items for a row's _id; the same
		 * RecentPlayedMenu serves both data types.
		 */
		private final RadioChannelsAdapter.MenuCallback channelMenu;
		/**
		 * True to show only the logo image, false to show the logo and the channel display name
		 */
		private final boolean compactMode;
		private final int itemLayoutRes;
		/**
		 * Column indexes cached by changeCursor(); Cursor.getColumnIndex() gives -1 for a missing
		 * column.
		 */
		private int idColumn;

		private int channelIdColumn;

		private int displayNameColumn;

		private int logoUriColumn;

		public ChannelsAdapter(Context context, boolean compactMode, int itemLayoutRes) {
			super(context);
			this.compactMode = compactMode;
			this.itemLayoutRes = itemLayoutRes;
			this.channelMenu = new RadioChannelsAdapter.RecentPlayedMenu(context);
			// Stable ids come from the _id column through getItemId().
			setHasStableIds(true);
		}

		@Override
		public long getItemId(int position) {
			// Besides returning the row's _id, this leaves the cursor on that row, and
			// bindChannel() depends on that.
			getCursor().moveToPosition(position);
			return getCursor().getLong(idColumn);
		}

		@Override
		public synchronized void changeCursor(Cursor cursor) {
			// A null cursor leaves the old indexes in place and is still handed to the base class.
			if (cursor != null) {
				this.idColumn = cursor.getColumnIndex("_id");
				this.channelIdColumn = cursor.getColumnIndex("channel_id");
				this.displayNameColumn = cursor.getColumnIndex("display_name");
				this.logoUriColumn = cursor.getColumnIndex("logo_uri");
			}
			super.changeCursor(cursor);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
			return new ChannelViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof ChannelViewHolder) bindChannel((ChannelViewHolder) holder, position);
		}

		private void bindChannel(final ChannelViewHolder holder, int position) {
			// Must come first, because it moves the cursor to the row; the reads of channel_id,
			// logo_uri and display_name below all use that row.
			final long id = getItemId(position);
			final long channelId = getCursor().getLong(channelIdColumn);
			final String logoUri = getCursor().getString(logoUriColumn);
			// An empty or null logo_uri falls back to a fixed android.resource URI.
			if (TextUtils.isEmpty(logoUri))
				holder.logoView.setImageURI(Uri.parse("android.resource://com.radio.online.fm.am.internet/2131231195"));
			else holder.logoView.setImageURI(Uri.parse(logoUri));
			if (compactMode) holder.titleText.setVisibility(View.GONE);
			else {
				holder.titleText.setText(getCursor().getString(displayNameColumn));
				holder.titleText.setVisibility(View.VISIBLE);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The broadcast carries channel_id, while the long-press menu below gets the
					// row's _id. Both are captured at bind time, not read from the cursor at click
					// time.
					BroadcastHelper.sendInternalBroadcast(ChannelsAdapter.this.getContext(),
																				new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
																				.putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					final PopupMenu popup = new PopupMenu(ChannelsAdapter.this.getContext(), view);
					popup.inflate(channelMenu.getMenuResId());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return channelMenu.onMenuItemClick(item, id);
						}
					});
					popup.show();
					// Returning true consumes the long press, so the row's click listener does not
					// also run.
					return true;
				}
			});
		}

		public final class ChannelViewHolder extends RecyclerView.ViewHolder {
			public final SimpleDraweeView logoView;

			public final TextView titleText;

			public ChannelViewHolder(View itemView) {
				super(itemView);
				this.logoView = ViewUtils.findView(itemView, R.id.drawee__logo);
				this.titleText = ViewUtils.findView(itemView, R.id.text__title);
			}
		}
	}

	/**
	 * Adds nothing to CursorViewModel; it gives ViewModelProviders a concrete class to build with
	 * the Application constructor.
	 */
	protected final static class ChannelsViewModel
			extends CursorViewModel {
		public ChannelsViewModel(Application application) {
			super(application);
		}
	}
}
