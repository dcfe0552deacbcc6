/*
 * Shows either a date picker or a time picker, chosen by the int argument "dialog_id", with its
 * starting values taken from the other arguments. The constructor picks which listener receives
 * the result. Created through the no-argument constructor, the fragment has neither listener.
 */
package se.melritix.roomdisplay.v3.library.quickbook;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

@SuppressLint("ValidFragment") public class DateTimeDialogFragment extends DialogFragment{
    public final static int DATE_PICKER = 1;
    public final static int TIME_PICKER = 2;
	private DatePickerDialog.OnDateSetListener _dateListener;
	private TimePickerDialog.OnTimeSetListener _timeListener;
	
	/** For the framework, which makes the fragment again on a restore; a choice then goes to nobody. */
	public DateTimeDialogFragment(){
	}

	public DateTimeDialogFragment(TimePickerDialog.OnTimeSetListener timeListener){
		_timeListener  = timeListener;
		
	}

	public DateTimeDialogFragment(DatePickerDialog.OnDateSetListener dateListener){
		_dateListener = dateListener;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Bundle args = getArguments();
        // An id other than DATE_PICKER or TIME_PICKER leaves dialog null.
        switch(args.getInt("dialog_id")) {
            case DATE_PICKER:
                // The month argument is passed unchanged, and DatePickerDialog counts months from
                // 0.
                dialog = new DatePickerDialog(getActivity(), _dateListener,
                        args.getInt("year"), args.getInt("month"),
                        args.getInt("day"));
                break;
            case TIME_PICKER:
            	dialog = new TimePickerDialog(getActivity(), _timeListener,
                        args.getInt("hour"), args.getInt("minute"),
                        !args.getBoolean("is12hour"));
                break;
        }
        return dialog;
    }
}
