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

import androidx.fragment.app.m;

import com.radio.online.fm.am.internet.R;

import app.util.ViewUtils;

import d.wls.BaseNotifService;
import d.wls.IWakeLockCallback;
import d.wls.IWakeLockService;

/**
 * Dialog showing a message. When a service class is given, it binds to that service and calls s0()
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
					// s0() runs only while L() or T() holds and neither R() nor M() does. Any
					// throw is logged so it never escapes the posted callback.
					if ((LoadingFragment.this.L() || LoadingFragment.this.T()) && !LoadingFragment.this.R()
							&& !LoadingFragment.this.M()) {
						try {
							LoadingFragment.this.s0();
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
	public void W() {
		try {
			// Unbinds only when a service class was given, mirroring the bind in c(). An unbind
			// failure is logged rather than thrown.
			if (n().getSerializable(SERVICE_CLASS_KEY) != null)
				p().unbindService(this);
		} catch (Throwable ex) {
			Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
		}
		super.W();
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		final Class<? extends Service> serviceClass =
				(Class<? extends Service>) n().getSerializable(SERVICE_CLASS_KEY);
		if (serviceClass != null)
			p().bindService(new Intent(p(), serviceClass), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public Dialog n(Bundle savedInstanceState) {
		final Dialog dialog = super.n(savedInstanceState);
		return dialog;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// If register fails, the error is logged and the fragment receives no state changes, so
		// s0() is never triggered from the service.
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
			m fragmentManager, CharSequence message,
			Class<? extends BaseNotifService> wakeLockServiceClass) {
		final LoadingFragment fragment = new LoadingFragment();

		fragment.m(false);

		final Bundle args = new Bundle();
		args.putCharSequence(MESSAGE_KEY, message);
		// Class objects are Serializable, so the service class travels in the arguments and is
		// read back in c() and W().
		args.putSerializable(SERVICE_CLASS_KEY, wakeLockServiceClass);
		fragment.m(args);
		fragment.a((CharSequence) null);
		fragment.l(true);
		try {
			//noinspection ConstantConditions
			fragment.a(fragmentManager, "1fdfbaad-266e-4216-811d-b6963fb4c919");
			return (T) fragment;
		} catch (Throwable ex) {
			Log.e("RUY::worldRadio#37-1.2.10", ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		if (v0() && !canInflateContent(inflater)) return null;
		final View v = inflater.inflate(R.layout.fragment__loading, container, false);
		messageView = (TextView) ViewUtils.findView(v, R.id.text__message);
		return v;
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		final Object message = n().get(MESSAGE_KEY);
		if (message != null) {
			final Object text;
			// MESSAGE_KEY may hold a resource id (Integer) or a CharSequence. An Integer is passed
			// through a(int) first.
			if (message instanceof Integer) text = a(((Integer) message).intValue());
			else text = message;

			messageView.setText((CharSequence) text);
		}
	}
}
