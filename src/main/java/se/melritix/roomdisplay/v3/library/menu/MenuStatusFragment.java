/*
 * Shows a status strip whose colour follows the room state, plus a settings entry and two hidden
 * tap areas: one opens the home screen and one hides the soft keyboard. onCreateView inflates the
 * layout and wires the taps, and it must run before onActivityCreated, which uses the status view
 * and settings icon it found. onActivityCreated takes the host activity, reads the password, icon
 * and colour preferences, and subscribes to the activity's event observable. Each notification
 * from that observable then repaints the strip. Opening settings needs the stored password unless
 * that password is empty.
 */
package se.melritix.roomdisplay.v3.library.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.observable.GenericObservable;
import se.melritix.roomdisplay.v3.library.settings.PreferenceWrapper;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;

public class MenuStatusFragment extends Fragment implements Observer {
	protected MainV3Activity _main;
	protected View _view;
	private GenericObservable _eventObservable; 
	private Boolean _hideIcon = false;
	private int _freeColor;
	private int _busyColor;
	private int _pendingColor;
	private View _status;
	/**
	 * The stored settings password; the empty default skips the password dialog, and any other
	 * value must match the typed entry.
	 */
	private String _password;
	private ImageView _settingsIcon;
	private SharedPreferences _prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v3_main_menu_status_fragment, container, false);
        _settingsIcon = (ImageView)_view.findViewById(R.id.v3_menu_settings_icon);
    	View settings  = _view.findViewById(R.id.v3_menu_settings);
        settings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty password, the default in loadSettings, opens settings at once; any
				// other value first goes through a newly built password dialog.
				if(_password.equals("")){
					_main.showSettingsFragment();
				}else{
					getEditDialog().show();
				}
			}
		});
        setupSecretHome();
        setupSecretBack();
        _status = _view.findViewById(R.id.v3_menu_status);
        return _view;
        
    }
    
    protected void setupSecretHome(){
    	View secretHome  = _view.findViewById(R.id.v3_menu_home);
        secretHome.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A main action with the home category asks the system for the home screen, which
				// leaves this app in the background.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
				
			}
		});
    }
    
    protected void setupSecretBack(){
    	View secretKeyboard  = _view.findViewById(R.id.v3_menu_keyboard);
        secretKeyboard.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
            	try{
            		// Any failure here, such as a missing service or view, is logged through _main
            		// and does not end the tap handler with an error.
            		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            	    imm.hideSoftInputFromWindow(_view.findViewById(R.id.v3_main_container).getWindowToken(), 0);
            	}catch(Exception err){
            		_main.addLog(err);
            	}
			}
		});
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
        // _main is only set here, so the click handlers and updateColor depend on this step having
        // run.
        _main = (MainV3Activity)getActivity();
        _prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        _eventObservable = (GenericObservable)_main.getEventObservable();
		// After this, each notifyObservers on the activity's event observable calls update on this
		// fragment.
		_eventObservable.addObserver(this);
    	// Settings load before the first paint so that updateColor uses the stored colours.
    	loadSettings();
		updateColor();
		// GONE rather than INVISIBLE, so a hidden icon takes no space in the layout.
		if(_hideIcon==true){
    		_settingsIcon.setVisibility(View.GONE);
    		
    	}else{
    		_settingsIcon.setVisibility(View.VISIBLE);
    	}
    	_main.loaded("MenuStatusFragment");
    }
    
    private AlertDialog getEditDialog(){
	   	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	   	builder.setTitle(getString(R.string.alert_meeting_password));
    	builder.setMessage(getString(R.string.alert_meeting_preferencepasswordtext));
    	final EditText input = new EditText(getActivity());
    	// The phone input type gives a number-style keypad, and the transformation masks each
    	// typed character.
    	input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	builder.setView(input);
    	builder.setPositiveButton(getText(R.string.button_value_continue), new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
	    		// Only the typed entry is trimmed, so "1234 " matches a stored "1234", but a
	    		// stored value with spaces never matches.
	    		if(input.getText().toString().trim().equals(_password)){
	    			_main.showSettingsFragment();
	    		}else{
	    			Toast.makeText(getActivity(), getText(R.string.alert_meeting_wrongpassword), Toast.LENGTH_SHORT).show();
	    		}
    		}
    	});
    	
    	builder.setNegativeButton(getText(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
    	// Cancel only closes the dialog.
    	public void onClick(DialogInterface dialog, int which) {}
    	});
    	return builder.create();
    }
    private void updateColor(){
    	// Free and not pending gives the free colour, and pending and not free gives the pending
    	// colour. Any other mix, both true or both false, falls through to busy.
    	if(_main.isFree()&&!_main.isPending()){
    		_main.addLog("MenuStatusFragment: updateColor: is Free");
			_status.setBackgroundColor(_freeColor);
			// postInvalidate asks for a redraw and can be called from a thread other than the UI
			// thread.
			_status.postInvalidate();
		}else if(!_main.isFree()&&_main.isPending()){
			_main.addLog("MenuStatusFragment: updateColor: is Pending");
			_status.setBackgroundColor(_pendingColor);
			_status.postInvalidate();
		}else{
			_main.addLog("MenuStatusFragment: updateColor: is Busy");
			_status.setBackgroundColor(_busyColor);
			_status.postInvalidate();
		}
    }
    
    private void loadSettings(){
    	// If any read or parse throws, the error is logged and every field after it keeps its
    	// earlier value; the colours, which can throw, come last.
    	try{
    	_password = PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_password).toString(), "" );
    	_hideIcon = PreferenceWrapper.getBoolean(_prefs, getText(R.string.pref_v3_hide_settings_icon).toString(),false);
    	_freeColor = Color.parseColor(PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_color_menu_free).toString(), getString(R.string.v3_green_text)));
		_busyColor = Color.parseColor(PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_color_menu_busy).toString(), getString(R.string.v3_red_text)));
		_pendingColor = Color.parseColor(PreferenceWrapper.getString(_prefs, getText(R.string.pref_v3_color_menu_pending).toString(), getString(R.string.v3_yellow_text)));
    	}catch(Exception err){
    		_main.addLog(err);
    	}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications from any other observable are ignored.
		if(observable.equals(_eventObservable)){	
			updateColor();
		}
	}
}
