/*
 * Models one stage of a bread recipe as a tree: each stage holds ingredients, and an ingredient
 * can carry a nested stage, so preferments, soakers and production doughs hang under the bread
 * dough. A stage is built directly, read from JSON or a Parcel, and written back through
 * toJson/putField and writeToParcel, while encodeField and decodeField map edit paths onto single
 * columns. recalculateWeights picks a calculation by stage type; each calculation first
 * recalculates the nested stages, then sets weights and an error message, and recalculate turns
 * weights back into percentages. buildSchedule walks the tree backwards from a time to produce
 * alarms, and collectStages gives each stage a start time for ordering. Setters mark the stage
 * changed and its recipe dirty.
 */
package au.com.lanvilin.sourdoughapp;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.JsonReader;

import au.com.lanvilin.sourdoughapprentice.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is raw here, so compareTo casts its argument to Stage and orders by compareStages.
 */
public class Stage extends IngredientBase implements Parcelable, Comparable {

    private static final BreadUtils.LogMessage stageLogMessage = new BreadUtils.LogMessage("STAGE_______001", "{0}");
    public static int minWaterPercentForWaterTemp = 30;

    /**
     * -1 is the id given to copies, to stages read from JSON and to stages after markNew.
     */
    private long id = -1;
    private Recipe recipe = null;
    /**
     * Null for a top-level stage; getParentStage, encodeField and the soaker checks in
     * calculateProduction all depend on it.
     */
    private Ingredient parentIngredient = null;

    private StageType type = StageType.Sourdough;
    private String name = "";
    /**
     * All time fields are in milliseconds. The setters round them to whole minutes.
     */
    private long fermentationTime = 0;
    private long retardationTime = 0;
    private long minBulkFermentationTime = 0;
    private long minFinalProofTime = 0; // Estimated final proof time.
    private long intermediateProofTime = 0;
    // Total fermentation time = minBulkFermentation + intermediateProof + retardationTime + minFinalProof.
    // If the proof time is negative it's subtracted, reducing the total fermentation time.

    private double fermentationTemp = 0.0;
    /**
     * Temperatures are held in Celsius: decodeField converts Fahrenheit input before storing, and
     * display goes through ActivitySettings formatting.
     */
    private double bakingTemp = 220.0;
    /**
     * -273 marks an unset value; getFrictionFactorText and getWaterTempText show it as empty text.
     */
    private double frictionFactor = -273.0;
    private double waterTemp = -273.0;
    private double roomTemp = -273.0;
    private double finalTemp = -273.0;
    /**
     * Empty for every type but BreadDough, which defaults to "Normal" in the main constructor.
     */
    private String recipeVariation = "";

    private String notes = "";
    private String methodLink = "";
    private ArrayList<Ingredient> ingredients = new ArrayList<>();

    // Calculated data
    private String errorMessage = "";
    /**
     * Set through setChanged, which also marks the recipe dirty when true.
     */
    private boolean changed = false;
    /**
     * Epoch milliseconds assigned by collectStages and insertStage and used only to order stage
     * lists.
     */
    private long startTime = 0; // UTC
    /**
     * Lets addStageActions schedule the recipe's starter stage once per pass: BreadDough clears it
     * and the first sourdough or sponge using a Starter ingredient sets it again.
     */
    private boolean scheduled = true;

    /**
     * Main constructor; the other constructors that build a stage from parameters, and copy, call
     * it.
     */
    public Stage(long id, Recipe recipe, StageType type, String name, long fermentationTime, double fermentationTemp, double bakingTemp,
                 double frictionFactor, double waterTemp, double roomTemp, double finalTemp, String notes, String methodLink,
                 long retardationTime, long minBulkFermentationTime, long minFinalProofTime, long intermediateProofTime,
                 String recipeVariation, Ingredient parentIngredient) {
        this.id = id;
        this.recipe = recipe;
        this.type = type;
        this.name = name;
        this.fermentationTime = fermentationTime;
        this.fermentationTemp = fermentationTemp;
        this.bakingTemp = bakingTemp;
        this.frictionFactor = frictionFactor;
        this.waterTemp = waterTemp;
        this.roomTemp = roomTemp;
        this.finalTemp = finalTemp;
        this.notes = notes;
        this.methodLink = methodLink;
        this.retardationTime = retardationTime;
        this.minBulkFermentationTime = minBulkFermentationTime;
        this.minFinalProofTime = minFinalProofTime;
        this.intermediateProofTime = intermediateProofTime;

        // For bread dough the passed fermentationTime is replaced by the sum of its parts: 3 h
        // bulk + 0.5 h intermediate + 12 h retardation + 2 h final proof gives 17.5 h.
        if (type == StageType.BreadDough){
            this.fermentationTime = minBulkFermentationTime + intermediateProofTime + retardationTime + minFinalProofTime;
        }

        // The variation only applies to bread dough, so other types always store an empty string.
        if (type != StageType.BreadDough) {
            recipeVariation = "";
        } else {
            if (recipeVariation.equals(""))
                recipeVariation = "Normal";
        }
        this.recipeVariation = recipeVariation;

        this.parentIngredient = parentIngredient;
        // Registers this stage as the parent ingredient's nested stage so the link is two-way from
        // the start.
        if (parentIngredient != null) parentIngredient.setNestedStage(this);
    }

    /**
     * Reads one JSON object property by property. Unlike the main constructor, it does not apply
     * the bread-dough time sum, the variation default or setNestedStage on the parent.
     */
    public Stage(JsonReader reader, Recipe recipe, Ingredient parentIngredient) throws IOException {
        this.recipe = recipe;
        this.parentIngredient = parentIngredient;

        reader.beginObject();
        while (reader.hasNext()) {
            String property = reader.nextName();
            BreadUtils.AppLog.log(stageLogMessage, "Stage: " + property + " property read from JSON file.");
            try {
                // StageColumn.valueOf throws IllegalArgumentException for a name it doesn't know;
                // the catch skips that value so the reader stays positioned on the next property.
                readProperty(ContentProvider.StageColumn.valueOf(property), reader);
            } catch (IllegalArgumentException iae){
                BreadUtils.AppLog.log(stageLogMessage,"Ignoring unknown property " + property);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public Stage(Recipe recipe, StageType type, String name, long fermentationTime, double fermentationTemp, double bakingTemp,
                 double frictionFactor, double waterTemp, long retardationTime, long minBulkFermentationTime,
                    long minFinalProofTime, long intermediateProofTime) {

        this(-1, recipe, type, name, fermentationTime, fermentationTemp, bakingTemp, frictionFactor, waterTemp,
                -273, -273, "",
                "", retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime, "", null);
    }

    /**
     * Each case consumes exactly one JSON value, which keeps the reader in step with the object.
     */
    public void readProperty(ContentProvider.StageColumn property, JsonReader reader) throws IOException {
        String valueString;
        switch (property){
            // The stored id is read and thrown away, so an imported stage gets a fresh id (-1).
            case _id:
                id = -1;
                reader.nextLong();
                break;
            case name:
                name = reader.nextString();
                break;
            case fermentationTime:
                fermentationTime = reader.nextLong();
                break;
            case fermentationTemp:
                fermentationTemp = reader.nextDouble();
                break;
            case bakingTemp:
                bakingTemp = reader.nextDouble();
                break;
            case frictionFactor:
                frictionFactor = reader.nextDouble();
                break;
            case waterTemp:
                waterTemp = reader.nextDouble();
                break;
            case roomTemp:
                roomTemp = reader.nextDouble();
                break;
            case finalTemp:
                finalTemp = reader.nextDouble();
                break;
            case type:
                valueString = reader.nextString();
                try {
                    // An unknown type name falls back to Sourdough rather than failing the import.
                    type = StageType.valueOf(valueString);
                } catch (IllegalArgumentException iae){
                    BreadUtils.AppLog.log(stageLogMessage,"Ignoring unknown stage type " + valueString);
                    type = StageType.Sourdough;
                }
                break;
            case notes:
                notes = reader.nextString();
                break;
            case methodLink:
                methodLink = reader.nextString();
                break;
            case retardationTime:
                retardationTime = reader.nextLong();
                break;
            case minBulkFermentationTime:
                minBulkFermentationTime = reader.nextLong();
                break;
            case minFinalProofTime:
                minFinalProofTime = reader.nextLong();
                break;
            case intermediateProofTime:
                intermediateProofTime = reader.nextLong();
                break;
            case recipeVariation:
                recipeVariation = reader.nextString();
                break;
            // Ingredients are appended in file order without sorting, and each is built with this
            // stage as owner, so nested stages are read recursively.
            case __arrayList_ingredients_obj:
                reader.beginArray();
                while (reader.hasNext()) {
                    Ingredient ingredient = new Ingredient(reader, recipe, this);
                    ingredients.add(ingredient);
                }
                reader.endArray();
                break;
        }
    }

    /**
     * Places a new stage so that it ends when the last stage holding a Starter ingredient starts,
     * then re-sorts the list by start time.
     */
    public static void insertStage(ArrayList<Stage> stages, Stage stage){
        // Find the last stage that contains a starter
        long timeBound = System.currentTimeMillis() * 2;
        Stage starter = null;
        for (Stage s : stages){
            for (Ingredient i : s.ingredients){
                // The last stage in list order with a Starter ingredient wins. Example: if that
                // stage starts at 10:00 and the new stage ferments 4 h, the new stage starts at
                // 06:00.
                starter = (i.getType() == Ingredient.IngredientType.Starter && s.startTime < timeBound) ? s : starter;
            }
        }
        if (starter != null){
            stage.startTime = starter.startTime - stage.fermentationTime;
        } else {
            // With no starter stage the new stage gets start time 0, which sorts it before any
            // stage with a positive start time.
            stage.startTime = 0;
        }
        stages.add(stage);
        sortStages(stages);
    }

    /**
     * Ascending by startTime; Collections.sort is stable, so stages with equal start times keep
     * their relative order.
     */
    private static void sortStages(ArrayList<Stage> stages){
        Collections.sort(stages, new Comparator<Stage>() {
            @Override
            public int compare(Stage lhs, Stage rhs) {
                return lhs.startTime < rhs.startTime ? -1 : (lhs.startTime == rhs.startTime ? 0 : 1);
            }
        });
    }

    /**
     * These three keys name the columns for the bread-dough time components that decodeField sums
     * into fermentationTime.
     */
    public static ContentProvider.StageColumn minBulkFermentationKey() {
        return ContentProvider.StageColumn.minBulkFermentationTime;
    }

    public static ContentProvider.StageColumn intermediateProofKey() {
        return ContentProvider.StageColumn.intermediateProofTime;
    }

    public static ContentProvider.StageColumn minFinalProofKey() {
        return ContentProvider.StageColumn.minFinalProofTime;
    }

    /**
     * Searches nested stages depth first and returns the first non-empty error, wrapped with that
     * stage's name; since each level wraps again, a deep error carries one wrapper per level. Only
     * without nested errors is this stage's own message returned.
     */
    public String getPreviousStageError(){
        for (Ingredient ingredient : ingredients){
            Stage stage = ingredient.getNestedStage();
            if (stage == null) continue;
            String error = stage.getPreviousStageError();
            if (!error.isEmpty()) return recipe.getContext().getString(R.string.error_in_previous_stage, stage.getName(), error);
        }
        return errorMessage;
    }

    /***
     * Recalculates only the percentages of this stage's ingredients from their weights.
     * @param breadDoughTotal The overall weight of the bread dough stage
     * @return The percentage of the bread dough total that this stage makes up, or its weight if the total is 0.
     */
    public double recalculate(double breadDoughTotal){
        // Production and soaker stages measure against the bread-dough total; other stages measure
        // against the sum of their own flour computed weights.
        double myWeight = breadDoughTotal;
        if (!(type == StageType.Production || type == StageType.Soaker)){
            myWeight = 0;
            for (Ingredient current : ingredients) {
                myWeight += current.getType() == Ingredient.IngredientType.Flour ? current.getComputedWeight() : 0;
            }
        }

        // A zero base would divide by zero below, so the stage reports 0 and no percentages are
        // updated.
        if (myWeight == 0) {
            return 0.0;
        } else {
            double totalPercentFlour = 0;
            Ingredient lastFlour = null;
            for (Ingredient ingredient : ingredients){
                if (ingredient.getType() == Ingredient.IngredientType.Sourdough || ingredient.getType() == Ingredient.IngredientType.Sponge){
                    // A nested sourdough or sponge returns its flour as a percent of this stage's
                    // flour: 100 g nested flour against 500 g here gives 20. A zero result stops
                    // the whole recalculation, leaving later ingredients untouched.
                    double nestedWeight = ingredient.getNestedStage().recalculate(myWeight);
                    if (nestedWeight == 0.0){
                        return 0.0;
                    }
                    ingredient.setPercent(ingredient.getNestedStage().recalculate(myWeight));
                } else if (ingredient.getType() == Ingredient.IngredientType.SoakerStage || ingredient.getType() == Ingredient.IngredientType.ProductionStage){
                    ingredient.getNestedStage().recalculate(myWeight);
                } else {
                    // Normal ingredient
                    ingredient.setPercent(BreadUtils.roundDecimal(ingredient.getComputedWeight() / myWeight * 100, 2));
                    if (ingredient.getType() == Ingredient.IngredientType.Flour) {
                        totalPercentFlour += ingredient.getPercent();
                        lastFlour = ingredient;
                    }
                }
                ingredient.notifyChanged();
            }
            if (lastFlour != null){
                // The last flour absorbs rounding so flour totals 100: three flours at 33.33 sum
                // to 99.99, and the last becomes 100 - 99.99 + 33.33 = 33.34. A total above 100
                // lowers the last flour the same way.
                if (totalPercentFlour >= 99.98){
                    lastFlour.setPercent(100 - totalPercentFlour + lastFlour.getPercent());
                }
            }
            // Example: 100 g of flour against a 500 g total returns 20; with a total of 0 the raw
            // weight comes back instead.
            return breadDoughTotal == 0 ? myWeight : myWeight / breadDoughTotal * 100;
        }
    }

    /**
     * Zeroes every percentage and clears the error. It descends only through SoakerStage, Sponge,
     * ProductionStage and Sourdough ingredients; nested stages under other types are not visited.
     */
    public void reset(){
        for (Ingredient ingredient : ingredients){
            if (ingredient.getType() == Ingredient.IngredientType.SoakerStage
                    || ingredient.getType() == Ingredient.IngredientType.Sponge
                    || ingredient.getType() == Ingredient.IngredientType.ProductionStage
                    || ingredient.getType() == Ingredient.IngredientType.Sourdough){
                ingredient.setPercent(0);
                ingredient.getNestedStage().reset();
            } else {
                ingredient.setPercent(0);
            }
        }
        errorMessage = "";
    }

    public Stage getParentStage() {
        return parentIngredient == null ? null : parentIngredient.getStage();
    }

    @Override
    public int compareTo(Object another) {
        return compareStages((Stage)another);
    }

    /**
     * Collects alarm labels from time, sorts them by time, and turns each into an Alarm for the
     * recipe. Returns the time after all bakes, as computed by addActions.
     */
    public long buildSchedule(Context context, long time, ArrayList<Alarm> schedule){
        ArrayList<Alarm.AlarmLabel> actions = new ArrayList<>();
        time = addActions(context, time, actions);
        Collections.sort(actions, new Comparator<Alarm.AlarmLabel>() {
            @Override
            public int compare(Alarm.AlarmLabel lhs, Alarm.AlarmLabel rhs) {
                return lhs.time < rhs.time ? -1 : (lhs.time == rhs.time ? 0 : 1);
            }
        });
        for (int i = 0; i < actions.size(); i++){
            Alarm.AlarmLabel action = actions.get(i);
            schedule.add(new Alarm(recipe, Alarm.weekOffsetOf(action.time), action.text, true));
        }
        return time;
    }

    /**
     * Builds the bread-dough timeline. Preferment actions are scheduled backwards and aligned
     * first, so t becomes the dough start; the dough steps then follow forwards, and the return
     * value is the end of the last baking session.
     */
    private long addActions(Context context, long t, ArrayList<Alarm.AlarmLabel> actions) {
        t = addStageActions(context, t, actions, getRecipe().getStarterStage());
        long timeToBulkFermentEnd, timeToFermentEnd, timeToBake;
        long fridgeOutTime = 0;
        long bakeTime = recipe.getBakeTime();
        boolean strict = recipe.isStrictAlarmGeneration();
        Recipe.BreadStyle style = recipe.getAlarmsType();
        long mixTime = recipe.getMixDuration();

        // Preparation is announced before the aligned start, and mixing then moves t forward by
        // the mix duration, so fermentation starts after mixing.
        if (recipe.getMixPrepareTime() > 0) actions.add(new Alarm.AlarmLabel(t - recipe.getMixPrepareTime() ,
                context.getString(R.string.schedule_action_prepare_bread_dough)));

        if (mixTime > 0) {
            actions.add(new Alarm.AlarmLabel(t, context.getString(R.string.schedule_action_start_bread_dough)));
            t += mixTime;
        }

        // Without retardation, baking comes fermentationTime after the start; for bread dough that
        // is the sum of bulk, intermediate and final proof.
        if (retardationTime == 0) {
            timeToBulkFermentEnd = t + minBulkFermentationTime;
            timeToFermentEnd = timeToBulkFermentEnd + intermediateProofTime;
            timeToBake = t + fermentationTime;
        } else {
            timeToBulkFermentEnd = t + minBulkFermentationTime;
            timeToFermentEnd = timeToBulkFermentEnd + intermediateProofTime;
            // Strict mode keeps the full retardation time. Otherwise the dough comes out on the
            // next calendar day after t at the recipe's fridge-out time of day.
            if (strict){
                // Taken out after the full retardation time.
                fridgeOutTime = timeToFermentEnd + retardationTime;
            } else {
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTimeInMillis(t);
                cal.add(Calendar.DATE, 1);
                // The fridge-out time is a time of day in milliseconds: 7.5 h gives hour 7 and,
                // below, minute 30.
                cal.set(Calendar.HOUR_OF_DAY, (int)(recipe.getFridgeOutTime() / DateUtils.HOUR_IN_MILLIS));
                cal.set(Calendar.MINUTE, (int)((recipe.getFridgeOutTime() % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                fridgeOutTime = cal.getTimeInMillis();
            }
            timeToBake = fridgeOutTime + minFinalProofTime;
        }
        // This equals t plus the bulk time, the end of bulk fermentation, at which the dough is
        // rounded or moulded.
        long intermediateTime = timeToFermentEnd - intermediateProofTime;
        // With no bulk time left after t, or for basic rye, no turnovers are scheduled: rye is
        // moulded at the end of bulk, and other styles are rounded at t only if there is an
        // intermediate proof.
        if (intermediateTime <= t || style == Recipe.BreadStyle.BasicRye){
            if (style == Recipe.BreadStyle.BasicRye) {
                actions.add(new Alarm.AlarmLabel(intermediateTime,
                        context.getString(recipe.getLoafQuantity() > 1 ? R.string.schedule_action_scale_and_mold_rye :
                                R.string.schedule_action_mold_rye)));
            } else if (intermediateProofTime != 0){
                actions.add(new Alarm.AlarmLabel(t,
                        context.getString(recipe.getLoafQuantity() > 1 ? R.string.schedule_action_scale_and_round :
                                R.string.schedule_action_round)));
            }
        } else {
            int turnover = 1;
            // One turnover per hour while more than an hour of bulk remains. Bulk of 3.5 h gives
            // first at 1 h, plain at 2 h and last at 3 h; bulk of 2 h gives a single once-only
            // turnover at 1 h; bulk of 1 h gives none.
            while (t + DateUtils.HOUR_IN_MILLIS < intermediateTime) {
                t += DateUtils.HOUR_IN_MILLIS;
                int action;
                if (t + DateUtils.HOUR_IN_MILLIS >= intermediateTime) {
                    if (turnover == 1)
                        action = R.string.schedule_action_turn_over_once;
                    else
                        action = R.string.schedule_action_turn_over_last;
                } else {
                    action = turnover == 1 ? R.string.schedule_action_turn_over_first :
                            R.string.schedule_action_turn_over;
                    turnover++;
                }
                actions.add(new Alarm.AlarmLabel(t, context.getString(action)));
            }
            if (intermediateProofTime != 0){
                actions.add(new Alarm.AlarmLabel(intermediateTime,
                        context.getString(recipe.getLoafQuantity() > 1 ? R.string.schedule_action_scale_and_round :
                                R.string.schedule_action_round)));
            }
        }

        // After this point the timeline uses the computed times, not t, which the turnover loop
        // has moved.
        long quantity = recipe.getLoafQuantity();
        int perBake = recipe.getUnitsPerBake();

        // Now do the moulding actions
        if (style != Recipe.BreadStyle.BasicRye){
            if (retardationTime == 0) {
                actions.add(new Alarm.AlarmLabel(timeToFermentEnd,
                        context.getString(R.string.schedule_action_mold)));
            } else {
                actions.add(new Alarm.AlarmLabel(timeToFermentEnd,
                        context.getString(R.string.schedule_action_mold_and_fridge)));
                // Separate fridge retrievals only make sense when there are several loaves and a
                // bake duration to space them.
                if (quantity == 1 || bakeTime == 0) { // All loaves baked at once,so schedule one retrieval.
                    actions.add(new Alarm.AlarmLabel(fridgeOutTime, context.getString(quantity == 1 ? R.string.schedule_action_remove_from_fridge :
                            R.string.schedule_action_remove_all_from_fridge)));

                } else {
                    // Multiple loaves are baked separately.
                    // Remove the appropriate number from the fridge at the start of each baking session

                    for (int i = 1; i <= quantity; i += perBake) {
                        int position = i;
                        if (perBake == 1 || i == quantity) {
                            actions.add(new Alarm.AlarmLabel(fridgeOutTime + (bakeTime * (position - 1)), context.getString(
                                    R.string.schedule_action_remove_next_fridge, position)));
                        } else {
                            actions.add(new Alarm.AlarmLabel(fridgeOutTime + (bakeTime * (position - 1)), context.getString(
                                    R.string.schedule_action_remove_next_n_fridge, position, i + perBake - 1)));
                        }
                    }
                }
            }
        }
        // Oven and steam preparation alarms lead the first bake by their own preparation times.
        if (recipe.getOvenPrepareTime() > 0) actions.add(new Alarm.AlarmLabel(timeToBake - recipe.getOvenPrepareTime(), context.getString(R.string.schedule_action_prepare_oven)));
        if (recipe.getSteamPrepareTime() > 0) actions.add(new Alarm.AlarmLabel(timeToBake - recipe.getSteamPrepareTime(), context.getString(R.string.schedule_action_boil_water)));

        // Bake the bread in some number of loaves
        String bakingTempString = ActivitySettings.formatTemperature(bakingTemp, context);

        // One bake alarm when all loaves go in together; the removal alarm follows after the
        // recipe's actual bake time, if one is set.
        if (quantity == 1 || bakeTime == 0) {
            actions.add(new Alarm.AlarmLabel(timeToBake, context.getString(R.string.schedule_action_bake_bread, bakingTempString)));
            if (recipe.getActualBakeTime() > 0) actions.add(new Alarm.AlarmLabel(timeToBake + recipe.getActualBakeTime(), context.getString(R.string.schedule_action_remove_oven)));
        } else {
            // Multiple loaves are baked separately, one baking session after another.
            for (int i = 1; i <= quantity; i += perBake){
                int position = i;
                if (perBake == 1 || i == quantity) {
                    actions.add(new Alarm.AlarmLabel(timeToBake + bakeTime * (position - 1), context.getString(
                            R.string.schedule_action_bake_next_loaf, bakingTempString, position)));
                } else {
                    actions.add(new Alarm.AlarmLabel(timeToBake + bakeTime * (position - 1), context.getString(
                            R.string.schedule_action_bake_next_n_loaves, bakingTempString, position, position + perBake - 1)));
                }
                if (recipe.getActualBakeTime() > 0) actions.add(new Alarm.AlarmLabel(timeToBake + (recipe.getBakeTime() * (position - 1))
                        + recipe.getActualBakeTime(), context.getString(R.string.schedule_action_remove_oven)));
            }
        }
        // Example: first bake at 10:00, bake time 45 min and 2 loaves returns 11:30.
        return timeToBake + (recipe.getBakeTime() * quantity);
    }

    /**
     * Schedules this stage backwards so that it finishes at t, recursing into nested stages that
     * must finish when this one starts. Returns the earliest start found, so callers can tell how
     * much lead time the whole subtree needs.
     */
    private long addStageActions(Context context, long t, ArrayList<Alarm.AlarmLabel> actions, Stage previousStage) {
        long fermentationStartTime;
        switch (type) {
            case Sourdough:
            case Sponge:
                fermentationStartTime = t - fermentationTime;
                actions.add(new Alarm.AlarmLabel(fermentationStartTime, context.getString(R.string.schedule_action_make_x, name)));
                for (Ingredient ingredient : ingredients) {
                    // When the recipe's starter stage is still unscheduled and this stage uses a
                    // Starter ingredient, the starter stage is scheduled to end when this one
                    // starts; it is then marked scheduled so a second user does not repeat it.
                    if (previousStage != null && !previousStage.scheduled && ingredient.getType() == Ingredient.IngredientType.Starter){
                        fermentationStartTime = Math.min(fermentationStartTime, previousStage.addStageActions(context, fermentationStartTime, actions, null));
                        previousStage.scheduled = true;
                    } else {
                        fermentationStartTime = ingredient.getNestedStage() != null ? Math.min(fermentationStartTime, ingredient.getNestedStage().addStageActions(context, fermentationStartTime, actions, previousStage)) : fermentationStartTime;
                    }
                }
                break;
            case Soaker:
                fermentationStartTime = t - fermentationTime;
                actions.add(new Alarm.AlarmLabel(fermentationStartTime, context.getString(R.string.schedule_action_make_x, name)));
                for (Ingredient ingredient : ingredients){
                    // Stages nested in a soaker get no starter stage to pull in.
                    fermentationStartTime = ingredient.getNestedStage() != null ? Math.min(fermentationStartTime, ingredient.getNestedStage().addStageActions(context, fermentationStartTime, actions, null)) : fermentationStartTime;
                }
                break;
            case BreadDough:
                // Resetting the flag lets the first preferment using a Starter ingredient pull the
                // starter stage into this pass.
                if (previousStage != null){
                    previousStage.scheduled = false;
                }
                fermentationStartTime = t;
                for (Ingredient ingredient : ingredients){
                    fermentationStartTime = ingredient.getNestedStage() != null ? Math.min(fermentationStartTime, ingredient.getNestedStage().addStageActions(context, t, actions, previousStage)) : fermentationStartTime;
                }
                // d is the lead time the nested stages need before t. The calendar date is taken
                // from t plus that lead time, and the time of day is replaced by the recipe's
                // bread-dough start time.
                long d = t - fermentationStartTime;
                t += d;
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTimeInMillis(t);
                long startTime = recipe.getBreadDoughStartTime();
                cal.set(Calendar.HOUR_OF_DAY, (int)(startTime / DateUtils.HOUR_IN_MILLIS));
                cal.set(Calendar.MINUTE, (int)((startTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                t = cal.getTimeInMillis();
                // Shift from the original time to the aligned start time.
                d = t - fermentationStartTime - d;
                for (Alarm.AlarmLabel action : actions){
                    action.time += d;
                }
                fermentationStartTime = t;
                break;
            case Production:
                // The sign of the intermediate proof depends on the final proof. With t at 10:00
                // and a 2 h intermediate proof, the stage starts at 12:00 when there is a final
                // proof and at 08:00 when there is none.
                boolean noFinalProof = getFinalProofTimeValue() == 0;
                long mul = noFinalProof ? -1 : 1;
                fermentationStartTime = mul * getIntermediateProofTimeValue() + t;
                actions.add(new Alarm.AlarmLabel(fermentationStartTime, context.getString(R.string.schedule_action_make_x, name)));
                // With a final proof, a second alarm marks when the production stage is
                // introduced, bulk time after it is made.
                if (!noFinalProof && getBulkTimeMillis() > 0) {
                    actions.add(new Alarm.AlarmLabel(fermentationStartTime + getBulkTimeMillis(),
                            context.getString(R.string.schedule_action_introduce_prod_x, name)));
                }
                for (Ingredient ingredient : ingredients){
                    fermentationStartTime = ingredient.getNestedStage() != null ? Math.min(fermentationStartTime, ingredient.getNestedStage().addStageActions(context, t + mul * getIntermediateProofTimeValue(), actions, null)) : fermentationStartTime;
                }
                break;
            default:
                fermentationStartTime = t;
                break;
        }
        return fermentationStartTime;
    }

    /**
     * Gives each stage a start time and returns them in a list. A bread dough stage always starts
     * a new list at the current time and sorts it at the end; other types end at the time passed
     * in, which is their parent's start.
     */
    public ArrayList<Stage> collectStages(ArrayList<Stage> stages, long time){
        switch (type) {
            case Sourdough:
            case Soaker:
            case Sponge:
                startTime = time - fermentationTime;
                break;
            case BreadDough:
                stages = new ArrayList<>();
                startTime = System.currentTimeMillis();
                break;
            case Production:
                boolean noFinalProof = getFinalProofTimeValue() == 0;
                long mul = noFinalProof ? -1 : 1;
                // Same sign rule as addStageActions: a final proof puts the start after time, no
                // final proof puts it before.
                startTime = mul * getIntermediateProofTimeValue() + time;
                break;
        }
        stages.add(this);
        for (Ingredient ingredient  : ingredients) {
            if (ingredient.getNestedStage() != null) ingredient.getNestedStage().collectStages(stages, startTime);
        }
        if (type == StageType.BreadDough) sortStages(stages);
        return stages;
    }

    /**
     * Dispatches on stage type; each calculation recalculates its nested stages before its own
     * ingredients so their weights are ready to be subtracted.
     */
    public void recalculateWeights(double totalWeight, double flourWeight){
        switch (type){
            case BreadDough:
                calculateBreadDough(totalWeight, flourWeight);
                break;
            case Soaker:
            case Production:
                calculateProduction(totalWeight, flourWeight);
                break;
            case Sponge:
            case Sourdough:
                calculatePreferment(totalWeight, flourWeight);
                break;
        }
    }

    /**
     * Adds every stage nested under this one, through each ingredient's nested stage, in order and
     * recursively. This stage itself is not added.
     */
    public void collectPrefermentStages(ArrayList<Stage> stages){
        for (Ingredient ingredient : ingredients) {
            Stage stage = ingredient.getNestedStage();
            if (stage == null) continue;
            stages.add(stage);
            stage.collectPrefermentStages(stages);
        }
    }

    /**
     * @return the first ingredient of this stage with the given type, or null if there is none
     */
    public Ingredient findIngredientByType(Ingredient.IngredientType type){
        for (Ingredient ingredient : ingredients) {
            if (ingredient.getType() == type) return ingredient;
        }
        return null;
    }

    /**
     * True when this stage or any stage nested under it, at any depth, holds a NonDough
     * ingredient.
     */
    private boolean containsNonDough(){
        for (Ingredient ingredient : ingredients) {
            if (ingredient.getType() == Ingredient.IngredientType.NonDough) return true;
            Stage stage = ingredient.getNestedStage();
            if (stage == null) continue;
            if (stage.containsNonDough()) return true;
        }
        return false;
    }

    /**
     * Weighs a sourdough or sponge from the flour it must supply. Flour is weighed first, net of
     * flour already in nested stages, and water, yeast and other additions are then scaled against
     * that net flour.
     */
    private void calculatePreferment(double totalWeight, double flourWeight) {
        double scalarFlour;
        double weight;
        Stage parent = getParentStage();
        // A refreshment is a preferment nested under another preferment or soaker rather than
        // under bread dough or production, and which holds no sourdough or sponge of its own
        // (checked in the loop below).
        boolean isRefreshment = parent != null && !(parent.getType() == StageType.BreadDough) &&
                !(parent.getType() == StageType.Production);

        for (Ingredient ingredient : ingredients) {
            Stage stage = ingredient.getNestedStage();
            if (stage != null){
                isRefreshment = isRefreshment && (stage.type != StageType.Sourdough && stage.type != StageType.Sponge);
                // Make sure the refreshment and soaker got calculated so we can get their weights
                if ((stage.type == StageType.Sourdough || stage.type == StageType.Sponge) && parent != null) {
                    // Whole hours, truncated: 90 minutes counts as 1. Example: 200 g flour over 8
                    // h gives 25 g effective flour and a nested percent of 12.5; zero hours gives
                    // 0.
                    long fermentationHours = fermentationTime == 0 ? 0 : (fermentationTime / DateUtils.HOUR_IN_MILLIS);
                    double effectiveFlour = fermentationHours == 0 ? 0 : (flourWeight / fermentationHours);
                    stage.parentIngredient.setPercent(flourWeight == 0 ? 0 : effectiveFlour / flourWeight * 100);
                    stage.recalculateWeights(totalWeight, effectiveFlour);
                } else {
                    stage.recalculateWeights(totalWeight, ingredient.getPercent() * flourWeight / 100);
                }
            }
        }

        errorMessage = "";
        double totalPercentFlour = 0.0;
        double scalarFlourDuringRecipe = 0.0;
        boolean gotSourdough = false;
        boolean gotSponge = false;
        boolean containsStarter = false;
        boolean containsNonDough = false;
        Ingredient lastIngredient;

        for (Ingredient ingredient : ingredients) {
            lastIngredient = ingredient;
            weight = 0;
            switch (ingredient.getType()) {
                case Starter:
                    // A refreshment's starter is twice the rounded flour per hour: 200 g over 8 h
                    // gives 25, so 50 g of starter and 25 percent.
                    if (isRefreshment) {
                        long fermentationHours = fermentationTime == 0 ? 0 : (fermentationTime / DateUtils.HOUR_IN_MILLIS);
                        long flourPerHour = fermentationHours == 0 ? 0 : Math.round(flourWeight / fermentationHours);
                        weight = 2 * flourPerHour;
                        ingredient.setPercent(flourWeight == 0 ? 0 : weight / flourWeight * 100);
                        ingredient.setComputedWeight(weight);
                    } else {
                        ingredient.computeWeight(flourWeight);
                    }
                    containsStarter = true;
                    break;
                case Flour:
                    // Same-named flour (ignoring case) already held in nested stages, at any
                    // depth, is subtracted: 500 g wanted with 100 g in a nested sourdough adds 400
                    // g here.
                    weight = ingredient.computeWeight(flourWeight);
                    totalPercentFlour += ingredient.getPercent();

                    // subtract flour from nested doughs, sponges and soakers.
                    for (Ingredient i : ingredients) {
                        if (i.getType() == Ingredient.IngredientType.SoakerStage || i.getType() == Ingredient.IngredientType.Sourdough || i.getType() == Ingredient.IngredientType.Sponge || i.getType() == Ingredient.IngredientType.ProductionStage) {
                            Stage nestedStage = i.getNestedStage();
                            weight -= nestedStage == null ? 0 : nestedStage.sumIngredientsOfType(ingredient.getName(), Ingredient.IngredientType.Flour);
                        }
                    }

                    // Only a nested stage has to use flours the recipe's current stage also lists.
                    if (parent != null) {
                        containsIngredient(ingredient, R.string.error_stage_flour_not_found);
                    }
                    ingredient.setWeight(weight);
                    scalarFlourDuringRecipe += weight;
                    break;
                case SoakerStage:
                case Sponge:
                case Sourdough:
                case ProductionStage:
                    Stage stage = ingredient.getNestedStage();
                    weight = 0;
                    if (stage != null) {
                        // A nested stage weighs its ingredients one level down, except Starter and
                        // NonDough ones.
                        for (Ingredient i : stage.getIngredients()) {
                            if (i.getType() != Ingredient.IngredientType.Starter) {
                                if (i.getType() != Ingredient.IngredientType.NonDough){
                                    weight += i.getWeight();
                                }
                            }
                        }
                        containsNonDough |= stage.containsNonDough();
                    }

                    ingredient.setComputedWeight(weight);
                    gotSourdough |= stage.type == StageType.Sourdough;
                    gotSponge |= stage.type == StageType.Sponge;
                    break;
                default:
                    // Water, yeast and other additions wait for the second pass, which needs the
                    // net flour total.
                    continue;
            }
            // Only the first problem is kept. The quoted figure is the ingredient's computed
            // weight plus its absolute stored weight, as a percent of the flour weight.
            if (Ingredient.isUnset(weight) && errorMessage.equals("")) {
                double percent = (lastIngredient.getComputedWeight() + Math.abs(lastIngredient.getWeight())) / flourWeight * 100;
                errorMessage = recipe.getContext().getString(R.string.error_with_ingredients, BreadUtils.formatQuantity(percent, true));
            }
        }

        scalarFlour = scalarFlourDuringRecipe;

        boolean gotWater = false;
        boolean gotYeast = false;

        // Second pass: percentages here are of the flour this stage actually adds, not of
        // flourWeight.
        for (Ingredient ingredient : ingredients) {
            lastIngredient = ingredient;
            weight = 0;
            switch (ingredient.getType()) {
                case Water:
                    weight = ingredient.computeWeight(scalarFlour);
                    gotWater = true;
                    break;
                // Yeast falls through to Other after setting its flag, so both are weighed and
                // checked the same way.
                case Yeast:
                    gotYeast = true;
                case Other:
                    weight = ingredient.computeWeight(scalarFlour);
                    if (parent != null) {
                        containsIngredient(ingredient, R.string.error_stage_additive_not_found);
                    }
                    ingredient.setWeight(weight);
                    break;
                default:
                    continue;
            }

            if (Ingredient.isUnset(weight) && errorMessage.equals("")) {
                double percent = (lastIngredient.getComputedWeight() + Math.abs(lastIngredient.getWeight())) / scalarFlour * 100;
                errorMessage = recipe.getContext().getString(R.string.error_with_ingredients, BreadUtils.formatQuantity(percent, true));
            }
        }

        // Flour percentages must total 100 after rounding to two places.
        if (!(BreadUtils.roundDecimal(totalPercentFlour, 2) == 100.0) && errorMessage.equals("")) {
            errorMessage = recipe.getContext().getString(R.string.error_stage_flour_not_100, BreadUtils.formatQuantity(totalPercentFlour, true));
        }

        if (!gotWater && errorMessage.equals("")) {
            errorMessage = recipe.getContext().getString(R.string.error_stage_has_no_water);
        }
        // Checks run in a fixed order and each only fills an empty message, so the first failing
        // check decides what the user sees.
        if (getType() == StageType.Sourdough) {
            if (gotYeast && errorMessage.equals("")) {
                errorMessage = recipe.getContext().getString(R.string.error_sourdough_has_yeast);
            }
            if (!containsStarter && !gotSourdough && errorMessage.equals("")) {
                errorMessage = recipe.getContext().getString(R.string.error_stage_has_no_starter);
            }
        }
        if (getType() == StageType.Sponge) {
            if (!gotYeast && !gotSponge && errorMessage.equals("")) {
                errorMessage = recipe.getContext().getString(R.string.error_sponge_has_no_yeast);
            }
        }
        if (containsNonDough && errorMessage.equals("")){
            errorMessage = recipe.getContext().getString(R.string.error_stage_has_non_dough);
        }

        // The note is appended only once, after every check has run.
        if (!errorMessage.equals("")) {
            errorMessage += recipe.getContext().getString(R.string.error_note);
        }
    }

    /**
     * Weighs a production or soaker stage against the dough's total weight rather than its flour.
     * Nested stages are recalculated first so their weights can be summed.
     */
    private void calculateProduction(double totalWeight, double flourWeight) {
        double weight;

        for (Ingredient ingredient : ingredients) {
            Stage stage = ingredient.getNestedStage();
            if (stage != null){
                // Make sure the refreshment and soaker got calculated so we can get their weights
                if (ingredient.getType() == Ingredient.IngredientType.Sourdough || ingredient.getType() == Ingredient.IngredientType.Sponge) {
                    // A nested sourdough or sponge gets its percent of the total weight as its
                    // flour; other nested stages get flourWeight unchanged.
                    stage.recalculateWeights(totalWeight, ingredient.getPercent() * totalWeight / 100);
                } else {
                    stage.recalculateWeights(totalWeight, flourWeight);
                }
            }
        }

        errorMessage = "";
        boolean isSoaker = getType() == StageType.Soaker;
        boolean gotWater = false;
        boolean containsNonDough = false;
        double totalScalerWater = 0;
        double flour = 0;
        Ingredient lastIngredient = null;
        double scalarNonWater = 0;
        int otherCount = 0;

        for (Ingredient ingredient : ingredients) {
            lastIngredient = ingredient;
            weight = 0;
            switch (ingredient.getType()) {
                case Starter:
                case SoakerStage:
                case Sponge:
                case Sourdough:
                case ProductionStage:
                    Stage stage = ingredient.getNestedStage();
                    if (stage != null) {
                        for (Ingredient i : stage.getIngredients()) {
                            if (i.getType() != Ingredient.IngredientType.Starter) {
                                if (i.getType() != Ingredient.IngredientType.NonDough) {
                                    weight += i.getWeight();
                                }
                            }
                        }
                        containsNonDough |= stage.containsNonDough();
                    }

                    ingredient.setComputedWeight(weight);
                    break;
                // Flour falls through to Other, and Other to Yeast, so each is weighed and checked
                // the same way. Only flour percents add to flour, and only Other adds to otherCount.
                case Flour:
                    flour += ingredient.getPercent();
                case Other:
                    otherCount += ingredient.getType() == Ingredient.IngredientType.Other ? 1 : 0;
                case Yeast:
                case NonDough:
                    weight = ingredient.computeWeight(totalWeight);
                    containsIngredient(ingredient, R.string.error_stage_additive_not_found);
                    ingredient.setWeight(weight);
                    break;
                case Water:
                    weight = ingredient.computeWeight(totalWeight);
                    totalScalerWater += ingredient.getPercent();
                    gotWater = true;
                    break;
                default:
                    continue;
            }

            if (Ingredient.isUnset(weight) && errorMessage.equals("")) {
                double percent = (lastIngredient.getComputedWeight() + Math.abs(lastIngredient.getWeight())) / totalWeight * 100;
                errorMessage = recipe.getContext().getString(R.string.error_with_ingredients, BreadUtils.formatQuantity(percent, true));
            }
            // Sums the percentages of every ingredient reaching this point except water;
            // ingredients skipped by default are not counted.
            scalarNonWater = ingredient.getType() != Ingredient.IngredientType.Water ? scalarNonWater + ingredient.getPercent() : scalarNonWater;
        }

        // The parent ingredient's percent becomes that sum: 60 percent flour and 10 percent other
        // gives 70.
        if (parentIngredient != null) parentIngredient.setPercent(scalarNonWater);

        if (isSoaker) {
            double soakerFlour = flour;
            // Soaker contents are checked only when the soaker makes up part of the dough; this
            // reads the percent just set above.
            if (getParentIngredient().getPercent() / 100 > 0) {
                if (soakerFlour == 0 && otherCount == 0 && errorMessage.equals("")) {
                    errorMessage = recipe.getContext().getString(R.string.error_soaker_no_soaker);
                }
                if (!gotWater && errorMessage.equals("")) {
                    errorMessage = recipe.getContext().getString(R.string.error_soaker_no_water);
                }
                if (totalScalerWater == 0 && errorMessage.equals("")) {
                    errorMessage = recipe.getContext().getString(R.string.error_soaker_water_0);
                }
            }
            if (containsNonDough && errorMessage.equals("")){
                errorMessage = recipe.getContext().getString(R.string.error_stage_has_non_dough);
            }
        }
        if (!errorMessage.equals("")) {
            errorMessage += recipe.getContext().getString(R.string.error_note);
        }
    }

    /**
     * Weighs the bread dough. Nested stages are recalculated first, each flour's weight is reduced
     * by the same flour in them, and the other ingredients are scaled on flourWeight.
     */
    private void calculateBreadDough(double totalWeight, double flourWeight) {
        double scalarFlour;
        double weight;

        // First calculate any sub-stages.
        for (Ingredient ingredient : ingredients) {
            Stage stage = ingredient.getNestedStage();
            // Preferments get their percent of the dough flour as their own flour; production and
            // soaker stages get the whole flourWeight.
            if (stage != null) stage.recalculateWeights(totalWeight, stage.type != StageType.Production && stage.type != StageType.Soaker ? ingredient.getPercent() * flourWeight / 100 : flourWeight);
        }

        errorMessage = "";
        double totalPercentFlour = 0.0;
        double scalarFlourDuringRecipe = 0.0;
        boolean gotSourdough = false;
        boolean gotSponge = false;
        Ingredient lastIngredient = null;

        for (Ingredient ingredient : ingredients) {
            lastIngredient = ingredient;
            weight = 0;
            switch (ingredient.getType()) {
                case Starter:
                    break;
                case Flour:
                    weight = ingredient.computeWeight(flourWeight);
                    totalPercentFlour += ingredient.getPercent();

                    // subtract flour from nested doughs, sponges and soakers.
                    for (Ingredient i : ingredients) {
                        if (i.getType() == Ingredient.IngredientType.SoakerStage || i.getType() == Ingredient.IngredientType.Sourdough || i.getType() == Ingredient.IngredientType.Sponge || i.getType() == Ingredient.IngredientType.ProductionStage) {
                            Stage nestedStage = i.getNestedStage();
                            weight -= nestedStage == null ? 0 : nestedStage.sumIngredientsOfType(ingredient.getName(), Ingredient.IngredientType.Flour);
                        }
                    }

                    ingredient.setWeight(weight);
                    scalarFlourDuringRecipe += weight;
                    break;
                case SoakerStage:
                case Sponge:
                case Sourdough:
                case ProductionStage:
                    Stage stage = ingredient.getNestedStage();
                    weight = 0;
                    if (stage != null) {
                        for (Ingredient i : stage.getIngredients()) {
                            if (i.getType() != Ingredient.IngredientType.Starter) {
                                if (i.getType() != Ingredient.IngredientType.NonDough){
                                    weight += i.getWeight();
                                }
                            }
                        }
                        gotSourdough |= stage.type == StageType.Sourdough;
                        gotSponge |= stage.type == StageType.Sponge;
                    }

                    ingredient.setComputedWeight(weight);
                    break;
                default:
                    continue;
            }
            if (Ingredient.isUnset(weight) && errorMessage.equals("")) {
                double percent = (lastIngredient.getComputedWeight() + Math.abs(lastIngredient.getWeight())) / flourWeight * 100;
                errorMessage = recipe.getContext().getString(R.string.error_with_ingredients, BreadUtils.formatQuantity(percent, true));
            }
        }

        scalarFlour = scalarFlourDuringRecipe;

        boolean gotWater = false;
        for (Ingredient ingredient : ingredients) {
            lastIngredient = ingredient;
            weight = 0;
            switch (ingredient.getType()) {
                case Flour:
                    // For a bread dough stage this continues, leaving flour to the first pass.
                    if (!(type == StageType.Soaker || type == StageType.Production)) continue;
                    totalPercentFlour += ingredient.getPercent();
                    // The flour in a soaker is calculated relative to the flour in the main recipe.
                case Other:
                case Yeast:
                case NonDough:
                    // The amount of the same name and type already in nested stages, at any depth,
                    // is subtracted.
                    weight = ingredient.computeWeight(flourWeight);
                    // If the soaker has the flour as a subfermented stage, subtract that flour.
                    for (Ingredient i : ingredients){
                        Stage stage = i.getNestedStage();
                        if (stage != null) weight-= stage.sumIngredientsOfType(ingredient.getName(), ingredient.getType());
                    }
                    ingredient.setWeight(weight);
                    break;
                case Water:
                    // Bread dough water is a percent of flourWeight minus the water already in
                    // nested stages: 70 percent of 500 g is 350 g, and 50 g in a sourdough leaves
                    // 300 g to add.
                    if (type == StageType.BreadDough){
                        weight = ingredient.computeWeight(flourWeight);
                        // Subtract the refreshment water
                        for (Ingredient i : ingredients) {
                            if (i.getType() == Ingredient.IngredientType.Sourdough || i.getType() == Ingredient.IngredientType.Sponge || i.getType() == Ingredient.IngredientType.ProductionStage || i.getType() == Ingredient.IngredientType.SoakerStage) {
                                Stage nestedStage = i.getNestedStage();
                                weight -= nestedStage == null ? 0 : nestedStage.sumIngredientsOfType(ingredient.getName(), Ingredient.IngredientType.Water);
                            }
                        }

                        ingredient.setWeight(weight);
                    } else {
                        weight = ingredient.computeWeight(scalarFlourDuringRecipe);
                    }
                    gotWater = true;
                    break;
                default:
                    continue;
            }

            if (Ingredient.isUnset(weight) && errorMessage.equals("")) {
                double percent = (lastIngredient.getComputedWeight() + Math.abs(lastIngredient.getWeight())) / scalarFlour * 100;
                errorMessage = recipe.getContext().getString(R.string.error_with_ingredients, BreadUtils.formatQuantity(percent, true));
            }
        }

        if (!(BreadUtils.roundDecimal(totalPercentFlour, 2) == 100.0) && errorMessage.equals("")) {
            errorMessage = recipe.getContext().getString(R.string.error_stage_flour_not_100, BreadUtils.formatQuantity(totalPercentFlour, true));
        }

        if (!gotWater && errorMessage.equals("")) {
            errorMessage = recipe.getContext().getString(R.string.error_stage_has_no_water);
        }

        if (!errorMessage.equals("")) {
            errorMessage += recipe.getContext().getString(R.string.error_note);
        }
    }

    /**
     * Recursive sum of the weights of ingredients matching type and name (ignoring case), through
     * every nested stage whatever ingredient holds it.
     */
    private double sumIngredientsOfType(String name, Ingredient.IngredientType type) {
        double weight = 0;
        for (Ingredient i : ingredients) {
            weight += i.getType() == type && i.getName().equalsIgnoreCase(name) ? i.getWeight() : 0;
            weight += i.getNestedStage() == null ? 0 : i.getNestedStage().sumIngredientsOfType(name, type);
        }
        return weight;
    }

    /**
     * Checks whether the recipe's current stage has an ingredient with the same type and name,
     * setting the error message if it hasn't and no error is set yet.
     *
     * @param ingredient The ingredient we're checking for, with the name and type to match
     * @param errorId The string resource used for the error message
     * @return true or false
     */
    private boolean containsIngredient(Ingredient ingredient, int errorId) {
        // The match is made against the recipe's current stage, not against this stage.
        Stage stage = recipe.getCurrentStage();
        for (Ingredient i : stage.getIngredients()) {
            if (i.getType() == ingredient.getType() && i.getName().equalsIgnoreCase(ingredient.getName())) {
                return true;
            }
        }
        if (errorMessage.equals("")) {
            errorMessage = recipe.getContext().getString(errorId, ingredient.getName());
        }
        return false;
    }

    /***
     * Gets the parent ingredient this stage belongs to, if it's a sub-ferment.
     * @return The parent ingredient this stage belongs to.
     */
    public Ingredient getParentIngredient() {
        return parentIngredient;
    }

    /**
     * Unlike the main constructor, this does not register the stage on the new parent ingredient.
     */
    public void setParentIngredient(Ingredient parentIngredient) {
        if (this.parentIngredient != parentIngredient) {
            this.parentIngredient = parentIngredient;
            setChanged(true);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    /***
     * Sets that this has been changed, marking the recipe dirty as well if there is one.
     * @param changed whether the stage has been changed or not
     */
    public void setChanged(boolean changed) {
        // Only true reaches the recipe; clearing the flag leaves the recipe dirty.
        if (recipe != null && changed) recipe.setDirty(true);
        this.changed = changed;
    }

    /***
     * @return the list of ingredients
     */
    public ArrayList<Ingredient> getIngredients() {
        // The live list is returned, so callers that change it bypass sorting and change tracking.
        return ingredients;
    }

    /***
     * Gets the fermentation time for this stage in milliseconds
     * @return the time in milliseconds.
     */
    public long getFermentationTime(){
        return fermentationTime;
    }

    public void setFermentationTime(long newValue){
        // The comparison uses the unrounded value, so a value that rounds back to the stored one
        // still marks the stage changed.
        if (fermentationTime != newValue) {
            this.fermentationTime = BreadUtils.roundToMultiple(newValue, DateUtils.MINUTE_IN_MILLIS);
            setChanged(true);
        }
    }

    public long getRetardationTime(){
        return retardationTime;
    }

    public void setRetardationTime(long newValue){
        if (retardationTime != newValue) {
            this.retardationTime = BreadUtils.roundToMultiple(newValue, DateUtils.MINUTE_IN_MILLIS);
            setChanged(true);
        }
    }

    public long getMinBulkFermentationTime(){
        return minBulkFermentationTime;
    }

    public void setMinBulkFermentationTime(long newValue){
        if (minBulkFermentationTime != newValue) {
            this.minBulkFermentationTime = BreadUtils.roundToMultiple(newValue, DateUtils.MINUTE_IN_MILLIS);
            setChanged(true);
        }
    }

    public long getMinFinalProofTime(){
        return minFinalProofTime;
    }

    public void setMinFinalProofTime(long newValue){
        if (minFinalProofTime != newValue) {
            this.minFinalProofTime = BreadUtils.roundToMultiple(newValue, DateUtils.MINUTE_IN_MILLIS);
            setChanged(true);
        }
    }

    public long getIntermediateProofTime(){
        return intermediateProofTime;
    }

    public void setIntermediateProofTime(long newValue){
        if (intermediateProofTime != newValue) {
            this.intermediateProofTime = BreadUtils.roundToMultiple(newValue, DateUtils.MINUTE_IN_MILLIS);
            setChanged(true);
        }
    }

    public String getRecipeVariation(){
        return recipeVariation;
    }

    /**
     * The ...Value and ...Millis getters return the same fields as the plain getters; the ...Text
     * getters format them through BreadUtils.formatDuration.
     */
    public long getFermentationTimeValue(){
        return fermentationTime;
    }

    public String getFermentationTimeText(){
        return BreadUtils.formatDuration(fermentationTime, 2);
    }

    public long getRetardationTimeValue(){
        return retardationTime;
    }

    public String getRetardationTimeText(){
        return BreadUtils.formatDuration(retardationTime, 2);
    }

    public long getBulkFermentationTimeValue(){
        return minBulkFermentationTime;
    }

    public String getBulkFermentationTimeText(){
        return BreadUtils.formatDuration(minBulkFermentationTime, 2);
    }

    public long getBulkTimeMillis() {
        return minBulkFermentationTime;
    }

    public String getBulkTimeText() {
        return BreadUtils.formatDuration(minBulkFermentationTime, 2);
    }

    public long getIntermediateProofTimeValue(){
        return intermediateProofTime;
    }

    /**
     * The intermediate proof may be negative, so this text shows its size, while
     * getIntermediateProofTimeString keeps the sign.
     */
    public String getIntermediateProofTimeText(){
        return BreadUtils.formatDuration(Math.abs(intermediateProofTime), 2);
    }

    public long getFinalProofTimeValue(){
        return minFinalProofTime;
    }

    public long getFinalProofTimeMillis() {
        return minFinalProofTime;
    }

    public String getFinalProofTimeText() {
        return BreadUtils.formatDuration(minFinalProofTime, 2);
    }

    public long getIntermediateProofTimeMillis() {
        return intermediateProofTime;
    }

    public String getIntermediateProofTimeString() {
        return BreadUtils.formatDuration(intermediateProofTime, 2);
    }

    public double getFermentationTemp(){
        return fermentationTemp;
    }

    public void setFermentationTemp(double newValue){
        if (fermentationTemp != newValue) {
            this.fermentationTemp = newValue;
            setChanged(true);
        }
    }

    public double getBakingTemp(){
        return bakingTemp;
    }

    public void setBakingTemp(double newValue){
        if (bakingTemp != newValue) {
            this.bakingTemp = newValue;
            setChanged(true);
        }
    }

    public String getBakingTempText(final Context context) {
        return ActivitySettings.formatTemperature(bakingTemp, context);
    }

    public double getFrictionFactor(){
        return frictionFactor;
    }

    public void setFrictionFactor(double newValue){
        if (this.frictionFactor != newValue) {
            this.frictionFactor = newValue;
            setChanged(true);
        }
    }

    public String getFrictionFactorText(final Context context) {
        // -273 marks an unset temperature and shows as empty text. The friction factor is a
        // difference of temperatures, so Fahrenheit takes the scale without the 32 degree offset.
        return frictionFactor == -273 ? "" : "" + Math.round(ActivitySettings.isMetric(context) ? frictionFactor : frictionFactor * 1.8);
    }

    public double getRoomTemp(){
        return roomTemp;
    }

    public void setRoomTemp(double newValue){
        if (this.roomTemp != newValue) {
            this.roomTemp = newValue;
            setChanged(true);
        }
    }

    public double getFinalTemp(){
        return finalTemp;
    }

    public void setFinalTemp(double newValue){
        if (this.finalTemp != newValue) {
            this.finalTemp = newValue;
            setChanged(true);
        }
    }

    public double getWaterTemp(){
        return waterTemp;
    }

    public void setWaterTemp(double newValue){
        if (waterTemp != newValue) {
            this.waterTemp = newValue;
            setChanged(true);
        }
    }

    public String getWaterTempText(final Context activity){
        // -273 marks an unset water temperature and shows as empty text.
        return waterTemp == -273 ? "" : ActivitySettings.formatTempValue(waterTemp, activity);
    }

    public void saveToRecipe(){
        recipe.addExtra(this);
    }

    /**
     * The ingredient leaves this stage's list and is handed to the recipe through addExtra.
     */
    public void removeIngredient(Ingredient ingredient) {
        ingredients.remove(ingredient);
        getRecipe().addExtra(ingredient);
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /**
     * Passes the recipe down to every nested stage so the whole subtree refers to the same recipe.
     */
    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
        for (Ingredient i : ingredients){
            if (i.getNestedStage() != null) i.getNestedStage().setRecipe(recipe);
        }
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        if (!this.notes.equals(notes)) {
            this.notes = notes;
            setChanged(true);
        }
    }

    public String getMethodLink(){
        return methodLink;
    }

    public void setMethodLink(String link){
        if (!methodLink.equals(link)) {
            methodLink = link;
            setChanged(true);
        }
    }

    /**
     * The link is stored as "summary->url": "Levain->x" gives summary "Levain". An empty summary
     * part falls back to a generated "how to make" text with the stage name.
     */
    public String getMethodSummary(){
        if (!hasMethodLink()) return "";
        String[] parts = methodLink.split("->");
        return !parts[0].isEmpty() ? parts[0] : recipe.getContext().getString(R.string.how_to_make_stage, name);
    }

    public boolean hasMethodLink(){
        return methodLink != null && !methodLink.isEmpty();
    }

    public String getMethodLinkUrl(){
        if (!hasMethodLink()) return "";
        // With no separator the whole text serves as the URL. Java's split drops trailing empty
        // parts, so "Levain->" also yields one part.
        String[] parts = methodLink.split("->");
        return parts.length == 1 ? parts[0] : parts[1];
    }

    /**
     * The parent is assigned directly, without setNestedStage. Each ingredient is copied for the
     * new stage and added through addIngredient, which keeps the list sorted.
     */
    public Stage copyForIngredient(Ingredient parentIngredient){
        Stage copy = copy();
        copy.parentIngredient = parentIngredient;
        for (Ingredient ingredient : ingredients){
            copy.addIngredient(ingredient.copyForStage(copy));
        }
        copy.setChanged(true);
        return copy;
    }

    /**
     * The copy has id -1, no parent and no ingredients. A bread dough copy gets its fermentation
     * time recomputed from the parts by the constructor.
     */
    public Stage copy(){
        return new Stage(-1, recipe, type, ""+name, fermentationTime, fermentationTemp, bakingTemp, frictionFactor,
                waterTemp, roomTemp, finalTemp, ""+notes, ""+methodLink, retardationTime, minBulkFermentationTime,
                minFinalProofTime, intermediateProofTime, ""+ recipeVariation, null);
    }

    public void addIngredient(Ingredient ingredient){
        ingredients.add(ingredient);
        // Sorting on every add keeps the list in Ingredient's natural order, which encodeField's
        // indexes rely on.
        Collections.sort(ingredients);
        setChanged(true);
    }

    public long getRecipeId() {
        return recipe.getDatabaseId();
    }

    public StageType getType() {
        return type;
    }

    public void setType(StageType type) {
        if (this.type != type) {
            this.type = type;
            setChanged(true);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Names are stored trimmed, and the comparison is made against the trimmed value so
        // whitespace-only edits don't mark the stage changed.
        if (!this.name.equals(name.trim())) {
            this.name = name.trim();
            setChanged(true);
        }
    }

    @Override
    public long getDatabaseId() {
        return id;
    }

    @Override
    public void setDatabaseId(long id) {
        this.id = id;
    }

    /**
     * Clears this stage's id and its ingredients' ids and marks it changed.
     */
    public void markNew(){
        this.id = -1;
        for (Ingredient ingredient : ingredients){
            ingredient.clearId();
        }
        setChanged(true);
    }

    /**
     * The path is the stage's own prefix (from the recipe, or from the parent ingredient's path)
     * plus ">" and the column ordinal. For ingredients the list index follows, for example ">k>2";
     * a null value gives -1, as does an ingredient not in the list.
     */
    public String encodeField(ContentProvider.StageColumn property, Object value) {
        // Path gives us where this stage is in the recipe
        String suffix = ">" + property.ordinal();
        if (property == ContentProvider.StageColumn.__arrayList_ingredients_obj){
            suffix += value == null ? ">-1" : (">" + ingredients.indexOf(value));
        }
        String parentPrefix = parentIngredient == null ? recipe.fieldId(ContentProvider.RecipeColumn.__stage_obj, this) :
                parentIngredient.getPath(ContentProvider.IngredientColumn.__ingredientStage_obj);
        return parentPrefix + suffix;
    }

    /**
     * Reverses encodeField for the part after the stage prefix: the first number picks the column
     * and the rest, if any, is kept as idRemainder for the ingredient column.
     */
    public Object decodeField(String id, String value, Context context){
        ContentProvider.StageColumn column;
        String idRemainder;
        if (!id.contains(">")) {
            column = ContentProvider.StageColumn.values()[Integer.parseInt(id)];
            idRemainder = "";
        } else {
            int ordinal = Integer.parseInt(id.substring(0, id.indexOf(">")));
            column = ContentProvider.StageColumn.values()[ordinal];
            idRemainder = id.substring(id.indexOf(">") + 1);
        }

        String valueString = value.trim();
        // A blank value becomes "0", so numeric columns parse it as zero.
        if (valueString.isEmpty()) valueString = "0";
        switch (column){
            case name:
                setName(valueString);
                break;
            case fermentationTime:
                setFermentationTime(Long.parseLong(valueString));
                break;
            case fermentationTemp:
                // Non-metric input is converted to Celsius before it is stored, matching the unit
                // of the stored fields.
                if (ActivitySettings.isMetric(context)){
                    setFermentationTemp(Double.parseDouble(valueString));
                } else {
                    setFermentationTemp(BreadUtils.fahrenheitToCelsius(Double.parseDouble(valueString)));
                }
                break;
            case bakingTemp:
                if (ActivitySettings.isMetric(context)){
                    setBakingTemp(Double.parseDouble(valueString));
                } else {
                    setBakingTemp(BreadUtils.fahrenheitToCelsius(Double.parseDouble(valueString)));
                }
                break;
            case frictionFactor:
                if (ActivitySettings.isMetric(context)){
                    setFrictionFactor(Double.parseDouble(valueString));
                } else {
                    // The friction factor is a temperature difference, so only the 1.8 scale is
                    // removed: 18 F of friction is stored as 10.
                    setFrictionFactor(Double.parseDouble(valueString) / 1.8);
                }
                break;
            case waterTemp:
                if (ActivitySettings.isMetric(context)){
                    setWaterTemp(Double.parseDouble(valueString));
                } else {
                    setWaterTemp(BreadUtils.fahrenheitToCelsius(Double.parseDouble(valueString)));
                }
                break;
            case roomTemp:
                if (ActivitySettings.isMetric(context)){
                    setRoomTemp(Double.parseDouble(valueString));
                } else {
                    setRoomTemp(BreadUtils.fahrenheitToCelsius(Double.parseDouble(valueString)));
                }
                break;
            case finalTemp:
                if (ActivitySettings.isMetric(context)){
                    setFinalTemp(Double.parseDouble(valueString));
                } else {
                    setFinalTemp(BreadUtils.fahrenheitToCelsius(Double.parseDouble(valueString)));
                }
                break;
            case type:
                // The type arrives as its numeric value; fromValue turns unknown numbers into
                // Sourdough.
                setType(StageType.fromValue(Integer.parseInt(valueString)));
                break;
            case notes:
                setNotes(valueString);
                break;
            case methodLink:
                setMethodLink(valueString);
                break;
            case retardationTime:
                setRetardationTime(Long.parseLong(valueString));
                // After any time component changes, the total is recomputed: 2 h bulk + 1 h
                // intermediate + 0 h retardation + 1.5 h final proof gives 4.5 h.
                setFermentationTime(minBulkFermentationTime + intermediateProofTime + retardationTime + minFinalProofTime);
                break;
            case minBulkFermentationTime:
                setMinBulkFermentationTime(Long.parseLong(valueString));
                setFermentationTime(minBulkFermentationTime + intermediateProofTime + retardationTime + minFinalProofTime);
                break;
            case minFinalProofTime:
                setMinFinalProofTime(Long.parseLong(valueString));
                setFermentationTime(minBulkFermentationTime + intermediateProofTime + retardationTime + minFinalProofTime);
                break;
            case intermediateProofTime:
                setIntermediateProofTime(Long.parseLong(valueString));
                setFermentationTime(minBulkFermentationTime + intermediateProofTime + retardationTime + minFinalProofTime);
                break;
            case recipeVariation:
                setRecipeVariation(valueString);
                break;
            case __arrayList_ingredients_obj:
                // idRemainder must hold "index>property". Index -1 appends a new flour ingredient
                // with 0.0 first, and the list is re-sorted after the property is applied.
                int index = Integer.parseInt(idRemainder.substring(0, idRemainder.indexOf(">")));
                Ingredient ingredient;
                if (index == -1){
                    ingredient = new Ingredient(this, Ingredient.IngredientType.Flour, Ingredient.IngredientType.Flour.toString(), 0.0);
                    ingredients.add(ingredient);
                } else {
                    ingredient = ingredients.get(index);
                }
                Object result = ingredient.applyProperty(idRemainder.substring(idRemainder.indexOf(">") + 1), valueString, context);
                Collections.sort(ingredients);
                return result;
        }
        return this;
    }

    public void setRecipeVariation(final String value) {
        // Always marks the stage changed, even when the value is unchanged.
        recipeVariation = value;
        setChanged(true);
    }

    /**
     * Follows the first nested sourdough or sponge at each level down to the deepest one,
     * returning this stage when there is none.
     */
    public Stage getRootSourdough(){
        Stage ret = this;
        if (ingredients != null) {
            for (Ingredient ingredient : ingredients) {
                if (ingredient.getNestedStage() != null && (ingredient.getType() == Ingredient.IngredientType.Sourdough || ingredient.getType() == Ingredient.IngredientType.Sponge))
                    return ingredient.getNestedStage().getRootSourdough();
            }
        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly. Recipe, parent ingredient,
        // start time and error message are not written.
        dest.writeLong(id);
        dest.writeInt(type.getValue());
        dest.writeString(name);
        dest.writeLong(fermentationTime);
        dest.writeDouble(fermentationTemp);
        dest.writeDouble(bakingTemp);
        dest.writeDouble(frictionFactor);
        dest.writeDouble(waterTemp);
        dest.writeDouble(roomTemp);
        dest.writeDouble(finalTemp);
        dest.writeString(notes);
        dest.writeString(methodLink);
        dest.writeLong(retardationTime);
        dest.writeLong(minBulkFermentationTime);
        dest.writeLong(minFinalProofTime);
        dest.writeLong(intermediateProofTime);
        dest.writeString(recipeVariation);
        dest.writeTypedList(ingredients);
    }

    /**
     * Wraps the Parcel constructor and plain array allocation for Android's Parcelable contract.
     */
    public static final Parcelable.Creator<Stage> CREATOR = new Parcelable.Creator<Stage>() {
        @Override
        public Stage createFromParcel(final Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Stage[] newArray(final int size) {
            return newStageArray(size);
        }

        public Stage fromParcel(final Parcel source) {
            return new Stage(source);
        }

        public Stage[] newStageArray(final int size) {
            return new Stage[size];
        }
    };

    /**
     * Reads fields in writeToParcel's order. Recipe and parent stay null, and each ingredient is
     * pointed back at this stage.
     */
    public Stage(final Parcel source) {
        id = source.readLong();
        type = StageType.fromValue(source.readInt());
        name = source.readString();
        fermentationTime = source.readLong();
        fermentationTemp = source.readDouble();
        bakingTemp = source.readDouble();
        frictionFactor = source.readDouble();
        waterTemp = source.readDouble();
        roomTemp = source.readDouble();
        finalTemp = source.readDouble();
        notes = source.readString();
        methodLink = source.readString();
        retardationTime = source.readLong();
        minBulkFermentationTime = source.readLong();
        minFinalProofTime = source.readLong();
        intermediateProofTime = source.readLong();
        recipeVariation = source.readString();
        source.readTypedList(ingredients, Ingredient.CREATOR);
        for (Ingredient i : ingredients) {
            i.setStage(this);
        }
    }

    /**
     * The numeric values, not the ordinals, are written to parcels and decoded by decodeField, and
     * they fix the ordering in compareStages.
     */
    public enum StageType {
        Sourdough(0), Soaker(1), BreadDough(2), Production(3), Sponge(4);

        private int value;

        private StageType(int value) {
            this.value = value;
        }

        public static StageType fromValue(int value) {
            for (StageType type : StageType.values()) {
                if (type.getValue() == value) return type;
            }
            // Any unknown value falls back to Sourdough, as the JSON reader does for unknown
            // names.
            return StageType.Sourdough;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Orders by type value, then by name: a Sourdough (0) sorts before a BreadDough (2) whatever
     * their names.
     */
    public int compareStages(Stage other){
        return type.getValue() < other.type.getValue() ? -1 :
                (type.getValue() > other.type.getValue() ? 1 : name.compareTo(other.name));
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // Every column is written in enum order through putField.
        ContentProvider.StageColumn[] values = ContentProvider.StageColumn.values();
        for (ContentProvider.StageColumn value : values){
            putField(jsonObject, value);
        }
        return jsonObject;
    }

    public JSONObject putField(JSONObject jsonObject, ContentProvider.StageColumn property) throws JSONException {
        switch (property){
            case _id:
                // The id is always exported as -1, and readProperty ignores it on import, so JSON
                // never carries database ids.
                return jsonObject.put(property.toString(), -1);
            case name:
                return jsonObject.put(property.toString(), name);
            case fermentationTime:
                return jsonObject.put(property.toString(), fermentationTime);
            case fermentationTemp:
                return jsonObject.put(property.toString(), fermentationTemp);
            case bakingTemp:
                return jsonObject.put(property.toString(), bakingTemp);
            case frictionFactor:
                return jsonObject.put(property.toString(), frictionFactor);
            case waterTemp:
                return jsonObject.put(property.toString(), waterTemp);
            case roomTemp:
                return jsonObject.put(property.toString(), roomTemp);
            case finalTemp:
                return jsonObject.put(property.toString(), finalTemp);
            case type:
                // The type goes out by name, matching StageType.valueOf in readProperty.
                return jsonObject.put(property.toString(), type.toString());
            case notes:
                return jsonObject.put(property.toString(), notes);
            case methodLink:
                return jsonObject.put(property.toString(), methodLink);
            case retardationTime:
                return jsonObject.put(property.toString(), retardationTime);
            case minBulkFermentationTime:
                return jsonObject.put(property.toString(), minBulkFermentationTime);
            case minFinalProofTime:
                return jsonObject.put(property.toString(), minFinalProofTime);
            case intermediateProofTime:
                return jsonObject.put(property.toString(), intermediateProofTime);
            case recipeVariation:
                return jsonObject.put(property.toString(), recipeVariation);
            case __arrayList_ingredients_obj:
                // Ingredients are written in list order, each through its own toJson, which nests
                // their stages.
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < ingredients.size(); i++){
                    jsonArray.put(ingredients.get(i).toJson());
                }
                return jsonObject.put(property.toString(), jsonArray);
        }
        return jsonObject;
    }
}
