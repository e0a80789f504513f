/*
 * Works out how to grow the starter a user has into the amount a recipe calls for. onCreateView
 * loads the recipe once by id and fills a required field and an available field in the display
 * unit. It attaches a watcher to each field that converts edits to grams and calls updateOutput.
 * updateOutput stores both gram amounts and chooses one of three panels. These are a make-starter
 * prompt when no starter is available, a no-action note when enough is available, or a table of
 * the ingredients from recipe.makeStarterStage with a total, fermentation time and temperature.
 * The raw field text is saved so the fields survive recreation.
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
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

public class StarterCalculatorDialog extends DialogFragment {

    //Activity
    private Dialog dialog;
    private View view;
    private EditText requiredField;
    private EditText availableField;
    /**
     * Loaded in onCreateView and read by updateOutput on every rebuild of the table.
     */
    private Recipe recipe;
    /**
     * The inflater and container are kept because updateOutput inflates table rows long after
     * onCreateView returns.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    //State
    private double requiredAmount = 0;
    /**
     * Together with requiredAmount, this holds the gram values from the last updateOutput call,
     * which the watchers compare against.
     */
    private double availableAmount = 0;
    private boolean metric;

    /**
     * Create this dialog
     * @param recipeId recipe to calculate for
     * @param fragment open from here
     */
    public static void open (long recipeId, Fragment fragment) {
        StarterCalculatorDialog fragmentDialog = new StarterCalculatorDialog();
        Bundle bundle = new Bundle();
        // onCreateView reads this id with a default of -1.
        bundle.putLong("recipeID", recipeId);
        fragmentDialog.setArguments(bundle);
        fragmentDialog.show(fragment.getFragmentManager(), "calculate starter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        dialog = getDialog();
        dialog.setTitle(getString(R.string.starter_calculate_dialog_title));
        view = inflater.inflate(R.layout.dialog_starter_calculate, container);
        this.inflater = inflater;
        this.container = container;

        long recipeId = getArguments().getLong("recipeID", -1);
        ContentProvider provider = new ContentProvider(getActivity());
        // The database is open only for this one read, and the recipe stays in memory afterwards.
        provider.openDatabase();
        recipe = provider.getRecipe(recipeId);
        provider.closeDatabase();
        recipe.refreshStarter();

        metric = ActivitySettings.isGrams(getActivity());
        requiredField = (EditText) view.findViewById(R.id.dialog_starter_calculate_required_starter);
        availableField = (EditText) view.findViewById(R.id.dialog_starter_calculate_available_starter);
        // Both fields start at the recipe's amount, so the first updateOutput call finds the
        // values unchanged and shows the no-action note, unless the amount is 0.
        if (state == null) {
            //Initially the amount needed is the amount in the recipe
            //The amount you already have is the same
            requiredAmount = recipe.getStarterAmount();
            availableAmount = requiredAmount;
            requiredField.setText(ActivitySettings.formatWeight(requiredAmount, getActivity()));
            availableField.setText(ActivitySettings.formatWeight(availableAmount, getActivity()));
        } else {
            requiredField.setText(state.getString("required"));
            availableField.setText(state.getString("available"));
        }

        // Metric weights accept whole numbers only, while ounces also accept a decimal point.
        requiredField.setInputType(metric? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        availableField.setInputType(metric? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        String unit = ActivitySettings.getWeightUnit(getActivity());
        ((TextView) view.findViewById(R.id.dialog_starter_calculate_required_starter_unit)).setText(unit);
        ((TextView) view.findViewById(R.id.dialog_starter_calculate_available_starter_unit)).setText(unit);

        // The watchers are attached after the text is set, so setText does not fire them, and this
        // call draws the first state.
        updateOutput(requiredAmount, availableAmount);

        requiredField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                double amount = 0;
                if (metric) {
                    // The "0" prefix lets empty text parse as 0 and ".5" parse as 0.5.
                    amount = Double.parseDouble("0" + editable.toString());
                } else {
                    // Ounces are converted so the comparison and the stored amounts are always in
                    // grams.
                    amount = BreadUtils.ouncesToGrams(Double.parseDouble("0" + editable.toString()));
                }

                // Rebuilding the table is expensive, so an edit that leaves the gram value
                // unchanged is ignored.
                if (amount != requiredAmount) {
                    updateOutput(amount, availableAmount);
                }
            }
        });

        availableField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                double amount = 0;
                if (metric) {
                    amount = Double.parseDouble("0" + editable.toString());
                } else {
                    amount = BreadUtils.ouncesToGrams(Double.parseDouble("0" + editable.toString()));
                }
                if (amount != availableAmount) {
                    updateOutput(requiredAmount, amount);
                }
            }
        });

        availableField.clearFocus();
        availableField.setSelectAllOnFocus(true);
        // Focuses the available field with its whole value selected, so typing replaces it.
        availableField.requestFocus();

        //Set units
        TableLayout table = (TableLayout)view.findViewById(R.id.dialog_starter_calculate_ingredient_table);
        ((TextView) table.findViewById(R.id.dialog_starter_calculate_ingredient_actual_header)).setText(getString(metric ? R.string.ingredient_weight_column_title_metric : R.string.ingredient_weight_column_title_imperial));


        //Set up how to make starter link
        TextView linkText = (TextView)StarterCalculatorDialog.this.view.findViewById(R.id.dialog_starter_calculate_make_your_starter_text);
        // Underlines the text so the clickable row reads as a link.
        linkText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        StarterCalculatorDialog.this.view.findViewById(R.id.dialog_starter_calculate_make_your_starter_link).setOnClickListener(new View.OnClickListener() {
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

    /**
     * Creates the starter output ingredients - expensive, so only do it when the data actually changes.
     * @param amountNeeded Amount needed.
     * @param amountAvailable Amount Available
     */
    private void updateOutput(double amountNeeded, double amountAvailable) {

        // The zero check comes first, so needed 0 with available 0 shows the prompt rather than
        // the no-action note.
        if (amountAvailable == 0) {
            //Show instructions on how to make starter
            view.findViewById(R.id.dialog_starter_calculate_starter_output).setVisibility(View.GONE);
            view.findViewById(R.id.dialog_starter_calculate_no_action).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_starter_calculate_make_your_starter_link).setVisibility(View.VISIBLE);
            TextView tx = (TextView)view.findViewById(R.id.dialog_starter_calculate_no_action_comment);
            tx.setText(Html.fromHtml(getString(R.string.make_your_starter_prompt)));
            requiredAmount = amountNeeded;
            availableAmount = amountAvailable;

        } else if ((amountNeeded == requiredAmount && amountAvailable == availableAmount) || amountAvailable >= amountNeeded) {
            //No action required
            view.findViewById(R.id.dialog_starter_calculate_starter_output).setVisibility(View.GONE);
            // This branch is reached when available covers needed (for example, needed 200 g and
            // available 250 g), or when both amounts equal the stored ones, as on the first draw.
            view.findViewById(R.id.dialog_starter_calculate_no_action).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_starter_calculate_make_your_starter_link).setVisibility(View.GONE);
            TextView tx = (TextView)view.findViewById(R.id.dialog_starter_calculate_no_action_comment);
            tx.setText(Html.fromHtml(getString(R.string.increase_starter_no_action)));
            requiredAmount = amountNeeded;
            availableAmount = amountAvailable;

        } else {
            // This branch is reached when available is above zero but below needed, for example 50
            // g available for 300 g needed.
            view.findViewById(R.id.dialog_starter_calculate_no_action).setVisibility(View.GONE);
            view.findViewById(R.id.dialog_starter_calculate_starter_output).setVisibility(View.VISIBLE);
            requiredAmount = amountNeeded;
            availableAmount = amountAvailable;

            TableLayout table = (TableLayout)view.findViewById(R.id.dialog_starter_calculate_ingredient_table);

            //Remove previous content
            while (table.getChildCount() > 1) {
                // Row 0 is the header, whose weight column title was set in onCreateView, so only
                // the rows after it are removed.
                table.removeViewAt(1);
            }

            // The stage supplies the ingredient list, fermentation time and temperature shown
            // below.
            Stage stage = recipe.makeStarterStage(amountNeeded, amountAvailable);

            //Build table of starter ingredients
            long totalWeight = 0;
            for (Ingredient ingredient : stage.getIngredients()) {
                TableRow row;
                // Starter rows use their own row layout, and all other ingredients share one.
                if (ingredient.getType() == Ingredient.IngredientType.Starter) {
                    row = (TableRow) inflater.inflate(R.layout.row_ingredient_calc_starter, container, false);
                } else {
                    row = (TableRow) inflater.inflate(R.layout.row_ingredient_calc, container, false);
                }

                ((TextView)row.findViewById(R.id.dialog_calculate_starter_precent)).setText(ingredient.getPercentText());
                ((TextView)row.findViewById(R.id.dialog_calculate_starter_ingredient)).setText(ingredient.getName());
                String text = ActivitySettings.formatWeight(ingredient.getWeight(), getActivity());
                TextView weightView = (TextView)row.findViewById(R.id.dialog_calculate_starter_actual_weight);
                // A weight too small to format as anything but "0" is shown as the pinch string
                // instead.
                if (text.equals("0")) {
                    text = getString(R.string.pinch);
                }
                weightView.setText(text);

                // The total adds the raw weights, not the formatted text, so "pinch" rows still
                // count.
                totalWeight += ingredient.getWeight();
                table.addView(row);
            }

            //Add a total line
            table.addView(inflater.inflate(R.layout.row_ingredient_calc_total_line, container, false));
            // The total row goes after a separator row and reuses the weight cell id of the
            // ingredient rows.
            TableRow row = (TableRow) inflater.inflate(R.layout.row_ingredient_calc_total, container, false);
            TextView totalView = (TextView)row.findViewById(R.id.dialog_calculate_starter_actual_weight);
            totalView.setText(ActivitySettings.formatWeight(totalWeight, getActivity()));
            table.addView(row);

            //Add fermentation time and temperature
            TextView tx = (TextView)this.view.findViewById(R.id.dialog_starter_calculate_stage_fermentation_time);
            tx.setText(stage.getFermentationTimeText() + " " + getString(R.string.hours));
            tx = (TextView)this.view.findViewById(R.id.dialog_starter_calculate_stage_fermentation_temp);
            tx.setText(ActivitySettings.formatTemperature(stage.getFermentationTemp(), getActivity()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The raw text is saved, not the gram values, and onCreateView puts it back into the
        // fields.
        bundle.putString("required", requiredField.getText().toString());
        bundle.putString("available", availableField.getText().toString());
        super.onSaveInstanceState(bundle);
    }
}
