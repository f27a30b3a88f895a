/*
 * Shows TimePickerDialogFragment in a bare ActivityWithFragments and drives its AlertDialog. A
 * DialogListener given through setListeners receives the fragment, the dialog tag and a result
 * whose what code tells which button closed the dialog. The positive result's time is read with
 * getResult(0); the negative result is checked only for its code. After each show and each click
 * the main looper is idled, so the fragment transaction and the listener call have run before
 * anything is read.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import d.fad7.ActivityWithFragments;
import d.fad7.DialogListener;

@RunWith(RobolectricTestRunner.class)
public class TimePickerDialogFragmentTest
{
    @Test
    public void okReturnsThePickedTimeOfToday()
    {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        final List<Long> picked = new ArrayList<>();
        final TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        dialog.setDialogTag("stop-time");
        dialog.setListeners(new DialogListener[]{(fragment, tag, result) -> {
            // A time is recorded only for what == -3 together with the tag set above. A result
            // from another button or tag leaves picked empty, and the size check then fails.
            if(result.what == -3 && "stop-time".equals(tag)) {
                picked.add(fragment.getResult(0));
            }
        }});
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        final AlertDialog alert = (AlertDialog)dialog.getDialog();
        // The TimePicker is the first child of the dialog's custom-view frame, found by
        // appcompat's custom id.
        final ViewGroup custom = alert.findViewById(androidx.appcompat.R.id.custom);
        final TimePicker picker = (TimePicker)custom.getChildAt(0);
        picker.setHour(19);
        picker.setMinute(5);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected value is today's date at 19:05:00.000 in the default time zone. So the
        // fragment must put the picked hour and minute on the current day and zero the seconds and
        // milliseconds.
        final Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 19);
        expected.set(Calendar.MINUTE, 5);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(1, picked.size());
        assertEquals(expected.getTimeInMillis(), (long)picked.get(0));
    }

    @Test
    public void cancelSendsNegativeWithoutTime()
    {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        final List<Integer> whats = new ArrayList<>();
        final TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        dialog.setListeners(new DialogListener[]{(fragment, tag, result) -> whats.add(result.what)});
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog)dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel must report what == -1. Only the first recorded result is checked.
        assertEquals(-1, (int)whats.get(0));
    }
}
