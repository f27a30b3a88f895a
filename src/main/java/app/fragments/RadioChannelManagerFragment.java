/*
 * Shows radio regions or radio channels in one child container and passes the user's choices on to
 * outside listeners. A region click from the region list swaps in a channel list for that region
 * on the child back stack. A channel click is forwarded to the Message stored by
 * setOnRadioChannelClickedListener. The region last opened is kept both in AppSettings and in the
 * fragment state, so a fresh view reopens it. Back on parent tab 0 forgets that region and pops
 * the channel list.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.utils.AppSettings;

import com.radio.online.fm.am.internet.R;

import d.fad7.messaging.FragmentMessageListener;
import d.fad7.messaging.MessageSender;

public final class RadioChannelManagerFragment extends AdsFragment implements FragmentMessageListener {

    private static final String PREFIX = RadioChannelManagerFragment.class.getName();
    /**
     * Key in getState() for the region whose channel list was last committed; -1 means none.
     */
    private static final String LAST_SELECTED_REGION_ID_KEY = PREFIX + ".LAST_SELECTED_RADIO_REGION_ID";
    /**
     * Bundle key for the channel id sent to the outside channel listener.
     */
    public static final String RADIO_CHANNEL_ID = PREFIX + ".RADIO_CHANNEL_ID";
    /**
     * Argument key holding the outside channel-click Message; keeping it in the arguments lets it
     * outlive recreation.
     */
    private static final String ON_RADIO_CHANNEL_CLICKED_LISTENER_KEY = PREFIX + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";
    /**
     * Bundle keys for the region id and name sent to the outside region listener.
     */
    public static final String RADIO_REGION_ID = PREFIX + ".RADIO_REGION_ID";
    public static final String RADIO_REGION_NAME = PREFIX + ".RADIO_REGION_NAME";
    private static final String ON_RADIO_REGION_CLICK_LISTENER_KEY = PREFIX + ".ON_RADIO_REGION_CLICK_LISTENER";

    @Override
    protected Object getStateKey() {
        // Key the superclass uses for this fragment's state bundle, where the remembered region is
        // kept.
        return PREFIX + ".d5df1606-1600-4b8c-9a32-46607cd63e77.RadioChannelManagerFragment";
    }

    @Override
    public boolean handleBackPressed() {
        final Activity activity = getActivity();
        // With no activity, or no tab extra on its intent, the index is -1, so the check fails and
        // the superclass handles back.
        final int parentCurrentTabIndex = (activity != null) ?
                activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1) :
                -1;
        if ((parentCurrentTabIndex == 0) && isAdded() && !isDetached() && !isRemoving() && isResumed()) {
            AppSettings.setLastWorkingRadioRegionId(requireContext(), -1L);
            getState().putLong(LAST_SELECTED_REGION_ID_KEY, -1L);
            final FragmentManager fragmentManager = getChildFragmentManager();
            if ((fragmentManager != null) && (fragmentManager.getBackStackEntryCount() > 0)) {
                fragmentManager.popBackStack();
                return true;
            }
        }
        return super.handleBackPressed();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__radio_channel_manager, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the child fragment manager restores the children itself;
        // building them again would stack duplicates.
        if (savedInstanceState == null) {
            // Channels-only mode loads region -1 with no back stack entry, so back has nothing to
            // pop there.
            if (getResources().getBoolean(R.bool.fragment__radio_channel_manager__show_channels_only)) {
                loadRadioChannels(-1L, false);
            } else {
                final RadioRegionsFragment radioRegionsFragment = new RadioRegionsFragment();
                // The what values 0 (region click) and 1 (soft input change) are the ones matched
                // under the RADIO_REGIONS tag in onFragmentMessage.
                radioRegionsFragment.setRegionClickListener(Message.obtain(null, 0));
                radioRegionsFragment.setMessageTag("d5df1606-1600-4b8c-9a32-46607cd63e77.RadioChannelManagerFragment.RADIO_REGIONS");
                radioRegionsFragment.setMessageListeners(new FragmentMessageListener[]{this});
                radioRegionsFragment.getArguments().putParcelable("29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment.ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER", Message.obtain(null, 1));
                // Passes this fragment's INDEX_KEY argument on to the child, or -1 if it is
                // absent.
                radioRegionsFragment.getArguments().putInt(BaseRadioFragment.INDEX_KEY, getArguments().getInt(BaseRadioFragment.INDEX_KEY, -1));
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment__radio_channel_manager__sub_fragment, radioRegionsFragment);
                transaction.commit();

                // The region list is committed first, so a restored channel list goes on top with
                // a back stack entry and back returns to the regions. The key is removed here
                // because loadRadioChannels stores it again once its commit succeeds.
                final long lastSelectedRegionId = getState().getLong(LAST_SELECTED_REGION_ID_KEY, -1L);
                if (lastSelectedRegionId != -1L) {
                    getState().remove(LAST_SELECTED_REGION_ID_KEY);
                    loadRadioChannels(lastSelectedRegionId, true);
                }
            }
        }
    }

    /**
     * Null clears the listener. The generic return lets subclasses chain calls without a cast.
     */
    public <T extends RadioChannelManagerFragment> T setOnRadioChannelClickedListener(final Message value) {
        if (value != null) {
            getArguments().putParcelable(ON_RADIO_CHANNEL_CLICKED_LISTENER_KEY, value);
        } else {
            getArguments().remove(ON_RADIO_CHANNEL_CLICKED_LISTENER_KEY);
        }
        //noinspection unchecked
        return (T)this;
    }

    public <T extends RadioChannelManagerFragment> T setOnRadioRegionClickListener(final Message value) {
        if (value != null) {
            getArguments().putParcelable(ON_RADIO_REGION_CLICK_LISTENER_KEY, value);
        } else {
            getArguments().remove(ON_RADIO_REGION_CLICK_LISTENER_KEY);
        }
        //noinspection unchecked
        return (T)this;
    }

    @Override
    public String getFragmentTag() {
        return "d5df1606-1600-4b8c-9a32-46607cd63e77.RadioChannelManagerFragment";
    }

    @Override
    public void onFragmentMessage(final MessageSender sender, final String fragmentTag, final Message message) {
        // Null tags are ignored. Unknown tags and unknown what values fall through with no effect.
        if (fragmentTag == null) {
            return;
        }
        switch (fragmentTag) {
            case "d5df1606-1600-4b8c-9a32-46607cd63e77.RadioChannelManagerFragment.RADIO_REGIONS": {
                switch (message.what) {
                    case 0: {
                        // A missing id reads as 0, the Bundle default.
                        final long regionId = message.getData().getLong("29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment.REGION_ID");
                        final CharSequence regionName = message.getData().getCharSequence("29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment.REGION_NAME");

                        // The channel list is opened and the region recorded before the outside
                        // listener hears of the click.
                        loadRadioChannels(regionId, true);

                        // The stored Message gets a new data bundle on each click, so values from
                        // an earlier click are never carried over.
                        final Message listener = getListenerMessage(ON_RADIO_REGION_CLICK_LISTENER_KEY);
                        if (listener != null) {
                            final Bundle data = new Bundle();
                            data.putLong(RADIO_REGION_ID, regionId);
                            data.putCharSequence(RADIO_REGION_NAME, regionName);
                            listener.setData(data);
                            sendListenerMessage(listener);
                        }
                    } break;
                    case 1: {
                        // Soft input visibility changed: ads are shown only while arg1 is 0
                        //noinspection WrongConstant
                        setAdsVisible((message.arg1 == View.VISIBLE));
                    } break;
                }
            } break;
            case "d5df1606-1600-4b8c-9a32-46607cd63e77.RadioChannelManagerFragment.RADIO_CHANNELS": {
                switch (message.what) {
                    case 0: {
                        final long channelId = message.getData().getLong("aa256778-77c8c385-72dfe1ec-217c4293.CHANNEL_ID");
                        final Message listener = getListenerMessage(ON_RADIO_CHANNEL_CLICKED_LISTENER_KEY);
                        if (listener != null) {
                            final Bundle data = new Bundle();
                            data.putLong(RADIO_CHANNEL_ID, channelId);
                            listener.setData(data);
                            sendListenerMessage(listener);
                        }
                    } break;
                    case 1: {
                        // Soft input visibility changed: ads are shown only while arg1 is 0
                        //noinspection WrongConstant
                        setAdsVisible((message.arg1 == View.VISIBLE));
                    } break;
                }
            } break;
        }
    }

    /**
     * Builds a channel list wired back to this fragment like the region list, under the
     * RADIO_CHANNELS tag, and puts it in the shared container.
     */
    private void loadRadioChannels(final long regionId, final boolean addToBackStack) {
        final RadioChannelsFragment channelsFragment = new RadioChannelsFragment();
        channelsFragment.setRegionId(regionId);
        channelsFragment.setOnChannelClickedListener(Message.obtain(null, 0));
        channelsFragment.setMessageTag("d5df1606-1600-4b8c-9a32-46607cd63e77.RadioChannelManagerFragment.RADIO_CHANNELS");
        channelsFragment.setMessageListeners(new FragmentMessageListener[]{this});
        channelsFragment.getArguments().putInt(BaseRadioFragment.INDEX_KEY, getArguments().getInt(BaseRadioFragment.INDEX_KEY, -1));
        channelsFragment.getArguments().putParcelable("aa256778-77c8c385-72dfe1ec-217c4293.ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER", Message.obtain(null, 1));
        try {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Pass true for user or restored selections so back pops to the region list;
            // channels-only mode passes false.
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.replace(R.id.fragment__radio_channel_manager__sub_fragment, channelsFragment);
            transaction.commit();
        } catch (Throwable throwable) {
            Log.e("APP::worldRadio#37-1.2.10", throwable.getMessage(), throwable);
            return;
        }
        // Recorded only after a successful commit. Picking region 42 stores 42 in both places
        // until handleBackPressed resets them to -1.
        AppSettings.setLastWorkingRadioRegionId(requireContext(), regionId);
        getState().putLong(LAST_SELECTED_REGION_ID_KEY, regionId);
    }
}
