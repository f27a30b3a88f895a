/*
 * Hosts a bundled web game in a CordovaFragment by putting the asset page's file URL into the
 * fragment arguments before the parent onCreate runs. JavaScript calls for game start and game
 * over go straight to the parent class's handlers.
 */
package app.fragments;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import web.cordova.fragments.CordovaFragment;

public final class FragmentOfGameOfPuzzleBlock extends CordovaFragment {
	private static final String ID = "3e53dc85-e3b4d661-def5a30f-73ab74e8.FragmentOfGameOfPuzzleBlock";

	@Override
	public void onCreate(Bundle
	savedInstanceState){
		// A fragment created without arguments gets an empty Bundle so the URL has somewhere to
		// go.
		if (getArguments() == null){
			setArguments(new Bundle());
		}
		getArguments().
		putString(
		"dcef59bb-532f42ca-4d284ff1-7f178bae.CordovaFragment.url", "file:///android_asset/dl.game_of_puzzle_block/www/index.html");
		super.onCreate(savedInstanceState);
	}
	@JavascriptInterface
	@Override
	public void onJsGameOver(){
		super.onJsGameOver();
	}
	@JavascriptInterface
	@Override
	public void onJsGameStart(){
		super.onJsGameStart();
	}
}
