/*
 * Dialog-style fragment that shows a 12-hour TimePicker with OK and Cancel buttons. For button
 * type 0 it reports the picked time as epoch milliseconds on today's date. The picker is created
 * in onCreateView and read in getResult, so a result is only meaningful after the view exists.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.radio.online.fm.am.internet.R;

import java.util.Calendar;

@SuppressWarnings({
	"WeakerAccess",
})
public class TimePickerDialogFragment extends BaseRadioFragment
{
	// Stays null until onCreateView builds the picker, and getResult returns 0 while it is null.
	@SuppressWarnings("deprecation")
	private TimePicker timePicker;

	@SuppressWarnings("deprecation")
	public TimePickerDialogFragment()
	{
		// The default title is applied only when the arguments carry no title key, so a title
		// supplied by the caller wins.
		if(!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.TITLE")) {
			setTitle(R.string.text__set_time);
		}
		// Each button carries a Message tagged with its button constant.
		setPositiveButton(android.R.string.ok, Message.obtain(null, BUTTON_POSITIVE));
		setNegativeButton(android.R.string.cancel, Message.obtain(null, BUTTON_NEGATIVE));
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// When shown as a dialog and canInflateContent returns false, no view is made and
		// timePicker stays null.
		if(getShowsDialog() && !canInflateContent(inflater)) {
			return null;
		}else {
			timePicker=new TimePicker(inflater.getContext());
			// 12-hour mode, so the picker shows an AM/PM choice, but getResult still reads the
			// hour as 0 to 23.
			timePicker.setIs24HourView(false);
			return timePicker;
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(23)
	@Override
	public long getResult(final int buttonType)
	{
		switch(buttonType) {
			// Builds today's date at the picked hour and minute, with seconds and milliseconds set
			// to zero. For example, 7:30 PM yields today's 19:30:00.000 local time, even if that
			// moment has already passed.
			case 0: {
				if(timePicker==null) {
					return 0;
				}else {
					final Calendar calendar=Calendar.getInstance();
					for(final int field: new int[]{
						Calendar.MILLISECOND,
						Calendar.SECOND,
					}) {
						calendar.set(field, 0);
					}
					// getMinute and getHour exist from API 23. Earlier versions use
					// getCurrentMinute and getCurrentHour.
					calendar.set(Calendar.MINUTE, Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute());
					calendar.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour());
					return calendar.getTimeInMillis();
				}
			}
			default: {
				// Any other button type gets the base class result.
				return super.getResult(buttonType);
			}
		}
	}
}
