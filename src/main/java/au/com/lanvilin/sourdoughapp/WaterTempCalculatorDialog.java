package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.lanvilin.sourdoughapprentice.R;

import java.util.ArrayList;

//Dialog for calculating the adjusted water temperature for a stage

public class WaterTempCalculatorDialog extends DialogFragment {

    /**
     * Shown for a missing temperature. It is static, so every instance shares it, and onCreateView
     * replaces this default with the string resource.
     */
    static String noValueText = "-";

    //Holds the temperature and other details for an item in the water temperature calculator
    private static class TemperatureValue implements Parcelable {
        /**
         * -273.0 marks "no value". hasValue must stay in step with it, which setValue and the
         * constructors do.
         */
        double value = -273.0;     //Holds the temperature value
        /**
         * The dialog fills this with the ingredient weight. For bread dough stages, rows below 1
         * here are not shown.
         */
        double extraValue = 0.0; //Holds an additional value used when deciding which rows to show
        boolean hasValue = false;   //Flag indicating if a temperature value has been entered
        String name = "";           //Holds the name value displayed on the dialog
        double percent = 0.0;       //Used to hold the percentage for ingredient or starter
        Ingredient.IngredientType type = Ingredient.IngredientType.Flour; //Holds the ingredient type


        //Initialised with -273.0 to indicate there's no value. (cant use -1.0 as its a valid temperature)
        TemperatureValue() {

        }

        /**
         * Fields are read in exactly the order writeToParcel writes them: value, hasValue, name,
         * percent, extraValue, type. Changing one order without the other corrupts restored state.
         */
        TemperatureValue(Parcel in) {
            value = in.readDouble();
            hasValue = in.readByte() != 0;
            name = in.readString();
            percent = in.readDouble();
            extraValue = in.readDouble();
            String typeName = in.readString();
            // A null type name leaves the Flour default in place.
            if (typeName != null) {
                type = Ingredient.IngredientType.valueOf(typeName);
            }
        }

        TemperatureValue(String name, Ingredient.IngredientType type, double percent, double value, double extra) {
            this.name = name;
            this.type = type;
            this.percent = percent;
            this.hasValue = value != -273.0;
            this.value = value;
            this.extraValue = extra;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(value);
            dest.writeByte((byte) (hasValue ? 1 : 0));
            dest.writeString(name);
            dest.writeDouble(percent);
            dest.writeDouble(extraValue);
            // The enum is stored by name, so renaming a constant makes valueOf fail when the
            // parcel is read back.
            dest.writeString(type != null ? type.name() : null);
        }

        /**
         * Android needs this public static field named CREATOR to rebuild entries, including those
         * inside the saved ingredient list.
         */
        public static final Parcelable.Creator<TemperatureValue> CREATOR = new Parcelable.Creator<TemperatureValue>() {
            @Override
            public TemperatureValue createFromParcel(Parcel in)
            {
                return new TemperatureValue(in);
            }

            @Override
            public TemperatureValue[] newArray(int size)
            {// This method will return an array of the size passed
                return new TemperatureValue[size];
            }
        };

        //Sets the temperature and sets the hasValue accordingly
        void setValue(double value) {
            this.value = value;
            // Only -273.0 clears the value. Any other number, including 0 or a negative, counts as
            // entered.
            this.hasValue = this.value != -273.0;
        }

        //Format the temperature value for display as a string
        String formatValue(Context context) {
            return hasValue? ActivitySettings.formatTempValue(value, context) : noValueText;
        }

        //Format a temperature difference, such as the friction factor, for display: Fahrenheit
        //takes the scale without the 32 degree offset
        String formatDifference(Context context) {
            return hasValue? "" + Math.round(ActivitySettings.isMetric(context) ? value : value * 1.8) : noValueText;
        }
    }

    //Initialised with -273.0 to indicate there's no value. (cant use -1 as its a valid temperature)
    private TemperatureValue roomTemp = new TemperatureValue();
    private TemperatureValue finalDoughTemp = new TemperatureValue();
    private TemperatureValue frictionTemp = new TemperatureValue();
    private TemperatureValue waterTemp = new TemperatureValue();
    /**
     * This is the target the water calculation solves for. It is copied from the stage
     * fermentation temperature and is not edited in this dialog.
     */
    private double requiredDoughTemp = 0.0;

    private boolean metric; //True if temperature metrics to to be used
    private Stage stage; //The stage we want to adjust the water temp for
    private LayoutInflater inflater; //Used to inflate the ingredient row
    private TableLayout ingredientTable; //The table holding the ingredient rows
    private ViewGroup container;

    //Holds the details of the ingredients and starters in the stage
    private ArrayList<TemperatureValue> ingredients;

    //controls defined in the dialog
    private TextView roomTempView;
    private TextView finalDoughTempView;
    private TextView frictionTempView;
    private TextView waterTempView;
    private Button frictionCalcButton;
    private Button waterCalcButton;

    //Result code to indicate what action is being requested (0 = save, 8 = cancel)
    private int resultCode = 0;

    /*Call to display a water temperature calculator dialog
       fragment - the fragment that will receive the result of the dialog
       stage - the stage to calculate the water temperature for
       targetFieldID - the id of a target field to be returned as part of the dialog context
    */
    public static void showDialog(Fragment fragment, Stage stage, String targetFieldID, int requestCode) {

        //Create an instance of the dialog and show it
        WaterTempCalculatorDialog dialog = new WaterTempCalculatorDialog();

        //Create the arguments holding additional details to be passed to the dialog
        Bundle args = new Bundle();
        // onDismiss hands this same bundle back to the caller, so the caller gets its
        // targetFieldID back with the result.
        args.putString("targetFieldID", targetFieldID);
        args.putParcelable("stageParcel", stage);

        dialog.setArguments(args);
        // This request code is the one onDismiss passes back to the target fragment.
        dialog.setTargetFragment(fragment, requestCode);

        //show the dialog
        dialog.show(fragment.getFragmentManager(), "water temp calculator");
    }


    //Called to process the results of an activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Ignore results from the message dialog (request code 99)
        if(requestCode != 99) {

            //exit if we no longer have an activity to call
            if (getActivity() != null) {
                //If result is saved extract the saved stage details
                if (resultCode == 0) {

                    //Extract the bundle from the intent holding the entry temperature and the entry context
                    Bundle resultContext = data.getBundleExtra("dialogContext");

                    if (resultContext != null) {

                        //If additional results bundle is found extract it
                        Bundle resultBundle = resultContext.getBundle("resultBundle");
                        if (resultBundle != null) {

                            //retrieve the target field to be updated if returned(will be null if the dialog was cancelled)
                            String targetFieldID = resultContext.getString("targetFieldID");

                            //Extract the new temperature value
                            String newTemp = resultBundle.getString("resultString", "");

                            //Convert the value to a double with - 273 if not set
                            Double newTempVal = newTemp.isEmpty()? -273.0 : Double.parseDouble(newTemp);

                            //If the result is expressed in fahrenheit, convert it to celsius because
                            //that's how we store it; the no-value marker stays as it is. The friction
                            //factor (code 4) is a difference of temperatures, so it takes the scale
                            //without the 32 degree offset
                            if (!newTemp.isEmpty() && !ActivitySettings.isMetric(getActivity())) {
                                // Whether the entered number goes through fahrenheitToCelsius
                                // depends on ActivitySettings.isMetric. Stored values are Celsius,
                                // and so are the 65 and 4 limits in calculateWaterTemp.
                                newTempVal = requestCode == 4 ? newTempVal / 1.8 : BreadUtils.fahrenheitToCelsius(newTempVal);
                            }

                            //Update the temperature for the appropriate row
                            switch (requestCode) {
                                // Codes 1 to 4 are the last argument passed to the edit dialogs
                                // opened in onCreateView and addIngredientRows, so the two must
                                // stay matched.
                                case 1:

                                    //Retrieve the relevant item in the ingredient or starter table
                                    TableRow ingredientRow = (TableRow) ingredientTable.findViewWithTag(targetFieldID);

                                    // The row is found by the tag set in addIngredientRows. The
                                    // tag holds the index into ingredients, not the row position,
                                    // because hidden rows leave gaps.
                                    if (ingredientRow != null) {

                                        //Get a pointer to the value box in the row
                                        TextView ingredientTempView = (TextView) ingredientRow.findViewById(R.id.ricwta_temperature);

                                        //update the temperature stored for this ingredient
                                        int ingredientIndex = parseIngredientIndex(targetFieldID);
                                        TemperatureValue ingredient = ingredients.get(ingredientIndex);
                                        ingredient.setValue(newTempVal);
                                        ingredientTempView.setText(ingredient.formatValue(getActivity()));

                                        //Calculations might now be enabled so update the calc buttons
                                        updateCalcButtons();
                                    }

                                    break;

                                case 2:
                                    //set new value and update user display
                                    roomTemp.setValue(newTempVal);
                                    roomTempView.setText(roomTemp.formatValue(getActivity()));

                                    //Calculations might now be enabled so update the calc buttons
                                    updateCalcButtons();
                                    break;

                                case 3:
                                    //set new value and update user display
                                    finalDoughTemp.setValue(newTempVal);
                                    finalDoughTempView.setText(finalDoughTemp.formatValue(getActivity()));

                                    //Calculations might now be enabled so update the calc buttons
                                    updateCalcButtons();
                                    break;

                                case 4:
                                    //set new value and update user display
                                    frictionTemp.setValue(newTempVal);
                                    frictionTempView.setText(frictionTemp.formatDifference(getActivity()));

                                    //Calculations might now be enabled so update the calc buttons
                                    updateCalcButtons();
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }


    //The override onCreateView() method. This is called to create the view hierarchy associated
    //with the fragment in the dialog
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {

        //Initialise the string used to display a no value in text views
        noValueText = getString(R.string.no_value);

        //Use the dialog to hold the title and buttons
        Dialog dialog = getDialog();

        //Set the dialog title
        final String dialogTitle = getString(R.string.dialog_calc_temp_title);
        dialog.setTitle(dialogTitle);

        //Allow the dialog title wrap if needed
        TextView titleTextView = (TextView) dialog.findViewById(android.R.id.title);
        titleTextView.setSingleLine(false);

        //Inflate the details layout for this dialog which holds the data fields
        View view = inflater.inflate(R.layout.dialog_calc_temp, container);

        //Cache the inflater and container. They will be needed when adding ingredient rows
        this.inflater = inflater;
        this.container = container;

        //They settings for metric or us units
        metric = ActivitySettings.isMetric(getActivity());

        //Retrieve the stage and copy it in
        Bundle args = getArguments();
        if (args != null) {
            // The stage always comes from the arguments, even after recreation. Only the
            // calculator values below come from saved state.
            stage = args.getParcelable("stageParcel");
        }

        if(stage == null) {
            Toast.makeText(getActivity(), "Whoops! no stage passed!", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
        else {
            //Extract the stage details passed in our arguments

            //No saved instance then copy in the details from the stage
            if (savedInstanceState == null) {
                // On a fresh start every value comes from the stage, including the -273.0 no-value
                // marker.
                frictionTemp.setValue(stage.getFrictionFactor());
                waterTemp.setValue(stage.getWaterTemp());
                requiredDoughTemp = stage.getFermentationTemp();
                roomTemp.setValue(stage.getRoomTemp());
                finalDoughTemp.setValue(stage.getFinalTemp());
                //Initialise the ingredient temperature list. Create a copy of the ingredients list
                ingredients = new ArrayList<>();

                //Now make a list of the ingredients and save in our serialised list so its easier to process. Note, the
                //ingredient list is a separate type so we need to convert it here.
                for (Ingredient ingredient : stage.getIngredients()) {
                    // The weight goes into extraValue for the row filter in addIngredientRows.
                    // Entries keep the stage order, which onDismiss relies on when it copies
                    // temperatures back by index.
                    ingredients.add(new TemperatureValue(ingredient.getName(), ingredient.getType(), ingredient.getPercent(), ingredient.getTemperature(), ingredient.getWeight()));
                }

                //If there's a saved instance then copy in the additional details
            } else {

                //Copy the temperature, ingredient and starter lists
                roomTemp = savedInstanceState.getParcelable("RoomTemperature");
                // These keys must match onSaveInstanceState. Restoring from here keeps edits made
                // before recreation that were not yet saved to the stage.
                finalDoughTemp = savedInstanceState.getParcelable("FinalDoughTemp");
                frictionTemp = savedInstanceState.getParcelable("FrictionFactorTemp");
                waterTemp = savedInstanceState.getParcelable("WaterTemp");
                requiredDoughTemp = savedInstanceState.getDouble("RequiredDoughTemp");
                ingredients = savedInstanceState.getParcelableArrayList("IngredientTemperatures");
            }

            //Format the required dough temperature and get the unit label
            String tempDisplayFormat = ActivitySettings.formatTempValue(stage.getFermentationTemp(), getActivity());
            String unit = ActivitySettings.getTemperatureUnit(getActivity());

            //Set the room temperature
            roomTempView = (TextView) view.findViewById(R.id.dialog_calc_temp_rt);
            roomTempView.setText(roomTemp.formatValue(getActivity()));
            ((TextView) view.findViewById(R.id.dialog_calc_temp_rt_unit)).setText(unit);
            roomTempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last argument is the request code that comes back to onActivityResult; 2
                    // selects the room temperature case.
                    FieldEditDialog.showEditDialog(WaterTempCalculatorDialog.this, "",
                            (TextView) view, InputType.TYPE_CLASS_NUMBER,
                            R.string.dialog_water_temp_room_temp_title, R.string.dialog_water_temp_room_temp_comment, 6, metric, 2);
                }
            });

            //Set the final dough temperature
            finalDoughTempView = (TextView) view.findViewById(R.id.dialog_calc_temp_fdt);
            finalDoughTempView.setText(finalDoughTemp.formatValue(getActivity()));
            ((TextView) view.findViewById(R.id.dialog_calc_temp_fdt_unit)).setText(unit);
            finalDoughTempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FieldEditDialog.showEditDialog(WaterTempCalculatorDialog.this, "",
                            (TextView) view, InputType.TYPE_CLASS_NUMBER,
                            R.string.dialog_water_temp_fdt_title, R.string.dialog_water_temp_fdt_comment, 6, metric, 3);
                }
            });


            //Set the friction factor temperature
            frictionTempView = (TextView) view.findViewById(R.id.dialog_calc_temp_ff);
            frictionTempView.setText(frictionTemp.formatDifference(getActivity()));
            frictionTempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only this field accepts a minus sign, because the friction value is computed
                    // as a difference and can come out negative.
                    FieldEditDialog.showEditDialog(WaterTempCalculatorDialog.this, "",
                            (TextView) view, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
                            R.string.dialog_water_temp_ff_title, R.string.dialog_water_temp_ff_comment, 12, metric, 4);
                }
            });

            //set the initial water temperature
            waterTempView = (TextView) view.findViewById(R.id.dialog_calc_temp_wt);
            // The water temperature has no click listener. It changes only through the calculate
            // button.
            waterTempView.setText(waterTemp.formatValue(getActivity()));
            ((TextView) view.findViewById(R.id.dialog_calc_temp_wt_unit)).setText(unit);

            //Set the required dough temperature and labels
            ((TextView) view.findViewById(R.id.dialog_calc_temp_rdt_title)).setText(stage.getType() == Stage.StageType.Soaker ? R.string.recipe_detail_soaker_temp : stage.getType() == Stage.StageType.Production ? R.string.recipe_detail_prod_temp : R.string.recipe_detail_fermentation_temp);
            ((TextView) view.findViewById(R.id.dialog_calc_temp_fdt_title)).setText(stage.getType() == Stage.StageType.Soaker ? R.string.dialog_water_temp_fdt_soaker : stage.getType() == Stage.StageType.Production ? R.string.dialog_water_temp_fdt_prod : R.string.dialog_water_temp_fdt_dough);

            ((TextView) view.findViewById(R.id.dialog_calc_temp_rdt)).setText(tempDisplayFormat);
            ((TextView) view.findViewById(R.id.dialog_calc_temp_rdt_unit)).setText(unit);


            //Get a handle to the ingredient table
            ingredientTable = (TableLayout) view.findViewById(R.id.dialog_calc_temp_ingredient_table);

            //Set the temperature column heading
            TextView temperatureHeadingText = (TextView) ingredientTable.findViewById(R.id.dialog_calc_temp_measured_temp_column_head);
            temperatureHeadingText.setText(getString(metric ? R.string.dialog_water_temp_column_metric : R.string.dialog_water_temp_column_us));

            //Add ingredient table headings
            TextView ingredientHeadingText = (TextView) ingredientTable.findViewById(R.id.dialog_calc_temp_stage_ingredient_heading);
            ingredientHeadingText.setText(getString(R.string.dialog_water_temp_column_ingredient, stage.getName()));


            //Get the friction factor calculation button
            frictionCalcButton = (Button) view.findViewById(R.id.dialog_calc_temp_ff_calc);

            //Set the friction factor calculation button listener
            frictionCalcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Recalculate the friction factor and then update the calculation button states
                    calculateFrictionTemp();
                    // Refreshing the buttons here lets the water button enable as soon as a
                    // friction value exists.
                    updateCalcButtons();
                }
            });

            //Set the water temperature calculation button listener
            waterCalcButton = (Button) view.findViewById(R.id.dialog_calc_temp_wt_calc);
            waterCalcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Recalculate the water temperature and then update the calculation button states
                    calculateWaterTemp();
                    updateCalcButtons();
                }
            });

            //Update the calculation buttons to enabled or disabled states
            updateCalcButtons();

            //Now that the handles to the lists are created, the field values initialise and the handlers created, add ingredient rows to the table
            addIngredientRows();

            //Add a click handler to the ok button to indicate that we want to process the editor extras
            Button okButton = (Button) view.findViewById(R.id.dialog_calc_temp_button_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // onDismiss copies the values into the stage only when the code is 0.
                    resultCode = 0;

                    //Dismiss the dialog
                    dismiss();
                }
            });


            //Add a click handler to the help button to show the help dialog
            Button helpButton = (Button) view.findViewById(R.id.dialog_calc_temp_button_help);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpDialog.showHelp(WaterTempCalculatorDialog.this, R.string.dialog_water_temp_help_comment, dialogTitle);
                }
            });

            //Add a cancel handler to indicate we want to ignore the entered values and not save them
            Button cancelButton = (Button) view.findViewById(R.id.dialog_calc_temp_button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // With 8, onDismiss skips the copy into the stage, but the target fragment
                    // still receives a result.
                    resultCode = 8;

                    dismiss();

                }
            });

        }

        return view;
    }

    //Calculates the average friction factor temperature for the current doughs and ingredients/starter temperatures
    private void calculateFrictionTemp() {

        //Final dough temp * number of items to be mixed. We start with the room temp and final dough temp
        double targetTotalTemp = finalDoughTemp.value;
        // The room temperature counts as the first item. Each ingredient with a value, water
        // included, adds one more.
        int numIngredients = 1;
        // Example: final 26, room 24, ingredients at 22 and 20 give n = 3 and a total of 66, so
        // friction = 26 * 3 - 66 = 12. The button is enabled only when room and final temperatures
        // have values.
        double totalIngredientsTemp = roomTemp.value;

        //Now add each ingredient that has a temp
        for (TemperatureValue ingredient : ingredients) {
            if(ingredient.hasValue) {
                numIngredients++;
                totalIngredientsTemp += ingredient.value;
            }
        }

        //Calculate the friction temperature
        frictionTemp.setValue(targetTotalTemp * numIngredients - totalIngredientsTemp);

        //Display the temperature to the user
        frictionTempView.setText(frictionTemp.formatDifference(getActivity()));
    }

    //Calculates the required water temp so that the dough ends at the target temperature
    private void calculateWaterTemp() {

        //Final dough temp * number of items to be mixed less friction factor less any other ingredient or starter
        //temperatures. We start with the room temp and friction factor
        double totalIngredientsTemp = roomTemp.value + frictionTemp.value;

        // Room temperature and friction are the first two items. The result uses
        // requiredDoughTemp, not the final dough temperature. Example: required 26, room 24,
        // friction 12, flour at 20 and one water give 3 * 26 - 56 = 22.
        int numIngredients = 2;

        //Now add each ingredient that has a temp. The water with the highest percent is the one being calculated
        TemperatureValue lastWater = null;
        int numWaters = 0;
        double totalWaterTemp = 0.0;
        for (TemperatureValue ingredient : ingredients) {

            //if we have a value and its not water count it.
            if (ingredient.hasValue && ingredient.type != Ingredient.IngredientType.Water) {
                numIngredients++;
                totalIngredientsTemp += ingredient.value;
            }

            //Track the water with the highest percent
            if(ingredient.type == Ingredient.IngredientType.Water) {
                //if we've already processed a water then handle the fact we've found another one
                if(lastWater != null) {

                    //if this water has a higher percent then count the previous one if it holds a value and use this one
                    if(lastWater.percent < ingredient.percent) {
                        // A lower-percent water adds to the sums only if it holds a value.
                        if(lastWater.hasValue) {
                            totalWaterTemp += lastWater.value;
                            numWaters++;
                        }
                        lastWater = ingredient;
                    } else if(ingredient.hasValue) {
                        totalWaterTemp += ingredient.value;
                        numWaters++;
                    }
                } else {
                    // The first water seen becomes the candidate. Whichever water ends up here is
                    // the one being solved for, and its own value is left out of the sums.
                    lastWater = ingredient;
                }
            }
        }
        //Calculate the required water temperature
        waterTemp.setValue((numIngredients + numWaters) * requiredDoughTemp - (totalWaterTemp + totalIngredientsTemp));

        //Display the temperature to the user
        waterTempView.setText(waterTemp.formatValue(getActivity()));

        //If the value is too high or low then alert the user and prompt them to check
        if (waterTemp.value >= 65) {
            // Request code 99 makes onActivityResult ignore the message dialog's result.
            MessageDialog.showMessage(getString(R.string.dialog_water_temp_too_high_title), getString(R.string.dialog_water_temp_too_high, ActivitySettings.formatTemperature(waterTemp.value, getActivity())), "", WaterTempCalculatorDialog.this, 99);
        } else if (waterTemp.value <= 4) {
            MessageDialog.showMessage(getString(R.string.dialog_water_temp_too_low_title), getString(R.string.dialog_water_temp_too_low, ActivitySettings.formatTemperature(waterTemp.value, getActivity())), "", WaterTempCalculatorDialog.this, 99);
        }
    }

    //Add rows for each ingredient into the table
    private void addIngredientRows() {

        //Comment shown when editing an ingredient temperature
        final String editComment = getString(R.string.dialog_water_temp_ingredient_temp_comment);

        // Only bread dough stages hide rows. Every other stage type shows all ingredients.
        final boolean showAll = stage.getType() != Stage.StageType.BreadDough;

        //Now loop through each ingredient. We use an index as it becomes the row tag; rows
        //whose extra value is below 1 are skipped unless we show all
        int stripeIndex = 0;
        // An index loop is used so the tag can carry i, the position in ingredients.
        for (int i = 0; i < ingredients.size(); i++) {

            //get a pointer to the ingredient in the temperature list
            final TemperatureValue ingredient = ingredients.get(i);

            //skip the rows that are not shown
            if (!showAll && ingredient.extraValue < 1.0) {
                continue;
            }

            // Starter types use their own row layout. Both layouts must define the ricwta_ ids
            // looked up below, since the results are used without a null check.
            int layoutID = Ingredient.IngredientType.isStarterType(ingredient.type) ? R.layout.row_ingredient_stage_calc_water_temp : R.layout.row_ingredient_calc_water_temp;
            // attachToRoot is false because the row is added to ingredientTable below, not to
            // container.
            TableRow calculationRow = (TableRow) inflater.inflate(layoutID, container, false);

            TextView text = (TextView) calculationRow.findViewById(R.id.ricwta_percent);
            text.setText(BreadUtils.formatQuantity(ingredient.percent, false));

            text = (TextView) calculationRow.findViewById(R.id.ricwta_ingredient);
            text.setText(ingredient.name);

            // Some fancy shading of alternate rows
            if (stripeIndex % 2 == 1) {
                calculationRow.setBackgroundColor(getResources().getColor(R.color.table_stripe_light_gray));
            }

            //Get the temperature value control
            final TextView temperatureText = (TextView) calculationRow.findViewById(R.id.ricwta_temperature);

            //record the ingredient index as the tag
            final String tag = ingredientTag(i);

            //Set the initial temperature values
            temperatureText.setText(ingredient.formatValue(getActivity()));

            temperatureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 1 and the row tag let onActivityResult find both the row and
                    // the ingredient again.
                    FieldEditDialog.showEditDialogWithComments(WaterTempCalculatorDialog.this, tag,
                            (TextView) view, InputType.TYPE_CLASS_NUMBER,
                            getString(R.string.dialog_water_temp_ingredient_temp_title, ingredient.name), editComment, 6, metric, 1);
                }
            });

            //Set the tag into the row so we can find the row again
            calculationRow.setTag(tag);

            //now add the row into the table
            ingredientTable.addView(calculationRow);

            // stripeIndex counts only shown rows, so stripes keep alternating when rows are
            // skipped.
            stripeIndex++;
        }
    }

    //Returns the ingredient temperature tag
    private String ingredientTag(int index) {
        // The tag is the 4-character prefix "ING-" plus the list index; index 3 gives "ING-3".
        // parseIngredientIndex depends on that prefix length.
        return "ING-" + index;
    }

    //Extracts the ingredient or starter index from the tag
    private int parseIngredientIndex(String ingredientTag) {
        // This skips the 4 characters of "ING-", so "ING-12" gives 12. A tag not built by
        // ingredientTag throws NumberFormatException.
        return Integer.parseInt(ingredientTag.substring(4));
    }

    //Updates the calculation button states based on whether we have entered the required information
    private void updateCalcButtons() {
        //First check we have any temperatures
        boolean hasIngredients = false;
        // Water and non-water values are tracked separately: the friction button needs both, the
        // water button only non-water ones.
        boolean hasWater = false;
        for (TemperatureValue ingredient : ingredients) {
            if (ingredient.hasValue) {
                //start with the assumption that this temperature is for an ingredient, but if its water then don't set it
                if (ingredient.type == Ingredient.IngredientType.Water) {
                    hasWater = true;
                } else {
                    hasIngredients = true;
                }
            }
        }

        //Set the friction factor calculation button
        if (hasIngredients && hasWater && finalDoughTemp.hasValue && roomTemp.hasValue) {
            frictionCalcButton.setEnabled(true);
        } else {
            frictionCalcButton.setEnabled(false);
        }

        if (hasIngredients && frictionTemp.hasValue && roomTemp.hasValue) {
            // requiredDoughTemp is not checked here; it is a double that always holds a number
            // from the stage or saved state.
            waterCalcButton.setEnabled(true);
        } else {
            waterCalcButton.setEnabled(false);
        }
    }

    //Called when the dialog is dismissed so that we capture results from the dialog
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // This runs on every dismissal. resultCode starts at 0, so closing the dialog any way
        // other than the cancel button returns the values as a save. A rotation dismisses the
        // dialog after it has left its screen and then recreates it: nothing is returned then.
        super.onDismiss(dialog);
        if (getActivity() == null) return;

        //Create the intent we'll use to return to the calling fragment
        Intent intent = new Intent();

        //create the result bundle to hold the result code
        Bundle resultBundle = new Bundle();

        // Only code 0 fills the result bundle. For 8 the target receives an empty bundle.
        switch (resultCode) {

            case 0:

                //Copy the data into the stage
                stage.setWaterTemp(waterTemp.value);
                stage.setFrictionFactor(frictionTemp.value);
                stage.setRoomTemp(roomTemp.value);
                stage.setFinalTemp(finalDoughTemp.value);

                //Update the ingredient temperatures in the stage ingredient list
                ArrayList<Ingredient> stageIngredients = stage.getIngredients();
                for(int i = 0; i < ingredients.size(); i++) {
                    // The indexes line up because ingredients was built from this stage's list in
                    // the same order, and the stage is re-read from the arguments after
                    // recreation.
                    stageIngredients.get(i).setTemperature(ingredients.get(i).value);
                }

                //Now put the serialised stage into the result as a parcel
                resultBundle.putParcelable("stageParcel", stage);
                break;

        }

        //retrieve the argument bundle provided on entry
        Bundle dialogContext = getArguments();

        //Now put the result Bundle back into this bundle with a result bundle tag
        dialogContext.putBundle("resultBundle", resultBundle);

        //now put the calling context with the result into the intent
        intent.putExtra("dialogContext", dialogContext);

        //Pass the result and intent on to our target fragment
        getTargetFragment().onActivityResult(
                getTargetRequestCode(), resultCode, intent);
    }

    //Include the calculator details in the saved instance state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreateView.
        super.onSaveInstanceState(outState);

        //Copy the temperature, ingredient and starter lists
        outState.putParcelable("RoomTemperature", roomTemp);
        outState.putParcelable("FinalDoughTemp", finalDoughTemp);
        outState.putParcelable("FrictionFactorTemp", frictionTemp);
        outState.putParcelable("WaterTemp", waterTemp);

        outState.putDouble("RequiredDoughTemp", requiredDoughTemp);

        // The whole list is saved, hidden rows included, so the indexes in row tags stay valid
        // after recreation.
        outState.putParcelableArrayList("IngredientTemperatures", ingredients);
    }

}
