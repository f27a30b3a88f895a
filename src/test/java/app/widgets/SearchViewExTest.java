package app.widgets;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchViewExTest
{
    /**
     * Both list screens and the channel list's menu search dereference the search field's text view.
     */
    @Test
    public void listSearchFieldsHoldTheAppTextView()
    {
        final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        final LayoutInflater inflater = LayoutInflater.from(context);
        for(final int layout : new int[]{R.layout.fragment__radio_channels, R.layout.fragment__radio_regions}) {
            final View root = inflater.inflate(layout, null);
            assertNotNull(((SearchViewEx)root.findViewById(R.id.search)).getSearchViewSearchAutoCompleteEx());
        }
        final SearchViewEx actionView = (SearchViewEx)inflater.inflate(R.layout.widgets__search_view_ex__action_view, null);
        assertNotNull(actionView.getSearchViewSearchAutoCompleteEx());
    }
}
