/*
 * Shows MessageDialogFragment in an ActivityWithFragments and checks what reaches its
 * DialogListener. The listener gets the dialog's tag and a Message whose what names the pressed
 * button. For a single-choice list, the chosen index is stored in the fragment's arguments. Each
 * test idles the main looper after show and after the click, so the dialog is attached and the
 * listener has run.
 */
package d.fad7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogFragmentTest
{
    @Test
    public void buttonReachesListenerWithTag()
    {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        final List<String> tags = new ArrayList<>();
        final List<Integer> whats = new ArrayList<>();
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setDialogTag("exit-prompt");
        // Records the tag and the result's what of each listener call.
        dialog.setListeners(new DialogListener[]{(fragment, tag, result) -> {
            tags.add(tag);
            whats.add(result.what);
        }});
        dialog.setMessage(R.string.text__rate_us);
        dialog.setNeutralButton(R.string.text__set_time);
        dialog.setNegativeButton(android.R.string.no);
        // show commits through the fragment manager, so the dialog exists only after the looper
        // idles.
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog)dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the click's handling reach the listener.
        shadowOf(Looper.getMainLooper()).idle();

        // One click gives one listener call, carrying the tag set above.
        assertEquals(1, tags.size());
        assertEquals("exit-prompt", tags.get(0));
        assertEquals(MessageDialogFragment.BUTTON_NEUTRAL, (int)whats.get(0));
    }

    @Test
    public void singleChoiceIsKeptInArguments()
    {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        final List<Message> results = new ArrayList<>();
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListeners(new DialogListener[]{(fragment, tag, result) -> results.add(result)});
        // An initial checked item of -1 means no item starts checked.
        dialog.setSingleChoiceItems(new String[]{"none", "5 min", "10 min"}, -1, null);
        dialog.setPositiveButton(android.R.string.ok);
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        final AlertDialog alert = (AlertDialog)dialog.getDialog();
        // Clicks position 2 ("10 min") with id 2.
        alert.getListView().performItemClick(null, 2, 2);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MessageDialogFragment.BUTTON_POSITIVE, results.get(0).what);
        // The checked position 2 is what the fragment kept in its arguments under its checked-item
        // key.
        assertEquals(2, dialog.getArguments().getInt("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.SINGLE_CHOICE_ITEMS_CHECKED_ITEM"));
    }
}
