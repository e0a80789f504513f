package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import au.com.lanvilin.sourdoughapprentice.R;

import java.util.Calendar;

/**
 * Dialog for viewing/editing text fields.
 */
public class FieldEditDialog extends DialogFragment {
	/** The collection of interface values passed in an intent
	 */
	private Bundle arguments;
	/** The current item's <em>Ingredient Type</em>
	 */
	private Ingredient.IngredientType ingredientType;
	/** The handle to the EditText View when in used
	 */
	private EditText valueField;
	/** Handle to the dialog (for soft input mode changes)
	 */
	private Dialog dialog;

    private CheckBox mondayCheck;
    private CheckBox tuesdayCheck;
    private CheckBox wednesdayCheck;
    private CheckBox thursdayCheck;
    private CheckBox fridayCheck;
    private CheckBox saturdayCheck;
    private CheckBox sundayCheck;
    private Spinner daySpinner;
    private TimePicker timePicker;

	/** Whether the day of the week can be selected in the time dialog
	 */
	private boolean showDayOfWeek = false;
	/**
	 * Used only by validation types 1, 2, 5 and 6. An absent key reads as 0.
	 */
	private double maxValue = 0;
    private double minValue = 0;

    /**
     * 0 means unset. Range checking needs both beforeTime and afterTime non-zero.
     */
    private long beforeTime = 0;
    private long afterTime = 0;
    private long baseTime = 0;
    private int timePosition = 0;

	/** The validation requirement for the text field
	 */
	private int validationType = 0;
	/** The dialog result
	 */
	private int resultCode = 8;

	/** The system soft edit field action listener
	 */
	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        // The Done key follows the same path as OK. Returning false when validation fails
	        // leaves the dialog open.
	        boolean consumed = false;
	        if (EditorInfo.IME_ACTION_DONE == actionId) {
		        consumed = applyResult(0, false);
	        	if (consumed) {
	        		dismiss();
	        	}
	        }
	        return consumed;
	    }
	};

	/**
	 * Public interface for validation callback
	 */
	public interface FieldValidator
	{
		/**
		 * Returns null or an empty string when the value is acceptable, otherwise the error text,
		 * optionally as "title: <title> msg: <message>".
		 */
		String validate(String fieldData, Bundle dialogContext);
	}

	/**
	 * Visible interface for showing the text field edit dialog.
	 * 
	 * @param context The invoking Fragment
	 * @param targetFieldID The unique ID of this field (for validation callback)
	 * @param valueField The field to retrieve the contents from.
	 * @param inputType The InputType of the field's value
	 * @param titleID The ID of the title string
	 * @param commentID The ID of the field comment
	 * @param unitsID The unit type of the field (selects units and validation)
	 * @param metric True for metric units (grams, Celsius), false for imperial units
	 * @param requestCode The requestCode for the dialog & result handling
	 */
	public static void showEditDialog(
			Fragment context,
			String targetFieldID,
			TextView valueField,
			int inputType,
			int titleID,
			int commentID,
			int unitsID,
			boolean metric,
			int requestCode) {
		Bundle editContext = new Bundle();
		editContext.putString("targetFieldID", targetFieldID);
		showEditDialog(
				context,
				editContext,
				context.getString(titleID),
				context.getString(commentID),
				valueField.getText().toString(),
				0,
				inputType,
				unitsID,
				metric,
				requestCode);
	}
	/**
	 * Visible interface for showing the text field edit dialog when title and comment are calculated
	 * 
	 * @param context The invoking Fragment
	 * @param targetFieldID The unique ID of this field (for validation callback)
	 * @param valueField The field to retrieve the contents from.
	 * @param inputType The InputType of the field's value
	 * @param title The field title string
	 * @param comment The field comment string (can be null)
	 * @param unitsID The unit type of the field (selects units and validation)
	 * @param metric True for metric units (grams, Celsius), false for imperial units
	 * @param requestCode The requestCode for the dialog & result handling
	 */
	public static void showEditDialogWithComments(
			Fragment context,
			String targetFieldID,
			TextView valueField,
			int inputType,
			String title,
			String comment,
			int unitsID,
			boolean metric,
			int requestCode) {
		Bundle editContext = new Bundle();
		editContext.putString("targetFieldID", targetFieldID);
		showEditDialog(
				context,
				editContext,
				title,
				comment,
				valueField.getText().toString(),
				0,
				inputType,
				unitsID,
				metric,
				requestCode);
	}
	/**
	 * Show the text field edit dialog but using the supplied context
	 * 
	 * @param context The invoking Fragment
	 * @param editContext The context for the dialog (useful if some data has already been added)
	 * @param title The localized title string
	 * @param comment The localized comment string
	 * @param value The current value for the field
	 * @param type The type of dialog to show
	 * @param inputType The InputType of the field's value
	 * @param unitsID The unit type of the field (selects units and validation)
	 * @param metric True for metric units (grams, Celsius), false for imperial units
	 * @param requestCode The requestCode for the dialog & result handling
	 */
	public static void showEditDialog(
			Fragment context,
			Bundle editContext,
			String title,
			String comment,
			String value,
			int type,
			int inputType,
			int unitsID,
			boolean metric,
			int requestCode) {
		String units = "";

        // This is stored before the switch so the temperature case can overwrite it.
        editContext.putInt("inputType", inputType);
		// unitsID selects the units text and the bounds. Validation 1 and 2 check both bounds and
		// show them as whole numbers or as decimals, 5 checks only the maximum and 6 only the
		// minimum. Any "validation" the caller already put in editContext is kept unless a case
		// below overwrites it.
		switch (unitsID) {
			// The value must not be empty here, or the substring call throws.
			case 0:
				// Drop the trailing character of the displayed value
				value = value.substring(0, value.length() - 1);
				// falls through
			case 1:
			case 10:
				editContext.putDouble("maxValue", 100);
				editContext.putDouble("minValue", 0.01);
				// Unit 10 checks both bounds (0.01-100). Units 0 and 1 use 6, which checks only
				// the 0.01 minimum.
				editContext.putInt("validation", unitsID == 10 ? 2 : 6);
				units = context.getString(R.string.percent);
				break;
			case 2:
			case 8:
				if (metric) {
					units = context.getString(R.string.grams);
					editContext.putDouble("maxValue", 100000);
					editContext.putDouble("minValue", 100);
					editContext.putInt("validation", 1);
				} else {
					units = context.getString(R.string.ounces);
					// Example: 100000 g / 28.3495 g per ounce ≈ 3527.4 oz, and 100 g ≈ 3.53 oz,
					// matching the gram bounds above.
					editContext.putDouble("maxValue", 3527.4);
					editContext.putDouble("minValue", 3.53);
					editContext.putInt("validation", 2);
				}
				break;
			case 3:
				if (metric) {
					units = context.getString(R.string.grams);
					editContext.putDouble("maxValue", 100000);
					// Unlike units 2 and 8, a weight of zero is accepted.
					editContext.putDouble("minValue", 0);
					editContext.putInt("validation", 1);
				} else {
					units = context.getString(R.string.ounces);
					editContext.putDouble("maxValue", 3527.4);
					editContext.putDouble("minValue", 0);
					editContext.putInt("validation", 2);
				}
				break;
			case 5:
				editContext.putDouble("maxValue", 100);
				editContext.putDouble("minValue", 1);
				editContext.putInt("validation", 1);
				break;
			case 6:
				if (metric) {
					units = context.getString(R.string.celsius);
					// -273 is taken as absolute zero. The Fahrenheit branch converts the same
					// Celsius range so both scales enforce the same limits.
					editContext.putDouble("minValue", -273);
					editContext.putDouble("maxValue", 500);
				} else {
					units = context.getString(R.string.fahrenheit);
				    editContext.putDouble("minValue", BreadUtils.celsiusToFahrenheit(-273));
				    editContext.putDouble("maxValue", BreadUtils.celsiusToFahrenheit(500));
				}
				editContext.putInt("validation", 1);
				// This overrides the caller's input type so negative temperatures can be typed.
				editContext.putInt("inputType", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				// falls through: temperatures are shown without units
			case 12:
				units = "";
				break;
			case 7:
				editContext.putDouble("maxValue", 72);
				editContext.putDouble("minValue", 0.5);
				editContext.putInt("validation", 2);
				units = context.getString(R.string.hours);
				break;
			case 9:
				// 24 * 60 = 1440 minutes, one day.
				editContext.putDouble("maxValue", 24 * 60);
				editContext.putDouble("minValue", 0);
				editContext.putInt("validation", 1);
				units = context.getString(R.string.minutes);
				break;
			case 11:
				editContext.putDouble("maxValue", 100);
				editContext.putDouble("minValue", 0);
				editContext.putInt("validation", 2);
				units = context.getString(R.string.percent);
				break;
			// Other units set no bounds or validation here, so any caller-supplied values, such as
			// validation 4, stay in effect.
			default:
				break;
		}
		editContext.putString("fieldTitle", title);
		editContext.putString("comment", comment);
		editContext.putString("value", value);
		// Selects the layout in onCreateView: 0 is a text field, 1 the ingredient type and
		// description, 2 the time picker.
		editContext.putInt("dialogEditField", type);
		editContext.putString("units", units);
		editContext.putInt("unitType", unitsID);

		FragmentManager fm = context.getFragmentManager();
		FieldEditDialog fieldEditDialog = new FieldEditDialog();
		fieldEditDialog.setArguments(editContext);
		fieldEditDialog.setTargetFragment(context, requestCode);
		fieldEditDialog.show(fm, "dialog_field_edit");
	}

	/**
	 * Visible interface for showing the text field edit dialog when the text view is modified to represent the interval
	 * 
	 * @param context The invoking Fragment
	 * @param view The TextView containing the value
	 * @param targetViewBase The view's base ID - used to remap the result
	 * @param targetViewIndex The view's branch index - used to remap the result
	 * @param inputType The InputType of the field's value
	 * @param titleID The ID of the title string
	 * @param commentID The ID of the field comment
	 * @param unitsID The unit type of the field (selects units and validation)
	 * @param metric True for metric units (grams, Celsius), false for imperial units
	 * @param requestCode The requestCode for the dialog & result handling
	 */
	public static void showEditDialogForView(
			Fragment context,
			TextView view,
			int targetViewBase,
			int targetViewIndex,
			int inputType,
			int titleID,
			int commentID,
			int unitsID,
			boolean metric,
			int requestCode) {
		Bundle editContext = new Bundle();
		editContext.putInt("targetViewID", view.getId());
		editContext.putInt("targetViewBase", targetViewBase);
		editContext.putInt("targetViewIndex", targetViewIndex);
		showEditDialog(
				context,
				editContext,
				context.getString(titleID),
				context.getString(commentID),
				view.getText().toString(),
				0,
				inputType,
				unitsID,
				metric,
				requestCode);
	}

	/**
	 * Show the time edit dialog for a field or view
	 * 
	 * @param context The invoking Fragment
	 * @param targetFieldID The unique ID of this field (for validation callback)
	 * @param targetViewID The ID of the target view (for when data is managed by views vs fields)
	 * @param time The time of the alarm
	 * @param calendar The calendar at the time of the alarm (can be null)
	 * @param showDayOfWeek If true the user can select the day of the week (if false & setting time - then only time is used)
	 * @param title The localised title for the field
	 * @param comment The localised comment for the field
	 * @param requestCode The ID code to use for the result
	 */
	public static void showTimeDialog(
			Fragment context,
			String targetFieldID,
			int targetViewID,
			long time,
			Calendar calendar,
			boolean showDayOfWeek,
			String title,
			String comment,
			int requestCode) {

		Bundle editContext = new Bundle();
		editContext.putString("targetFieldID", targetFieldID);
		editContext.putInt("targetViewID", targetViewID);
		showTimeDialogWithBundle(
				context,
				editContext,
				time,
				calendar,
				showDayOfWeek,
				title,
				comment,
				requestCode);
	}
	/**
	 * Show the time edit dialog with the supplied context
	 * 
	 * @param context The invoking Fragment
	 * @param editContext The bundle describing the field/view being edited
	 * @param time The time of the alarm
	 * @param calendar The calendar at the time of the alarm (can be null)
	 * @param showDayOfWeek If true the user can select the day of the week (if false & setting time - then only time is used)
	 * @param title The localised title for the field
	 * @param comment The localised comment for the field
	 * @param requestCode The ID code to use for the result
	 */
	public static void showTimeDialogWithBundle(
			Fragment context,
			Bundle editContext,
			long time,
			Calendar calendar,
			boolean showDayOfWeek,
			String title,
			String comment,
			int requestCode) {

	    if (editContext == null) {
	        editContext = new Bundle();
	    }
		editContext.putString("fieldTitle", title);
		editContext.putString("comment", comment);
		if (calendar == null) {
			calendar = Alarm.toCalendar(time);
		}
        editContext.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
        editContext.putInt("minute", calendar.get(Calendar.MINUTE));
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7. Subtracting 1 gives the 0-based day
        // spinner index.
        editContext.putInt("dayOfWeek", calendar.get(Calendar.DAY_OF_WEEK) - 1);
        editContext.putBoolean("showDayOfWeek", showDayOfWeek);
		editContext.putInt("dialogEditField", 2);

		FragmentManager fm = context.getFragmentManager();
		FieldEditDialog fieldEditDialog = new FieldEditDialog();
		fieldEditDialog.setArguments(editContext);
		fieldEditDialog.setTargetFragment(context, requestCode);
		fieldEditDialog.show(fm, "dialog_field_edit_time");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result can arrive after the dialog has been detached, when its views can no longer
		// be used.
		if (getActivity() != null) {
			switch (requestCode) {
			// Request code 0 comes from the error message shown by applyResult. Refocusing with
			// select-all lets the user retype the value at once.
			case 0:
			        /* Handle ignored validation error. */
				valueField.clearFocus();
				valueField.setSelectAllOnFocus(true);
				valueField.requestFocus();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
				break;
			// The answer to the invalid-range confirmation: 0 keeps the time and skips all checks,
			// 1 closes the dialog as a cancel, and any other result leaves the dialog open for
			// editing.
			case 1:
			    /* Handle REDO confirmation of invalid time range. */
				switch (resultCode) {
				case 0:
					this.resultCode = 0;
					// applyResult sets resultCode to 1, so the target receives 1 rather than the 0
					// assigned above.
					applyResult(1, true);
					dismiss();
					break;
				case 1:
					applyResult(8, true);
					dismiss();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// The bundle must come from one of the show methods. "fieldTitle" must be present, or the
		// replace call fails.
		arguments = getArguments();
		dialog = getDialog();
		dialog.setTitle(arguments.getString("fieldTitle").replace("\n", " "));
		View v;
		maxValue = arguments.getDouble("maxValue", 0);
	    minValue = arguments.getDouble("minValue", 0);
	    beforeTime = arguments.getLong("beforeTime", 0);
	    afterTime = arguments.getLong("afterTime", 0);
	    baseTime = arguments.getLong("baseTime", 0);
	    // posTime selects the range rule in applyResult: 0, 1 or -1.
	    timePosition = arguments.getInt("posTime", 0);
		validationType = arguments.getInt("validation", 0);
		switch (arguments.getInt("dialogEditField", 0)) {
			case 0:
				v = inflater.inflate(R.layout.dialog_field_edit, container);
				valueField = (EditText)v.findViewById(R.id.fdb_edit_field_value);
				TextView controlField = (TextView)v.findViewById(R.id.fdb_edit_field_comment);
				controlField.setText(arguments.getString("comment"));
				valueField.setText(arguments.getString("value"));
				int inputType = arguments.getInt("inputType");
				valueField.setInputType(inputType);
				// Only the class bits are tested against TYPE_CLASS_TEXT (1), so any class with
				// that bit set, such as TYPE_CLASS_PHONE (3), is left-aligned too.
				if ((inputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT) {
					valueField.setGravity(Gravity.LEFT);
				}
		        controlField = (TextView)v.findViewById(R.id.fdb_edit_field_units);
		        controlField.setText(arguments.getString("units"));
				valueField.requestFocus();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
				valueField.setOnEditorActionListener(editorActionListener);
				break;
			case 1:
				v = inflater.inflate(R.layout.dialog_field_edit_ingredient_type_desc, container);
				final Ingredient.IngredientType[] ingredientTypeList;
				// The ingredient dialog reads "stage", "ingredientDesc" and "ingredientType" from
				// the bundle. The last must be an IngredientType constant name, or valueOf throws.
				final Stage.StageType stageType = Stage.StageType.fromValue(arguments.getInt("stage"));
				switch (stageType) {
				case Sourdough:
				case Sponge:
					controlField = (TextView)v.findViewById(R.id.fdb_edit_ingredient_type_comment);
					controlField.setText(getActivity().getString(R.string.ingredient_type_comment_sourdough));
					break;
				case Production:
					controlField = (TextView)v.findViewById(R.id.fdb_edit_ingredient_type_comment);
					controlField.setText(getActivity().getString(R.string.ingredient_type_comment_production));
					break;
				case BreadDough:
					controlField = (TextView)v.findViewById(R.id.fdb_edit_ingredient_type_comment);
					controlField.setText(getActivity().getString(R.string.ingredient_type_comment_bread_dough));
					break;
				case Soaker:
					controlField = (TextView)v.findViewById(R.id.fdb_edit_ingredient_type_comment);
					controlField.setText(getActivity().getString(R.string.ingredient_type_comment_soaker));
					break;
				default:
					break;
				}
				controlField = (TextView)v.findViewById(R.id.fdb_edit_ingredient_desc_comment);
				controlField.setText(getActivity().getString(R.string.field_edit_comment_ingredient_desc));
				valueField = (EditText)v.findViewById(R.id.fdb_edit_ingredient_desc);
				valueField.setText(arguments.getString("ingredientDesc"));
				Spinner typeSelect = (Spinner)v.findViewById(R.id.fdb_edit_ingredient_type);
				String[] ingredientTypes = Ingredient.IngredientType.getNames(getActivity(), stageType);
				// The position is used to index both this list and the names above, so the two
				// must be in the same order.
				ingredientTypeList = Ingredient.IngredientType.listTypesFor(stageType);
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_spinner_dropdown_item,
						ingredientTypes);
	            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            typeSelect.setAdapter(spinnerAdapter);
	            String currentType = arguments.getString("ingredientType");
	            ingredientType = Ingredient.IngredientType.valueOf(currentType);
	            typeSelect.setSelection(Ingredient.IngredientType.indexOfType(stageType, ingredientType));
	            typeSelect.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						Ingredient.IngredientType selectedType = ingredientTypeList[position];
						if (valueField.getText().length() == 0 ||
								valueField.getText().toString().equals(ingredientType.getName(getActivity()))) {
							valueField.setText((String) parent.getItemAtPosition(position));
						}
						ingredientType = selectedType;
						valueField.clearFocus();
						valueField.setSelectAllOnFocus(true);
						valueField.requestFocus();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
	            });
				valueField.setOnEditorActionListener(editorActionListener);
				valueField.setSelectAllOnFocus(true);
				valueField.requestFocus();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
				break;
			case 2:
				v = inflater.inflate(R.layout.dialog_field_edit_alarm_time_day, container);
				controlField = (TextView)v.findViewById(R.id.fdb_edit_field_comment);
				controlField.setText(arguments.getString("comment"));
		
				timePicker = (TimePicker)v.findViewById(R.id.fdb_edit_timePicker);
				timePicker.setCurrentHour(arguments.getInt("hour"));
				timePicker.setCurrentMinute(arguments.getInt("minute"));
				// If the setting is missing, 12 is assumed and the picker uses the 12-hour view.
				int hours = 12;
				try {
					hours = Settings.System.getInt(getActivity().getContentResolver(),
							Settings.System.TIME_12_24);
				} catch (SettingNotFoundException e) {}
				timePicker.setIs24HourView(hours == 24);
				daySpinner = (Spinner)v.findViewById(R.id.fdb_edit_field_day_spinner);
				showDayOfWeek = arguments.getBoolean("showDayOfWeek", showDayOfWeek);
				sundayCheck = (CheckBox)v.findViewById(R.id.fdb_edit_field_days_of_week_sun);
				mondayCheck = (CheckBox)v.findViewById(R.id.fdb_edit_field_days_of_week_mon);
				tuesdayCheck = (CheckBox)v.findViewById(R.id.fdb_edit_field_days_of_week_tue);
				wednesdayCheck = (CheckBox)v.findViewById(R.id.fdb_edit_field_days_of_week_wed);
				thursdayCheck = (CheckBox)v.findViewById(R.id.fdb_edit_field_days_of_week_thu);
				fridayCheck = (CheckBox)v.findViewById(R.id.fdb_edit_field_days_of_week_fri);
				saturdayCheck = (CheckBox)v.findViewById(R.id.fdb_edit_field_days_of_week_sat);
				// The "hours" variable is reused here as the day spinner index: 0 for Sunday
				// through 6 for Saturday, or 7 below when a day mask is present.
				hours = arguments.getInt("dayOfWeek");
                ArrayAdapter<String> daySpinnerAdapter;
                if (showDayOfWeek) {
                    daySpinnerAdapter = new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.simple_spinner_dropdown_item,
                            getResources().getStringArray(R.array.alarmDaysOfTheWeek));
                    final View daysLayout = v.findViewById(R.id.fdb_edit_field_days_of_week);
                    
                    // Bit mask of alarm days: Sunday = 1 ... Saturday = 64
                    int alarmDays = arguments.getInt("alarmDaysOfWeek", 0);
                    if (alarmDays > 0) {
                        daysLayout.setVisibility(View.VISIBLE);
                        sundayCheck.setChecked((alarmDays & 1) == 1);
                        mondayCheck.setChecked((alarmDays & 2) == 2);
                        tuesdayCheck.setChecked((alarmDays & 4) == 4);
                        wednesdayCheck.setChecked((alarmDays & 8) == 8);
                        thursdayCheck.setChecked((alarmDays & 16) == 16);
                        fridayCheck.setChecked((alarmDays & 32) == 32);
                        saturdayCheck.setChecked((alarmDays & 64) == 64);
                        // Index 7 is the entry that shows the day check boxes (see the listener
                        // below), so "alarmDaysOfTheWeek" needs at least eight entries.
                        hours = 7;
                    } else {
                        daysLayout.setVisibility(View.GONE);
                    }
                    daySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                long id) {
                            if (position == 7) {
                                daysLayout.setVisibility(View.VISIBLE);
                            } else {
                                daysLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                } else {
                    // The spinner is hidden but still gets an adapter and a selection. applyResult
                    // ignores it when showDayOfWeek is false.
                    daySpinner.setVisibility(View.GONE);
                    daySpinnerAdapter = new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.simple_spinner_dropdown_item,
                        getResources().getStringArray(R.array.daysOfTheWeek));
                    v.findViewById(R.id.fdb_edit_field_days_of_week).setVisibility(View.GONE);
                }
	            daySpinner.setAdapter(daySpinnerAdapter);
	            daySpinner.setSelection(hours);
				break;
			default:
				// dialogEditField must be 0, 1 or 2. Any other value leaves no view for the button
				// lookups below.
				v = null;
		}

		Button button = (Button) v.findViewById(R.id.fdb_edit_field_ok_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{
		        /* Handle press of the OK button on edit dialog. */
		        if (applyResult(0, false)) {
					dismiss();
		        }
			}
		});
		button =  (Button) v.findViewById(R.id.fdb_edit_field_cancel_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        /* Handle press of the CANCEL button on edit dialog. */
		        if (applyResult(8, false)) {
					dismiss();
		        }
			}
		});
		((TextView)getDialog().findViewById(android.R.id.title)).setSingleLine(false);
		return v;
	}

	/**
	 * Handle result from any of the button combinations or validation errors.
	 * 
	 * @param result The result code for the dialog
	 * @param bypassErrors Whether to pass invalid results to the invoking fragment without validation
	 * @return true If the result was OK
	 */
	private boolean applyResult(int result, boolean bypassErrors) {
		Bundle resultBundle = new Bundle();
		String fieldValue = "";
		// 8 is the cancel code. No value is read and an empty result bundle is returned.
		if (result != 8) {
	        switch (arguments.getInt("dialogEditField", 0)) {
		        case 0:
		        	fieldValue = valueField.getText().toString();
					resultBundle.putString("resultString", fieldValue);
	        	break;
	        case 2:
	            daySpinner.clearFocus();
	            timePicker.clearFocus();
	            long targetTime = 0;
	            int weekday = 0;
                if (showDayOfWeek) {
                    // Spinner positions 0-6 become Calendar days 1-7 (Sunday = 1). Position 7
                    // becomes 8, the several-days entry, and Sunday is used for its offset.
                    weekday = daySpinner.getSelectedItemPosition() + 1;
                    targetTime =
                            Alarm.toWeekOffset(
                                    Alarm.calendarForDay(
                                            weekday == 8 ? Calendar.SUNDAY : weekday,
                                            timePicker.getCurrentHour(),
                                            timePicker.getCurrentMinute()));
                } else {
                    // Without day selection Sunday is always used, so only the time of day affects
                    // the offset.
                    targetTime =
                            Alarm.toWeekOffset(
                                    Alarm.calendarForDay(
                                            Calendar.SUNDAY,
                                            timePicker.getCurrentHour(),
                                            timePicker.getCurrentMinute()));
                }
                fieldValue = "";
                // Example: Monday and Friday checked give 2 + 32 = 34. If no box is checked the
                // mask is 0 and the result is handled like a single-day time.
                if (weekday == 8) {
                    // Bit mask of the checked days: Sunday = 1 ... Saturday = 64
                    weekday = (sundayCheck.isChecked() ? 1 : 0) +
                            (mondayCheck.isChecked() ? 2 : 0) +
                            (tuesdayCheck.isChecked() ? 4 : 0) +
                            (wednesdayCheck.isChecked() ? 8 : 0) +
                            (thursdayCheck.isChecked() ? 16 : 0) +
                            (fridayCheck.isChecked() ? 32 : 0) +
                            (saturdayCheck.isChecked() ? 64 : 0);
                } else {
                    weekday = 0;
                }
                // A resultInt of 0 means a single time; a non-zero value is the day mask.
                resultBundle.putInt("resultInt",weekday);
                resultBundle.putLong("resultLong", targetTime);
                // The time dialog leaves fieldValue empty, so the generic checks below see an
                // empty value, which counts as 0, and a FieldValidator receives "".
                resultBundle.putString("resultString", Long.toString(targetTime));

                // The range check runs only for a single-day time with validation 3 and both
                // bounds non-zero; 0 means a bound is unset. Validation 3 is never set by the show
                // methods, so the caller must supply "validation", "beforeTime", "afterTime",
                // "baseTime" and "posTime" in the bundle.
                if (!bypassErrors && weekday == 0 && validationType == 3 &&
                        beforeTime != 0 && afterTime != 0) {
		                boolean rangeError = false;
                        // With position 0 a time is rejected if it compares below beforeTime or
                        // above afterTime, measured from baseTime. With position 1 it is rejected
                        // if it compares below either one.
                        switch (timePosition) {
                        case 0:
                            if (Alarm.compareWeekOffsets(baseTime, targetTime, beforeTime) < 0 ||
                            Alarm.compareWeekOffsets(baseTime, targetTime, afterTime) > 0) {
                                rangeError = true;
                            }
                            break;
                        case 1:
                            if (Alarm.compareWeekOffsets(baseTime, targetTime, beforeTime) < 0 ||
                                    Alarm.compareWeekOffsets(baseTime, targetTime, afterTime) < 0) {
                                rangeError = true;
                            }
                            break;
                            
                        case -1:
                            // The first alarm's earlier neighbour is the last alarm, round the
                            // week, so the time must not pass the next alarm measured from it.
                            if (Alarm.compareWeekOffsets(beforeTime, targetTime, afterTime) > 0) {
                                rangeError = true;
                            }
                        }
                        if (rangeError) {
                            // Request code 1 routes the user's choice back to onActivityResult.
                            // Returning false keeps this dialog open until that choice arrives.
                            MessageDialog.showConfirm(
                                    getString(R.string.dialog_invalid_time_range_title),
                                    getString(R.string.dialog_invalid_time_range_message),
                                    getString(R.string.ok),
                                    getString(R.string.edit),
                                    getString(R.string.cancel),
                                    false,
                                    this,
                                    1);
                            return false;
                        }
                }
	            break;
			case 1:
				fieldValue = valueField.getText().toString();
				resultBundle.putInt("resultInt", ingredientType.getCode());
				resultBundle.putString("resultString", fieldValue);
				break;
		}
        // Validation 1 and 2 check both bounds, 5 only the maximum, 6 only the minimum, and 4 is
        // delegated to the target fragment. Validation 3 is the time range check above.
        if (!bypassErrors) {
        	// Validate the result value
		    if (validationType == 1 ||
				    validationType == 2) {
		    	try {
	    			// An empty field counts as 0. Text that cannot be parsed falls into the same
	    			// out-of-range message.
	    			Double number = Double.parseDouble(fieldValue.isEmpty() ? "0" : fieldValue);
	    			if (number > maxValue || number < minValue) {
	    				throw new Exception("out of range");
	    			}
		    	} catch (Exception e) {
		    		MessageDialog.showMessage(
		    				getString(R.string.dialog_invalid_range_title),
		    				getString(R.string.dialog_invalid_range_message,
		    						fieldValue,
		    						validationType == 1 ? Long.toString(Math.round(minValue)) : Double.toString(minValue),
		    								validationType == 1 ? Long.toString(Math.round(maxValue)) : Double.toString(maxValue)),
		    								"",
		    								this,
		    								0);
		    		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		    		return false;
		    	}
		    }
		    if (validationType == 5 ||
		    		validationType == 6) {
			    try {
	    			Double number = Double.parseDouble(fieldValue.isEmpty() ? "0" : fieldValue);
	    			if (validationType == 5 && number > maxValue ||
	    					validationType == 6 && number < minValue) {
	    				throw new Exception("out of range");
	    			}
		    	} catch (Exception e) {
		    		MessageDialog.showMessage(
		    				getString(R.string.dialog_invalid_range_title),
		    				getString(validationType == 5 ? R.string.dialog_invalid_range_max_message : R.string.dialog_invalid_range_min_message,
		    						fieldValue,
		    						Double.toString(validationType == 5 ? maxValue : minValue)),
		    						"", this, 0);
		    		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
		    		return false;
		    	}
		    }
		    if (validationType == 4) {
			    // Validation handled by invoking Fragment
		        if (getTargetFragment() instanceof FieldValidator) {
		        	String errorMessage = ((FieldValidator)getTargetFragment()).validate(fieldValue, arguments);
		        	if (errorMessage != null && !errorMessage.equals("")) {
		        		String errorTitle = getString(R.string.dialog_general_error_title);
		        		// A validator message of the form "title: Bad msg: Too long" shows "Bad"
		        		// as the title and "Too long" as the text; 7 is the length of "title: "
		        		// and 6 the length of " msg: ". A message that starts with "title: " must
		        		// also contain " msg: ", or the substring call throws.
		        		if (errorMessage.indexOf("title: ") == 0) {
		        			errorTitle = errorMessage.substring(7, errorMessage.indexOf(" msg: "));
		        			errorMessage = errorMessage.substring(errorMessage.indexOf(" msg: ")+6);
		        		}
		        		MessageDialog.showMessage(errorTitle, errorMessage, "", this, 0);
		        		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
			    		return false;
		        	}
		        }
		    }
		}
        }
        // onDismiss returns this bundle to the target as "dialogContext". It gets a result, and
        // resultCode the code, only after a successful or bypassed apply, so a refused value
        // closed with back or an outside touch reports a cancel.
        resultCode = result;
        arguments.putBundle("resultBundle", resultBundle);
		return true;
	}

	@Override
	public void onDismiss(DialogInterface thisDialog) {
		// This runs for every close, including back or an outside touch, and notifies the target
		// fragment that the show methods set, but not when a rotation dismisses the dialog after
		// it has left its screen and then recreates it.
		super.onDismiss(thisDialog);
		if (getActivity() == null) return;
		Intent i = new Intent();
		i.putExtra("dialogContext", arguments);
		getTargetFragment().onActivityResult(
			getTargetRequestCode(),
			resultCode,
			i);
	}
}
