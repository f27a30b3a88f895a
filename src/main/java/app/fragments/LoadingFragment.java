package app.fragments;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.radio.online.fm.am.internet.R;

import app.util.ViewUtils;

import d.wls.BaseNotifService;
import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;

/**
 * Dialog showing a message. When a service class is given, it binds to that service and calls dismiss()
 * once the service reports state -1.
 */
public final class LoadingFragment
		extends BaseRadioFragment
		implements ServiceConnection {
	private static final String CLASS_NAME = LoadingFragment.class.getName();
	public static final String MESSAGE_KEY = CLASS_NAME + ".MESSAGE";
	public static final String SERVICE_CLASS_KEY = CLASS_NAME + ".WAKE_LOCK_SERVICE_CLASS";

	private final Handler handler = new Handler();

	private final IWakeLockCallback wakeLockListener = new IWakeLockCallback.CallbackStub() {
		@Override
		public void onMessage(Message msg) {
		}

		@Override
		public void onStateChanged(int state) {
			// Binder callbacks can arrive off the thread that created the fragment, so the work is
			// posted to handler, which is bound to that thread.
			if (state == -1)
				handler.post(() -> {
					// dismiss() runs only while isAdded() or isResumed() holds and neither isRemoving() nor isDetached() does. Any
					// throw is logged so it never escapes the posted callback.
					if ((LoadingFragment.this.isAdded() || LoadingFragment.this.isResumed()) && !LoadingFragment.this.isRemoving()
							&& !LoadingFragment.this.isDetached()) {
						try {
							LoadingFragment.this.dismiss();
						} catch (Throwable e) {
							Log.e("RUY::worldRadio#37-1.2.10", e.getMessage(), e);
						}
					}
				});
		}
	};
	private IWakeLockService wakeLockService;
	private TextView messageView;

	@Override
	public void onDestroy() {
		// Unbinding does not call onServiceDisconnected, so it is called here to unregister the
		// listener, or the service would keep calling this fragment.
		onServiceDisconnected(null);
		try {
			// Unbinds only when a service class was given, mirroring the bind in onCreate(). An unbind
			// failure is logged rather than thrown.
			if (getArguments().getSerializable(SERVICE_CLASS_KEY) != null)
				requireContext().unbindService(this);
		} catch (Throwable ex) {
			Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Class<? extends Service> serviceClass =
				(Class<? extends Service>) getArguments().getSerializable(SERVICE_CLASS_KEY);
		if (serviceClass != null)
			requireContext().bindService(new Intent(requireContext(), serviceClass), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// If register fails, the error is logged and the fragment receives no state changes, so
		// dismiss() is never triggered from the service.
		wakeLockService = IWakeLockService.WakeLockStub.asInterface(service);
		try {
			wakeLockService.register(wakeLockListener);
		} catch (Throwable ex) {
			Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
			if (wakeLockService != null)
				wakeLockService.unregister(wakeLockListener);
		} catch (Throwable ex) {
			Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
		}
		// Cleared after unregistering so no later call reaches the disconnected service.
		wakeLockService = null;
	}

	/**
	 * Returns null instead of throwing if showing the fragment fails.
	 */
	public static <T extends LoadingFragment> T newInstance(
			FragmentManager fragmentManager, CharSequence message,
			Class<? extends BaseNotifService> wakeLockServiceClass) {
		final LoadingFragment fragment = new LoadingFragment();

		fragment.setCancelable(false);

		final Bundle args = new Bundle();
		args.putCharSequence(MESSAGE_KEY, message);
		// Class objects are Serializable, so the service class travels in the arguments and is
		// read back in onCreate() and onDestroy().
		args.putSerializable(SERVICE_CLASS_KEY, wakeLockServiceClass);
		fragment.setArguments(args);
		fragment.setMessage(null);
		fragment.setShowsDialog(true);
		try {
			//noinspection ConstantConditions
			fragment.show(fragmentManager, "1fdfbaad-266e-4216-811d-b6963fb4c919");
			return (T) fragment;
		} catch (Throwable ex) {
			Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		if (getShowsDialog() && !canInflateContent(inflater)) return null;
		final View v = inflater.inflate(R.layout.fragment__loading, container, false);
		messageView = ViewUtils.findView(v, R.id.text__message);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Object message = getArguments().get(MESSAGE_KEY);
		if (message != null) {
			final Object text;
			// MESSAGE_KEY may hold a resource id (Integer) or a CharSequence. An Integer is passed
			// through getString(int) first.
			if (message instanceof Integer) text = getString(((Integer) message).intValue());
			else text = message;

			messageView.setText((CharSequence) text);
		}
	}
}
