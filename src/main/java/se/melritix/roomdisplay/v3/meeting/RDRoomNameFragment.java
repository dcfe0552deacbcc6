/*
 * Room-name fragment that puts a regular-weight font from the assets on the room name view.
 */
package se.melritix.roomdisplay.v3.meeting;

import android.graphics.Typeface;

import se.melritix.roomdisplay.v3.library.meeting.RoomNameFragment;

public class RDRoomNameFragment extends RoomNameFragment {
					
	@Override
	protected void setFonts(){
    	Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SignikaNegative-Regular.ttf");
    	_roomName.setTypeface(tf);
	}
}
