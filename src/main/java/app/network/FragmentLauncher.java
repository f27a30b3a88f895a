/*
 * Opens a fragment of the given class with an arguments Bundle.
 */
package app.network;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface FragmentLauncher
{
    void openFragment(Class<? extends Fragment> clazz, Bundle args);
}
