/*
 * SearchView that exposes its query field typed as SearchViewSearchAutoCompleteEx. The getter
 * looks up the search_src_text view on first use and caches it. If that view is missing or of
 * another type, it returns null and tries the lookup again on the next call.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.radio.online.fm.am.internet.R;

import app.util.ViewUtils;

/**
 * An {@link SearchView} which give access to its underlying auto-complete text view.
 *
 */
public class SearchViewEx 
		extends SearchView {
	
	private SearchViewSearchAutoCompleteEx searchTextView;
	
	
	public SearchViewEx(
			Context context) {
		
		super(context);
	}

	public SearchViewEx(
			Context context,
			AttributeSet attrs) {
		
		super(context, attrs);
	}

	public SearchViewEx(
			Context context,
			AttributeSet attrs,
			int defStyle) {
		
		super(context, attrs, defStyle);
	}


	public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx() {
		if (searchTextView == null) {
			View view = ViewUtils.findView(this, R.id.search_src_text);
			if ((view instanceof SearchViewSearchAutoCompleteEx)) {
				searchTextView = (SearchViewSearchAutoCompleteEx)view;
			}
		}
		return searchTextView;
	}
	
}
