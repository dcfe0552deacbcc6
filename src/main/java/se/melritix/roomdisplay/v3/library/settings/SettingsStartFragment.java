/*
 * Builds the room display's settings screen and writes every change straight into the default
 * SharedPreferences with commit() as soon as the user confirms it. After onCreateView inflates the
 * layout and onActivityCreated attaches the host activity and preferences, setupSettings wires
 * each collapsible section: calendar, display, system, registration, text sizes, colors,
 * import/export and version. Sections reach into each other's rows; for example, display
 * checkboxes hide text-size and color rows, so every section must look its views up in the same
 * inflated _view. Slow work is posted to a Handler one second after a ProgressDialog opens in
 * _progress, and that posted runnable dismisses the dialog.
 */
package se.melritix.roomdisplay.v3.library.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.goget.GoogleNowTools;
import com.stericson.RootTools.goget.LauncherTools;
import com.stericson.RootTools.goget.PowerTools;
import com.stericson.RootTools.goget.SystemUITols;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import se.melritix.roomdisplay.v3.library.R;
import se.melritix.roomdisplay.v3.library.calendar.AndroidCalendarWorker;
import se.melritix.roomdisplay.v3.library.calendar.Calendar;
import se.melritix.roomdisplay.v3.library.calendar.ClockUtil;
import se.melritix.roomdisplay.v3.library.calendar.WSCalendarWorker;
import se.melritix.roomdisplay.v3.library.license.OnlineLicenseManager;
import se.melritix.roomdisplay.v3.library.quickbook.DateTimeDialogFragment;
import se.melritix.roomdisplay.v3.library.security.ScreenDeviceAdmin;
import se.melritix.roomdisplay.v3.library.security.ScreenDeviceAdminReceiver;
import se.melritix.roomdisplay.v3.library.settings.store.SettingsStorer;
import se.melritix.roomdisplay.v3.library.start.MainV3Activity;
import se.melritix.roomdisplay.v3.library.utils.Mail;

/**
 * Implements Observer only so a notification re-runs loadSettings; everything else is driven by
 * view callbacks registered during setupSettings.
 */
public class SettingsStartFragment extends Fragment implements Observer {
    /**
     * Root of the inflated layout. Every set*View method finds its rows here, so none of them may
     * run before onCreateView has returned.
     */
    protected View _view;
    /**
     * Default shared preferences of the activity's base context. The static registration helpers
     * open the same store through PreferenceManager, so what they write is seen here.
     */
    protected SharedPreferences _prefs;
    /**
     * Host activity, cast in onActivityCreated and used for logging, restarts, update checks and
     * device-admin calls. The cast throws ClassCastException if the fragment is hosted by any
     * other activity type.
     */
    protected MainV3Activity _main;
    /**
     * Holds the dialog opened by the latest long-running click. The runnable posted for that click
     * dismisses whatever dialog is stored here when it runs, so the assignment must happen before
     * the post.
     */
    protected ProgressDialog _progress;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread constructing
     * the fragment. The import, export, download and connection-test runnables therefore run on
     * that same thread once their delay expires.
     */
    private Handler mCheckerHandler = new Handler();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the close button is wired here. The rest waits for onActivityCreated because it
        // needs the activity and the preferences.
        _view = inflater.inflate(R.layout.v3_settings_main, container, false);

        View close = _view.findViewById(R.id.v3_settings_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the screen always restarts the first activity through the host; the
                // toast announces this before restartFirstActivity runs.
                Toast.makeText(getActivity(), getString(R.string.toast_preferences_close_restart), Toast.LENGTH_SHORT).show();
                _main.restartFirstActivity();
            }
        });
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retain-instance is off, so a configuration change destroys the fragment and the whole
        // setup below runs again against a freshly inflated view.
        setRetainInstance(false);

        // _main and _prefs must be assigned before setupSettings, because every section reads
        // preferences and many handlers call into the host activity.
        _main = (MainV3Activity) getActivity();
        _prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        setupSettings();
    }


    /**
     * Sections are built in a fixed order. setDisplayView runs before setRegisterView, and both
     * configure the same powered-by checkbox, so setRegisterView's later setChecked decides its
     * starting state. loadSettings comes last, so an override sees all listeners already attached.
     */
    protected void setupSettings(){
        setCalanderSettingsView();
        setDisplayView();
        setSystemView();
        setRegisterView();
        setTextSizeView();
        setColorView();
        setImportExportView();
        setVersionView();
        loadSettings();
    }


    /**
     * Every section uses the same three views. The down arrow expands the section by hiding itself
     * and showing the up arrow and the sub panel, and the up arrow reverses that; the panel's
     * starting visibility comes from the layout.
     */
    protected void setTextSizeView(){
        final View down1 = _view.findViewById(R.id.v3_settings_text_size_down);
        final View up1 = _view.findViewById(R.id.v3_settings_text_size_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_text_size_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);

            }
        });



        // keys and values are parallel lists: item n shown as a percentage maps to scale factor n,
        // so both must be edited together. Example: choosing the eighth item, "120", stores 1.2f.
        View select = _view.findViewById(R.id.v3_settings_general_textscale);
        select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("50");
                keys.add("60");
                keys.add("70");
                keys.add("80");
                keys.add("90");
                keys.add("100");
                keys.add("110");
                keys.add("120");
                keys.add("130");
                keys.add("140");
                keys.add("150");

                final ArrayList<Float> values = new ArrayList<Float>();
                values.add(.5f);
                values.add(.6f);
                values.add(.7f);
                values.add(.8f);
                values.add(.9f);
                values.add(1.0f);
                values.add(1.1f);
                values.add(1.2f);
                values.add(1.3f);
                values.add(1.4f);
                values.add(1.5f);


                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.label_preferences_title_display_general_textscale));


                // Float.equals compares exact float bits. A stored 1.3f is found at index 8 and
                // pre-selected, while a value not in the list, such as 1.25f, leaves the selection
                // at index 0, the "50" entry.
                Float currentValue = PreferenceWrapper.getFloat(_prefs,getString(R.string.pref_v3_textscale),1.0f);
                int selected = 0;
                if(values.contains(currentValue)){
                    selected = values.indexOf(currentValue);
                }

                CharSequence[] items = keys.toArray(new CharSequence[keys.size()]);
                // Picking an item saves at once and dismisses the dialog; there is no OK button.
                // Closing the dialog without picking leaves the stored scale unchanged.
                builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        _prefs.edit().putFloat(getString(R.string.pref_v3_textscale),values.get(item)).commit();
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();

            }
        });


        // Each size row opens the same numeric dialog. The literal passed to PreferenceWrapper is
        // the fallback shown before anything is stored: 90 here, 36 for the date, 75 for the room
        // name. The dialog writes the typed integer back under the same key.
        View sizeClock = _view.findViewById(R.id.v3_settings_size_clock);
        sizeClock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_clock),90);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_clock),
                        getString(R.string.label_preferences_summary_size_clock),
                        getString(R.string.pref_v3_size_clock),
                        value).show();
            }
        });

        View sizeDate = _view.findViewById(R.id.v3_settings_size_date);
        sizeDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_date),36);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_date),
                        getString(R.string.label_preferences_summary_size_date),
                        getString(R.string.pref_v3_size_date),
                        value).show();
            }
        });

        View sizeRoomName = _view.findViewById(R.id.v3_settings_size_roomname);
        sizeRoomName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_roomname),75);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_roomname),
                        getString(R.string.label_preferences_summary_size_roomname),
                        getString(R.string.pref_v3_size_roomname),
                        value).show();
            }
        });

        View sizeEventStatus = _view.findViewById(R.id.v3_settings_size_event_status);
        sizeEventStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_event_status),36);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_event_status),
                        getString(R.string.label_preferences_summary_size_event_status),
                        getString(R.string.pref_v3_size_event_status),
                        value).show();
            }
        });

        View sizeEventTime = _view.findViewById(R.id.v3_settings_size_event_time);
        sizeEventTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_event_time),36);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_event_time),
                        getString(R.string.label_preferences_summary_size_event_time),
                        getString(R.string.pref_v3_size_event_time),
                        value).show();
            }
        });

        // This title row, and the organizer and duration rows below, are shown or hidden by the
        // matching checkboxes built in setDisplayView. Those checkboxes look the same views up by
        // id.
        View sizeEventTitle = _view.findViewById(R.id.v3_settings_size_event_title);
        sizeEventTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_event_title),28);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_event_title),
                        getString(R.string.label_preferences_summary_size_event_title),
                        getString(R.string.pref_v3_size_event_title),
                        value).show();
            }
        });

        View sizeEventOrganizer = _view.findViewById(R.id.v3_settings_size_event_organizer);
        sizeEventOrganizer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_event_organizer),22);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_event_organizer),
                        getString(R.string.label_preferences_summary_size_event_organizer),
                        getString(R.string.pref_v3_size_event_organizer),
                        value).show();
            }
        });


        View sizeEventDuration = _view.findViewById(R.id.v3_settings_size_event_duration);
        sizeEventDuration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_event_duration),22);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_event_duration),
                        getString(R.string.label_preferences_summary_size_event_duration),
                        getString(R.string.pref_v3_size_event_duration),
                        value).show();
            }
        });

        View sizeNoMeeting = _view.findViewById(R.id.v3_settings_size_nomeeting);
        sizeNoMeeting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_size_nomeeting),80);
                getNumberEditDialog(getString(R.string.label_preferences_title_size_nomeeting),
                        getString(R.string.label_preferences_summary_size_nomeeting),
                        getString(R.string.pref_v3_size_nomeeting),
                        value).show();
            }
        });





    }

    /**
     * Besides the expand/collapse pair, this section holds a custom scheme panel, hidden while the
     * default-colors checkbox is on. It also holds a background color row, hidden while the
     * default-background checkbox is on.
     */
    protected void setColorView(){
        final View down1 = _view.findViewById(R.id.v3_settings_color_down);
        final View up1 = _view.findViewById(R.id.v3_settings_color_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_color_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);

            }
        });


        // Its visibility is decided further down from pref_v3_color_default, after all of its
        // color rows have listeners.
        final View customScheme = _view.findViewById(R.id.v3_settings_color_custom);



        final View menuFreeColor = _view.findViewById(R.id.v3_settings_color_menu_free);
        menuFreeColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each color row reads its stored value with the same resource default that the
                // default-colors checkbox writes back. A fresh install and a reset to defaults
                // therefore show identical text in the dialog.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_menu_free),getString(R.string.v3_green_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_menu_free),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_menu_free),
                        value).show();
            }
        });
        final View menuOcupColor = _view.findViewById(R.id.v3_settings_color_menu_ocup);
        menuOcupColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_menu_busy),getString(R.string.v3_red_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_menu_ocup),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_menu_busy),
                        value).show();
            }
        });
        // The pending menu row and the pending border row below are also hidden by the pending
        // toggle in setDisplayView while pending handling is off.
        final View menuPendColor = _view.findViewById(R.id.v3_settings_color_menu_pend);
        menuPendColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_menu_pending),getString(R.string.v3_yellow_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_menu_pend),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_menu_pending),
                        value).show();
            }
        });



        final View freeColor = _view.findViewById(R.id.v3_settings_color_free);
        freeColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_free),getString(R.string.v3_green_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_border_free),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_free),
                        value).show();
            }
        });
        final View pendingColor = _view.findViewById(R.id.v3_settings_color_pending);
        pendingColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_pending),getString(R.string.v3_yellow_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_border_pending),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_pending),
                        value).show();
            }
        });
        final View busyColor = _view.findViewById(R.id.v3_settings_color_busy);
        busyColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_busy),getString(R.string.v3_red_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_border_ocup),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_busy),
                        value).show();
            }
        });
        // This is the row the default-background checkbox hides. The background gallery and URL
        // buttons in setDisplayView show it again.
        final View backgroundColor = _view.findViewById(R.id.v3_settings_color_background);
        backgroundColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_background),getString(R.string.v3_black_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_background),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_background),
                        value).show();
            }
        });

        final View textColor = _view.findViewById(R.id.v3_settings_color_text);
        textColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_color_text),getString(R.string.v3_white_text));
                getColorEditDialog(getString(R.string.label_preferences_title_colors_text),
                        getString(R.string.label_preferences_summary_colors_enter_htlm),
                        getString(R.string.pref_v3_color_text),
                        value).show();
            }
        });


        // The default flag falls back to true, so on a fresh install the custom scheme panel
        // starts hidden.
        CheckBox useDefault = (CheckBox) _view.findViewById(R.id.v3_settings_color_default);
        Boolean useDefaultValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_color_default),true);

        if(useDefaultValue){
            customScheme.setVisibility(View.GONE);
        }else{
            customScheme.setVisibility(View.VISIBLE);
        }

        useDefault.setChecked(useDefaultValue);
        useDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box writes the default palette into all eight color keys,
                // overwriting any custom colors. Unchecking it only reveals the panel and keeps
                // whatever values are stored.
                _prefs.edit().putBoolean(getString(R.string.pref_v3_color_default), isChecked).commit();
                if(isChecked){
                    customScheme.setVisibility(View.GONE);
                    _prefs.edit().putString(getString(R.string.pref_v3_color_text), getString(R.string.v3_white_text)).commit();
                    _prefs.edit().putString(getString(R.string.pref_v3_color_background), getString(R.string.v3_black_text)).commit();
                    _prefs.edit().putString(getString(R.string.pref_v3_color_busy), getString(R.string.v3_red_text)).commit();
                    _prefs.edit().putString(getString(R.string.pref_v3_color_free), getString(R.string.v3_green_text)).commit();
                    _prefs.edit().putString(getString(R.string.pref_v3_color_pending), getString(R.string.v3_yellow_text)).commit();

                    _prefs.edit().putString(getString(R.string.pref_v3_color_menu_busy), getString(R.string.v3_red_text)).commit();
                    _prefs.edit().putString(getString(R.string.pref_v3_color_menu_free), getString(R.string.v3_green_text)).commit();
                    _prefs.edit().putString(getString(R.string.pref_v3_color_menu_pending), getString(R.string.v3_yellow_text)).commit();


                }else{
                    customScheme.setVisibility(View.VISIBLE);
                }
            }
        });



        // This flag also falls back to true, which hides the background color row until a custom
        // background is chosen.
        CheckBox useBackgroundDefault = (CheckBox) _view.findViewById(R.id.v3_settings_background_default);
        Boolean useBackgroundDefaultValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_background_default),true);

        if(useBackgroundDefaultValue){
            backgroundColor.setVisibility(View.GONE);
        }else{
            backgroundColor.setVisibility(View.VISIBLE);
        }

        useBackgroundDefault.setChecked(useBackgroundDefaultValue);
        useBackgroundDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the default background on removes both literal-named keys and both
                // resource-named keys, dropping any stored URL or gallery choice. Turning it off
                // only shows the color row. Calls to setChecked from the display section's
                // background buttons also reach this listener whenever they change the state.
                _prefs.edit().putBoolean(getString(R.string.pref_v3_background_default), isChecked).commit();
                if (isChecked) {
                    backgroundColor.setVisibility(View.GONE);
                    _prefs.edit().remove("v3_background_url").commit();
                    _prefs.edit().remove("v3_background_image").commit();

                    _prefs.edit().remove(getString(R.string.pref_v3_display_background_url)).commit();
                    _prefs.edit().remove(getString(R.string.pref_v3_display_background_gallery)).commit();

                } else {
                    backgroundColor.setVisibility(View.VISIBLE);
                }
            }
        });




    }

    /**
     * Import, export and download each open a ProgressDialog and post the matching runnable one
     * second later. The runnable does the work and dismisses _progress.
     */
    protected void setImportExportView(){
        final View down1 = _view.findViewById(R.id.v3_settings_importexport_down);
        final View up1 = _view.findViewById(R.id.v3_settings_importexport_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_importexport_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);

            }
        });

        View doExport = _view.findViewById(R.id.v3_settings_importexport_doexport);
        doExport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // _progress is assigned before posting because mDoExport dismisses it.
                // removeCallbacks drops an export still waiting in the queue, so taps within the
                // same second do not run the export twice.
                _progress = ProgressDialog.show(getActivity(), getText(R.string.toast_preferences_export),
                        getText(R.string.toast_preferences_export_message));
                mCheckerHandler.removeCallbacks(mDoExport);
                mCheckerHandler.postDelayed(mDoExport, 1000);
            }
        });

        View doImport = _view.findViewById(R.id.v3_settings_importexport_doimport);
        doImport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _progress = ProgressDialog.show(getActivity(), getText(R.string.toast_preferences_import),
                        getText(R.string.toast_preferences_import_message));
                mCheckerHandler.removeCallbacks(mDoImport);
                mCheckerHandler.postDelayed(mDoImport, 1000);
            }
        });

        View doMail = _view.findViewById(R.id.v3_settings_importexport_doemail);
        doMail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing only goes ahead when external storage is mounted. If it is not, or if
                // building or starting the intent throws, the same email error toast is shown and
                // the exception is logged.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {

                    try {
                        // The attachment is the fixed name roomdisplay.xml at the storage root,
                        // passed as a file Uri. This code does not check that the file exists
                        // before sharing it.
                        String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
                        String fileName = "roomdisplay.xml";
                        File myFile = new File(baseDir + File.separator + fileName);

                        Uri uri = Uri.fromFile(myFile);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_SUBJECT, "Room Display 3: Settings File");
                        i.putExtra(Intent.EXTRA_TEXT   , "Settings file from Room Display");
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.setType("text/plain");
                        startActivity(Intent.createChooser(i, "Send Settings with"));
                    }catch(Exception e){
                        _main.addLog(e);
                        Toast.makeText(getActivity(),getString(R.string.alert_preferences_title_importexport_email_error),Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getActivity(),getString(R.string.alert_preferences_title_importexport_email_error),Toast.LENGTH_LONG).show();
                }


            }
        });


        View importUrl = _view.findViewById(R.id.v3_settings_importexport_url);
        importUrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL typed here is only stored. The download button reads it back when it
                // runs, and an empty value makes the download report that nothing was imported.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_settings_url),"");
                getEditDialog(getString(R.string.label_preferences_title_importurl_url),
                        getString(R.string.label_preferences_summary_importurl_url),
                        getString(R.string.pref_v3_settings_url),
                        value).show();
            }
        });

        View doDownload = _view.findViewById(R.id.v3_settings_importexport_dourl);
        doDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _progress = ProgressDialog.show(getActivity(), getText(R.string.toast_preferences_download),
                        getText(R.string.toast_preferences_download_message));
                mCheckerHandler.removeCallbacks(mDoDownload);
                mCheckerHandler.postDelayed(mDoDownload, 1000);
            }
        });


        final View importAutomaticTime = _view.findViewById(R.id.v3_settings_importexport_automatic_time);
        // Saves the picked time as hour and minute joined by a colon, the same shape the click
        // handler below splits on.
        final TimePickerDialog.OnTimeSetListener timeFromListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                _prefs.edit().putString(getString(R.string.pref_v3_settings_automatic_time),
                        ClockUtil.getDoubleTime(hourOfDay)+":"+ClockUtil.getDoubleTime(minute)).commit();

            }
        };

        importAutomaticTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Parsing trace: "06:45" splits into "06" and "45", giving hour 6 and minute 45. A
                // value without a colon, such as "6", sets hour 6 and then split[1] throws. The
                // exception is logged, minute stays 0 and the picker still opens.
                String valueInput = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_settings_automatic_time),"00:00");
                int hour = 0;
                int minute = 0;
                try{
                    String[] split = valueInput.split(":");
                    hour = Integer.parseInt(split[0]);
                    minute = Integer.parseInt(split[1]);
                }catch(Exception err){
                    _main.addLog(err);
                }

                // Arguments travel in a Bundle: dialog_id selects
                // DateTimeDialogFragment.TIME_PICKER, and hour, minute and is12hour are passed
                // alongside. The listener handed to the constructor is what saves the user's
                // choice.
                DateTimeDialogFragment timeDialog = new DateTimeDialogFragment(timeFromListener);
                Bundle bundle = new Bundle();
                bundle.putInt("dialog_id", DateTimeDialogFragment.TIME_PICKER);
                bundle.putInt("hour", hour);
                bundle.putInt("minute", minute);
                bundle.putBoolean("is12hour", false);
                timeDialog.setArguments(bundle);
                timeDialog.show(getFragmentManager(), getString(R.string.label_preferences_title_importurl_automatic_time));
            }
        });

        CheckBox importAutomaticActive = (CheckBox) _view.findViewById(R.id.v3_settings_importexport_automatic_active);
        // Automatic import is off by default, which keeps the time row hidden until the box is
        // ticked. Toggling saves the flag first and then flips the row's visibility.
        Boolean importAutomaticActiveValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_settings_automatic_active),false);

        if(importAutomaticActiveValue){
            importAutomaticTime.setVisibility(View.VISIBLE);
        }else{
            importAutomaticTime.setVisibility(View.GONE);
        }

        importAutomaticActive.setChecked(importAutomaticActiveValue);
        importAutomaticActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_settings_automatic_active), isChecked).commit();
                if (isChecked) {
                    importAutomaticTime.setVisibility(View.VISIBLE);
                } else {
                    importAutomaticTime.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Only expand/collapse is wired here; the panel's contents come entirely from the layout.
     */
    protected void setVersionView(){
        final View down1 = _view.findViewById(R.id.v3_settings_version_down);
        final View up1 = _view.findViewById(R.id.v3_settings_version_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_version_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);

            }
        });
    }

    protected void setRegisterView(){
        final View down1 = _view.findViewById(R.id.v3_settings_register_down);
        final View up1 = _view.findViewById(R.id.v3_settings_register_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_register_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);
            }
        });


        // Licensing lives in two preferences, a boolean flag and the key string. The fallback text
        // "Not registered!" is what gets masked when the flag is set but no key is stored.
        Boolean _isRegistered = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_isregistered), false);
        String licenseKeyValue = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v3_licensekey),"Not registered!");

        final View isregister = _view.findViewById(R.id.v3_settings_isregistered);
        final View register = _view.findViewById(R.id.v3_settings_register);
        final View unregister = _view.findViewById(R.id.v3_settings_unregister);
        final TextView licenseKey = (TextView) _view.findViewById(R.id.v3_settings_register_key);
        final CheckBox mainPowered = (CheckBox) _view.findViewById(R.id.v3_settings_main_powered);
        Boolean mainPoweredValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showpowered),true);
        // When registered, the powered-by box follows its stored value and can be changed. When
        // not, it is forced checked and disabled, matching what the dialog handlers in CreateAlert
        // do after a server answer.
        if(_isRegistered){
            mainPowered.setChecked(mainPoweredValue);
            mainPowered.setEnabled(true);
            register.setVisibility(View.GONE);
            isregister.setVisibility(View.VISIBLE);
            unregister.setVisibility(View.VISIBLE);
            licenseKey.setText(getString(R.string.label_preferences_summary_isregistered)+" "+hideKey(licenseKeyValue));


        }else{
            register.setVisibility(View.VISIBLE);
            isregister.setVisibility(View.GONE);
            unregister.setVisibility(View.GONE);
            mainPowered.setChecked(true);
            mainPowered.setEnabled(false);
        }
        // Both buttons open the same dialog. CreateAlert reads the registration flag when called
        // and chooses between activate and deactivate from it, so which button was pressed does
        // not change the outcome.
        register.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = CreateAlert(_prefs, register, unregister, isregister, licenseKey, mainPowered);
                alert.show();
            }
        });

        unregister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = CreateAlert(_prefs, register, unregister, isregister, licenseKey, mainPowered);
                alert.show();
            }
        });


    }

    protected void setSystemView(){
        final View down1 = _view.findViewById(R.id.v3_settings_system_down);
        final View up1 = _view.findViewById(R.id.v3_settings_system_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_system_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);

            }
        });

        final View password = _view.findViewById(R.id.v3_settings_password);
        password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings password is edited on the phone keypad with masking. An empty
                // string is passed as the starting text when none is stored.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_password),"");
                getPasswordPhoneEditDialog(getString(R.string.label_preferences_title_prefpassword),
                        getString(R.string.label_preferences_summary_prefpassword),
                        getString(R.string.pref_v3_password),
                        value).show();
            }
        });


        final View rootDisabled = _view.findViewById(R.id.v3_settings_root_disabled);
        final View launcherEnable = _view.findViewById(R.id.v3_settings_root_launcher_enable);
        final View launcherDisable = _view.findViewById(R.id.v3_settings_root_launcher_disable);
        final View googleNowEnable = _view.findViewById(R.id.v3_settings_root_googlenow_enable);
        final View googleNowDisable = _view.findViewById(R.id.v3_settings_root_googlenow_disable);
        final View systemuiEnable = _view.findViewById(R.id.v3_settings_root_systemui_enable);
        final View systemuiDisable = _view.findViewById(R.id.v3_settings_root_systemui_disable);
        final View reboot = _view.findViewById(R.id.v3_settings_root_reboot);
        final View power = _view.findViewById(R.id.v3_settings_root_poweroff);

        // Root availability is checked once, while the view is built. All nine rows are toggled
        // together: with no root, the disabled notice replaces all eight root actions.
        if(RootTools.isRootAvailable()){
            rootDisabled.setVisibility(View.GONE);
            launcherEnable.setVisibility(View.VISIBLE);
            launcherDisable.setVisibility(View.VISIBLE);
            googleNowEnable.setVisibility(View.VISIBLE);
            googleNowDisable.setVisibility(View.VISIBLE);
            systemuiEnable.setVisibility(View.VISIBLE);
            systemuiDisable.setVisibility(View.VISIBLE);
            reboot.setVisibility(View.VISIBLE);
            power.setVisibility(View.VISIBLE);
        }else{
            rootDisabled.setVisibility(View.VISIBLE);
            launcherEnable.setVisibility(View.GONE);
            launcherDisable.setVisibility(View.GONE);
            googleNowEnable.setVisibility(View.GONE);
            googleNowDisable.setVisibility(View.GONE);
            systemuiEnable.setVisibility(View.GONE);
            systemuiDisable.setVisibility(View.GONE);
            reboot.setVisibility(View.GONE);
            power.setVisibility(View.GONE);
        }

        // Root commands are waited for by busy-looping until the shell reports them finished
        launcherEnable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // enableList can hold several commands. Each one is added to the root shell
                    // and waited for before the next is added, so they run strictly in order and
                    // the success toast appears only after the last one finishes.
                    for (Command c : LauncherTools.enableList()) {
                        Command cr = RootTools.getShell(true).add(c);
                        while (!cr.isFinished());
                    }
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_launcher_enabled,Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    // An exception from getting the shell or adding a command stops the sequence
                    // at that point. Commands already run are not undone, and only the generic
                    // root error toast is shown.
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();

                }
            }
        });

        launcherDisable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    for (Command c : LauncherTools.disableList()) {
                        Command cr = RootTools.getShell(true).add(c);
                        while (!cr.isFinished());
                    }
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_launcher_disabled,Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();
                }
            }
        });

        googleNowEnable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The single-command actions below follow one pattern: build the command,
                    // submit it to the root shell, wait until it reports finished, then toast
                    // success or the generic root error.
                    Command command = GoogleNowTools.enable();
                    Command cr = RootTools.getShell(true).add(command);
                    while (!cr.isFinished());
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_googlenow_enabled,Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();
                }
            }
        });

        googleNowDisable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Command command = GoogleNowTools.disable();
                    Command cr = RootTools.getShell(true).add(command);
                    while (!cr.isFinished());
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_googlenow_disabled,Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();
                }
            }
        });

        systemuiEnable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Command command = SystemUITols.enable();
                    Command cr = RootTools.getShell(true).add(command);
                    while (!cr.isFinished());
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_systemui_enabled,Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();
                }
            }
        });

        systemuiDisable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Command command = SystemUITols.disable();
                    Command cr = RootTools.getShell(true).add(command);
                    while (!cr.isFinished());
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_systemui_disabled,Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();
                }
            }
        });

        reboot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Command command = PowerTools.reboot();
                    Command cr = RootTools.getShell(true).add(command);
                    while (!cr.isFinished());
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_reboot,Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();
                }
            }
        });

        power.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Command command = PowerTools.powerOff();
                    Command cr = RootTools.getShell(true).add(command);
                    while (!cr.isFinished());
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_poweroff,Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(),R.string.toast_preferences_root_error,Toast.LENGTH_SHORT).show();
                }
            }
        });


        View clearHome = _view.findViewById(R.id.v3_settings_clearhome);
        clearHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearPackagePreferredActivities removes any default-app choice recorded for this
                // package. The system then asks the user again for any action where this app had
                // been picked as the default.
                getActivity().getPackageManager().clearPackagePreferredActivities(getActivity().getApplicationContext().getPackageName());
                Toast.makeText(getActivity(), R.string.toast_preferences_cleardhome, Toast.LENGTH_LONG).show();
            }
        });

        // Plain persisted toggles: each change is committed at once under its key, and an unset
        // key starts unticked.
        final CheckBox startBoot = (CheckBox) _view.findViewById(R.id.v3_settings_homeboot_startboot);
        startBoot.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_startatboot),false));
        startBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_startatboot), isChecked).commit();
            }
        });

        final CheckBox autostart = (CheckBox) _view.findViewById(R.id.v3_settings_lock_autostart);
        autostart.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_lock_autostart),false));
        autostart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_lock_autostart), isChecked).commit();
            }
        });


        // Admin status is read once at setup. With admin rights, the lock and unlock rows get
        // handlers and the request row is hidden. Without them, only the request row is shown, and
        // it starts the admin request for the same receiver component.
        boolean isDeviceAdmin = ScreenDeviceAdmin.isAdmin(_main, getDeviceAdminComponent());



        final View deviceAdmin = _view.findViewById(R.id.v3_settings_lock_deviceadmin);
        final View deviceLock = _view.findViewById(R.id.v3_settings_lock_enable);
        final View deviceUnLock = _view.findViewById(R.id.v3_settings_lock_disable);

        if(isDeviceAdmin) {
            deviceAdmin.setVisibility(View.GONE);
            deviceLock.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenDeviceAdmin.doScreenLock(_main);
                    Toast.makeText(_main, R.string.toast_preferences_lock_enabled, Toast.LENGTH_LONG).show();
                }
            });
            deviceUnLock.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenDeviceAdmin.removeScreenLock(_main);
                    Toast.makeText(_main, R.string.toast_preferences_lock_disabled, Toast.LENGTH_LONG).show();
                }
            });
        }else{
            deviceAdmin.setVisibility(View.VISIBLE);
            deviceAdmin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenDeviceAdmin.startDeviceAdminRequest(_main, getDeviceAdminComponent());
                }
            });
            deviceLock.setVisibility(View.GONE);
            deviceUnLock.setVisibility(View.GONE);

        }


        // Stored flag only; ticking or unticking commits the value immediately and changes nothing
        // else on this screen.
        final CheckBox noInternet = (CheckBox) _view.findViewById(R.id.v3_settings_no_internet_check);
        noInternet.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_no_internet_check),false));
        noInternet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_no_internet_check), isChecked).commit();
            }
        });


        final View goAndroidWifi = _view.findViewById(R.id.v3_settings_go_android_wifi);
        goAndroidWifi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 9 the generic settings action is opened. Below it, an explicit
                // component in the system settings package is launched instead.
                final int apiLevel = Build.VERSION.SDK_INT;
                if (apiLevel >= 9) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(intent);
                } else {
                    Intent i=new Intent(Intent.ACTION_MAIN);
                    i.setClassName("com.android.settings", "com.android.settings");
                    startActivity(i);
                }
            }
        });


        final View goAndroid = _view.findViewById(R.id.v3_settings_go_android);
        goAndroid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int apiLevel = Build.VERSION.SDK_INT;
                final String pkg  = _main.getApplicationContext().getPackageName();

                Intent intent = new Intent();
                // From API 9 the app details page opens with a "package:" Uri built from this
                // app's package name. Older releases target the InstalledAppDetails screen and
                // pass the package in an extra whose key is "pkg" on API 8 and the longer name
                // earlier.
                if (apiLevel >= 9) {
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + pkg));
                } else {
                    final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra(appPkgName, pkg);
                }
                startActivity(intent);
            }
        });

        final View nightStartTime = _view.findViewById(R.id.v3_settings_night_start);
        final View nightEndTime = _view.findViewById(R.id.v3_settings_night_end);

        // Saving an end time resets pref_v3_night_last to 0 before writing the new time. Saving a
        // start time and switching night mode off reset it the same way.
        final  TimePickerDialog.OnTimeSetListener timeEndListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                _prefs.edit().putInt(getString(R.string.pref_v3_night_last), 0).commit();
                _prefs.edit().putString(getString(R.string.pref_v3_night_endtime),
                        ClockUtil.getDoubleTime(hourOfDay)+":"+ClockUtil.getDoubleTime(minute)).commit();

            }
        };
        final  TimePickerDialog.OnTimeSetListener timeStartListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                _prefs.edit().putInt(getString(R.string.pref_v3_night_last), 0).commit();

                _prefs.edit().putString(getString(R.string.pref_v3_night_starttime),
                        ClockUtil.getDoubleTime(hourOfDay)+":"+ClockUtil.getDoubleTime(minute)).commit();
                // If the end time is still "00:00", either the fallback for an unset value or a
                // real midnight, it is set to the new start. Example: with no end stored, picking
                // 22:30 as start writes the same string to both keys until an end time is chosen.
                String nightEndValue = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_night_endtime),"00:00");
                if(nightEndValue.equals("00:00")){
                    _prefs.edit().putString(getString(R.string.pref_v3_night_endtime),
                            ClockUtil.getDoubleTime(hourOfDay)+":"+ClockUtil.getDoubleTime(minute)).commit();
                }

            }
        };

        nightStartTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same hour:minute parsing as the automatic-import picker. On a malformed value
                // the exception is logged and the picker opens at whatever was parsed so far,
                // 00:00 at worst.
                String valueInput = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_night_starttime),"00:00");
                int hour = 0;
                int minute = 0;
                try{
                    String[] split = valueInput.split(":");
                    hour = Integer.parseInt(split[0]);
                    minute = Integer.parseInt(split[1]);
                }catch(Exception err){
                    _main.addLog(err);
                }

                DateTimeDialogFragment timeDialog = new DateTimeDialogFragment(timeStartListener);
                Bundle bundle = new Bundle();
                bundle.putInt("dialog_id", DateTimeDialogFragment.TIME_PICKER);
                bundle.putInt("hour", hour);
                bundle.putInt("minute", minute);
                bundle.putBoolean("is12hour", false);
                timeDialog.setArguments(bundle);
                timeDialog.show(getFragmentManager(), getString(R.string.label_preferences_title_system_night_time));
            }
        });

        nightEndTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String valueInput = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_night_endtime),"00:00");
                int hour = 0;
                int minute = 0;
                try{
                    String[] split = valueInput.split(":");
                    hour = Integer.parseInt(split[0]);
                    minute = Integer.parseInt(split[1]);
                }catch(Exception err){
                    _main.addLog(err);
                }

                DateTimeDialogFragment timeDialog = new DateTimeDialogFragment(timeEndListener);
                Bundle bundle = new Bundle();
                bundle.putInt("dialog_id", DateTimeDialogFragment.TIME_PICKER);
                bundle.putInt("hour", hour);
                bundle.putInt("minute", minute);
                bundle.putBoolean("is12hour", false);
                timeDialog.setArguments(bundle);
                timeDialog.show(getFragmentManager(), getString(R.string.label_preferences_title_system_night_time_end));
            }
        });

        CheckBox nightEnable = (CheckBox) _view.findViewById(R.id.v3_settings_night_enable);
        // Night mode defaults to off. Building the view while it is off also resets
        // pref_v3_night_last, not only unticking the box.
        Boolean nightEnableValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_night_enabled),false);

        if(nightEnableValue){
            nightStartTime.setVisibility(View.VISIBLE);
            nightEndTime.setVisibility(View.VISIBLE);
        }else{
            nightStartTime.setVisibility(View.GONE);
            nightEndTime.setVisibility(View.GONE);
            _prefs.edit().putInt(getString(R.string.pref_v3_night_last), 0).commit();
        }

        nightEnable.setChecked(nightEnableValue);
        nightEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_night_enabled), isChecked).commit();
                if (isChecked) {
                    nightStartTime.setVisibility(View.VISIBLE);
                    nightEndTime.setVisibility(View.VISIBLE);
                } else {
                    nightStartTime.setVisibility(View.GONE);
                    nightEndTime.setVisibility(View.GONE);
                    _prefs.edit().putInt(getString(R.string.pref_v3_night_last), 0).commit();
                }
            }
        });

        final CheckBox doUpdate = (CheckBox) _view.findViewById(R.id.v3_settings_update_enable);
        doUpdate.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_update_enabled),false));
        doUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_update_enabled), isChecked).commit();
                // Turning updates off removes five keys in one editor commit and then forces an
                // update check through the host. The key names are plain strings, not resources,
                // so they must match exactly the names the update code stores them under.
                if(!isChecked){
                    _prefs.edit().remove("update_file").
                            remove("silent_failed").
                            remove("md5_time").
                            remove("md5").
                            remove("last_update").commit();

                    _main.forceUpdateCheck();
                }
            }
        });

        View doUpdateManul = _view.findViewById(R.id.v3_settings_update_manual);
        doUpdateManul.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the same five keys, then calls setupAutoUpdate rather than
                // forceUpdateCheck. The toast appears at once, not after any check has finished.
                _prefs.edit().remove("update_file").
                        remove("silent_failed").
                        remove("md5_time").
                        remove("md5").
                        remove("last_update").commit();

                _main.setupAutoUpdate();

                Toast.makeText(getActivity(),getString(R.string.toast_preferences_update_manual),Toast.LENGTH_LONG).show();

            }
        });

        // doMail sends the log directly through the Mail helper, while doMailClient hands it to an
        // email app the user picks from a chooser.
        final View doMail = _view.findViewById(R.id.v3_settings_debug_email);
        final View doMailClient = _view.findViewById(R.id.v3_settings_debug_email_client);

        final CheckBox startDebug = (CheckBox) _view.findViewById(R.id.v3_settings_debug_start);

        // Both send rows are usable only while debug logging is on. The listener below keeps their
        // enabled state tied to the checkbox.
        Boolean startDebugValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_debug),false);
        if(startDebugValue){
            doMail.setEnabled(true);
            doMailClient.setEnabled(true);
        }else{
            doMail.setEnabled(false);
            doMailClient.setEnabled(false);
        }
        startDebug.setChecked(startDebugValue);
        startDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_debug), isChecked).commit();
                doMail.setEnabled(isChecked);
                doMailClient.setEnabled(isChecked);
            }
        });


        final CheckBox verboseDebug = (CheckBox) _view.findViewById(R.id.v3_settings_debug_verbose);
        verboseDebug.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_debug_verbose),false));
        verboseDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_debug_verbose), isChecked).commit();
            }
        });

        doMail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending ends debug mode first: the rows are disabled, a marker line is logged,
                // and unticking startDebug fires its listener, which writes the same false value
                // committed again below.
                doMail.setEnabled(false);
                doMailClient.setEnabled(false);
                _main.addLog("End debug and email");
                startDebug.setChecked(false);

                _main.resetDebug();
                _prefs.edit().putBoolean(getString(R.string.pref_v3_debug), false).commit();


                Mail m = new Mail("", "");
                m.setTo(new String[] { "info@vendor.example" });

                String key = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_licensekey),"");
                if(key.equals("")){
                    m.setSubject("Room Display 3: Log File: Unlicensed device");
                }else{
                    m.setSubject("Room Display 3: Log File: "+key);
                }
                // The body is the whole stored log. Because of the && short-circuit, an empty log
                // skips send() and shows the error toast. The log is cleared only after send()
                // returns true, so a failed send keeps it for another attempt.
                m.setBody(PreferenceWrapper.getString(_prefs,"pref_v3_debug_log",""));
                try{
                    if(!PreferenceWrapper.getString(_prefs,"pref_v3_debug_log","").equals("") && m.send()){
                        _prefs.edit().putString(getString(R.string.pref_v3_debug_log), "").commit();
                        Toast.makeText(getActivity(), getString(R.string.toast_preferences_system_email_debug), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.toast_preferences_email_error), Toast.LENGTH_LONG).show();
                    }

                }catch(Exception e){
                    _main.addLog(e);
                    Toast.makeText(getActivity(), getString(R.string.toast_preferences_email_error), Toast.LENGTH_LONG).show();
                }

            }
        });

        doMailClient.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doMail.setEnabled(false);
                doMailClient.setEnabled(false);
                _main.addLog("End debug and email through client");
                startDebug.setChecked(false);

                _main.resetDebug();
                _prefs.edit().putBoolean(getString(R.string.pref_v3_debug), false).commit();


                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});

                String key = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_licensekey),"");
                if(key.equals("")){
                    i.putExtra(Intent.EXTRA_SUBJECT, "Room Display 3 (Client Mail): Log File: Unlicensed device");
                }else{
                    i.putExtra(Intent.EXTRA_SUBJECT, "Room Display 3 (Client Mail): Log File: "+key);
                }
                // The log text is copied into the intent before the stored log is cleared, so
                // clearing does not empty the message. If the log is already empty, no chooser
                // opens and the error toast is shown.
                i.putExtra(Intent.EXTRA_TEXT   , PreferenceWrapper.getString(_prefs,"pref_v3_debug_log",""));
                try {
                    if(!PreferenceWrapper.getString(_prefs,"pref_v3_debug_log","").equals("")){
                        _prefs.edit().putString(getString(R.string.pref_v3_debug_log), "").commit();
                        i.setType("text/plain");
                        startActivity(Intent.createChooser(i, "Send Debug Log with"));
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.toast_preferences_email_error), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    _main.addLog(e);
                    Toast.makeText(getActivity(), getString(R.string.toast_preferences_email_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        View doReset = _view.findViewById(R.id.v3_settings_debug_reset);
        doReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDebug.setChecked(false);
                _main.resetDebug();
                _prefs.edit().putBoolean(getString(R.string.pref_v3_debug), false).commit();
                // Reset replaces the log with a header line holding the current Date's toString
                // followed by a blank line, rather than an empty string.
                _prefs.edit().putString(getString(R.string.pref_v3_debug_log), "Flushed log: " +new Date()+"\n\n").commit();

                Toast.makeText(getActivity(), getString(R.string.alert_preferences_debug_reset), Toast.LENGTH_LONG).show();
            }
        });



        final View smtpFrom = _view.findViewById(R.id.v3_settings_smtp_from);
        smtpFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_smtp_from),"");
                getEditDialog(getString(R.string.label_preferences_title_smtp_from),
                        getString(R.string.label_preferences_summary_smtp_from),
                        getString(R.string.pref_v3_smtp_from),
                        value).show();
            }
        });
        final View smtpHost = _view.findViewById(R.id.v3_settings_smtp_host);
        smtpHost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_smtp_host),"");
                getEditDialog(getString(R.string.label_preferences_title_smtp_host),
                        getString(R.string.label_preferences_summary_smtp_host),
                        getString(R.string.pref_v3_smtp_host),
                        value).show();
            }
        });
        final View smtpPort = _view.findViewById(R.id.v3_settings_smtp_port);
        smtpPort.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_smtp_port),"25");
                getEditDialog(getString(R.string.label_preferences_title_smtp_port),
                        getString(R.string.label_preferences_summary_smtp_port),
                        getString(R.string.pref_v3_smtp_port),
                        value).show();
            }
        });

        // Ticking SSL sets the port to "465" and unticking sets "25", overwriting any port typed
        // through the port dialog. The port is kept as a string, matching the "25" fallback that
        // dialog reads.
        final CheckBox smtpSSL = (CheckBox) _view.findViewById(R.id.v3_settings_smtp_ssl);
        smtpSSL.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_smtp_ssl),false));
        smtpSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_smtp_ssl), isChecked).commit();
                if(isChecked){
                    _prefs.edit().putString(getString(R.string.pref_v3_smtp_port), "465").commit();
                }else{
                    _prefs.edit().putString(getString(R.string.pref_v3_smtp_port), "25").commit();
                }
            }
        });


        // The username and password rows sit inside this box, which is visible only while SMTP
        // authentication is ticked.
        final View smtpAuthBox = _view.findViewById(R.id.v3_settings_smtp_authbox);
        final CheckBox smtpAuth = (CheckBox) _view.findViewById(R.id.v3_settings_smtp_auth);
        Boolean smtpAuthValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_smtp_auth),false);
        if(smtpAuthValue){
            smtpAuthBox.setVisibility(View.VISIBLE);
        }else{
            smtpAuthBox.setVisibility(View.GONE);
        }

        smtpAuth.setChecked(smtpAuthValue);
        smtpAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_smtp_auth), isChecked).commit();
                if(isChecked){
                    smtpAuthBox.setVisibility(View.VISIBLE);
                }else{
                    smtpAuthBox.setVisibility(View.GONE);
                }
            }
        });

        final View smtpUsername = _view.findViewById(R.id.v3_settings_smtp_username);
        smtpUsername.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_smtp_username),"");
                getEditDialog(getString(R.string.label_preferences_title_smtp_username),
                        getString(R.string.label_preferences_summary_smtp_username),
                        getString(R.string.pref_v3_smtp_username),
                        value).show();
            }
        });

        final View smtpPassword = _view.findViewById(R.id.v3_settings_smtp_password);
        smtpPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMTP password uses the masked dialog with a normal keyboard, unlike the
                // settings password, which uses the phone keypad.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_smtp_password),"");
                getPasswordEditDialog(getString(R.string.label_preferences_title_smtp_password),
                        getString(R.string.label_preferences_summary_smtp_password),
                        getString(R.string.pref_v3_smtp_password),
                        value).show();
            }
        });

    }


        /**
         * Builds a new ComponentName for the admin receiver on each call. isAdmin and
         * startDeviceAdminRequest both receive this same receiver, so the status check and the
         * request refer to one component.
         */
        protected ComponentName getDeviceAdminComponent() {
            return new ComponentName(_main, ScreenDeviceAdminReceiver.class);
        }

    /**
     * Besides display options, this section drives visibility in other sections: organizer,
     * duration and title sizes in the text-size section, and the pending colors in the color
     * section.
     */
    protected void setDisplayView(){
        final View down1 = _view.findViewById(R.id.v3_settings_display_down);
        final View up1 = _view.findViewById(R.id.v3_settings_display_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_display_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);
            }
        });

        final CheckBox hideIcon = (CheckBox) _view.findViewById(R.id.v3_settings_hide_icon);
        // The read is wrapped so an unreadable stored value is logged and the box starts unticked,
        // instead of aborting the whole setup.
        Boolean hideIconValue = false;
        try{
            hideIconValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_hide_settings_icon),false);
        }catch(Exception err){
            _main.addLog(err);
        }

        hideIcon.setChecked(hideIconValue);
        hideIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_hide_settings_icon), isChecked).commit();
            }
        });

        final CheckBox hideMenu = (CheckBox) _view.findViewById(R.id.v3_settings_display_hidemenu);
        Boolean hideMenuValue = false;
        try{
            hideMenuValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_display_hidemenu),false);
        }catch(Exception err){
            _main.addLog(err);
        }

        hideMenu.setChecked(hideMenuValue);
        hideMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_display_hidemenu), isChecked).commit();
            }
        });


        View logoGallery = _view.findViewById(R.id.v3_settings_display_logo_gallery);
        logoGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // The picker is started from the activity, so the result goes to the activity's
                // onActivityResult, not this fragment's. Request code 100 here and 101 for the
                // background keep the two picks distinguishable.
                getActivity().startActivityForResult(photoPickerIntent, 100);

            }
        });

        View logoReset = _view.findViewById(R.id.v3_settings_display_logo_reset);
        logoReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset removes the two literal-named keys but blanks the two resource-named keys
                // instead of removing them, so afterwards those keys hold empty strings.
                _prefs.edit().remove("v3_logo_url").commit();
                _prefs.edit().remove("v3_logo_image").commit();
                _prefs.edit().putString(getString(R.string.pref_v3_display_logo_url), "").commit();
                _prefs.edit().putString(getString(R.string.pref_v3_display_logo_gallery), "").commit();
                Toast.makeText(getActivity(),R.string.toast_preferences_display_logo_reset,Toast.LENGTH_LONG).show();
            }
        });

        View backgroundGallery = _view.findViewById(R.id.v3_settings_display_background_gallery);
        backgroundGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing a gallery background first turns the default-background option off in
                // the UI and in preferences. If the box was ticked, setChecked(false) also
                // triggers the color section's listener, which writes the same false value and
                // shows the color row.
                final CheckBox useBackgroundDefault = (CheckBox) _view.findViewById(R.id.v3_settings_background_default);
                useBackgroundDefault.setChecked(false);
                _prefs.edit().putBoolean(getString(R.string.pref_v3_background_default), false).commit();
                View backgroundColor = _view.findViewById(R.id.v3_settings_color_background);
                backgroundColor.setVisibility(View.VISIBLE);


                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                getActivity().startActivityForResult(photoPickerIntent, 101);

            }
        });

        View backgroundUrl = _view.findViewById(R.id.v3_settings_display_background);
        backgroundUrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                final CheckBox useBackgroundDefault = (CheckBox) _view.findViewById(R.id.v3_settings_background_default);
                useBackgroundDefault.setChecked(false);
                _prefs.edit().putBoolean(getString(R.string.pref_v3_background_default), false).commit();
                final View backgroundColor = _view.findViewById(R.id.v3_settings_color_background);
                backgroundColor.setVisibility(View.VISIBLE);



                // Same switch away from the default background as the gallery button, followed by
                // the URL edit dialog. Cancelling that dialog still leaves the default option off.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_display_background_url),"");
                getEditDialog(getString(R.string.label_preferences_title_display_background_url),
                        getString(R.string.label_preferences_summary_display_background_url),
                        getString(R.string.pref_v3_display_background_url),
                        value).show();
            }
        });

        View backgroundReset = _view.findViewById(R.id.v3_settings_display_background_reset);
        backgroundReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset reverses the pickers: it clears all four background keys and ticks the
                // default option again. That option's listener, if the state changes, removes the
                // same keys once more and hides the color row.
                _prefs.edit().remove("v3_background_url").commit();
                _prefs.edit().remove("v3_background_image").commit();
                _prefs.edit().putString(getString(R.string.pref_v3_display_background_url), "").commit();
                _prefs.edit().putString(getString(R.string.pref_v3_display_background_gallery), "").commit();
                final CheckBox useBackgroundDefault = (CheckBox) _view.findViewById(R.id.v3_settings_background_default);
                useBackgroundDefault.setChecked(true);
                _prefs.edit().putBoolean(getString(R.string.pref_v3_background_default), true).commit();
                View backgroundColor = _view.findViewById(R.id.v3_settings_color_background);
                backgroundColor.setVisibility(View.GONE);


                Toast.makeText(getActivity(),R.string.toast_preferences_display_background_reset,Toast.LENGTH_LONG).show();
            }
        });

        final View roomName = _view.findViewById(R.id.v3_settings_main_roomname);
        roomName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room name falls back to "Show Room" in the dialog when none is stored. The
                // saved text is trimmed like every other edit-dialog value.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_roomname),"Show Room");
                getEditDialog(getString(R.string.label_preferences_title_roomname),
                        getString(R.string.label_preferences_summary_roomname),
                        getString(R.string.pref_v3_roomname),
                        value).show();
            }
        });

        View daysahead = _view.findViewById(R.id.v3_settings_main_days);
        daysahead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Labels and stored integers are parallel lists. A stored 14 selects index 3,
                // "14", and any value outside 1, 2, 7, 14 and 30 pre-selects the first entry.
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("1 (current day)"); keys.add("2 (tomorrow)");keys.add("7");keys.add("14");keys.add("30");
                final ArrayList<Integer> values = new ArrayList<Integer>();
                values.add(1);values.add(2);values.add(7);values.add(14);values.add(30);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.label_preferences_title_show_numberdays));


                int currentValue = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_days_ahead),1);
                int selected = 0;
                if(values.contains(currentValue)){
                    selected = values.indexOf(currentValue);
                }

                CharSequence[] items = keys.toArray(new CharSequence[keys.size()]);
                builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        _prefs.edit().putInt(getString(R.string.pref_v3_days_ahead),values.get(item)).commit();
                        dialogInterface.dismiss();


                    }
                });
                builder.create().show();

            }
        });

        final CheckBox mainOrganizer = (CheckBox) _view.findViewById(R.id.v3_settings_main_organizer);
        Boolean mainOrganizerValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showorg),true);

        // The organizer size row belongs to the text-size section. It is looked up here so this
        // checkbox can hide it whenever organizers are not shown.
        View sizeEventOrganizer = _view.findViewById(R.id.v3_settings_size_event_organizer);

        if(mainOrganizerValue){
            sizeEventOrganizer.setVisibility(View.VISIBLE);
        }else{
            sizeEventOrganizer.setVisibility(View.GONE);
        }

        mainOrganizer.setChecked(mainOrganizerValue);
        mainOrganizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_showorg), isChecked).commit();
                if(isChecked){
                    sizeEventOrganizer.setVisibility(View.VISIBLE);
                }else{
                    sizeEventOrganizer.setVisibility(View.GONE);
                }

            }
        });


        final CheckBox mainDuration = (CheckBox) _view.findViewById(R.id.v3_settings_main_duration);
        Boolean mainDurationValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_show_duration),true);

        View sizeEventDuration = _view.findViewById(R.id.v3_settings_size_event_duration);

        if(mainDurationValue){
            sizeEventDuration.setVisibility(View.VISIBLE);
        }else{
            sizeEventDuration.setVisibility(View.GONE);
        }


        mainDuration.setChecked(mainDurationValue);
        mainDuration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_show_duration), isChecked).commit();
                if(isChecked){
                    sizeEventDuration.setVisibility(View.VISIBLE);
                }else{
                    sizeEventDuration.setVisibility(View.GONE);
                }
            }
        });


        View displayLogoUrl = _view.findViewById(R.id.v3_settings_display_logo_url);
        displayLogoUrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_display_logo_url),"");
                getEditDialog(getString(R.string.label_preferences_title_display_logo_url),
                        getString(R.string.label_preferences_summary_display_logo_url),
                        getString(R.string.pref_v3_display_logo_url),
                        value).show();
            }
        });

        // The powered-by box is also configured in setRegisterView, but this is the only listener
        // attached to it. The registration flag is read once here, so the listener acts on the
        // state at setup time: while unregistered, any change is undone by storing true and
        // re-checking and disabling the box.
        Boolean _isRegistered = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v3_isregistered), false);

        CheckBox mainPowered = (CheckBox) _view.findViewById(R.id.v3_settings_main_powered);
        Boolean mainPoweredValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showpowered),true);
        if(_isRegistered){
            mainPowered.setChecked(mainPoweredValue);
            mainPowered.setEnabled(true);
        }else{
            mainPowered.setChecked(true);
            mainPowered.setEnabled(false);
        }
        final boolean _isRegisteredFinal = _isRegistered;
        final CheckBox mainPoweredFinal = mainPowered;
            mainPowered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(_isRegisteredFinal) {
                    _prefs.edit().putBoolean(getString(R.string.pref_v3_showpowered), isChecked).commit();
                }else{
                    _prefs.edit().putBoolean(getString(R.string.pref_v3_showpowered), true).commit();
                    // setChecked(true) inside the listener calls the listener again with true,
                    // which takes this same branch once more. It stops there because the state no
                    // longer changes.
                    mainPoweredFinal.setChecked(true);
                    mainPoweredFinal.setEnabled(false);
                }
            }
        });

        final CheckBox mainTitle = (CheckBox) _view.findViewById(R.id.v3_settings_main_title);
        Boolean mainTitleValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showtitle),false);

        View sizeEventTitle = _view.findViewById(R.id.v3_settings_size_event_title);
        if(mainTitleValue){
            sizeEventTitle.setVisibility(View.VISIBLE);
        }else{
            sizeEventTitle.setVisibility(View.GONE);
        }

        mainTitle.setChecked(mainTitleValue);
        mainTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_showtitle), isChecked).commit();

                if(isChecked){
                    sizeEventTitle.setVisibility(View.VISIBLE);
                }else{
                    sizeEventTitle.setVisibility(View.GONE);
                }
            }
        });

        final CheckBox mainDelete = (CheckBox) _view.findViewById(R.id.v3_settings_main_delete);
        Boolean mainDeleteValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showdelete),false);
        mainDelete.setChecked(mainDeleteValue);
        mainDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_showdelete), isChecked).commit();
            }
        });

        // Pending handling controls rows in two sections: the border and menu pending color rows
        // in the color section, and the before/after minute pickers here.
        final View pendingColor = _view.findViewById(R.id.v3_settings_color_pending);
        final View pendingBefore = _view.findViewById(R.id.v3_settings_pending_before);
        final View pendingAfter = _view.findViewById(R.id.v3_settings_pending_after);
        final View menuPendColor = _view.findViewById(R.id.v3_settings_color_menu_pend);


        CheckBox pendingEnable = (CheckBox) _view.findViewById(R.id.v3_settings_pending_enable);
        Boolean pendingEnableValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_pending_enabled),false);
        pendingEnable.setChecked(pendingEnableValue);

        if(pendingEnableValue){
            pendingColor.setVisibility(View.VISIBLE);
            pendingBefore.setVisibility(View.VISIBLE);
            pendingAfter.setVisibility(View.VISIBLE);
            menuPendColor.setVisibility(View.VISIBLE);
        }else{
            pendingColor.setVisibility(View.GONE);
            pendingBefore.setVisibility(View.GONE);
            pendingAfter.setVisibility(View.GONE);
            menuPendColor.setVisibility(View.GONE);
        }

        pendingEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_pending_enabled), isChecked).commit();
                // Every toggle, on or off, clears pref_v3_approved_ids to an empty string before
                // the rows are shown or hidden.
                _prefs.edit().putString(getString(R.string.pref_v3_approved_ids), "").commit();
                if (isChecked) {
                    pendingColor.setVisibility(View.VISIBLE);
                    pendingBefore.setVisibility(View.VISIBLE);
                    pendingAfter.setVisibility(View.VISIBLE);
                    menuPendColor.setVisibility(View.VISIBLE);
                } else {
                    pendingColor.setVisibility(View.GONE);
                    pendingBefore.setVisibility(View.GONE);
                    pendingAfter.setVisibility(View.GONE);
                    menuPendColor.setVisibility(View.GONE);
                }
            }
        });




        pendingBefore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("5"); keys.add("10");keys.add("15");
                final ArrayList<Integer> values = new ArrayList<Integer>();
                values.add(5);values.add(10);values.add(15);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.label_preferences_title_pending_before));


                // The default 15 sits at index 2, the same as the fallback index, so an unset or
                // out-of-list value shows 15 selected.
                int currentValue = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_pending_before),15);
                int selected = 2;
                if(values.contains(currentValue)){
                    selected = values.indexOf(currentValue);
                }

                CharSequence[] items = keys.toArray(new CharSequence[keys.size()]);
                builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        _prefs.edit().putInt(getString(R.string.pref_v3_pending_before),values.get(item)).commit();
                        dialogInterface.dismiss();


                    }
                });
                builder.create().show();

            }
        });

        pendingAfter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("5"); keys.add("10");keys.add("15");
                final ArrayList<Integer> values = new ArrayList<Integer>();
                values.add(5);values.add(10);values.add(15);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.label_preferences_title_pending_after));


                // The default 5 is found at index 0. The fallback index 1, "10", is used only when
                // a stored value lies outside 5, 10 and 15.
                int currentValue = PreferenceWrapper.getInt(_prefs,getString(R.string.pref_v3_pending_after),5);
                int selected = 1;
                if(values.contains(currentValue)){
                    selected = values.indexOf(currentValue);
                }

                CharSequence[] items = keys.toArray(new CharSequence[keys.size()]);
                builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        _prefs.edit().putInt(getString(R.string.pref_v3_pending_after),values.get(item)).commit();
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();

            }
        });


        // The four rows below depend on the quick-book checkbox, and the require-input row also
        // depends on the show-input preference.
        final View requireInput = _view.findViewById(R.id.v3_settings_quickbook_requireinput_main);
        final View showInput = _view.findViewById(R.id.v3_settings_quickbook_showinput_main);
        final View showCustom = _view.findViewById(R.id.v3_settings_quickbook_custom_main);
        final View showClosest = _view.findViewById(R.id.v3_settings_quickbook_closest_main);
        Boolean quickBookShowInputValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showinput),false);

        CheckBox quickBookEnable = (CheckBox) _view.findViewById(R.id.v3_settings_quickbook_enable);
        Boolean quickBookEnableValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showquickbook),true);
        quickBookEnable.setChecked(quickBookEnableValue);

        // This first pass shows all four rows when quick booking is on. The require-input row is
        // corrected further down by the check that also needs show-input.
        if(quickBookEnableValue){
            requireInput.setVisibility(View.VISIBLE);
            showInput.setVisibility(View.VISIBLE);
            showCustom.setVisibility(View.VISIBLE);
            showClosest.setVisibility(View.VISIBLE);
        }else{
            requireInput.setVisibility(View.GONE);
            showInput.setVisibility(View.GONE);
            showCustom.setVisibility(View.GONE);
            showClosest.setVisibility(View.GONE);
        }

        quickBookEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_showquickbook), isChecked).commit();
                if (isChecked) {
                    showInput.setVisibility(View.VISIBLE);
                    showCustom.setVisibility(View.VISIBLE);
                    showClosest.setVisibility(View.VISIBLE);

                    // On re-enabling, require-input is shown only if show-input is stored as true.
                    // The flag is read fresh from preferences, not taken from the value read at
                    // setup.
                    if(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_showinput),false)){
                        requireInput.setVisibility(View.VISIBLE);
                    }else{
                        requireInput.setVisibility(View.GONE);
                    }
                } else {
                    requireInput.setVisibility(View.GONE);
                    showInput.setVisibility(View.GONE);
                    showCustom.setVisibility(View.GONE);
                    showClosest.setVisibility(View.GONE);
                }
            }
        });

        CheckBox quickBookClosest = (CheckBox) _view.findViewById(R.id.v3_settings_quickbook_closest);
        Boolean quickBookClosestValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_quickbook_closest),true);
        quickBookClosest.setChecked(quickBookClosestValue);
        quickBookClosest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_quickbook_closest), isChecked).commit();
            }
        });

        CheckBox quickBookCustom = (CheckBox) _view.findViewById(R.id.v3_settings_quickbook_custom);
        Boolean quickBookCustomValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_quickbook_custom),false);
        quickBookCustom.setChecked(quickBookCustomValue);
        quickBookCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_quickbook_custom), isChecked).commit();
            }
        });

        CheckBox quickBookShowInput = (CheckBox) _view.findViewById(R.id.v3_settings_quickbook_showinput);
        // Final starting state for require-input: visible only when both quick booking and
        // show-input are on, overriding the earlier pass.
        if(quickBookEnableValue && quickBookShowInputValue){
            requireInput.setVisibility(View.VISIBLE);
        }else{
            requireInput.setVisibility(View.GONE);
        }
        quickBookShowInput.setChecked(quickBookShowInputValue);
        quickBookShowInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_showinput), isChecked).commit();
                if (isChecked) {
                    requireInput.setVisibility(View.VISIBLE);
                } else {
                    requireInput.setVisibility(View.GONE);
                }
            }
        });

        CheckBox quickBookRequireInput = (CheckBox) _view.findViewById(R.id.v3_settings_quickbook_requireinput);
        Boolean quickBookRequireInputValue = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_requireinput),false);
        quickBookRequireInput.setChecked(quickBookRequireInputValue);
        quickBookRequireInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_requireinput), isChecked).commit();

            }
        });


        View alertCafe = _view.findViewById(R.id.v3_settings_alerts_cafe);
        alertCafe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alert addresses are stored as trimmed free text with no format check; an empty
                // entry is saved as an empty string.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_alert_cafe_email),"");
                getEditDialog(getString(R.string.label_preferences_title_alerts_cafe),
                        getString(R.string.label_preferences_summary_alerts_cafe),
                        getString(R.string.pref_v3_alert_cafe_email),
                        value).show();
            }
        });

        View alertIT = _view.findViewById(R.id.v3_settings_alerts_it);
        alertIT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_alert_it_email),"");
                getEditDialog(getString(R.string.label_preferences_title_alerts_it),
                        getString(R.string.label_preferences_summary_alerts_it),
                        getString(R.string.pref_v3_alert_it_email),
                        value).show();
            }
        });


    }

    /**
     * Sets up the source picker and two mutually exclusive panels, one for device calendars and
     * one for the web service, plus the web-service fields and its connection test.
     */
    protected void setCalanderSettingsView(){

        final View down1 = _view.findViewById(R.id.v3_settings_calendar_down);
        final View up1 = _view.findViewById(R.id.v3_settings_calendar_up);
        final View sub1 = _view.findViewById(R.id.v3_settings_calendar_sub);

        down1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.GONE);
                up1.setVisibility(View.VISIBLE);
                sub1.setVisibility(View.VISIBLE);

            }
        });

        up1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down1.setVisibility(View.VISIBLE);
                up1.setVisibility(View.GONE);
                sub1.setVisibility(View.GONE);

            }
        });

        final View androidSection = _view.findViewById(R.id.v3_settings_calendar_android);
        final View webservice = _view.findViewById(R.id.v3_settings_calendar_webservice);

        // The source falls back to "none", which hides both panels. Only the exact strings
        // "android" and "exchange" reveal one of them.
        String calendarInputStart = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_calendar_source),"none");
        if(calendarInputStart.equals("android")){
            androidSection.setVisibility(View.VISIBLE);
            webservice.setVisibility(View.GONE);
        }else if(calendarInputStart.equals("exchange")){
            androidSection.setVisibility(View.GONE);
            webservice.setVisibility(View.VISIBLE);
        }else{
            androidSection.setVisibility(View.GONE);
            webservice.setVisibility(View.GONE);
        }

        View select = _view.findViewById(R.id.v3_settings_calendar_select);
        select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> keys = new ArrayList<String>();
                keys.add(getString(R.string.selection_perferences_calendar_android));
                keys.add(getString(R.string.selection_perferences_calendar_exchange));

                final ArrayList<String> values = new ArrayList<String>();
                values.add("android");
                values.add("exchange");

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.label_preferences_title_calendar_source));


                String calendarInput = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_calendar_source),"none");
                // -1 leaves no item checked in the single-choice list, so an unset source shows no
                // selection.
                int selected = -1;
                if(values.contains(calendarInput)){
                    selected = values.indexOf(calendarInput);
                }

                CharSequence[] items = keys.toArray(new CharSequence[keys.size()]);
                builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        _prefs.edit().putString(getString(R.string.pref_v3_calendar_source),values.get(item)).commit();
                        // The panel switch relies on item order: index 0 is "android", and any
                        // other index shows the web-service panel.
                        if(item == 0 ){
                            androidSection.setVisibility(View.VISIBLE);
                            webservice.setVisibility(View.GONE);
                        }else{
                            androidSection.setVisibility(View.GONE);
                            webservice.setVisibility(View.VISIBLE);
                        }
                        dialogInterface.dismiss();
                        Toast.makeText(getActivity(),R.string.toast_preferences_calendar_select,Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();

            }
        });

        final View androidCalendar = _view.findViewById(R.id.v3_settings_calendar_android_select);
        androidCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_calendar_id),"");
                // Calendars are fetched each time the row is tapped. Names and ids fill parallel
                // collections in the same loop, so entry n describes value n, and i ends equal to
                // the calendar count.
                ArrayList<Calendar> _cals = new AndroidCalendarWorker((MainV3Activity) getActivity(), getActivity(),null).getCalendars();
                CharSequence[] entries = new CharSequence[_cals.size()];
                ArrayList<String> values = new ArrayList<String>();
                int i=0;
                for (Calendar c : _cals) {
                    entries[i] = c.getDisplayName();
                    values.add(c.getId());
                    i++;
                }

                if( i == 0 ){
                    Toast.makeText(getActivity(),R.string.toast_preferences_no_android_calendars,Toast.LENGTH_LONG).show();
                }else{

                    getSelectDialog(getString(R.string.label_preferences_title_calendar_android),
                            getString(R.string.pref_v3_calendar_id),
                            value,
                            entries,
                            values).show();

                }


            }
        });

        final View calendarExchUrl = _view.findViewById(R.id.v3_settings_calendar_exch_url);
        calendarExchUrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fallback shown for the service URL is a template with a placeholder host. It
                // is saved as-is if the user confirms without editing.
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_webservice_url),"https://<yourhostname>/EWS/Exchange.asmx");
                getEditDialog(getString(R.string.label_preferences_title_calendar_webservice_url),
                        getString(R.string.label_preferences_summary_calendar_webservice_url),
                        getString(R.string.pref_v3_webservice_url),
                        value).show();
            }
        });

        final View calendarExchDomain = _view.findViewById(R.id.v3_settings_calendar_exch_domain);
        calendarExchDomain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_webservice_domain),"");
                getEditDialog(getString(R.string.label_preferences_title_calendar_webservice_domain),
                        getString(R.string.label_preferences_summary_calendar_webservice_domain),
                        getString(R.string.pref_v3_webservice_domain),
                        value).show();
            }
        });

        final View calendarExchName = _view.findViewById(R.id.v3_settings_calendar_exch_name);
        calendarExchName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_webservice_name),"");
                getEditDialog(getString(R.string.label_preferences_title_calendar_webservice_name),
                        getString(R.string.label_preferences_summary_calendar_webservice_name),
                        getString(R.string.pref_v3_webservice_name),
                        value).show();
            }
        });

        final View calendarExchPassword = _view.findViewById(R.id.v3_settings_calendar_exch_password);
        calendarExchPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_webservice_password),"");
                getPasswordEditDialog(getString(R.string.label_preferences_title_calendar_webservice_password),
                        getString(R.string.label_preferences_summary_calendar_webservice_password),
                        getString(R.string.pref_v3_webservice_password),
                        value).show();
            }
        });

        final View calendarExchRoommail = _view.findViewById(R.id.v3_settings_calendar_exch_roommail);
        calendarExchRoommail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_webservice_email),"");
                getEditDialog(getString(R.string.label_preferences_title_calendar_webservice_roommail),
                        getString(R.string.label_preferences_summary_calendar_webservice_roommail),
                        getString(R.string.pref_v3_webservice_email),
                        value).show();
            }
        });

        // These two checkboxes only persist flags under their keys; nothing else on the screen
        // changes when they are toggled.
        final CheckBox useHTTP = (CheckBox) _view.findViewById(R.id.v3_settings_calendar_exch_allternative);
        useHTTP.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_webservice_http),false));
        useHTTP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_webservice_http), isChecked).commit();
            }
        });


        CheckBox use2007 = (CheckBox) _view.findViewById(R.id.v3_settings_calendar_exch_2007);
        use2007.setChecked(PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_v3_webservice_2007),false));
        use2007.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putBoolean(getString(R.string.pref_v3_webservice_2007), isChecked).commit();
            }
        });


        final View calendarExchTest = _view.findViewById(R.id.v3_settings_calendar_exch_test);
        calendarExchTest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test shows a progress dialog and, after dropping any test still waiting,
                // posts mCheckSettings one second later on the shared handler.
                _progress = ProgressDialog.show(getActivity(), getString(R.string.alert_preferences_check_connection),
                        getString(R.string.alert_perferences_check_connection_testing));
                mCheckerHandler.removeCallbacks(mCheckSettings);
                mCheckerHandler.postDelayed(mCheckSettings, 1000);
            }
        });

    }



    /**
     * Built fresh on each tap with the current value filled in. Save stores the trimmed text under
     * the given key, while Cancel or dismissing stores nothing. An empty entry is saved as an
     * empty string, not removed.
     */
    private AlertDialog getEditDialog(String title,String summary, final String store, String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(summary);
        final EditText input = new EditText(getActivity());
        input.setText(value);
        builder.setView(input);

        builder.setPositiveButton( getText(R.string.button_value_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                _prefs.edit().putString(store, input.getText().toString().trim()).commit();
            }
        });

        builder.setNegativeButton(getText(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        return builder.create();
    }

        /**
         * The number input type only limits what can be typed. An empty field or a number beyond
         * int range makes parseInt throw NumberFormatException, which is logged and leaves the old
         * value. Example: "120" stores 120, while "" stores nothing.
         */
        private AlertDialog getNumberEditDialog(String title,String summary, final String store, int value) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(summary);
            final EditText input = new EditText(getActivity());
            input.setText(""+value);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(input);

            builder.setPositiveButton( getText(R.string.button_value_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try{
                        _prefs.edit().putInt(store, Integer.parseInt(input.getText().toString().trim())).commit();
                    }catch(NumberFormatException err){
                        _main.addLog(err);
                    }
                }
            });

            builder.setNegativeButton(getText(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                }
            });
            return builder.create();
        }



    /**
     * keys are the labels and values the strings stored at the same index. The current value
     * pre-selects its index, falling back to 0 (unlike the calendar source dialog's -1), and
     * picking saves at once and dismisses.
     */
    private AlertDialog getSelectDialog(String title,
                                                final String store,
                                                String value,
                                                CharSequence[] keys,
                                                final ArrayList<String> values) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        int selected = 0;
        if(values.contains(value)){
            selected = values.indexOf(value);
        }
        builder.setSingleChoiceItems(keys, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                _prefs.edit().putString(store,values.get(item)).commit();
                dialogInterface.dismiss();

            }
        });
        return builder.create();
    }

    /**
     * Same flow as getEditDialog, with the text masked by PasswordTransformationMethod. The stored
     * value is prefilled into the field and is kept in plain text in preferences.
     */
    private AlertDialog getPasswordEditDialog(String title,String summary, final String store, String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(summary);
        final EditText input = new EditText(getActivity());
        input.setText(value);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(input);

        builder.setPositiveButton( getText(R.string.button_value_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                _prefs.edit().putString(store, input.getText().toString().trim()).commit();
            }
        });

        builder.setNegativeButton(getText(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        return builder.create();
    }

    /**
     * Masked like getPasswordEditDialog but with the phone input type, so the keypad offers digits
     * and phone symbols. The trimmed text is saved as a string.
     */
    private AlertDialog getPasswordPhoneEditDialog(String title,String summary, final String store, String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(summary);
        final EditText input = new EditText(getActivity());
        input.setText(value);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(input);

        builder.setPositiveButton( getText(R.string.button_value_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                _prefs.edit().putString(store, input.getText().toString().trim()).commit();
            }
        });

        builder.setNegativeButton(getText(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        return builder.create();
    }

    /**
     * Color.parseColor validates the text before it is saved. "#RRGGBB", "#AARRGGBB" and the color
     * names Android recognises pass, for example "#FF0000". Anything else throws, so nothing is
     * stored and a toast reports the wrong color. The saved text is the trimmed input, not a
     * normalised form.
     */
    private AlertDialog getColorEditDialog(String title,String summary, final String store, String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(summary);
        final EditText input = new EditText(getActivity());
        input.setText(value);
        builder.setView(input);

        builder.setPositiveButton( getText(R.string.button_value_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try{
                    Color.parseColor(input.getText().toString().trim());
                    _prefs.edit().putString(store, input.getText().toString().trim()).commit();
                }catch(Exception err){
                    _main.addLog(err);
                    Toast.makeText(getActivity(), R.string.toast_preferences_color_wrong, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(getText(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        return builder.create();
    }

    /**
     * Returns the builder unshown, so the caller decides when to show it. The registration flag is
     * read from the passed preferences at build time, and the positive button then deactivates or
     * activates using the typed key.
     */
    private AlertDialog.Builder CreateAlert(SharedPreferences preferences,
                                            final View register, final View unregister,
                                            final View isregister, final TextView licenseKey,
                                            final CheckBox mainPowered)
    {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.alert_preferences_licensetitle);


        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        alert.setView(input);


        Boolean _isRegistered = preferences.getBoolean(getString(R.string.pref_v3_isregistered), false);

        if(_isRegistered) {
            alert.setPositiveButton(R.string.button_preferences_deactivate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newKey = input.getText().toString();

                    // The license manager answers with the string "success" or an error text. Any
                    // other answer is shown to the user verbatim as a toast.
                    String result = OnlineLicenseManager.doRemoveRegistration(getActivity(), newKey, false);
                    if (result.equals("success") ) {
                        // On success the view switches to the unregistered layout and the
                        // powered-by box is forced on and disabled, before the stored flag and key
                        // are cleared.
                        register.setVisibility(View.VISIBLE);
                        isregister.setVisibility(View.GONE);
                        unregister.setVisibility(View.GONE);
                        mainPowered.setChecked(true);
                        mainPowered.setEnabled(false);
                        setRemovedRegistered(getActivity().getApplicationContext());
                        Toast.makeText(getActivity(), R.string.toast_preferences_registeredok_remove, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                }
            });
        }else{
            alert.setPositiveButton(R.string.button_preferences_activate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newKey = input.getText().toString();
                    // The key is sent as typed, while setRegistered stores a trimmed copy. The
                    // label is then rebuilt from the stored key, so it shows the masked, trimmed
                    // value.
                    String result = OnlineLicenseManager.doRegistration(getActivity(), newKey, false);
                    if (result.equals("success")) {
                        register.setVisibility(View.GONE);
                        isregister.setVisibility(View.VISIBLE);
                        unregister.setVisibility(View.VISIBLE);
                        mainPowered.setEnabled(true);
                        setRegistered(getActivity().getApplicationContext(), newKey);
                        String licenseKeyValue = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v3_licensekey), "Not registered!");
                        licenseKey.setText(getString(R.string.label_preferences_summary_isregistered) + " " + hideKey(licenseKeyValue));
                        Toast.makeText(getActivity(), R.string.toast_preferences_registeredok, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                }
            });

        }


        alert.setNegativeButton(R.string.button_preferences_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });


        return alert;
    }

    /**
     * Static entry point that works without the fragment. It returns true only when this call
     * performs a successful registration. If the device is already registered, no request is made
     * and false is returned.
     */
    public static Boolean doRegister(Context context,
            SharedPreferences preferences,
            String newKey)
    {
        Boolean isRegistered = false;
        Boolean _isRegistered = preferences.getBoolean(context.getString(R.string.pref_v3_isregistered), false);
        if (_isRegistered == false) {
            String result = OnlineLicenseManager.doRegistration(context, newKey,false);

            if (result.equals("success")) {
                setRegistered(context, newKey);
                isRegistered = true;
            }
        }
        return isRegistered;
    }

    /**
     * Writes the flag and then the key through the default preferences of the given context, as
     * two separate commits.
     */
    private static void setRegistered(Context context, String code)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.pref_v3_isregistered), true).commit();
        prefs.edit().putString(context.getString(R.string.pref_v3_licensekey), code.trim()).commit();
    }

    /**
     * Clears registration by setting the flag to false and the key to an empty string, rather than
     * removing the key.
     */
    private static void setRemovedRegistered(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.pref_v3_isregistered), false).commit();
        prefs.edit().putString(context.getString(R.string.pref_v3_licensekey), "").commit();
    }



    /**
     * Empty hook, called at the end of setupSettings and on every observer notification.
     * Subclasses can override it to refresh displayed values.
     */
    protected void loadSettings(){

    }

    /**
     * Observer callback: ignores the observable and the data and re-runs loadSettings.
     */
    public void update(Observable observable, Object data) {
        loadSettings();
    }

    // Replaces the first part of the key with asterisks, keeping only its tail visible
    private String hideKey(String key)
    {
        // Worked example: "ABCDEFGH" has length 8, half 4 and left 4, so substring(5, 8) keeps
        // "FGH" and four stars are prepended, giving "****FGH". For the fallback "Not registered!"
        // (length 15, half 7, left 8), the result is eight stars followed by "stered!". The
        // character at index half is dropped in both cases.
        int length = key.length();
        int half = (length / 2);
        int left = length - half;
        String newKey = key.substring((half+1), length);
        for (int i = 0; i < left; i++)
        {
            newKey = "*" + newKey;
        }
        return newKey;
    }





    /**
     * Runs on the handler's thread after the delay posted by the test button. An empty string from
     * checkConnection means success, and any other text is appended after a colon to the error
     * prefix.
     */
    private Runnable mCheckSettings = new Runnable() {
        @Override
        public void run() {


            try{
                String result = new WSCalendarWorker((MainV3Activity) getActivity(),getActivity(),_prefs, null).checkConnection();

                if(result.equals("")){
                    _progress.dismiss();
                    Toast.makeText(getActivity(),R.string.toast_preferences_calendar_webservice_check_works,Toast.LENGTH_LONG).show();
                }else{
                    _progress.dismiss();
                    String msg = result;
                    // A literal "null" text is treated like a missing message and replaced by the
                    // generic missing-error text. If checkConnection returns null itself,
                    // result.equals throws and the catch below handles it, applying the same
                    // replacement to a null exception message.
                    if(msg == null || msg.equals("null")){
                        msg = getText(R.string.toast_preferences_error_missing).toString();
                    }
                    String errorMessage = getText(R.string.toast_preferences_calendar_webservice_check_errors).toString()+":"+msg;
                    Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_LONG).show();
                }

            }catch(Exception err){
                // Every path dismisses _progress before toasting, so the dialog opened by the test
                // button does not stay up after an exception.
                _main.addLog(err);
                _progress.dismiss();
                String msg = err.getMessage();
                if(msg == null || msg.equals("null")){
                    msg = getText(R.string.toast_preferences_error_missing).toString();
                }
                String errorMessage = getText(R.string.toast_preferences_calendar_webservice_check_errors).toString()+":"+msg;
                Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_LONG).show();
            }

        }
    };



    /**
     * Delegates to the protected doExport, so an override in a subclass is what runs after the
     * delay.
     */
    private Runnable mDoExport = new Runnable() {
        @Override
        public void run() {
          doExport();
        }
    };

    private Runnable mDoDownload = new Runnable() {
        @Override
        public void run() {
            // The URL is read when the runnable runs, not when the button is pressed. An empty URL
            // short-circuits to the nothing-imported toast, and a false result from SettingsStorer
            // shows that same toast.
            String value = PreferenceWrapper.getString(_prefs,getString(R.string.pref_v3_settings_url),"");
            if(value.equals("")){
                _progress.dismiss();
                Toast.makeText(getActivity(), getString(R.string.alert_preferences_title_importeurl_import_nothing), Toast.LENGTH_LONG).show();
            }else {
                Boolean res = SettingsStorer.getAndWriteSettingsFromurl(value);
                _progress.dismiss();
                if (res) {
                    Toast.makeText(getActivity(), getString(R.string.alert_preferences_title_importeurl_import_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_preferences_title_importeurl_import_nothing), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private Runnable mDoImport = new Runnable() {
        @Override
        public void run() {
            doImport();
        }
    };


    /**
     * Export skips the keys in the host's ignore list. The boolean from SettingsStorer chooses
     * between the success and error toasts, shown after the dialog is dismissed.
     */
    protected void doExport(){
        Boolean status = SettingsStorer.exportStoreSettingsToSD(_prefs,getActivity(),_main.getIgnoreList());
        _progress.dismiss();
        if(status) {
            Toast.makeText(getActivity(), R.string.alert_preferences_title_importexport_export_success, Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getActivity(), R.string.alert_preferences_title_importexport_export_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The returned map holds the imported key/value pairs. A non-empty map is listed in the toast
     * with one "key=value" per line after the success text; for two entries that is the success
     * text, a newline, a=1, a newline, b=2. The first activity is then restarted. An empty map
     * only dismisses the dialog and reports that nothing was imported.
     */
    protected void doImport(){
        Map<String, String> status = SettingsStorer.readImportSettingsFromSD(_prefs,getActivity(), _main.getIgnoreList());
        if(status.size() != 0){
            String imported = "";
            for (Map.Entry<String, String> entry : status.entrySet())
            {
                imported += "\n"+entry.getKey()+"="+entry.getValue();
            }
            _progress.dismiss();
            Toast.makeText(getActivity(), getString(R.string.alert_preferences_title_importexport_import_success)+imported, Toast.LENGTH_LONG).show();
            _main.restartFirstActivity();

        }else{
            _progress.dismiss();
            Toast.makeText(getActivity(), R.string.alert_preferences_title_importexport_import_nothing, Toast.LENGTH_LONG).show();

        }
    }

}
