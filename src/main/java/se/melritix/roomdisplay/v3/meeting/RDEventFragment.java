/*
 * Event row fragment with its own fonts. If the main activity has a font, that font goes on the
 * status, time, organizer and time-status views. A bold font from the app's assets then goes on
 * the status and title views. Both constructors only pass their arguments to EventFragment.
 */
package se.melritix.roomdisplay.v3.meeting;

import android.annotation.SuppressLint;
import android.graphics.Typeface;

import se.melritix.roomdisplay.v3.library.calendar.CalendarEvent;
import se.melritix.roomdisplay.v3.library.meeting.EventFragment;

@SuppressLint("ValidFragment")
public class RDEventFragment extends EventFragment {

	public RDEventFragment() {
		super();
	}

	public RDEventFragment(CalendarEvent ce, int row) {
		super(ce, row);
	}
	
	@Override
	protected void setFonts(){
		//Apply the main font if one is set
    	if (_main.getFont() != null){
    		_statusView.setTypeface(_main.getFont());	
        	_timeView.setTypeface(_main.getFont());
        	_organizerView.setTypeface(_main.getFont());
        	_timeStatusView.setTypeface(_main.getFont());
    	}
    	
    	//Set new fonts
    	Typeface tfs = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SignikaNegative-Bold.ttf");
    	// Replaces the main font that was just set on the status view, so the status view always
    	// ends up bold.
    	_statusView.setTypeface(tfs);
    	_titleView.setTypeface(tfs);
	}
}
