/*
 * Finds the query text field inside an AppCompat SearchView by its search_src_text id, returning
 * null if it is absent or not a TextView.
 */
package app.utils;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.radio.online.fm.am.internet.R;

public final class SearchViewHelper {

    public static TextView findSearchTextView(SearchView searchView) {
        View view = searchView.findViewById(R.id.search_src_text);
        if (view instanceof TextView) return (TextView) view;
        return null;
    }

}
