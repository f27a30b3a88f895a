/*
 * Helpers for focus, the soft keyboard, spinner adapters and typed view lookup. hideSoftInput
 * first tries forceCloseKeyboard and uses the InputMethodManager window-token calls only when that
 * returns false; showSoftInput and the lookups are single platform calls.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import java.lang.reflect.Method;

public final class ViewUtils
{
    public static final void resetFocus(final View view)
    {
        // Making the view unfocusable first keeps clearFocus from handing focus straight back to
        // it; focusability returns on a later pass of the view's message queue.
        view.setFocusable(false);
        view.clearFocus();
        view.post(() -> view.setFocusable(true));
    }

    public static final void hideSoftInput(final Context context, final View view)
    {
        if(context != null)
        {
            // Only when the forced close fails is a non-null view needed, for its window token.
            if(!forceCloseKeyboard(context))
            {
                if(view != null)
                {
                    final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    final IBinder token = view.getWindowToken();

                    imm.hideSoftInputFromWindow(token, 0);
                    imm.hideSoftInputFromInputMethod(token, 0);
                }
            }
        }
    }

    public static final void showSoftInput(final Context context, final View view)
    {
        if((context != null) && (view != null))
        {
            ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        }
    }

    // Calls the hidden InputMethodManager#closeCurrentInput through reflection
    public static final boolean forceCloseKeyboard(final Context context)
    {
        try
        {
            final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            final Method getDeclaredMethodMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            getDeclaredMethodMethod.setAccessible(true);
            final Method closeCurrentInputMethod = (Method)getDeclaredMethodMethod.invoke(imm.getClass(), "closeCurrentInput", null);
            closeCurrentInputMethod.setAccessible(true);
            closeCurrentInputMethod.invoke(imm);
            Log.i("res::0.3.4+d", "Fucked the fucking fuck virtual keyboard");
        }

        catch(final Throwable t)
        {
            // Any failure in the lookup or the call is logged and reported as false, which sends
            // hideSoftInput to its fallback.
            Log.e("res::0.3.4+d", t.getMessage(), t);

            return false;
        }

        return true;
    }

    public static final <T> ArrayAdapter<T> createSpinnerAdapter(final Context context, final T[] objects, final int resource, final int dropDownResource)
    {
        // The resource layout draws the closed spinner, and dropDownResource draws each row of the
        // open list.
        final ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, resource, objects);
        adapter.setDropDownViewResource(dropDownResource);

        return adapter;
    }

    public static final <T> ArrayAdapter<T> createSpinnerAdapter(final Context context, final T[] objects)
    {
        // Uses the platform's stock spinner item and dropdown layouts.
        return createSpinnerAdapter(context, objects, android.R.layout.simple_spinner_item,
                                    android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * The cast is unchecked: a view of another class gives a ClassCastException where the result
     * is assigned, and an unknown id gives null.
     */
    @SuppressWarnings("unchecked")
    public static final <T extends View> T findView(final Activity activity, final int id)
    {
        return (T)activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static final <T extends View> T findView(final View view, final int id)
    {
        return (T)view.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static final <T extends View> T findView(final Dialog dialog, final int id)
    {
        return (T)dialog.findViewById(id);
    }

}
