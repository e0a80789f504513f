/*
 * Three static entry points build one argument bundle: target field, view id, value, range, field
 * type, title, comment and request code. They show the dialog with the calling fragment as its
 * target. onCreateView reads the bundle back and splits the value between an hour picker and a
 * minute picker. OK recombines the two, checks the result against the range and an optional
 * CustomValidator, and stores it in the same bundle. Every dismissal then passes the whole bundle
 * to the target's onActivityResult as "dialogContext", with the request code it was given.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

/**
 * Edits a duration as hours and minutes. Values, minimum and maximum are all in milliseconds.
 */
public class DurationEditDialog extends DialogFragment {
	
	/**
	 * The target fragment may veto a value in range. Returning false keeps the dialog open.
	 */
	public interface CustomValidator {
		/**
		 * fieldID is the int stored under "customValidationName", and dialogContext is this
		 * dialog's argument bundle.
		 */
		boolean validate(int fieldID, Long newValue, Bundle dialogContext, DialogFragment dialog);
	}

	/**
	 * These four fields are filled from the arguments in onCreateView and are read by
	 * validateValue.
	 */
	private long value = 0;
	private int fieldType = 0;
	private long maximum = 0;
	private long minimum = 0;
	// 0 = ok, 8 = cancelled
	private int resultCode = 8;
	/**
	 * This is the argument bundle itself, so results written into it go back with the arguments.
	 */
	private Bundle arguments;
	private NumberPicker hoursPicker;
	private NumberPicker minutesPicker;
	private Dialog dialog;
	
	/**
	 * Title and comment are string resource ids, resolved through the caller.
	 */
	public static void showFieldEditResources(Fragment caller, String targetFieldID, int targetViewID, 
			long value, int fieldType, int titleResource, int commentResource, long min, long max, int callerRequestCode){
		showFieldEditWithArgs(null, caller, targetFieldID, targetViewID, value, fieldType, 
				titleResource, commentResource, min, max, callerRequestCode);
	}
	
	public static void showFieldEditText(Fragment caller, String targetFieldID, int targetViewID, long value, 
			int fieldType, String title, String comment, long min, long max, int callerRequestCode){
		showFieldEditDialog(null, caller, targetFieldID, targetViewID, value, fieldType, title, comment, min, max, callerRequestCode);
	}

	public static void showFieldEditWithArgs(Bundle args, Fragment caller, String targetFieldID, 
			int targetViewID, long value, int fieldType, int titleResource, int commentResource,
			long min, long max, int callerRequestCode){
		// Resources are read through the calling fragment, so it must be attached when this is
		// called.
		showFieldEditDialog(args, caller, targetFieldID, targetViewID, value, fieldType, caller.getString(titleResource), 
				caller.getString(commentResource), min, max, callerRequestCode);
	}

	private static void showFieldEditDialog(Bundle args, Fragment caller, String targetFieldID, 
			int targetViewID, long value, int fieldType, String title, String comment,
			long min, long max, int callerRequestCode){
		// A caller's bundle is reused and changed in place. Its keys of the same names are
		// overwritten.
		Bundle context = args;
		if (context==null) context = new Bundle();
		context.putString("targetFieldID", targetFieldID);
		context.putInt("targetViewID", targetViewID);
		context.putLong("value", value);
		context.putLong("maximum", max);
		context.putLong("minimum", min);
		context.putInt("fieldType", fieldType);
		context.putString("fieldTitle", title);
		context.putString("fieldComment", comment);
		context.putInt("callerRequestCode", callerRequestCode);
		FragmentManager fm = caller.getFragmentManager();
		DurationEditDialog fragmentDialog = new DurationEditDialog();
		fragmentDialog.setArguments(context);
		// The request code given here comes back through getTargetRequestCode in onDismiss.
		fragmentDialog.setTargetFragment(caller, callerRequestCode);
		fragmentDialog.show(fm, "dialog_field_edit_duration");
	}

	/**
	 * Any result sent to this dialog is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		arguments = getArguments();
		dialog = this.getDialog();
		dialog.setTitle(arguments.getString("fieldTitle"));
		// A missing bound reads as 0, so a missing maximum accepts only 0 h 0 min.
		maximum = arguments.getLong("maximum", 0);
		minimum = arguments.getLong("minimum", 0);
		value = arguments.getLong("value", 0);
		// Defaults to 2 when absent. It is used only to format the range error.
		fieldType = arguments.getInt("fieldType", 2);
		View v = inflater.inflate(R.layout.dialog_field_edit_duration, container);
        TextView description = (TextView) v.findViewById(R.id.fdb_edit_field_comment);
        description.setText(arguments.getString("fieldComment"));
        // This picker holds whole hours: 9000000 ms (2.5 h) gives a maximum of 2. The hour part of
        // maximum is truncated.
        hoursPicker = (NumberPicker) v.findViewById(R.id.fdb_edit_hours_picker);
        hoursPicker.setMaxValue((int)(maximum/DateUtils.HOUR_IN_MILLIS));
        hoursPicker.setMinValue(0);
        hoursPicker.setValue((int)(value/DateUtils.HOUR_IN_MILLIS));
        minutesPicker = (NumberPicker) v.findViewById(R.id.fdb_edit_minutes_picker);
        // Minutes always range 0-59, so a pick can exceed maximum. validateValue catches that.
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);
        // The remainder after whole hours: 5400000 ms gives 1 h and 30 min.
        minutesPicker.setValue((int)((value%DateUtils.HOUR_IN_MILLIS)/DateUtils.MINUTE_IN_MILLIS));
        
        // OK validates with result code 0.
        Button buttonOK = (Button)v.findViewById(R.id.fdb_edit_field_ok_button);
        buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (validateValue(0))
							dismiss();
					}
				});

        Button buttonCancel = (Button)v.findViewById(R.id.fdb_edit_field_cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel always validates, so the dialog closes.
						if (validateValue(8))
							dismiss();
					}
				});

        return v;
	}

	/**
	 * Returns true when the dialog may close. resultCode is set only then, so a refused value
	 * closed with back or an outside touch reports a cancel.
	 */
	private boolean validateValue(int resultCode){
		// ret stays false for a value out of range, so the dialog stays open while the error is
		// shown.
		boolean ret = false;
		// A new result bundle is built on each attempt and replaces any earlier "resultBundle".
		Bundle result = new Bundle();
		if(resultCode == 8){
			ret = true;
		}
		else{
			// Clearing focus commits a number typed into a picker before getValue reads it.
			hoursPicker.clearFocus();
			minutesPicker.clearFocus();
	        // For example, 2 h 15 min = 2 x 3600000 + 15 x 60000 = 8100000.
	        long duration = hoursPicker.getValue()*DateUtils.HOUR_IN_MILLIS + minutesPicker.getValue()*DateUtils.MINUTE_IN_MILLIS; 
	        // Both bounds are inclusive. With minimum 0 and maximum 9000000, 2 h 30 min (9000000)
	        // passes, but 2 h 31 min (9060000) is refused.
	        if (duration >= minimum && duration <= maximum){
	        	// The validator is picked by the int under "customValidationName". A veto returns
	        	// without storing a result.
	        	if (arguments.containsKey("customValidationName") && 
	        		(getTargetFragment() instanceof CustomValidator) && 
	        		!((CustomValidator) getTargetFragment())
	        			.validate(arguments.getInt("customValidationName"), duration, arguments, this))
	        		return false;
	        	// The same duration is stored as a long and as decimal text.
	        	result.putLong("resultLong", duration);
	        	result.putString("resultString", Long.toString(duration));
				// The result is stored inside the arguments, so it returns with "dialogContext".
				arguments.putBundle("resultBundle", result);
	        	ret = true;
	        }
	        else{
				// display error message
				MessageDialog.showMessage(getString(R.string.dialog_invalid_duration_range_title),
						getString(R.string.dialog_invalid_duration_range_message, 
								BreadUtils.formatDuration(duration, fieldType),
								BreadUtils.formatDuration(maximum, fieldType),
								BreadUtils.formatDuration(minimum, fieldType)), getString(R.string.ok), this, 0);
	        }
		}
		// The field takes the code only when the dialog may close. The parameter shadows it.
		if (ret) this.resultCode = resultCode;
		return ret;
	}

	/**
	 * The arguments hold "resultBundle" only after a value in range was accepted.
	 */
	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);
		// A rotation dismisses the dialog after it has left its screen and then recreates it.
		if (getActivity() == null) return;
		// The whole argument bundle is sent, including any keys the caller passed to
		// showFieldEditWithArgs.
		Intent i = new Intent();
		i.putExtra("dialogContext", arguments);
		// The target receives resultCode 8 unless OK stored an accepted value.
		getTargetFragment().onActivityResult(this.getTargetRequestCode(), resultCode, i);
	}
	
}
