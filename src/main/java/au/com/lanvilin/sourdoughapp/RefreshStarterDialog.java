/*
 * Shows a dialog where the user types how much starter they have and turns that weight into
 * refresh instructions: water, flour and starter amounts, a wait time and a total. onCreateView
 * reads the unit settings and fills the field, then attaches a text watcher. The watcher parses
 * each edit into grams and calls updateInstructions only when the value has changed.
 * updateInstructions keeps the last value in amount and shows either a make-your-starter prompt
 * for zero or the instruction text. A link row opens Recipe.helpUrl through an ACTION_VIEW intent.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

public class RefreshStarterDialog extends DialogFragment  {

    //Activity
    private Dialog dialog;
    private View view;
    private EditText availableField;

    //State
    private String unit;
    private boolean metric;
    /**
     * Holds the last amount passed to updateInstructions, always in grams, so the text watcher can
     * skip edits that give the same value.
     */
    private double amount = 0;

    /**
     * Create this dialog
     * @param fragment open from here
     */
    public static void open (Fragment fragment) {
        // This dialog takes no arguments, so the bundle is left empty.
        RefreshStarterDialog fragmentDialog = new RefreshStarterDialog();
        Bundle bundle = new Bundle();
        fragmentDialog.setArguments(bundle);
        fragmentDialog.show(fragment.getFragmentManager(), "refresh starter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        dialog = getDialog();
        dialog.setTitle(getString(R.string.starter_refresh_dialog_title));
        view = inflater.inflate(R.layout.dialog_starter_refresh, container);

        metric = ActivitySettings.isGrams(getActivity());
        unit = ActivitySettings.getWeightUnit(getActivity());
        availableField = (EditText) view.findViewById(R.id.dialog_starter_refresh_available_starter);
        // A fresh dialog starts at zero, while a recreated one puts back the text stored under
        // "available".
        if (state == null) {
            amount = 0;
            availableField.setText(ActivitySettings.formatWeight(amount, getActivity()));
        } else {
            availableField.setText(state.getString("available"));
        }

        // Metric weights accept whole numbers only, while ounces also accept a decimal point.
        availableField.setInputType(metric? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        ((TextView) view.findViewById(R.id.dialog_starter_refresh_available_starter_unit)).setText(unit);

        // The watcher is attached after the field text is set, so that setText does not fire it,
        // and this call draws the first state.
        updateInstructions(amount);

        availableField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                double newAmount = 0;
                if (metric) {
                    // Prefixing "0" lets an empty field parse as 0, and keeps other input valid:
                    // ".5" becomes "0.5" and "12" becomes "012", which is 12.
                    newAmount = Double.parseDouble("0" + editable.toString());
                } else {
                    // Ounce entries are converted so that amount and the comparison below are
                    // always in grams.
                    newAmount = BreadUtils.ouncesToGrams(Double.parseDouble("0" + editable.toString()));
                }
                // Only a changed gram value redraws, so edits such as adding a trailing zero after
                // a decimal point cost nothing.
                if (newAmount != amount) {
                    updateInstructions(newAmount);
                }
            }
        });

        // Shows the soft keyboard, then clears and requests focus so select-all-on-focus applies
        // and typing replaces the whole value.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        availableField.clearFocus();
        availableField.setSelectAllOnFocus(true);
        availableField.requestFocus();

        //Set up how to make starter link
        TextView linkText = (TextView)RefreshStarterDialog.this.view.findViewById(R.id.dialog_starter_refresh_make_your_starter_text);
        // Underlines the text so the clickable row reads as a link.
        linkText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        RefreshStarterDialog.this.view.findViewById(R.id.dialog_starter_refresh_make_your_starter_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri url = Uri.parse(Recipe.helpUrl);
                intent.setData(url);
                startActivity(intent);
            }
        });

        return view;
    }

    private void updateInstructions(double newAmount) {

        // Zero starter shows the prompt on making a starter and hides the instructions.
        if (newAmount == 0) {
            //Prompt user how to make starter
            view.findViewById(R.id.dialog_starter_refresh_make_your_starter).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_starter_refresh_instructions).setVisibility(View.GONE);
            TextView tx = (TextView)view.findViewById(R.id.dialog_starter_refresh_make_your_starter_prompt);
            tx.setText(Html.fromHtml(getString(R.string.make_your_starter_prompt)));
            amount = newAmount;
        } else {
            view.findViewById(R.id.dialog_starter_refresh_make_your_starter).setVisibility(View.GONE);
            view.findViewById(R.id.dialog_starter_refresh_instructions).setVisibility(View.VISIBLE);
            amount = newAmount;

            //Create instruction text.
            //Interesting maths follows ...
            double addFlour = amount / 8;
            // With a grams: flour is a/8 and water is a/1.6 minus that. For 160 g this gives 20 g
            // flour, 80 g water, 100 g combined and 0.6*100-20 = 40 g starter.
            double addWater = amount/1.6 - addFlour;
            // Water over flour is always 0.5a/0.125a = 4, so the wait time is always 4 hours,
            // which is 14,400,000 ms.
            double addTime = addWater/addFlour * (3600 * 1000); //Hold time in milliseconds.
            addTime = Math.round(addTime);
            double waterVolume = addWater + addFlour;
            double useStarter = 0.6 * waterVolume - addFlour;
            String unit = ActivitySettings.getWeightUnit(getActivity());

            //Show instructions
            TextView tx = (TextView)view.findViewById(R.id.dialog_starter_refresh_instructions_text);
            // The flour shown is twice addFlour. The total, water plus 2×flour plus starter, works
            // out to 0.5a+0.25a+0.25a, which equals the entered amount, e.g. 80+40+40 = 160.
            tx.setText(Html.fromHtml(getString(R.string.refresh_starter_instructions
                            , ActivitySettings.formatWeight(addWater, getActivity()) + unit
                            , ActivitySettings.formatWeight(addFlour + addFlour, getActivity()) + unit
                            , ActivitySettings.formatWeight(useStarter, getActivity()) + unit
                            , BreadUtils.formatDuration((long) addTime, 2)
                            , ActivitySettings.formatWeight(addWater + addFlour + addFlour + useStarter, getActivity()) + unit
            )));
        }
    }
}
