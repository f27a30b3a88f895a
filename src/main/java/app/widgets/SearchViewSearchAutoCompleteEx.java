package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.SearchView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps every input connection in a proxy so the listener hears about calls that usually come from
 * an on-screen keyboard.
 */
public class SearchViewSearchAutoCompleteEx 
		extends SearchView.SearchAutoComplete {

	/**
	 * Matched by name only, so every overload with one of these names counts.
	 */
	private static final String[] batchEditMethodNames = {
		"getSelectedText",
		"getTextAfterCursor",
		"getTextBeforeCursor",
		"beginBatchEdit",
		"endBatchEdit",
		"deleteSurroundingText",
		"requestCursorUpdates",
	};
	private static final String[] composingMethodNames = {
		"finishComposingText",
	};
	
	
	private InputEventListener eventListener;
	
	
	public SearchViewSearchAutoCompleteEx(
			Context context) {
		
		super(context);
	}
	
	public SearchViewSearchAutoCompleteEx(
			Context context, 
			AttributeSet attrs) {
		
		super(context, attrs);
	}

	public SearchViewSearchAutoCompleteEx(
			Context context, 
			AttributeSet attrs, 
			int defStyle) {
		
		super(context, attrs, defStyle);
	}
	
	
	public InputEventListener getEventListener() {
		return eventListener;
	}
	
	/** {@inheritDoc} */
	@Override
	public InputConnection onCreateInputConnection(
			EditorInfo outAttrs) {
		
		// Notified before the connection exists, so creating it alone counts as an IME
		// interaction.
		if (getEventListener() != null) {
			getEventListener().onImeInteraction();
		}
		
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		
		// All calls still reach the real connection; the proxy only adds notifications.
		return (InputConnection)Proxy.newProxyInstance(
				InputConnection.class.getClassLoader(), 
				new Class[]{ InputConnection.class }, 
				new InputConnectionHandler(ic));
	}
	
	/**
	 * Set the listener for the input events sent to the view.
	 */
	public void setEventListener(
			InputEventListener eventListener) {
		
		this.eventListener = eventListener;
	}
	
	
	public interface InputEventListener {
		
		/**
		 * Called when one of the methods {@link InputConnection#beginBatchEdit()} or {@link InputConnection#endBatchEdit()} 
		 * or {@link InputConnection#deleteSurroundingText(int, int)} or {@link InputConnection#getSelectedText(int)}
		 * or {@link InputConnection#getTextAfterCursor(int, int)} or {@link InputConnection#getTextBeforeCursor(int, int)} 
		 * or {@link InputConnection#requestCursorUpdates(int)} 
		 * are called, which are usually done only by on-screen keyboard (IME), and not (normally) by hardware keyboard 
		 * (see {@link android.view.KeyEvent#isFromSource(int)} and {@link android.view.KeyEvent#SOURCE_KEYBOARD}).<br/>
		 * Also called when the input connection is created.
		 */
		void onImeInteraction();
		
		/**
		 * Called when {@link InputConnection#finishComposingText()} is called, which is usually done only by on-screen 
		 * keyboard (IME), and not (normally) by hardware keyboard (see {@link android.view.KeyEvent#isFromSource(int)} and 
		 * {@link android.view.KeyEvent#SOURCE_KEYBOARD}).
		 */
		void onFinishComposingText();
		
	}
	
	
	/**
	 * Proxy that delegate any method call to the actual {@link #connection}, but also notifies the listener of some called methods (based on their names).
	 */
	private class InputConnectionHandler implements InvocationHandler {
		
		private final InputConnection connection;
		
		
		public InputConnectionHandler(
				InputConnection connection) {
			this.connection = connection;
		}
		
		
		/** {@inheritDoc} */
		@Override
		public Object invoke(
				Object proxy,
				Method method,
				Object[] args) throws Throwable {
			
			// Read on every call, so a listener set after the connection was created still
			// applies.
			InputEventListener eventListener = getEventListener();
			if (eventListener != null) {
				String methodName = method.getName();
				boolean called = false;
				
				for (String name : batchEditMethodNames) {
					if (name.equals(methodName)) {
						called = true;
						eventListener.onImeInteraction();
						break;
					}
				}
				// A name found in the batch-edit list never also fires the composing callback.
				if (!called) {
					for (String name : composingMethodNames) {
						if (name.equals(methodName)) {
							eventListener.onFinishComposingText();
							break;
						}
					}
				}
			}
			
			// Forwarded after the listener runs, so the listener sees the state before the call.
			return method.invoke(connection, args);
		}
		
	}
	
}
