/*
 * Shows a RecyclerView list with a single text view that displays, in order of priority, the
 * loading text, a message or the empty text. refreshViews recomputes it whenever the adapter's
 * item count may change or one of those texts is set. A receiver registered from onCreate to
 * onDestroy forwards the filtered internal broadcasts to the overridable onReceive. State and
 * listener Messages work as in MessageDialogFragment, and BaseCursorAdapter supplies item counts
 * from a Cursor it owns.
 */
package d.fad7.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import broadcast.internal.BroadcastHelper;
import d.fad7.ActivityWithFragments;
import d.fad7.messaging.FragmentMessageListener;
import d.fad7.messaging.MessageSender;

/**
 * A list fragment: a RecyclerView with a text that shows the loading note, a message or, for an
 * empty list, the empty text. It keeps a state Bundle in its activity, listens to the internal
 * broadcasts of createReceiverFilter() while it exists and sends Messages to its listeners.
 * <p>
 * Its layout (getLayoutId()) holds the views fad7_f5f48ccd__recycler_view (RecyclerView),
 * fad7_f5f48ccd__text__empty (TextView) and optionally fad7_f5f48ccd__progress_bar.
 */
public class BaseFragment extends Fragment implements MessageSender
{
    private static final String PREFIX = "f5f48ccd-fad7.BaseFragment.";
    private static final String MESSAGE_TAG = PREFIX + "MESSAGE_TAG";
    private static final String STATE = PREFIX + "STATE.";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private View progressView;
    private CharSequence emptyText;
    private CharSequence loadingText;
    private CharSequence message;
    private FragmentMessageListener[] messageListeners;
    private Bundle detachedState;

    /**
     * Only the general change and the count-changing notifications refresh, since refreshViews
     * depends only on whether the adapter is empty.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            refreshViews();
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount)
        {
            refreshViews();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount)
        {
            refreshViews();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Passes the action and data separately. This can run while the view does not exist,
            // so getRecyclerView() may be null inside onReceive.
            BaseFragment.this.onReceive(this, intent, intent.getAction(), intent.getData());
        }
    };
    /**
     * Guards onDestroy, so the receiver is unregistered only when it was registered.
     */
    private boolean receiverRegistered;

    public BaseFragment()
    {
        // The arguments exist from construction, so the message tag and stored Messages can be set
        // before the fragment is added.
        setArguments(new Bundle());
    }

    protected int getLayoutId()
    {
        return R.layout.fad7_f5f48ccd__fragment__recycler_view;
    }

    protected RecyclerView.LayoutManager createLayoutManager()
    {
        return new LinearLayoutManager(requireContext());
    }

    /**
     * The internal broadcasts this fragment receives while it exists; null for none.
     */
    protected IntentFilter createReceiverFilter()
    {
        return null;
    }

    protected void onReceive(final BroadcastReceiver receiver, final Intent intent, final String action, final android.net.Uri originalData)
    {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final IntentFilter filter = createReceiverFilter();
        if(filter != null) {
            BroadcastHelper.registerInternalReceiver(requireContext(), receiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onDestroy()
    {
        if(receiverRegistered) {
            receiverRegistered = false;
            // The flag is cleared first, so a second onDestroy would not unregister the receiver
            // again.
            requireContext().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(getLayoutId(), container, false);
        recyclerView = root.findViewById(R.id.fad7_f5f48ccd__recycler_view);
        emptyView = root.findViewById(R.id.fad7_f5f48ccd__text__empty);
        // Each view may be absent from a custom layout; the null checks in refreshViews and
        // setAdapter cover that case.
        progressView = root.findViewById(R.id.fad7_f5f48ccd__progress_bar);
        if(recyclerView != null) {
            recyclerView.setLayoutManager(createLayoutManager());
        }
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        refreshViews();
    }

    @Override
    public void onDestroyView()
    {
        // setAdapter(null) has to run while recyclerView is still set, because it returns early
        // otherwise. It detaches the observer from the old adapter, so later changes to that
        // adapter no longer call refreshViews.
        setAdapter(null);
        recyclerView = null;
        emptyView = null;
        progressView = null;
        super.onDestroyView();
    }

    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    public void setAdapter(final RecyclerView.Adapter adapter)
    {
        // Before onCreateView or after onDestroyView the adapter is not kept; it must be set again
        // once the view exists.
        if(recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter old = recyclerView.getAdapter();
        if(old != null) {
            // Moving the observer from the old adapter to the new one keeps exactly one adapter
            // reporting to refreshViews.
            old.unregisterAdapterDataObserver(adapterObserver);
        }
        recyclerView.setAdapter(adapter);
        if(adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        refreshViews();
    }

    public void setEmptyText(final int textRes)
    {
        // getText resolves through the fragment's resources, so these calls need the fragment
        // attached.
        emptyText = getText(textRes);
        refreshViews();
    }

    public void showLoading(final int textRes)
    {
        loadingText = getText(textRes);
        refreshViews();
    }

    public void hideLoading()
    {
        loadingText = null;
        refreshViews();
    }

    /**
     * A message ends the loading and hides the list until rows arrive or it is cleared with
     * setMessage(null).
     */
    public void showMessage(final int textRes)
    {
        setMessage(getText(textRes));
    }

    public void setMessage(final CharSequence message)
    {
        this.message = message;
        if(message != null) {
            // Clearing the message with null leaves the loading text untouched.
            loadingText = null;
        }
        refreshViews();
    }

    public void refreshViews()
    {
        if(recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final boolean empty = adapter == null || adapter.getItemCount() == 0;
        // Loading and a message last until rows arrive
        if(!empty) {
            loadingText = null;
            message = null;
        }
        // Priority is loading, then message, then the empty text, which applies only to an empty
        // list. With loading set and no rows, the loading text shows with the progress bar. After
        // showMessage on an empty list, the message shows and the list is hidden. Once rows
        // arrive, both are cleared and the text view hides.
        final CharSequence text = loadingText != null ? loadingText : message != null ? message : empty ? emptyText : null;
        if(emptyView != null) {
            emptyView.setText(text);
            // An empty or null text hides the view, so an empty list with no empty text set shows
            // nothing.
            emptyView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        if(progressView != null) {
            progressView.setVisibility(loadingText != null ? View.VISIBLE : View.GONE);
        }
        // The list is hidden only when a message shows without loading; while loading, it stays
        // visible.
        recyclerView.setVisibility(message != null && loadingText == null ? View.GONE : View.VISIBLE);
    }

    // ---------------------------------------------------------------------------------------
    // state

    /**
     * The key of the state Bundle; fragments with the same key share their state.
     */
    protected Object getStateKey()
    {
        // The same sharing rule as MessageDialogFragment, but under this class's own state prefix,
        // so the two classes never share a Bundle.
        return getClass().getName();
    }

    /**
     * A Bundle kept under getStateKey() in the host activity's intent, so it outlives this
     * fragment while the activity lives.
     */
    public Bundle getState()
    {
        final Activity activity = getActivity();
        if(activity == null) {
            // Detached state belongs to this instance only and is not moved into the activity once
            // the fragment is attached.
            if(detachedState == null) {
                detachedState = new Bundle();
            }
            return detachedState;
        }
        return ActivityWithFragments.getIntentState(activity, STATE + getStateKey());
    }

    // ---------------------------------------------------------------------------------------
    // messages to listeners

    public void setMessageTag(final String tag)
    {
        getArguments().putString(MESSAGE_TAG, tag);
    }

    public void setMessageListeners(final FragmentMessageListener[] listeners)
    {
        this.messageListeners = listeners;
    }

    /**
     * A copy of the Message stored in the arguments under the key, or null.
     */
    public Message getListenerMessage(final String key)
    {
        final Parcelable message = getArguments().getParcelable(key);
        return message instanceof Message ? Message.obtain((Message)message) : null;
    }

    public void sendListenerMessage(final Message message)
    {
        final FragmentMessageListener[] listeners = messageListeners;
        if(listeners != null) {
            final String tag = getArguments().getString(MESSAGE_TAG);
            for(final FragmentMessageListener listener : listeners) {
                // Each listener receives its own copy along with the tag from the arguments, which
                // is null when setMessageTag was not called.
                listener.onFragmentMessage(this, tag, Message.obtain(message));
            }
        }
    }

    /**
     * Sends the Message stored under the key with the value in arg1.
     */
    public void sendListenerMessage(final String key, final int value)
    {
        // getListenerMessage returns a copy, so setting arg1 leaves the stored Message unchanged.
        // A value of 3 arrives as arg1 3, and nothing is sent if no Message is stored under the
        // key.
        final Message message = getListenerMessage(key);
        if(message != null) {
            message.arg1 = value;
            sendListenerMessage(message);
        }
    }

    // ---------------------------------------------------------------------------------------

    public void finishWithResult(final int resultCode, final Intent data)
    {
        final Activity activity = getActivity();
        if(activity != null) {
            // Does nothing when detached; otherwise the result is set before finish, so the caller
            // receives it.
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * Removes this fragment from its manager.
     */
    public void close()
    {
        if(isAdded()) {
            // commitAllowingStateLoss lets the removal go through even after the activity saved
            // its state, though the removal is lost if that saved state is restored.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * A RecyclerView adapter over a Cursor, one item per row.
     */
    public static abstract class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
    {
        private final Context context;
        /**
         * Owned by the adapter: changeCursor closes each cursor it replaces.
         */
        private Cursor cursor;

        public BaseCursorAdapter(final Context context)
        {
            this.context = context;
        }

        public Context getContext()
        {
            return context;
        }

        public Cursor getCursor()
        {
            return cursor;
        }

        /**
         * Takes the new cursor and closes the old one.
         */
        public void changeCursor(final Cursor cursor)
        {
            final Cursor old = this.cursor;
            // Passing the current cursor again does nothing, so a cursor still in use is never
            // closed.
            if(old == cursor) {
                return;
            }
            this.cursor = cursor;
            // Notifies before closing the old cursor, so the adapter already points at the new
            // one; BaseFragment's observer then updates the empty text.
            notifyDataSetChanged();
            if(old != null) {
                old.close();
            }
        }

        @Override
        public int getItemCount()
        {
            // A null cursor counts as zero rows.
            return cursor != null ? cursor.getCount() : 0;
        }
    }
}
