/*
 * Shows the ad removal dialog layout and handles its two buttons. Cancel only dismisses.
 * Remove-ads deletes the stored return intent from the arguments, shows an error toast and
 * dismisses. Every dismissal runs onDismiss, which starts the activity intent stored under the
 * cancel key if that key is still present. So cancel, and any other way of closing the dialog,
 * leads to that activity, while remove-ads does not.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.radio.online.fm.am.internet.R;

import d.wls.ToastsService;

public class AdRemovalFragment extends BaseRadioFragment
{
                        /**
                         * One listener serves both buttons and tells them apart by view id;
                         * onViewCreated attaches it to each button.
                         */
                        private final View.OnClickListener adRemovalClickListener=v ->
                        {
                                                // The context is taken before dismiss runs, because
                                                // the toast on the remove-ads path still needs it
                                                // afterwards.
                                                final Context context=requireContext();

                                                switch(v.getId())
                                                {
                                                            case R.id.cmd__cancel:
                                                                                {
                                                                                            dismiss();
                                                                                }
                                                                                break;

                                                            case R.id.cmd__remove_ads:
                                                                                {
                                                                                            // The key must be removed before dismiss, because
                                                                                            // dismissing runs onDismiss, which would otherwise
                                                                                            // find the intent and open the return activity on
                                                                                            // this path as well.
                                                                                            getArguments().remove("8e589652-57800742-d3bacde6-3a5826d3.AdRemovalFragment.ACTIVITY_TO_SHOW_ON_CANCEL");

                                                                                            // ad removal is not available, so report an error
                                                                                            ToastsService.showShort(context,R.string.msg__unknown_error_try_again);
                                                                                            dismiss();
                                                                                }
                                                                                break;
                                                }// switch
                        };

        /**
         * super runs first so the dialog is closed before anything else. Any failure is logged
         * instead of thrown, for example arguments that are missing or an intent that cannot be
         * started.
         */
        @Override public void onDismiss(final DialogInterface dialog)
                        {
                                                super.onDismiss(dialog);

                                                try
                                                {
                                                                // Null both when the key was never set and when the
                                                                // remove-ads button removed it; in either case
                                                                // nothing is started.
                                                                final Intent returnActivityIntent=getArguments().getParcelable("8e589652-57800742-d3bacde6-3a5826d3.AdRemovalFragment.ACTIVITY_TO_SHOW_ON_CANCEL");
                                                                if(null!=returnActivityIntent)
                                                                {
                                                                                requireContext().startActivity(returnActivityIntent);
                                                                }// (if)
                                                }
                                                catch(final Throwable th)
                                                {
                                                                Log.e("RUY::worldRadio#37-1.2.10",th.getMessage(),th);
                                                }// try
                        }

        @Override public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState)
                        {
                                                return inflater.inflate(R.layout.fragment__ad_removal,container,false);
                        }

        @Override public void onViewCreated(final View view,final Bundle savedInstanceState)
                        {
                                                super.onViewCreated(view,savedInstanceState);

                                                // Both buttons get the same listener. Each id must
                                                // be present in the inflated layout, or findViewById
                                                // returns null and the call fails here.
                                                for(final int id : new int[]{R.id.cmd__remove_ads,R.id.cmd__cancel})
                                                {
                                                                view.findViewById(id).setOnClickListener(adRemovalClickListener);
                                                }// (for)
                        }
}
