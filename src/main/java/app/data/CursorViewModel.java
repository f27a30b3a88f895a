/*
 * Holds one CursorLiveData built with the application context, so the query outlives configuration
 * changes along with the ViewModel.
 */
package app.data;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

/** A ViewModel that keeps one provider query; subclasses set it up in their constructor. */
public class CursorViewModel extends AndroidViewModel
{
    public final CursorLiveData cursorLiveData;

    public CursorViewModel(Application application)
    {
        super(application);
        cursorLiveData = new CursorLiveData(application);
    }
}
