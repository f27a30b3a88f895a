/*
 * Abstract MessageDialogFragment base whose INDEX_KEY argument key is prefixed with its class
 * name.
 */
package app.fragments;

import d.fad7.MessageDialogFragment;

public abstract class BaseRadioFragment extends MessageDialogFragment {
	private static final String PREFIX = BaseRadioFragment.class.getName();


	public static final String INDEX_KEY = PREFIX + ".INDEX";
}
