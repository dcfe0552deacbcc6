/*
 * Shows the room name in a TextView, styled from shared preferences with its text, size, scale and
 * color, plus the host activity's font. Setup happens in onActivityCreated, after onCreateView has
 * created the view. There it loads settings, applies font, size and color, then reports to
 * MainV3Activity.loaded.
 */
package se.melritix.roomdisplay.v3.library.meeting;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class RoomNameFragment extends Fragment implements Observer {

	protected SharedPreferences _prefs;

	protected TextView _roomName;
	protected int _sizeRoomName;
	protected float _textScale;

	private int _textColor;
	private MainV3Activity _main;
	/**
	 * Starts empty, so the first setName writes the text unless the stored name is itself empty.
	 */
	protected String _roomNameValue = "";

	private View _view;

	public RoomNameFragment() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v3_meeting_room_fragment, container, false);
		_roomName = (TextView) _view.findViewById(R.id.v3_meeting_room_name);
		return _view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		_main = (MainV3Activity) getActivity();

		_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		loadSettings();
		setFonts();
		setSize();
		setColor();
		_main.loaded("RoomNameFragment");
	}

	private void loadSettings() {
		try {

			// setName needs _roomName, which exists only after onCreateView has run.
			setName();
			// If the color parse below throws, size and scale are already set but _textColor stays
			// 0.
			_sizeRoomName = PreferenceWrapper.getInt(_prefs, getText(R.string.pref_v3_size_roomname).toString(), 75);
			_textScale = PreferenceWrapper.getFloat(_prefs, getText(R.string.pref_v3_textscale).toString(), 1.0f);
			_textColor =  Color.parseColor(PreferenceWrapper.getString(_prefs,
				getText(R.string.pref_v3_color_text).toString(), getString(R.string.v3_white_text)));
		} catch (final Exception err) {
			_main.addLog(err);
		}

	}

	protected void setName() {
        final String roomName = PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_roomname).toString(),
                "Show Room");
        // setText is skipped when the name is unchanged.
        if(!roomName.equals(_roomNameValue)){
            _roomNameValue = roomName;
            _roomName.setText(_roomNameValue);
        }
    }

    protected void setFonts(){
	    if(_main.getFont() != null){
		    _roomName.setTypeface(_main.getFont());
	    }
    }

	private void setColor() {

		_roomName.setTextColor(_textColor);
		_roomName.postInvalidate();

	}

	protected void setSize(){
		final float roomNameViewSize = _sizeRoomName;
		// The size is in dp: 75 at scale 1.0 gives 75dp, and at scale 1.2 it gives 90dp.
		_roomName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roomNameViewSize * _textScale);
	}

	@Override
	public void update(final Observable observable, final Object data) {

	}

}
