/*
 * Asks the user for a weekday and time from which a recipe's alarms are generated, and reports the
 * chosen start in milliseconds to the fragment that opened it. showGenerateAlarms passes the
 * recipe and a proposed start. onCreate takes the start time from those arguments or from saved
 * state, and onCreateView loads it into a time picker and a day spinner. captureSelection turns
 * the widgets back into startTime, both on OK and when state is saved. onDismiss sends startTime
 * with the result code every time, so a cancel returns the value as it was last captured.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import au.com.lanvilin.sourdoughapprentice.R;

import java.util.Calendar;

/**
 * A class to allow an user to generate new alarms, relative to a chosen starting day and time.
 */
public class GenerateAlarmsDialog extends DialogFragment {
    /**
     * Start of the alarms in epoch milliseconds; onCreate replaces it, and captureSelection
     * replaces it again.
     */
    private long startTime = Alarm.nextHourMillis();
    private TimePicker timePicker;
    private Spinner daySpinner;
    private Recipe recipe;
    private Calendar calendar;
    private Dialog dialog;
    private View rootView;
    private int resultCode = 8;

    public static void showGenerateAlarms(Fragment targetFragment, Recipe recipe, long startAt, int targetRequest) {
        GenerateAlarmsDialog fragmentDialog = new GenerateAlarmsDialog();

        Bundle arguments = new Bundle();
        arguments.putParcelable("recipeParcel", recipe);
        arguments.putLong("alarmStartTime", startAt);
        fragmentDialog.setArguments(arguments);
        fragmentDialog.setTargetFragment(targetFragment, targetRequest);
        fragmentDialog.show(targetFragment.getFragmentManager(), "generate alarms");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            this.recipe = arguments.getParcelable("recipeParcel");
            // Each copy read from a bundle is given the activity context, and its starter is
            // refreshed, before it is used.
            this.recipe.setContext(getActivity());
            this.recipe.refreshStarter();
            if (this.recipe.getAlarms().size() == 0) {
                // First alarms being created for this recipe - use the default start time.
                this.startTime = Alarm.nextHourMillis();
            } else {
                // When the recipe already has alarms, the caller's start time is used, falling
                // back to the field's value if it is absent.
                this.startTime = arguments.getLong("alarmStartTime", this.startTime);
            }
        } else {
            this.recipe = savedInstanceState.getParcelable("recipeParcel");
            this.recipe.setContext(getActivity());
            this.recipe.refreshStarter();
            // After recreation the saved start time, which may hold the user's edits, takes the
            // place of the arguments.
            this.startTime = savedInstanceState.getLong("alarmStartTime");
        }
    }

    /**
     * Reports 0 after OK and 8 after Cancel. The field defaults to 8, so a back-button dismissal
     * also reports 8 and leaves the alarms as they were.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Intent resultIntent = new Intent();

        Bundle resultBundle = new Bundle();
        resultBundle.putLong("resultLong", this.startTime);

        resultIntent.putExtra("resultBundle", resultBundle);
        this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), resultCode, resultIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the widgets first so the saved start time keeps unconfirmed changes across a
        // rotation; this relies on onCreateView having created the spinner and the picker.
        captureSelection();
        outState.putParcelable("recipeParcel", this.recipe);
        outState.putLong("alarmStartTime", this.startTime);
    }

    /**
     * Clearing focus lets edits still being typed into the widgets be taken before the values are
     * read. The spinner position counts from Calendar.SUNDAY: position 3 gives 3 + 1 = 4,
     * Calendar.WEDNESDAY, which is passed to Alarm.calendarForDay with the picker's hour and
     * minute.
     */
    private void captureSelection() {
        this.daySpinner.clearFocus();
        this.timePicker.clearFocus();
        this.startTime = Alarm.calendarForDay(this.daySpinner.getSelectedItemPosition() + Calendar.SUNDAY, this.timePicker.getCurrentHour(), this.timePicker.getCurrentMinute()).getTimeInMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.dialog = getDialog();
        this.dialog.setTitle(getString(R.string.dialog_confirm_alarm_recreate_title));

        this.rootView = inflater.inflate(R.layout.dialog_generate_alarms, container);
        TextView comment = (TextView) rootView.findViewById(R.id.dialog_generate_alarms_comment);
        comment.setText(getString(R.string.dialog_confirm_alarm_recreate_message, this.recipe.getTitle(), getString(R.string.ok), getString(R.string.cancel)));

        this.timePicker = (TimePicker) rootView.findViewById(R.id.dialog_generate_alarms_timePicker);
        // The picker and the spinner are seeded from the same calendar, so a recreated dialog
        // shows the restored startTime.
        this.calendar = Alarm.toCalendar(this.startTime);
        this.timePicker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
        this.timePicker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));

        // Falls back to a 12-hour picker when the system setting is missing; only a stored value
        // of 24 switches to the 24-hour view.
        int hourFormat = 12;
        try {
            hourFormat = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.TIME_12_24);
        } catch (Settings.SettingNotFoundException e) {
            // Ignore.
        }
        timePicker.setIs24HourView(hourFormat == 24);

        this.daySpinner = (Spinner) rootView.findViewById(R.id.dialog_generate_alarms_day_spinner);
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.daysOfTheWeek));
        this.daySpinner.setAdapter(dayAdapter);
        // The inverse of captureSelection: Calendar.SUNDAY maps to spinner position 0.
        this.daySpinner.setSelection(this.calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);

        Button okButton = (Button) rootView.findViewById(R.id.dialog_generate_alarms_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to update the start time from the spinners.
                resultCode = 0;
                captureSelection();
                GenerateAlarmsDialog.this.dismiss();
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.dialog_generate_alarms_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultCode = 8;
                GenerateAlarmsDialog.this.dismiss();
            }
        });

        return rootView;
    }
}
