/*
 * Shows a prompt asking the user to rate the app, in one of three layouts chosen by the Style
 * enum. The style comes from the fragment arguments or, when absent, from matching a reference
 * layout against each style's layout. onCreate stores the style before the view is built, and
 * onCreateView and onViewCreated inflate that layout and attach one shared click listener to its
 * buttons. Either a button click or a dialog result for the rating-bar styles dismisses the
 * fragment, and both open the store only for a high enough rating.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.radio.online.fm.am.internet.R;

import app.util.ResourceUtils;
import app.util.ViewUtils;
import app.utils.PlayStoreLauncher;
import d.fad7.DialogListener;
import d.fad7.MessageDialogFragment;

/**
 * Shows rating dialog
 */
public final class RatingFragment extends BaseRadioFragment implements DialogListener {
//////////////////////////////////////////////////////////////////////////////
////////////////////////////// Nested Types  /////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    public enum Style {
        YES_NO_LATER(R.layout.fragment__rating__yes_no_later),
        RATING_BAR(R.layout.fragment__rating__rating_bar),
        SIMPLE_RATING_BAR(R.layout.fragment__rating__simple_rating_bar);
        private final int layoutRes;

        Style(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        /**
         * Styles are checked in declaration order and the first whose layout matches the reference
         * layout wins; with no match the fallback is YES_NO_LATER.
         */
        private static Style detectStyle(final Context context) {
            try {
                for (Style style : values()) {
                    if (ResourceUtils.areResourceIdsEqual(context, R.layout.ref__fragment__rating, style.layoutRes)) {
                        return style;
                    }
                }
            } catch (Throwable error) {
                // Any failure during detection is only logged, and the method still returns the
                // YES_NO_LATER fallback below.
                Log.e("RUY::worldRadio#37-1.2.10", error.getMessage(), error);
            }
            return YES_NO_LATER;
        }
    }

//////////////////////////////////////////////////////////////////////////////
////////////////////////////// Constants / Variables and Fields ///////////////
//////////////////////////////////////////////////////////////////////////////

    private Style style;
    private final View.OnClickListener clickListener = (view) -> {
        final int id = view.getId();
        // The style is read again from the arguments on each click rather than taken from the
        // field, so an absent argument repeats detection every time.
        switch (readStyle()) {
            case YES_NO_LATER: {
                if (id == R.id.cmd__yes) {
                    PlayStoreLauncher.openPlayStore(getContext());
                    dismiss();
                } else if (id == R.id.cmd__no || id == R.id.cmd__later) {
                    dismiss();
                }
            }
            break;

            case RATING_BAR:
            case SIMPLE_RATING_BAR: {
                if (id == R.id.cmd__ok) {
                    openStoreIfRatedHigh();
                    dismiss();
                } else if (id == R.id.cmd__cancel) {
                    dismiss();
                }
            }
            break;

            default:
                break;
        }
    };

//////////////////////////////////////////////////////////////////////////////
////////////////////////////// Implement / Override /////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Returns no view only when the fragment is cancelable and canInflateContent reports
        // false; otherwise the layout of the style stored in onCreate is inflated.
        return isCancelable() && !canInflateContent(inflater) ? null : inflater.inflate(style.layoutRes, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        // The field is set here because onCreateView and onViewCreated, which run later in the
        // lifecycle, read it directly.
        switch (style = readStyle()) {
            case RATING_BAR:
                // Only the rating-bar styles register for results, so onDialogResult is not wired for
                // YES_NO_LATER here.
                setListeners(new DialogListener[]{this});
                break;

            case SIMPLE_RATING_BAR:
                setTitle(R.string.text__rate_us);
                setListeners(new DialogListener[]{this});
                break;

            default:
                break;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        switch (style) {
            case YES_NO_LATER: {
                // Every one of the three buttons is looked up and wired with no null check.
                for (int id : new int[]{R.id.cmd__yes, R.id.cmd__no, R.id.cmd__later}) {
                    root.findViewById(id).setOnClickListener(clickListener);
                }
            }
            break;

            case SIMPLE_RATING_BAR:
            case RATING_BAR: {
                // ratingBar is only assigned for these two styles, so for YES_NO_LATER it stays
                // null and openStoreIfRatedHigh returns at once.
                ratingBar = ViewUtils.findView(root, R.id.rating_bar);
                for (int id : new int[]{R.id.cmd__ok, R.id.cmd__cancel}) {
                    final View btn = root.findViewById(id);
                    // Buttons missing from a layout are skipped, so a rating layout may omit OK or
                    // Cancel.
                    if (btn != null) {
                        btn.setOnClickListener(clickListener);
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onDialogResult(final MessageDialogFragment sender, final String tag, final Message message) {
        // Only the positive button can lead to the store; every result, positive or not, ends with
        // dismiss.
        if (message.what == BUTTON_POSITIVE) {
            openStoreIfRatedHigh();
        }
        dismiss();
    }

    @Override
    public String getFragmentTag() {
        // The same string, followed by ".layout", is the argument key that readStyle uses for the
        // style.
        return "46fbb47e-bd8f304f-eec9689a-871d3156.RatingFragment";
    }
//////////////////////////////////////////////////////////////////////////////
////////////////////////////// Own methods ///////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    private RatingBar ratingBar;

    /**
     * Opens the store page when the user gave at least 3.5 stars.
     */
    private void openStoreIfRatedHigh() {
        if (ratingBar == null) {
            return;
        }
        // The boundary is inclusive: a rating of 3.5 or 4 opens the store, while 3 does not.
        if (ratingBar.getRating() >= 3.5f) {
            PlayStoreLauncher.openPlayStore(getContext());
        }
    }

    private Style readStyle() {
        // getArguments() is dereferenced directly, so arguments must have been set on the
        // fragment.
        Style value = (Style) getArguments().getSerializable("46fbb47e-bd8f304f-eec9689a-871d3156.RatingFragment.layout");
        return null == value ? Style.detectStyle(this.getContext()) : value;
    }

}
