/*
 * Opens a CordovaFragment on a page bundled in the app's assets, passing its URL as a fragment
 * argument and placing it in the root content container.
 */
package dl.game_of_puzzle_block;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cordova.embed.fragment.CordovaFragment;

public final class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity__test);

        // Skipped on recreation, since the fragment manager restores the earlier fragment and a
        // second one would duplicate it.
        if (savedInstanceState == null) {
            String url = "file:///android_asset/dl.game_of_puzzle_block/www/index.html";
            Bundle bundle = new Bundle();
            String PREFIX = "dcef59bb-532f42ca-4d284ff1-7f178bae";
            bundle.putString(PREFIX + ".CordovaFragment.url", url);

            Fragment f = new CordovaFragment();
            f.setArguments(bundle);
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(android.R.id.content, f);
            tx.commit();
        }
    }

}
