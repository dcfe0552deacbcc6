/*
 * Meeting screen that places this app's room-name and events fragments into their frames and takes
 * the version label from a string resource.
 */
package se.melritix.roomdisplay.v3.meeting;

import se.melritix.roomdisplay.v3.R;
import se.melritix.roomdisplay.v3.library.meeting.MeetingStartFragment;

public class RDMeetingStartFragment extends MeetingStartFragment {
	
	@Override
	protected void loadRoomNameFragment(){ 
		_roomName = new RDRoomNameFragment();	
		// replace removes whatever fragment already sits in the frame, so calling this again
		// leaves a single room-name fragment, tagged "RoomName".
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.v3_meeting_room_frame,_roomName,"RoomName").commit();
	}
	
	@Override
	protected void loadEventsFragment(){
		_events = new RDEventsFragment();		
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.v3_meeting_events_frame,_events,"events").commit();		
	}
	
	@Override 
     protected String getPoweredVersion() { 
         // Returns the preferences version title resource as the version text.
         return getString(R.string.label_preferences_title_version); 
     } 
}
