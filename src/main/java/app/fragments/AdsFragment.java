/*
 * Hosts a native ad slot. When ads are enabled, onViewCreated inflates the layout's view stub into
 * a NativeAdView and starts one asynchronous load for the configured native ad unit. A loaded ad
 * is bound into that container through AnalyticsConfig and kept in nativeAd until onDestroyView
 * destroys it. Load failures and successes are only logged. The load callbacks and the view
 * lifecycle both touch nativeAd, and the getView comparison ties each result to the view that
 * requested it.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import app.ads.AdsConfig;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.radio.online.fm.am.internet.R;

import app.nativead.AnalyticsConfig;
import app.nativead.NativeAdData;

public class AdsFragment extends BaseRadioFragment
{
                        /**
                         * Owned by this fragment from onNativeAdLoaded until onDestroyView
                         * destroys it; null when no ad is bound to the current view.
                         */
                        private NativeAd nativeAd;

                        public final void setAdsVisible(final boolean visible)
                        {
                        }

        @Override public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState)
                        {
                                                return inflater.inflate(R.layout.fragment__ads,container,false);
                        }// onCreateView()

        @Override public void onViewCreated(final View view,final Bundle savedInstanceState)
                        {
                                                super.onViewCreated(view,savedInstanceState);
                                                                    
                                                final Context context=requireContext();
                                                
                                                // With ads disabled the stub is never inflated and
                                                // takes no space, so the slot stays invisible and no
                                                // request is made.
                                                if(AdsConfig.isAdEnabled(context))
                                                {
                                                                // A ViewStub replaces itself in the hierarchy once
                                                                // inflated, so it is only found in a freshly created
                                                                // view. The null check also covers layouts that lack
                                                                // the stub.
                                                                final ViewStub stub=view.findViewById(R.id.stub__ad_view_container);
                                                                if(null!=stub)
                                                                {
                                                                                        // The stub's layout must have a NativeAdView at its
                                                                                        // root, or this cast throws. The inflated container
                                                                                        // is captured by the load callback below, which
                                                                                        // fills it later.
                                                                                        final NativeAdView container=(NativeAdView)stub.inflate();
                                                                                        
                                                                                        // The builder is tied to the native unit id from
                                                                                        // AdsConfig. Listeners are registered on it before
                                                                                        // build, so they are in place before any result can
                                                                                        // arrive.
                                                                                        final AdLoader.Builder builder=new AdLoader.Builder(context,AdsConfig.adUnit.nativeAdUnitId);
                                                                                        
                                                                                        // The loaded ad is bound into the container inflated
                                                                                        // above while this view is shown, and destroyed with
                                                                                        // the view. An ad that arrives after the view is gone
                                                                                        // is destroyed at once.
                                                                                        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener()
                                                                                                      {
                                                                                                                  @Override public final void onNativeAdLoaded(final NativeAd ad)
                                                                                                                                {
                                                                                                                                            // Comparing with the captured view, not just
                                                                                                                                            // checking for null, also rejects a result for a
                                                                                                                                            // view that was destroyed and then recreated; the
                                                                                                                                            // new view starts its own load.
                                                                                                                                            if(getView()!=view) { ad.destroy(); return; }
                                                                                                                                            nativeAd=ad;
                                                                                                                                            // The ad is stored before binding, so onDestroyView
                                                                                                                                            // can destroy it even if filling the container
                                                                                                                                            // fails.
                                                                                                                                            AnalyticsConfig.populateNativeAdView(container,new NativeAdData(ad));
                                                                                                                                }
                                                                                                      });

                                                                                        builder.withAdListener(new AdListener()
                                                                                                      {
                                                                                                                 @Override public final void onAdFailedToLoad(final LoadAdError error)
                                                                                                                                {
                                                                                                                                            // On failure the inflated container stays empty, and
                                                                                                                                            // no new request is made here.
                                                                                                                                            Log.e("RUY::worldRadio#37-1.2.10","bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment::onAdFailedToLoad() -> "+error);
                                                                                                                                }

                                                                                                                 @Override public final void onAdLoaded()
                                                                                                                                {
                                                                                                                                            Log.i("RUY::worldRadio#37-1.2.10","bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment::onAdLoaded()");
                                                                                                                                }
                                                                                                      });               
                                                                                                      
                                                                                        // The request comes from AdsConfig; results arrive
                                                                                        // later through the two listeners registered above.
                                                                                        builder.build().loadAd(AdsConfig.createRequest(context));
                                                }// (if)
                                }// (if)
                        }// onViewCreated()

        @Override public void onDestroyView()
                        {
                                                // The ad is destroyed before super, while the view
                                                // still exists, and the field is reset so the next
                                                // view starts with no ad.
                                                if(nativeAd!=null) { nativeAd.destroy(); nativeAd=null; }
                                                super.onDestroyView();
                        }
}
