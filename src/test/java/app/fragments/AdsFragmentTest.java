/*
 * Hosts AdsFragment in ActivityWithFragments and checks that the NativeAdView in its slot is
 * filled by a loaded native ad. The layout's placeholders are hidden once the ad's headline and
 * call to action are shown.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import d.fad7.ActivityWithFragments;

@RunWith(RobolectricTestRunner.class)
public class AdsFragmentTest
{
    @Test
    public void adSlotFillsWithLoadedNativeAd()
    {
        // The builder's intent names the fragment class the activity hosts in its container.
        final Intent intent = new ActivityWithFragments.ActivityBuilder(RuntimeEnvironment.getApplication(), ActivityWithFragments.class)
            .setFragment(AdsFragment.class)
            .build();
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        final View slot = activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment_container).getView();
        // The fragment's root view is a ViewGroup whose first child is the NativeAdView.
        final NativeAdView adView = (NativeAdView)((android.view.ViewGroup)slot).getChildAt(0);
        // Idling the main looper lets the ad load and bind its assets before the visibility
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // the layout starts with placeholders; the loaded ad replaces them with its assets
        assertEquals(View.GONE, adView.findViewById(R.id.dl_ad_mob__025f9c20__text__headline__placeholder).getVisibility());
        assertEquals(View.VISIBLE, adView.findViewById(R.id.dl_ad_mob__025f9c20__text__headline).getVisibility());
        assertEquals(View.VISIBLE, adView.findViewById(R.id.dl_ad_mob__025f9c20__button__call_to_action).getVisibility());
        // the plain ad has no icon
        assertEquals(View.GONE, adView.findViewById(R.id.dl_ad_mob__025f9c20__image__app_icon).getVisibility());
    }
}
