package au.com.lanvilin.sourdoughapp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import au.com.lanvilin.sourdoughapp.Alarm.AlarmTrigger;
import au.com.lanvilin.sourdoughapp.BreadUtils.AppLog;
import au.com.lanvilin.sourdoughapp.BreadUtils.LogMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Works in one of three set-ups. The framework builds it with the no-argument constructor and then
 * calls onCreate. App code uses the Context constructor and must call openDatabase before any
 * database method. DatabaseHelper uses the private constructor to wrap the database it is creating
 * or upgrading. Every database method reads the database field directly, so calling one before
 * that field is set throws a NullPointerException.
 */
public class ContentProvider extends android.content.ContentProvider {

    //
    // DATABASE Schema
    //
    // Current database version - the most recent one. This should be incremented whenever a
    // change in the schema is required.
    private static final int DATABASE_VERSION = 57;

    // The name of our database.
    private static final String DATABASE_NAME = "sourdough.db";

    //
    // PROJECTIONS.
    //
    // Projections are groupings of database columns used to count and get cursors form
    // queries. The order of the name in the projection must match the order of the enumeration
    // for the projections to work correctly.
    //
    public static final String [] recipeProjection = projectionColumns(RecipeColumn._id);
    /**
     * The __ constants sit at the end of RecipeColumn, StageColumn and IngredientColumn. Nulling
     * them therefore leaves every real column at the array index equal to its ordinal, which is
     * the index the cursorToX methods read. A real column added after a __ constant would break
     * that match.
     */
    public static final String [] stageProjection = projectionColumns(StageColumn._id);
    public static final String [] ingredientProjection = projectionColumns(IngredientColumn._id);
    /**
     * AlarmColumn and ActionColumn have no __ constants, so these two arrays hold only real column
     * names. actionProjection is also joined into a raw SQL select list in getActionForAlarm and
     * in upgrade step 5, which needs every entry to be a real column.
     */
    public static final String [] alarmProjection = projectionColumns(AlarmColumn._id);
    public static final String [] actionProjection = projectionColumns(ActionColumn._id);

    //
    // LOG MESSAGES.
    //
    private static final LogMessage successMessage = new LogMessage("CONTPROVIDE_001","{0} \"{1}\" ID={2} from table {3} successful.");
    /**
     * The numbered placeholders are filled in order from the extra arguments of each AppLog.log
     * call. For example, this message with "DELETE", "?", 3 and "action" reads: DELETE failed for
     * "?" ID=3 for table action.
     */
    private static final LogMessage failureMessage = new LogMessage("CONTPROVIDE_002","{0} failed for \"{1}\" ID={2} for table {3}.");
    private static final LogMessage emptyQueryMessage = new LogMessage("CONTPROVIDE_003", "Query of {0} table \"{1}\" failed to find any rows.");
    private static final LogMessage rowCountMessage = new LogMessage("CONTPROVIDE_004", "Query of {0} table \"{1}\" returned {2} rows.");
    private static final LogMessage openingMessage = new LogMessage("CONTPROVIDE_005","Opening sourdough database.");
    private static final LogMessage resetMessage = new LogMessage("CONTPROVIDE_006","Reset called to delete sourdough database and then re-create it.");
    private static final LogMessage tableMessage = new LogMessage("CONTPROVIDE_007","Table {0} {1}.");
    private static final LogMessage genericMessage = new LogMessage("CONTPROVIDE_008","{0}");
    private static final LogMessage upgradeMessage = new LogMessage("CONTPROVIDE_009","Upgraded recipe database from version {0} to {1}. All existing data was deleted.");
    private static final LogMessage downgradeMessage = new LogMessage("CONTPROVIDE_010","Downgraded recipe database from version {0} to {1}. All existing data was deleted.");
    private static final LogMessage uniqueCheckMessage = new LogMessage("CONTPROVIDE_011","Verifying that {0} with name \"{1}\" is unique.");
    private static final LogMessage upgradedDbMessage = new LogMessage("CONTPROVIDE_012","Upgraded DB from version {0} to {1} ({2}).");
    /**
     * Takes eight arguments. updateRecipeField passes the outcome word first and the verb second,
     * then the recipe name, ID, column name, old value, new value and table.
     */
    private static final LogMessage fieldUpdateMessage = new LogMessage("CONTPROVIDE_013","{0} {1} of \"{2}\" ID={3}, field {4} from \"{5}\" to \"{6}\" for table {7}.");
    private static final LogMessage upgradingDefaultsMessage = new LogMessage("CONTPROVIDE_014","Upgrading default recipes.");
    private static final LogMessage decommissionMessage = new LogMessage("CONTPROVIDE_015","Decommissioning some default recipes; marking them as user owned.");


    // URI Authority to match uri strings.
    private static final String AUTHORITY = "au.com.lanvilin.sourdoughapprentice.provider.Recipes";

    // Returns the URI for the entire recipe database.
    private static final Uri recipesUri = Uri.parse("content://"+AUTHORITY+"/recipes");
    public static Uri getRecipesUri() { return recipesUri; }

    // URI for the action table.
    private static final Uri actionsUri = Uri.parse("content://"+AUTHORITY+"/actions");

    // Return a Uri for recipe alarm enabling.
    public static Uri getRecipeAlarmsEnabledUri(long id, Boolean enabled) {
        return Uri.parse(String.format("content://"+AUTHORITY+"/recipeAlarmsEnabled/%1$s/%2$s", id, enabled == null ? "" : enabled.toString()));

    }

    /**
     * Codes returned by uriMatcher.match. query, getType, insert, delete and update switch on
     * them, with odd codes for a whole table and even codes for a single row.
     */
    private static final int recipesUriId = 1;
    private static final int recipeUriId = 2;
    private static final int actionsUriId = 3;
    private static final int actionUriId = 4;

    /**
     * Built once in the static block below and shared by all instances.
     */
    private static final UriMatcher uriMatcher;
    static {
        // NO_MATCH makes any unregistered URI return -1, which lands in the default branch of each
        // switch. The "#" pattern matches only a numeric segment, so .../recipes/abc does not
        // match recipeUriId, and the ID segment is always digits when the item branches run.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "recipes", recipesUriId);
        uriMatcher.addURI(AUTHORITY, "recipes/#", recipeUriId);
        uriMatcher.addURI(AUTHORITY, "actions", actionsUriId);
        uriMatcher.addURI(AUTHORITY, "actions/#", actionUriId);
    }

    //
    // Raw resource names of the factory default recipes.
    //

    private static final String [] defaultRecipeNames = {"df_bratislava_mixed_rye","df_classic_mixed_grain",
            "df_dark_rye","df_hungarian_light_rye",
            "df_northern_european_dark_rye","df_olive_and_thyme",
            "df_pine_nut_and_mixed_seed","df_pumpkin_and_ginger",
            "df_quinoa_and_mixed_seed","df_rustic_white",
            "df_spelt","df_spelt_mixed_grain",
            "df_stoneground","df_walberry",
            "df_walberry_rye","df_2_seeded_2_grain_rye",
            "df_sourdough_baguettes","df_christmas_stollen" };


    //
    // CREATE TABLE STATEMENT.
    //
    // Recipe.
    public enum RecipeColumn
    {
        /**
         * Constant order is the cursor column order for recipeProjection. cursorToRecipe reads
         * each value at the constant's ordinal, and updateRecipeField turns a numeric field string
         * into a constant through values()[n]. Inserting or reordering constants therefore changes
         * both the read indexes and which column a given field number selects.
         */
        _id,                        // The database ID
        name,                       // The recipe's name.
        description,                // Useful description of recipe.
        loafSize,                   // The loaf size.
        loafQuantity,               // How many loaves to make.
        alarmsEnabled,              // Does the recipe have alarms enabled or disabled?
        updated,                    // Time stamp when this row was last updated.
        alarmBaseTimeMillis,        // The starting time for the recipe alarms.
        /**
         * Filled from the recipe's profile ID, or AlarmProfile.DEFAULT_ID when the recipe has no
         * profile. It is not read by cursorToRecipe; getRecipe reads it separately and loads the
         * profile through getActionById.
         */
        alarmActionID,              // ID for the alarm action. Defaults to 1.
        imageLocation,              // Path and name of the recipe's associated image.
        settingFridgeOutTime,       // Fridge out time setting.
        settingMixPrepareTime,      // Mix prepare time setting.
        settingMixDuration,         // Mix duration setting.
        settingOvenPrepareTime,     // Oven prepare time setting.
        settingSteamPrepareTime,    // Steam prepare time setting.
        settingBakeTime,            // Bake time setting.
        settingBreadDoughStartTime, // Bread dough start time setting.
        settingStrictAlarmGeneration, // Flag for enforcing strict alarm generation on recipe run.
        /**
         * Locked rows are the imported factory recipes. importDefaultRecipes replaces a locked row
         * of the same name, while an unlocked row of that name is renamed and kept.
         */
        isLockedRecipe,             // Flag for whether this recipe was loaded from factory defaults.
        availableStarter,           // Available starter mass.
        settingAlarmsOffWhenFinished, // Flag indicating whether we turn all alarms off when we finish a recipe.
        /**
         * Stored as the ordinal of Recipe.BreadStyle and read back by indexing
         * BreadStyle.values(). Reordering that enum changes what stored values mean, and a stored
         * value past its last constant throws when read.
         */
        settingAlarmsType,          // Ordinal of the alarms type.
        settingUnitsPerBake,        // How many items are baked every bake cycle.
        variationSelected,          // The name of the variation last used.
        /**
         * Written from Recipe.isReminderEnabled and read back into setReminderEnabled, so this
         * column holds the reminder flag.
         */
        upgraded,                   // Flag indicating whether the recipe has been upgraded.
        lossFactor,                 // Dough loss factor.
        settingActualBakeTime,      // The actual bake time setting.
        permission,                 // Permission value.
        bakeLossFactor,             // Factor representing the weight lost across the entire bake process.
        /**
         * The four __ constants name values that Recipe handles outside the table.
         * projectionColumns nulls them, and they must stay after every real column so the
         * ordinal-to-index match holds.
         */
        __stage_obj,                // Not a database column.
        __arrayList_alarms_obj,     // Not a database column.
        __totalFlourWeight,         // Not a database column.
        __variations_obj};          // Not a database column.


    /**
     * The column order here differs from RecipeColumn order, for example imageLocation comes
     * fourth. That does not matter, because every read names its columns through a projection. The
     * not-null columns (name, loafSize, loafQuantity, alarmsEnabled, updated) are always supplied
     * by recipeToValues. Rows inserted through the URI insert must supply them as well, or the
     * insert returns -1 and an SQLException is thrown.
     */
    private static final String createRecipeSql = "create table recipe (" +
            RecipeColumn._id.name() + " integer primary key autoincrement, " +
            RecipeColumn.name.name() + " text not null,"+
            RecipeColumn.description.name()+" text, "+
            RecipeColumn.imageLocation.name()+" text, "+
            RecipeColumn.loafSize.name() + " real not null, "+
            RecipeColumn.loafQuantity.name() +" integer not null, "+
            RecipeColumn.alarmsEnabled.name() +" integer not null, "+
            RecipeColumn.alarmBaseTimeMillis.name()+ " integer default 0, "+
            RecipeColumn.alarmActionID.name() + " integer default 1, "+
            RecipeColumn.settingFridgeOutTime.name() + " integer default 28800000,"+
            RecipeColumn.settingMixPrepareTime.name() + " integer default 1800000,"+
            RecipeColumn.settingMixDuration.name() + " integer default 1800000,"+
            RecipeColumn.settingOvenPrepareTime.name() + " integer default 2400000,"+
            RecipeColumn.settingSteamPrepareTime.name() + " integer default 600000,"+
            RecipeColumn.settingBakeTime.name() + " integer default 2700000,"+
            RecipeColumn.settingActualBakeTime.name() + " integer default 0,"+
            RecipeColumn.settingBreadDoughStartTime.name()+ " integer default 21600000,"+
            RecipeColumn.settingStrictAlarmGeneration.name() + " integer default 0,"+
            RecipeColumn.isLockedRecipe.name()+ " integer default 0,"+
            RecipeColumn.availableStarter.name()+" real default 0,"+
            RecipeColumn.lossFactor.name()+" real default 0,"+
            RecipeColumn.bakeLossFactor.name()+" real default 0,"+
            RecipeColumn.settingAlarmsOffWhenFinished.name() + " integer default 1,"+
            RecipeColumn.settingAlarmsType.name() +" integer default 0,"+
            RecipeColumn.settingUnitsPerBake.name() +" integer default 1,"+
            RecipeColumn.variationSelected.name() +" text, "+
            RecipeColumn.permission.name() + " integer default 0," +
            RecipeColumn.upgraded.name()+" integer default 0,"+
            RecipeColumn.updated.name() + " integer not null);";

    // Stage.
    public enum StageColumn {
        /**
         * Ordinals are the cursor indexes for stageProjection and are read by cursorToStage. The
         * single __ constant is last.
         */
        _id,                    // The database ID.
        recipeID,               // The ID of the recipe associated with this stage.
        /**
         * stageToValues writes -1 when the stage has no parent ingredient. getStages, loadStages
         * and collectRecipeTree select top-level stages with "= -1", and nested stages are found
         * by matching this column to the ingredient's ID.
         */
        parentIngredientID,     // ID of the ingredient that contains a nested stage.
        name,                   // The stage's name.
        type,                   // The stage's type.
        fermentationTime,       // The stage's fermentation time.
        fermentationTemp,        // The stage's fermentation temp.
        notes,                  // Stage notes and comments.
        methodLink,             // Link to the method description for the stage.
        retardationTime,        // Retardation time for a stage
        minBulkFermentationTime, // Minimum bulk fermentation time for stage.
        minFinalProofTime,      // Minimum final proof time for stage.
        intermediateProofTime,  // Intermediate proof time for stage.
        /**
         * Compared with the recipe's variationSelected. loadStages picks the current stage with
         * it, getStages skips the selected one when includeAll is false, and collectRecipeTree
         * checks that the selected variation has a stage.
         */
        recipeVariation,        // The recipe variation this stage belongs to, if any.
        bakingTemp,              // The stage's baking temp.
        frictionFactor,          // The friction factor for the stage.
        waterTemp,              // The water temp for this stage.
        roomTemp,              // The room temp for this stage.
        finalTemp,             // The final temp for this stage.
        __arrayList_ingredients_obj, // Not a database column.
    }

    /**
     * recipeID, type, fermentationTime and fermentationTemp are not null, and stageToValues always
     * supplies them. parentIngredientID has no default, so only rows written through stageToValues
     * are guaranteed to carry -1 for top-level stages.
     */
    private static final String createStageSql = "create table stage (" +
            StageColumn._id.name() + " integer primary key autoincrement, " +
            StageColumn.recipeID.name() + " integer not null,"+
            StageColumn.type.name()+" integer not null, "+
            StageColumn.name.name()+" text," +
            StageColumn.fermentationTime.name()+ " integer not null,"+
            StageColumn.fermentationTemp.name() + " real not null," +
            StageColumn.bakingTemp.name() + " real default 220," +
            StageColumn.frictionFactor.name() + " real default -273," +
            StageColumn.waterTemp.name() + " real default -273," +
            StageColumn.roomTemp.name() + " real default -273," +
            StageColumn.finalTemp.name() + " real default -273," +
            StageColumn.notes.name() + " text, "+
            StageColumn.methodLink.name() + " text, "+
            StageColumn.parentIngredientID.name() + " integer, "+
            StageColumn.retardationTime.name() + " integer default 36000000, "+
            StageColumn.minBulkFermentationTime.name() + " integer default 7200000, "+
            StageColumn.minFinalProofTime.name() + " integer default 7200000, "+
            StageColumn.intermediateProofTime.name() + " integer default 1800000, "+
            StageColumn.recipeVariation.name() + " text);";

    // Ingredient.
    public enum IngredientColumn {
        /**
         * Ordinals are the cursor indexes for ingredientProjection and are read by
         * cursorToIngredient. The two __ constants come last.
         */
        _id,        // The database ID.
        /**
         * Links the ingredient to its stage. loadIngredients, deleteRecipeById and
         * collectIngredientTree select ingredients by it.
         */
        stageID,     // ID of the stage this ingredient belongs to.
        name,       // The ingredient's name.
        /**
         * Stored as IngredientType.getCode and read back with fromCode. SoakerStage,
         * ProductionStage, Sourdough and Sponge ingredients are the ones expected to own a nested
         * stage row.
         */
        type,       // Ingredient type.
        percent,     // Ingredient weight as percentage of total flour weight.
        ingredientTemp, // The temperature of this ingredient.
        __ingredientStage_obj,  // Not a database column.
        __ingredientWeight, // Not a database column.
    }

    /**
     * stageID, type and percent are not null and are always supplied by ingredientToValues.
     */
    private static final String createIngredientSql = "create table ingredient (" +
            IngredientColumn._id.name() + " integer primary key autoincrement, " +
            IngredientColumn.stageID.name() + " integer not null, "+
            IngredientColumn.type.name()+ " integer not null,"+
            IngredientColumn.name.name()+" text, " +
            IngredientColumn.percent.name()+ " real not null, "+
            IngredientColumn.ingredientTemp.name()+ " real default -273 );";


    // Alarm.
    public enum AlarmColumn {
        /**
         * No __ constants here, so alarmProjection lists every real column and cursorToAlarm reads
         * by ordinal.
         */
        _id,             // the ID of this alarm in the database.
        recipeID,        // the ID of the recipe this alarm belongs to.
        name,            // The name of this alarm.
        relativeTime,    // the relative time of this alarm in the recipe's alarm schedule.
        enabled,         // A boolean flag indicating whether this alarm is active or not.
        /**
         * A value above zero lets a row pass getEnabledAlarms' SQL time filter whatever its
         * relativeTime, and it is combined with relativeTime by Alarm.toRelativeTrigger.
         */
        daysOfWeek,     // Days of the week this alarm applies to.
    }

    /**
     * recipeID, relativeTime and enabled are not null. alarmToValues supplies all of them, taking
     * recipeID from the alarm's group ID.
     */
    private static final String createAlarmSql = "create table alarm (" +
            AlarmColumn._id.name() + " integer primary key autoincrement, " +
            AlarmColumn.recipeID.name() + " integer not null,"+
            AlarmColumn.relativeTime.name()+" integer not null, "+
            AlarmColumn.name.name()+" text," +
            AlarmColumn.enabled.name() + " integer not null, "+
            AlarmColumn.daysOfWeek.name() + " integer default 0);";

    // Action.
    public enum ActionColumn {
        /**
         * Ordinals are the cursor indexes for actionProjection and the raw select in
         * getActionForAlarm, and are read by cursorToAction.
         */
        _id,            // This table's primary key.
        name,           // The name associated with the profile so users can search through the list.
        /**
         * Stored as the AlertSource constant's name and read back with valueOf, which throws on a
         * name that no longer exists. inCallAlert and dismissMethod use the same scheme.
         */
        alertType,      // The source for this profile's alarm alert.
        media,          // Media selected by the user to play on alert.
        ringtone,       // Ringtone URI selected by the user.
        vibrate,        // A boolean flag indicating whether or not the phone should vibrate when it alerts with this profile.
        crescendo,      // A boolean flag indicating whether or not the alert sound should start soft and gradually get louder.
        crescendoDuration, // Time for the alert to reach maximum volume.
        maxVolume,      // Maximum volume of the alarm.
        alertWhenSilent, // Flag indicating whether or not the alarm should go off even if the phone is in silent mode.
        inCallAlert,    // How we handle alarms that trigger while the phone is in a call.
        autoDismissDelay, // How long an alarm is allowed to alert before it turns itself off.
        dismissMethod,  // The way a user can dismiss the alarm.
        lightFade,     // flag indicating whether the screen light should gradually fade on alarm
        lightFadeDuration, // fade duration
    }

    /**
     * Unlike ActionColumn, this places lightFade and lightFadeDuration before maxVolume. Reads
     * name their columns, so only the enum order fixes cursor indexes.
     */
    private static final String createActionSql = "create table action (" +
            ActionColumn._id.name() + " integer primary key autoincrement, " +
            ActionColumn.name.name() + " text," +
            ActionColumn.alertType.name() + " text,"+
            ActionColumn.media.name() + " text," +
            ActionColumn.ringtone.name() + " text," +
            ActionColumn.vibrate.name() + " integer not null," +
            ActionColumn.crescendo.name() + " integer not null," +
            ActionColumn.crescendoDuration.name() + " integer not null," +
            ActionColumn.lightFade.name() + " integer not null," +
            ActionColumn.lightFadeDuration.name() + " integer not null," +
            ActionColumn.maxVolume.name() + " integer not null," +
            ActionColumn.alertWhenSilent.name() + " integer not null," +
            ActionColumn.inCallAlert.name() + " text," +
            ActionColumn.autoDismissDelay.name() + " integer not null, " +
            ActionColumn.dismissMethod.name() + " text );";


    //
    // INSTANCE VARIABLES
    //
    // The database for our content provider.
    private SQLiteDatabase database;

    // The content provider's context.
    private Context context;

    // The database helper.
    private DatabaseHelper dbHelper;

    //
    // METHODS
    //

    // Default constructor used by the system.
    public ContentProvider(){};

    // Constructor wrapping an already open database.
    private ContentProvider(Context context, SQLiteDatabase database, DatabaseHelper helper)
    {
        // Wraps a database that is already open instead of opening one. DatabaseHelper uses this
        // during onCreate, onUpgrade and the default import, so the save and load methods run
        // against the very database being built.
        this.context = context;
        this.database = database;
        this.dbHelper = helper;
    }

    public ContentProvider(Context context)
    {
        // Creates only the helper. No database is opened here, so openDatabase must be called
        // before any database method.
        this.context = context;
        this.dbHelper = new DatabaseHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Re-imports the factory default recipes.
    public void resetDatabase()
    {
        // Runs the default import on this instance's database, which must already be open. With
        // -1, copyRecipeSettings copies nothing, so each stored locked default is deleted and
        // replaced by a fresh import that keeps none of its settings.
        dbHelper.resetAndImportDefaults(database, -1);
    }

    /**
     * No _id is put. An insert therefore gets a new autoincrement ID, and an update leaves the
     * row's ID unchanged. The same holds for every XToValues method below.
     */
    private static ContentValues ingredientToValues(final Ingredient ingredient)
    {
        ContentValues values = new ContentValues();
        values.put(IngredientColumn.stageID.name(), ingredient.getStageId());
        // The type is stored by code, matching IngredientType.fromCode in cursorToIngredient and
        // collectIngredientTree.
        values.put(IngredientColumn.type.name(), ingredient.getType().getCode());
        values.put(IngredientColumn.name.name(), ingredient.getName());
        values.put(IngredientColumn.percent.name(), ingredient.getPercent());
        values.put(IngredientColumn.ingredientTemp.name(), ingredient.getTemperature());
        return values;
    }

    /**
     * Called for both insert and update, so every recipe column except _id is rewritten on each
     * save.
     */
    private static ContentValues recipeToValues(final Recipe recipe)
    {
        ContentValues values = new ContentValues();
        values.put(RecipeColumn.name.name(), recipe.getTitle());
        values.put(RecipeColumn.description.name(), recipe.getDescription());
        values.put(RecipeColumn.imageLocation.name(), recipe.getImagePath());
        values.put(RecipeColumn.loafSize.name(), recipe.getLoafSize());
        values.put(RecipeColumn.loafQuantity.name(), recipe.getLoafQuantity());
        // Booleans are stored as 1 or 0, and cursorToRecipe treats only 1 as true.
        values.put(RecipeColumn.alarmsEnabled.name(), recipe.getAlarmsEnabled() ? 1 : 0);
        values.put(RecipeColumn.alarmBaseTimeMillis.name(), recipe.getAlarmBaseTimeMillis());
        // A recipe without a profile points at AlarmProfile.DEFAULT_ID, which is why onCreate
        // stores the default profile before importing recipes.
        values.put(RecipeColumn.alarmActionID.name(), recipe.getProfile() == null ? AlarmProfile.DEFAULT_ID : recipe.getProfile().getId());
        values.put(RecipeColumn.settingFridgeOutTime.name(), recipe.getFridgeOutTime());
        values.put(RecipeColumn.settingMixPrepareTime.name(), recipe.getMixPrepareTime());
        values.put(RecipeColumn.settingMixDuration.name(), recipe.getMixDuration());
        values.put(RecipeColumn.settingOvenPrepareTime.name(), recipe.getOvenPrepareTime());
        values.put(RecipeColumn.settingSteamPrepareTime.name(), recipe.getSteamPrepareTime());
        values.put(RecipeColumn.settingBakeTime.name(), recipe.getBakeTime());
        values.put(RecipeColumn.settingActualBakeTime.name(), recipe.getActualBakeTime());
        values.put(RecipeColumn.settingBreadDoughStartTime.name(), recipe.getBreadDoughStartTime());
        // Put through ContentValues' Boolean overload rather than as 1 or 0. cursorToRecipe still
        // reads it with == 1.
        values.put(RecipeColumn.settingStrictAlarmGeneration.name(), recipe.isStrictAlarmGeneration());
        values.put(RecipeColumn.isLockedRecipe.name(), recipe.isLocked() ? 1 : 0);
        values.put(RecipeColumn.availableStarter.name(), recipe.getAvailableStarter());
        values.put(RecipeColumn.lossFactor.name(), recipe.getLossFactor());
        values.put(RecipeColumn.bakeLossFactor.name(), recipe.getBakeLossFactor());
        values.put(RecipeColumn.settingAlarmsOffWhenFinished.name(), recipe.isAlarmsOffWhenFinished()? 1 : 0);
        // Ordinal storage: see the note on settingAlarmsType.
        values.put(RecipeColumn.settingAlarmsType.name(), recipe.getAlarmsType().ordinal());
        values.put(RecipeColumn.settingUnitsPerBake.name(), recipe.getUnitsPerBake());
        values.put(RecipeColumn.variationSelected.name(), recipe.getVariation());
        values.put(RecipeColumn.permission.name(), recipe.getPermission());
        // The reminder flag goes into the upgraded column; cursorToRecipe reads it back from the
        // same column.
        values.put(RecipeColumn.upgraded.name(), recipe.isReminderEnabled() ? 1 : 0);
        // The timestamp is taken at conversion time, so every save refreshes it even when nothing
        // else changed.
        values.put(RecipeColumn.updated.name(), System.currentTimeMillis());
        return values;
    }
    // Returns an array of strings suitable for initializing the projection value of a query.
    // The field count must match exactly what's in the database for the databases to return
    // correct results.
    // The __ fields are set to null.
    // It relies on the fact that the values of the enum are the names of the columns.
    private static String [] projectionColumns(Object tableColumn)
    {
        // Builds one of five arrays depending on which enum the argument belongs to. Any constant
        // of that enum works, and each caller passes _id.
        String [] retArray;
        int i;
        // Dispatch is by instanceof on the argument.
        if(tableColumn instanceof RecipeColumn)
        {
            retArray = new String [RecipeColumn.values().length];
            i = 0;
            for(RecipeColumn column: RecipeColumn.values())
            {
                // Concatenating with "" calls the enum's toString, which by default is the
                // constant's name, so this yields the column name.
                retArray[i] = column+"";
                i++;
            }
        }
        else if(tableColumn instanceof StageColumn)
        {
            retArray = new String [StageColumn.values().length];
            i = 0;
            for(StageColumn column: StageColumn.values())
            {
                retArray[i] = column+"";
                i++;
            }
        }
        else if(tableColumn instanceof IngredientColumn)
        {
            retArray = new String [IngredientColumn.values().length];
            i = 0;
            for(IngredientColumn column: IngredientColumn.values())
            {
                retArray[i] = column+"";
                i++;
            }
        }
        else if(tableColumn instanceof ActionColumn)
        {
            retArray = new String [ActionColumn.values().length];
            i = 0;
            for(ActionColumn column: ActionColumn.values())
            {
                retArray[i] = column+"";
                i++;
            }
        }
        else
        {
            // Every argument that is not one of the four enums checked above lands here, including
            // AlarmColumn constants.
            retArray = new String [AlarmColumn.values().length];
            i = 0;
            for(AlarmColumn column: AlarmColumn.values())
            {
                retArray[i] = column+"";
                i++;
            }
        }

        // The names of __ constants, which are not table columns, are replaced with null.
        for(i = 0; i < retArray.length; i++)
        {
            if(retArray[i].startsWith("__"))
            {
                retArray[i] = null;
            }
        }

        // Example: IngredientColumn._id yields
        // {"_id","stageID","name","type","percent","ingredientTemp",null,null}.
        return retArray;
    }

    /**
     * Enum-valued fields are stored by name() and read back by valueOf in cursorToAction. Renaming
     * a constant in AlertSource, CallAlertMode or DismissMethod makes rows that hold the old name
     * fail to load.
     */
    private static ContentValues actionToValues(AlarmProfile action)
    {
        ContentValues values = new ContentValues();
        values.put(ActionColumn.name.name(), action.getName());
        values.put(ActionColumn.alertType.name(), action.getAlertSource().name());
        values.put(ActionColumn.media.name(), action.getMusicPath());
        values.put(ActionColumn.ringtone.name(), action.getRingtoneUri());
        // Each column is written from the getter shown and read back into the paired setter in
        // cursorToAction. The two lists must stay paired.
        values.put(ActionColumn.vibrate.name(), action.getVibrate() ? 1 : 0);
        values.put(ActionColumn.crescendo.name(), action.getCrescendo() ? 1 : 0);
        values.put(ActionColumn.crescendoDuration.name(), action.getCrescendoDuration());
        values.put(ActionColumn.lightFade.name(), action.getLightFade() ? 1 : 0);
        values.put(ActionColumn.lightFadeDuration.name(), action.getLightFadeDuration());
        // The volume percent goes into the maxVolume column, and cursorToAction reads it back into
        // setVolumePercent.
        values.put(ActionColumn.maxVolume.name(), action.getVolumePercent());
        values.put(ActionColumn.alertWhenSilent.name(), action.getAlertWhenSilent()? 1:0);
        values.put(ActionColumn.inCallAlert.name(), action.getCallAlertMode().name());
        values.put(ActionColumn.autoDismissDelay.name(), action.getAutoDismissDelay());
        values.put(ActionColumn.dismissMethod.name(), action.getDismissMethod().name());
        return values;
    }
    //
    // Database methods
    //
    // Returns true if the database is open and false otherwise.
    public boolean isDatabaseOpen()
    {
        // A field that has never been set counts as closed rather than throwing.
        return database == null ? false : database.isOpen();
    }

    // Releases resources associated with the content provider.
    public void closeDatabase()
    {
        // Needs database to be set. checkDatabaseIntegrity calls this at its end.
        database.close();
    }

    // Deletes the given recipe.
    public boolean deleteRecipe(Recipe recipe)
    {
        // Only the database ID is used. A recipe that was never saved (ID -1) deletes nothing.
        return deleteRecipeById(recipe.getDatabaseId());
    }

    /**
     * Deletes in dependency order: alarms, then the ingredients of every stage whose recipeID
     * matches, then those stages, and finally the recipe row. Ingredients are found through the
     * stage IDs collected first, because the ingredient table has no recipe column.
     */
    public boolean deleteRecipeById(long id)
    {
        // IDs below 1 skip every delete, yet the method still returns true.
        if(id >= 1)
        {
            int deletedRows;
            // Delete any records that depend on this one ...
            //      * all alarms that belong to the recipe.
            String where = AlarmColumn.recipeID.name() + "=" + id;
            deletedRows = database.delete("alarm", where, null);
            AppLog.log(genericMessage, "Deleted "+deletedRows+" alarms that belonged to recipe ID "+id);
            // ... * all stages that belong to the recipe.
            //     * all ingredients that belong to those stages.
            ArrayList<Long> stageIDs = new ArrayList<>();
            where = StageColumn.recipeID+ " = "+id;
            // Selects every stage row carrying this recipeID, top-level or nested, so ingredients
            // of nested stages are also removed when those rows carry the recipe's ID.
            Cursor cursor = database.query("stage", new String[]{StageColumn._id.name()}, where, null, null, null, null);
            // With no stage rows, the ingredient and stage deletes are skipped, but the recipe row
            // is still deleted below.
            if(cursor.getCount() > 0 && cursor.moveToFirst())
            {
                do
                {
                    // Add this stage's ID to the list.
                    stageIDs.add(cursor.getLong(0));
                } while(cursor.moveToNext());
                // Closed before the deletes run, since the IDs are already copied into stageIDs.
                cursor.close();

                deletedRows = 0;
                for(long stageID : stageIDs)
                {
                    where = IngredientColumn.stageID.name()+" = "+stageID;
                    deletedRows += database.delete("ingredient", where, null);
                }
                AppLog.log(genericMessage, "Deleted "+deletedRows+" ingredients that belonged to recipe ID "+id);
                where = StageColumn.recipeID.name()+"="+id;
                deletedRows = 0;
                // The reset to 0 just above is overwritten by this count.
                deletedRows = database.delete("stage", where, null);
                AppLog.log(genericMessage, "Deleted "+deletedRows+" stages that belonged to recipe ID "+id);
            } else {
                cursor.close();
            }
            // Delete the recipe itself.
            where = RecipeColumn._id.name()+"="+id;
            // Row counts are only logged. A count of 0 here does not change the result.
            deletedRows = database.delete("recipe", where, null);
            AppLog.log(genericMessage, "Deleted "+deletedRows+" recipe rows that belong to recipe ID "+id);
        }
        // The result is true on every path, so callers cannot detect a failed delete from it.
        return true;
    }

    // Deletes the stage and its ingredients from the database.
    // Returns true/false and resets the stage's database ID on success.
    private boolean deleteStage(Stage stage)
    {
        // Ingredients, and through them any nested stages, are deleted before the stage row. If
        // any of them fails, the stage row is kept and false is returned. A stage that was never
        // saved (ID -1) returns true once its ingredients are gone.
        boolean success = true;
        if(stage != null)
        {
            if(!deleteIngredients(stage.getIngredients()))
            {
                success = false;
            }
            else
            {
                // -1 marks an object without a row, so no delete is issued for it.
                if(stage.getDatabaseId() != -1)
                {
                    int count = database.delete("stage",
                            StageColumn._id.name() + "=" + stage.getDatabaseId(),
                            null);
                    // Didn't actually delete anything.
                    if (count == 0) {
                        AppLog.log(failureMessage, "DELETE", stage.getName(),
                                stage.getDatabaseId(),
                                "stage");
                        success = false;
                    } else {
                        // Resetting the ID to -1 means a later save of this object inserts a new
                        // row instead of updating the deleted one.
                        stage.setDatabaseId(-1);
                        AppLog.log(successMessage, "DELETE", stage.getName(),
                                stage.getDatabaseId(),
                                "stage");
                    }
                }
            }
        }
        return success;
    }

    /**
     * Stops at the first ingredient that fails, leaving later ones undeleted. A null or empty list
     * returns true.
     */
    private boolean deleteIngredients(ArrayList<Ingredient> ingredients)
    {
        boolean success = true;
        if(ingredients != null && ingredients.size() != 0)
        {
            for (Ingredient ingredient : ingredients) {
                if(!deleteIngredient(ingredient))
                {
                    return false;   // Failed.
                }
            }
        }
        return success;
    }

    // For internal use only. Deletes the ingredient from the database as well as any nested
    // stage that the ingredient has.
    private boolean deleteIngredient(Ingredient ingredient)
    {
        // The nested stage goes first; if its delete fails, the ingredient row is left in place
        // and false is returned. An ingredient without a row (ID -1) succeeds once its nested
        // stage is handled.
        boolean success = false;
        // The ingredient itself has no stage to worry about deleting.
        if(ingredient.getNestedStage() == null || deleteStage(ingredient.getNestedStage())) {
            if (ingredient.getDatabaseId() == -1) {
                success = true;
            } else {
                int count = database.delete("ingredient",
                        IngredientColumn._id.name() + "=" + ingredient.getDatabaseId(),
                        null);
                if (count == 0) {
                    AppLog.log(failureMessage, "DELETE", ingredient.getName(),
                            ingredient.getDatabaseId(),
                            "ingredient");
                } else {
                    ingredient.setDatabaseId(-1);
                    AppLog.log(successMessage, "DELETE", ingredient.getName(),
                            ingredient.getDatabaseId(),
                            "ingredient");
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Same pattern as deleteIngredient: an unsaved alarm returns true, a delete that removes no
     * row returns false, and success resets the ID to -1.
     */
    public boolean deleteAlarm(Alarm alarm)
    {
        int count;
        boolean success = true;
        if(alarm.getDatabaseId() != -1)
        {
            count  = database.delete("alarm",
                                     AlarmColumn._id.name() + "=" + alarm.getDatabaseId(),
                                     null);
            if(count == 0) {
                AppLog.log(failureMessage, "DELETE", alarm.getName(),
                        alarm.getDatabaseId(),
                        "alarm");
                success = false;
            } else {
                alarm.setDatabaseId(-1);
                AppLog.log(successMessage, "DELETE", alarm.getName(),
                        alarm.getDatabaseId(),
                        "alarm");
            }
        }
        return success;
    }

    /**
     * Only the action row is removed. Recipes that still hold this ID in alarmActionID resolve it
     * through getActionById, which falls back to the default profile when the row is missing.
     */
    public boolean deleteAction(long actionID)
    {
        boolean result = false;
        int count  = database.delete("action",
                                     ActionColumn._id.name() + "=" + actionID,
                                     null);
        if(count == 0) {
            AppLog.log(failureMessage,"DELETE", "?",actionID,"action");
        } else {
            AppLog.log(successMessage, "DELETE", "?", actionID, "action");
            result = true;
        }
        return result;
    }
    // Returns a list of unique recipe ids.
    public ArrayList<Long> getAllRecipeIds()
    {
        // Only _id is selected, so the value is read at index 0. Rows come back in the database's
        // natural order.
        Cursor c = database.query("recipe",
                new String[]{RecipeColumn._id.name()},
                null, null, null, null, null, null);
        ArrayList<Long> recipeIds = new ArrayList<>();
        if(c.getCount() > 0 && c.moveToFirst()) {
            AppLog.log(rowCountMessage,"recipe", "all rows", c.getCount());
            do
            {
                recipeIds.add(c.getLong(0));
            } while(c.moveToNext());
        }
        else {
            AppLog.log(emptyQueryMessage,"recipe", "all rows");
        }
        c.close();
        return recipeIds;
    }

    public long countUnlockedRecipes()
    {
        // Counts rows whose isLockedRecipe is 0, that is, the recipes not imported as factory
        // defaults.
        String query = RecipeColumn.isLockedRecipe.name() + " = 0 ";
        return DatabaseUtils.queryNumEntries(database, "recipe", query, null);
    }

    public HashMap<String,Long> getRecipeIdNameMap()
    {
        // The map is keyed by name. If two rows share a name, the later row read overwrites the
        // earlier one's ID.
        Cursor cursor = database.query("recipe",
                new String[]{RecipeColumn._id.name(), RecipeColumn.name.name()},
                null, null, null, null, null, null);
        HashMap<String,Long> recipeIdNameMap = new HashMap<>();
        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
            AppLog.log(rowCountMessage, "recipe", "all rows", cursor.getCount());
            do
            {
                recipeIdNameMap.put(cursor.getString(1), cursor.getLong(0));
            } while(cursor.moveToNext());
        } else {
            AppLog.log(emptyQueryMessage, "recipe", "all rows");
        }
        cursor.close();
        return recipeIdNameMap;
    }

    /**
     * The cursor must come from a recipeProjection query positioned on a row, because each value
     * is read at its enum ordinal. alarmActionID is not read here; getRecipe and
     * getRecipeWithDetails read it themselves before closing the cursor.
     */
    private Recipe cursorToRecipe(Cursor cursor) {
        // Stuff the relevant elements into the recipe.
        // This is easier than it appears to be, assuming the enumeration is in the same order
        // as the cursor columns.
        Recipe recipe = new Recipe(context);

        recipe.setDatabaseId(cursor.getLong(RecipeColumn._id.ordinal()));
        recipe.setTitle(cursor.getString(RecipeColumn.name.ordinal()));
        recipe.setDescription(cursor.getString(RecipeColumn.description.ordinal()));
        recipe.setImagePath(cursor.getString(RecipeColumn.imageLocation.ordinal()));
        recipe.setLoafSize(cursor.getDouble(RecipeColumn.loafSize.ordinal()));
        recipe.setLoafQuantity(cursor.getLong(RecipeColumn.loafQuantity.ordinal()));
        recipe.setAlarmsEnabled(cursor.getLong(RecipeColumn.alarmsEnabled.ordinal()) == 1);
        recipe.setAlarmBaseTimeMillis(cursor.getLong(RecipeColumn.alarmBaseTimeMillis.ordinal()));
        recipe.setFridgeOutTime(cursor.getLong(RecipeColumn.settingFridgeOutTime.ordinal()));
        recipe.setMixPrepareTime(cursor.getLong(RecipeColumn.settingMixPrepareTime.ordinal()));
        recipe.setMixDuration(cursor.getLong(RecipeColumn.settingMixDuration.ordinal()));
        recipe.setOvenPrepareTime(cursor.getLong(RecipeColumn.settingOvenPrepareTime.ordinal()));
        recipe.setSteamPrepareTime(cursor.getLong(RecipeColumn.settingSteamPrepareTime.ordinal()));
        recipe.setBakeTime(cursor.getLong(RecipeColumn.settingBakeTime.ordinal()));
        recipe.setActualBakeTime(cursor.getLong(RecipeColumn.settingActualBakeTime.ordinal()));
        recipe.setBreadDoughStartTime(cursor.getLong(RecipeColumn.settingBreadDoughStartTime.ordinal()));
        recipe.setStrictAlarmGeneration(cursor.getLong(RecipeColumn.settingStrictAlarmGeneration.ordinal()) == 1);
        recipe.setLocked(cursor.getLong(RecipeColumn.isLockedRecipe.ordinal()) == 1);
        recipe.setAvailableStarter(cursor.getDouble(RecipeColumn.availableStarter.ordinal()));
        recipe.setLossFactor(cursor.getDouble(RecipeColumn.lossFactor.ordinal()));
        recipe.setBakeLossFactor(cursor.getDouble(RecipeColumn.bakeLossFactor.ordinal()));
        recipe.setAlarmsOffWhenFinished(cursor.getLong(RecipeColumn.settingAlarmsOffWhenFinished.ordinal()) == 1);
        // The stored ordinal indexes BreadStyle.values() directly, so a value outside that array
        // throws ArrayIndexOutOfBoundsException.
        recipe.setAlarmsType(Recipe.BreadStyle.values()[(int) cursor.getLong(RecipeColumn.settingAlarmsType.ordinal())]);
        recipe.setUnitsPerBake((int) cursor.getLong(RecipeColumn.settingUnitsPerBake.ordinal()));
        recipe.setVariation(cursor.getString(RecipeColumn.variationSelected.ordinal()));
        recipe.setPermission((int)cursor.getLong(RecipeColumn.permission.ordinal()));
        recipe.setReminderEnabled(cursor.getLong(RecipeColumn.upgraded.ordinal()) == 1);
        // Restores the stored timestamp. A later recipeToValues call replaces it with the current
        // time.
        recipe.setTimestamp(cursor.getLong(RecipeColumn.updated.ordinal()));

        return recipe;
    }

    // Returns all enabled reminders sorted by the time they're due.
    public ArrayList<AlarmTrigger> getAllAlarms()
    {
        // -1 switches off the time filter in getEnabledAlarms.
        return getEnabledAlarms(-1);
    }

    // Returns enabled reminders sorted by the time they're due, optionally only those
    // triggering at the given relative time.
    public ArrayList<AlarmTrigger> getEnabledAlarms(long onlyThisTime)
    {
        // Joins alarm rows to their recipe so that only enabled alarms of recipes with alarms
        // enabled are returned, together with the recipe's name. The select list fixes the cursor
        // indexes used below: 0 alarm ID, 1 recipe ID, 2 alarm name, 3 relativeTime, 4 daysOfWeek,
        // 5 recipe name.
        String qr = "select " +
                //  1             2               3                  4                      5
                "alarmTable." + AlarmColumn._id.name() + ", " +
                "alarmTable." + AlarmColumn.recipeID.name() + ", " +
                "alarmTable." + AlarmColumn.name.name() + ", " +
                "alarmTable." + AlarmColumn.relativeTime.name() + ", "+
                "alarmTable." + AlarmColumn.daysOfWeek.name() + ", " +
                //  6
                "recipeTable." + RecipeColumn.name.name() + " " +
                "from recipe recipeTable " +
                "inner join alarm alarmTable " +
                "on recipeTable." + RecipeColumn._id.name() + " = " + "alarmTable." + AlarmColumn.recipeID.name() + " " +
                "where recipeTable." + RecipeColumn.alarmsEnabled + " = 1 " +
                "and alarmTable." + AlarmColumn.enabled + " = 1 " +
                (onlyThisTime < 0 ? "" : "and ( alarmTable."+AlarmColumn.relativeTime+" = "+onlyThisTime + " or alarmTable."+AlarmColumn.daysOfWeek+" > 0 )");

        // onlyThisTime is a long concatenated into the SQL, so no selection arguments are needed.
        Cursor cursor = database.rawQuery(qr, null);
        ArrayList<AlarmTrigger> alarms = new ArrayList<>();
        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
            AppLog.log(rowCountMessage,"recipe,alarm", qr, cursor.getCount());
            // Stuff the relevant elements into the AlarmTriggers
            do
            {
                // The trigger is computed from relativeTime and daysOfWeek together. That is why
                // the SQL lets through every row with daysOfWeek above 0: their trigger cannot be
                // compared until it is computed here.
                long relativeTrigger = Alarm.toRelativeTrigger(cursor.getLong(3), (int)cursor.getLong(4));
                // Example: with onlyThisTime 5000, a row with relativeTime 5000 and daysOfWeek 0
                // passes the SQL, but it is kept only if Alarm.toRelativeTrigger(5000, 0) also
                // returns 5000.
                if(onlyThisTime < 0 || onlyThisTime == relativeTrigger) {
                    alarms.add(new AlarmTrigger(cursor.getLong(0), // Alarm table _id value.
                            cursor.getLong(1), // recipe ID.
                            cursor.getString(5), // recipe Name.
                            cursor.getString(2), // alarm name.
                            relativeTrigger));  // relative time trigger.
                }
            } while(cursor.moveToNext());

            // Sort the array.
            Collections.sort(alarms);
        }
        else {
            AppLog.log(emptyQueryMessage, "recipe", qr);
        }
        cursor.close();
        return alarms;
    }

    /**
     * getWritableDatabase runs the helper's onCreate, onUpgrade or onDowngrade first when the
     * stored version calls for it. Returns this so calls can be chained.
     */
    public ContentProvider openDatabase()
    {
        AppLog.log(openingMessage);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Writes the recipe row first, by insert when the ID is -1 and by update otherwise, and
     * returns false at once if that fails. Then it performs the pending deletions held in the
     * recipe's extras, and finally saves the current stage, alarms, action profile and variation
     * stages. A failure in those later saves only turns the result false; the remaining saves
     * still run.
     */
    public boolean saveRecipe(Recipe recipe)
    {
        if(recipe.getDatabaseId() == -1)
        {
            // insert returns the new row ID or -1, and the ID is stored on the recipe before the
            // check so the dependent saves below see it.
            recipe.setDatabaseId(database.insert("recipe", null, recipeToValues(recipe)));
            if (recipe.getDatabaseId() == -1) {
                AppLog.log(failureMessage, "INSERT", recipe.getTitle(), recipe.getDatabaseId(), "recipe");
                return false;
            } else {
                AppLog.log(successMessage, "INSERT", recipe.getTitle(), recipe.getDatabaseId(), "recipe");
            }
        }
        else
        {
            // An update that matches no row, for example because the row was deleted elsewhere,
            // returns a count of 0 and fails here.
            int count = database.update("recipe", // Table Name.
                                        recipeToValues(recipe), // Values for the fields we want to write.
                                        RecipeColumn._id.name() + "=" + Long.toString(recipe.getDatabaseId()), // Where clause.
                                        null);
            if(count != 1)
            {
                AppLog.log(failureMessage, "UPDATE", recipe.getTitle(), recipe.getDatabaseId(), "recipe");
                return false;
            } else {
                AppLog.log(successMessage, "UPDATE", recipe.getTitle(), recipe.getDatabaseId(), "recipe");
            }
        }

        // Delete anything that may potentially need to be deleted on existing recipes.
        for(Object extra : recipe.getExtras())
        {
            // Extras hold objects removed from the recipe in memory. Only Ingredient, Stage and
            // Alarm entries lead to deletes, and their results are not checked.
            if(extra instanceof Ingredient)
            {
                deleteIngredient((Ingredient)extra);
            }
            else if(extra instanceof Stage)
            {
                deleteStage((Stage)extra);
            }
            else if(extra instanceof Alarm)
            {
                deleteAlarm((Alarm)extra);
            }
        }
        // Cleared whether or not those deletes succeeded, so a failed delete is not retried on the
        // next save.
        recipe.getExtras().clear();

        // Save objects that depend on this recipe.
        boolean success = saveStage(recipe.getCurrentStage());
        // Alarms are saved before the profile. The profile ID in the recipe row was already fixed
        // by recipeToValues, so a newly inserted profile's ID reaches the recipe row only on a
        // later save.
        if(!saveAlarms(recipe.getAlarms())) { success = false; };
        if(!saveAction(recipe.getProfile())) { success = false; };
        // Variation stages are the stages of the recipe's other variations; each is saved even
        // after an earlier failure.
        for(Stage stage : recipe.getVariationStages()) {
            if(!saveStage(stage)) { success = false; };
        }
        return success;
    }

    // Records one field in a recipe and updates its timestamp at the same time.
    public boolean updateRecipeField(Recipe recipe, String field, String value)
    {
        // An unsaved recipe is saved as a whole instead.
        long id = recipe.getDatabaseId();
        // An unsaved recipe cannot be updated one field at a time, so it is saved as a whole.
        if(id == -1)
        {
            return saveRecipe(recipe);
        }
        else
        {
            // Fields containing '>' are not recipe table columns. Ignore updates to those.
            if(field.contains(">"))
            {
                // Field strings containing '>' are refused without touching the database.
                return false;
            }
            else
            {
                boolean success = false;
                // field must be the decimal ordinal of a RecipeColumn constant. For example "4"
                // selects loafQuantity (_id 0, name 1, description 2, loafSize 3). A non-numeric
                // string throws NumberFormatException, and an ordinal past the last constant
                // throws ArrayIndexOutOfBoundsException.
                RecipeColumn column = RecipeColumn.values()[Integer.parseInt(field)];
                // Build the where clause.
                String where = RecipeColumn._id.name() + "=" + id;
                // Perform a query to get the original value.
                Cursor c = database.query(true, "recipe",
                        new String[]{
                                RecipeColumn.name.name(),
                                column.name()},
                        where,
                        null, null, null, null, null);

                // No row for this ID means nothing is written, and false is returned.
                if(c.getCount() == 0 || !c.moveToFirst()) {
                    AppLog.log(failureMessage, "GET "+where, recipe.getDatabaseId(), "recipe");
                    c.close();
                } else {
                    // Get the existing value as a string.
                    int type = c.getType(1);
                    // Stays "???" for a column type not handled below; it is used only in the log
                    // message.
                    String currentValue = "???";
                    String recipeName = c.getString(0);
                    ContentValues updateValues = new ContentValues();
                    // The timestamp is written with every field update, so a BLOB column, which
                    // matches none of the cases below, still updates only the timestamp.
                    updateValues.put(RecipeColumn.updated.name(), System.currentTimeMillis());
                    // The new value is converted to match the type currently stored in that column
                    // of this row, not the declared column type.
                    switch (type) {
                        case Cursor.FIELD_TYPE_NULL:
                        // A NULL column takes the value as text, since its type cannot be learned
                        // from the row.
                        case Cursor.FIELD_TYPE_STRING: {
                            updateValues.put(column.name(), value);
                            currentValue = c.getString(1);
                            break;
                        }
                        case Cursor.FIELD_TYPE_FLOAT: {
                            // Example: if loafSize currently holds 750.0 and value is "800",
                            // Double.valueOf gives 800.0. A value that cannot be parsed throws
                            // NumberFormatException.
                            updateValues.put(column.name(), Double.valueOf(value));
                            currentValue = Double.toString(c.getDouble(1));
                            break;
                        }
                        case Cursor.FIELD_TYPE_INTEGER: {
                            // Example: if loafQuantity holds 1 and value is "2", the column
                            // becomes 2. A decimal value such as "2.5" throws
                            // NumberFormatException.
                            updateValues.put(column.name(), Long.valueOf(value));
                            currentValue = Long.toString(c.getLong(1));
                            break;
                        }
                        default:
                            break;
                    }

                    int count = database.update("recipe",
                            updateValues,
                            where,
                            null);

                    // One updated row is the only success, since the where clause names a single
                    // primary key.
                    if (count != 1) {
                        AppLog.log(fieldUpdateMessage, "failed", "UPDATE", recipeName, recipe.getDatabaseId(), column.name(), currentValue, value, "recipe");
                    } else {
                        AppLog.log(fieldUpdateMessage, "successful", "UPDATE", recipeName, recipe.getDatabaseId(), column.name(), currentValue, value, "recipe");
                        success = true;
                    }
                    c.close();
                }
                return success;
            }
        }
    }

    // Saves all the ingredients of the stage, including the stage itself.
    public boolean saveStage(Stage stage)
    {
        // A missing stage counts as saved, which lets saveRecipe pass a recipe without a current
        // stage.
        if(stage == null)
        {
            return true;
        }
        else
        {
            // The stage row is written first, so it has an ID before its ingredients are written.
            if(stage.getDatabaseId() == -1)
            {
                stage.setDatabaseId(database.insert("stage", null, stageToValues(stage)));
                if (stage.getDatabaseId() == -1) {
                    AppLog.log(failureMessage, "INSERT", stage.getName(), stage.getDatabaseId(), "stage");
                    return false;
                } else {
                    AppLog.log(successMessage, "INSERT", stage.getName(), stage.getDatabaseId(), "stage");
                }
            }
            else
            {
                int count = database.update("stage", // Table Name.
                        stageToValues(stage), // Values for the fields we want to write.
                        StageColumn._id.name() + "=" + Long.toString(stage.getDatabaseId()), // Where clause.
                        null);
                if(count != 1)
                {
                    AppLog.log(failureMessage, "UPDATE", stage.getName(), stage.getDatabaseId(), "stage");
                    return false;
                } else {
                    AppLog.log(successMessage, "UPDATE", stage.getName(), stage.getDatabaseId(), "stage");
                }
            }
            // Ingredients are saved only after the stage row succeeds; the stage's result is the
            // ingredients' result.
            return saveIngredients(stage.getIngredients());
        }
    }

    /**
     * Stops at the first ingredient that fails, leaving later ones unsaved. An empty list returns
     * true.
     */
    public boolean saveIngredients(ArrayList<Ingredient> ingredients) {
        if (ingredients.size() == 0)
        {
            return true;
        }
        else
        {
            for (Ingredient ingredient : ingredients) {
                if (!saveIngredient(ingredient)) {
                    return false;
                }
            }
        }
        return true;
    }


    // Saves the ingredient and its nested stage, if any.
    public boolean saveIngredient(Ingredient ingredient) {
        // The ingredient row is written before its nested stage. stageToValues reads the parent
        // ingredient's ID for parentIngredientID, so this order gives the nested stage the
        // ingredient's real ID rather than -1.
        boolean success = false;
        if (ingredient.getDatabaseId() == -1) {
            ingredient.setDatabaseId(database.insert("ingredient", null, ingredientToValues(ingredient)));
            if (ingredient.getDatabaseId() == -1) {
                AppLog.log(failureMessage, "INSERT", ingredient.getName(), ingredient.getDatabaseId(), "ingredient");
                return false;
            } else {
                AppLog.log(successMessage, "INSERT", ingredient.getName(), ingredient.getDatabaseId(), "ingredient");
            }
        } else {
            int count = database.update("ingredient", // Table Name.
                    ingredientToValues(ingredient), // Values for the fields we want to write.
                    IngredientColumn._id.name() + "=" + Long.toString(ingredient.getDatabaseId()), // Where clause.
                    null);
            if (count != 1) {
                AppLog.log(failureMessage, "UPDATE", ingredient.getName(), ingredient.getDatabaseId(), "ingredient");
                return false;
            } else {
                AppLog.log(successMessage, "UPDATE", ingredient.getName(), ingredient.getDatabaseId(), "ingredient");
            }
        }
        // Without a nested stage the row write alone decides success; with one, the nested stage's
        // save decides it.
        if(ingredient.getNestedStage() == null || saveStage(ingredient.getNestedStage())) { success = true; };
        return success;
    }

    // Updates existing alarms and inserts new ones.
    public boolean saveAlarms(ArrayList<Alarm> alarms) {
        // Updates alarms that have an ID and inserts those with -1. A null list returns true.
        boolean success = true;
        if (alarms != null) {
            for (Alarm alarm : alarms) {
                if (alarm.getDatabaseId() != -1) {
                    int count = database.update("alarm", // Table Name.
                            alarmToValues(alarm), // Values for the fields we want to write.
                            AlarmColumn._id.name() + "=" + Long.toString(alarm.getDatabaseId()), // Where clause.
                            null);
                    if (count != 1) {
                        AppLog.log(failureMessage, "UPDATE", alarm.getName(), alarm.getDatabaseId(), "alarm");
                        success = false;
                        // The first failure ends the loop, so later alarms in the list are neither
                        // updated nor inserted.
                        break;
                    } else {
                        AppLog.log(successMessage, "UPDATE", alarm.getName(), alarm.getDatabaseId(), "alarm");
                    }
                } else // Insert new alarms that need to be stored.
                {
                    alarm.setDatabaseId(database.insert("alarm", null, alarmToValues(alarm)));
                    if (alarm.getDatabaseId() == -1) {
                        AppLog.log(failureMessage, "INSERT", alarm.getName(), alarm.getDatabaseId(), "alarm");
                        success = false;
                        break;
                    } else {
                        AppLog.log(successMessage, "INSERT", alarm.getName(), alarm.getDatabaseId(), "alarm");
                    }
                }
            }
        }
        return success;
    }

    /**
     * Saves one alarm with the same insert-or-update rule as saveAlarms.
     */
    public boolean saveAlarm(Alarm alarm)
    {
        if(alarm.getDatabaseId() == -1)
        {
            alarm.setDatabaseId(database.insert("alarm", null, alarmToValues(alarm)));
            if (alarm.getDatabaseId() == -1) {
                AppLog.log(failureMessage, "INSERT", alarm.getName(), alarm.getDatabaseId(), "alarm");
                return false;
            } else {
                AppLog.log(successMessage, "INSERT", alarm.getName(), alarm.getDatabaseId(), "alarm");
            }
        }
        else
        {
            int count = database.update("alarm",                                                                                // Table Name.
                    alarmToValues(alarm),                                                                                 // Values for the fields we want to write.
                    AlarmColumn._id.name() + "=" + Long.toString(alarm.getDatabaseId()),                               // Where clause.
                    null);
            if (count != 1)
            {
                AppLog.log(failureMessage, "UPDATE", alarm.getName(), alarm.getDatabaseId(), "alarm");
                return false;
            }
            else
            {
                AppLog.log(successMessage, "UPDATE", alarm.getName(), alarm.getDatabaseId(), "alarm");
            }
        }
        return true;
    }

    private static ContentValues alarmToValues(final Alarm alarm)
    {
        ContentValues values = new ContentValues();
        // The alarm's group ID is stored as its recipeID. loadAlarms and deleteRecipeById select
        // alarms by this column.
        values.put(AlarmColumn.recipeID.name(), alarm.getGroupId());
        values.put(AlarmColumn.relativeTime.name(), alarm.getRelativeTime());
        values.put(AlarmColumn.name.name(), alarm.getName());
        values.put(AlarmColumn.enabled.name(), alarm.isActive() ? 1 : 0);
        values.put(AlarmColumn.daysOfWeek.name(), alarm.getDaysOfWeek());
        return values;
    }

    // Returns a cursor to all values.
    public Cursor queryActions()
    {
        // The caller owns the returned cursor and must close it.
        return database.query(true, "action",
                actionProjection, null, null, null, null, null, null);
    }

    // Returns the action with the given name, or null if there is none.
    public AlarmProfile getActionByName(String actionName)
    {
        // Save a copy of the action found.
        AlarmProfile action = null;

        // Both sides are trimmed and lower-cased, so " Loud Bell " matches a row named "loud
        // bell". The name is passed as a selection argument, not concatenated.
        String where = "lower(trim("+ActionColumn.name.name()+"))=" + "lower(trim(?))";
        Cursor c = database.query(true, "action",
                actionProjection,
                where,
                new String [] {actionName},
                null, null, null, null);

        // Returns null when no row matches. When several match, distinct keeps them apart and only
        // the first is read.
        if(c.getCount() == 0 || !c.moveToFirst())
        {
            AppLog.log(failureMessage,"GET", "?",actionName,"action");
            c.close();
        }
        else
        {
            action = cursorToAction(c);
            c.close();
            AppLog.log(successMessage, "GET", action.getName(), action.getId(), "action");

        }
        return action;
    }

    /**
     * Falls back when the row is missing: a missing DEFAULT_ID yields an unsaved
     * AlarmProfile.createDefault(), and any other missing ID is retried as DEFAULT_ID. At most two
     * lookups happen. For example, ID 9 missing and DEFAULT_ID missing gives a fresh default
     * profile.
     */
    public AlarmProfile getActionById(long id)
    {
        Cursor c = database.query(true, "action",
                actionProjection,
                ActionColumn._id.name()+"="+id,
                null, null, null, null, null);
        AlarmProfile action;
        if(c.getCount() == 0 || !c.moveToFirst())
        {
            AppLog.log(failureMessage,"GET", "?",id,"action");
            c.close();
            if(id == AlarmProfile.DEFAULT_ID) {
                action = AlarmProfile.createDefault();
            } else {
                action = getActionById(AlarmProfile.DEFAULT_ID);
            }
        } else {
            action = cursorToAction(c);
            c.close();
            AppLog.log(successMessage, "GET", action.getName(), action.getId(), "action");
        }
        return action;
    }

    /**
     * A null profile counts as saved, which covers recipes without a profile. Otherwise it inserts
     * when the ID is -1 and updates when it is not.
     */
    public boolean saveAction(AlarmProfile action)
    {
        boolean result = true;
        if(action != null)
        {
            if(action.getId() == -1)
            {
                // The new row ID, or -1 on failure, is stored on the profile.
                action.setId(database.insert("action", null, actionToValues(action)));
                if (action.getId() == -1) {
                    AppLog.log(failureMessage, "INSERT", action.getName(), action.getId(), "action");
                    result = false;
                } else {
                    AppLog.log(successMessage, "INSERT", action.getName(), action.getId(), "action");
                }
            }
            else
            {
                int count = database.update("action",   // Table Name.
                                            actionToValues(action),              // Values for the fields we want to write.
                                            ActionColumn._id.name() + "=" + Long.toString(action.getId()), // Where clause.
                                            null);
                if (count != 1)
                {
                    AppLog.log(failureMessage, "UPDATE", action.getName(), action.getId(), "action");
                    result = false;
                }
                else
                {
                    AppLog.log(successMessage, "UPDATE", action.getName(), action.getId(), "action");
                }
            }
        }
        return result;
    }

    /**
     * The result has no _id, so it is used both for insert and for update by ID.
     */
    private static ContentValues stageToValues(final Stage stage) {
        ContentValues values = new ContentValues();
        values.put(StageColumn.recipeID.name(), stage.getRecipeId());
        // Top-level stages get -1, the marker every top-level stage query selects on.
        values.put(StageColumn.parentIngredientID.name(), (stage.getParentIngredient() == null ? -1 : stage.getParentIngredient().getDatabaseId()));
        values.put(StageColumn.type.name(), stage.getType().getValue());
        values.put(StageColumn.fermentationTime.name(), stage.getFermentationTimeValue());
        values.put(StageColumn.fermentationTemp.name(), stage.getFermentationTemp());
        values.put(StageColumn.bakingTemp.name(), stage.getBakingTemp());
        values.put(StageColumn.frictionFactor.name(), stage.getFrictionFactor());
        values.put(StageColumn.waterTemp.name(), stage.getWaterTemp());
        values.put(StageColumn.roomTemp.name(), stage.getRoomTemp());
        values.put(StageColumn.finalTemp.name(), stage.getFinalTemp());
        values.put(StageColumn.name.name(),stage.getName());
        values.put(StageColumn.notes.name(),stage.getNotes());
        values.put(StageColumn.methodLink.name(), stage.getMethodLink());
        values.put(StageColumn.retardationTime.name(),stage.getRetardationTime());
        values.put(StageColumn.minBulkFermentationTime.name(),stage.getMinBulkFermentationTime());
        values.put(StageColumn.minFinalProofTime.name(), stage.getMinFinalProofTime());
        values.put(StageColumn.intermediateProofTime.name(),stage.getIntermediateProofTime());
        values.put(StageColumn.recipeVariation.name(), stage.getRecipeVariation());
        return values;
    }

    /**
     * The cursor must come from a stageProjection query. parentIngredient is null for top-level
     * stages and the owning ingredient for nested ones.
     */
    private Stage cursorToStage(Cursor cursor, Recipe recipe, Ingredient parentIngredient) {
        // Stuff the relevant elements into the stage.
        // This is easier than it appears to be, assuming the enumeration is in the same order
        // as the cursor columns.
        return new Stage(    cursor.getLong(StageColumn._id.ordinal()),
                recipe,
                Stage.StageType.fromValue(cursor.getInt(StageColumn.type.ordinal())),
                cursor.getString(StageColumn.name.ordinal()),
                cursor.getLong(StageColumn.fermentationTime.ordinal()),
                cursor.getDouble(StageColumn.fermentationTemp.ordinal()),
                cursor.getDouble(StageColumn.bakingTemp.ordinal()),
                cursor.getDouble(StageColumn.frictionFactor.ordinal()),
                cursor.getDouble(StageColumn.waterTemp.ordinal()),
                cursor.getDouble(StageColumn.roomTemp.ordinal()),
                cursor.getDouble(StageColumn.finalTemp.ordinal()),
                cursor.getString(StageColumn.notes.ordinal()),
                cursor.getString(StageColumn.methodLink.ordinal()),
                cursor.getLong(StageColumn.retardationTime.ordinal()),
                cursor.getLong(StageColumn.minBulkFermentationTime.ordinal()),
                cursor.getLong(StageColumn.minFinalProofTime.ordinal()),
                cursor.getLong(StageColumn.intermediateProofTime.ordinal()),
                cursor.getString(StageColumn.recipeVariation.ordinal()),
                parentIngredient);
    }


    // WRAPPER METHODS
    // Loads the recipe row and its alarms for a recipe with the given name (case insensitive).
    public Recipe loadRecipeByName(String title)
    {
        // Save a copy of the recipe found.
        Recipe foundRecipe = null;

        // Case-insensitive match on the trimmed title. Only the recipe row and its alarms are
        // loaded, not stages or the action profile.
        String where = "lower("+RecipeColumn.name.name() + ") = " + "lower(?)";
        Cursor c = database.query(true, "recipe",
                recipeProjection,
                where,
                new String [] {title.trim()},
                null, null, null, null);

        // Returns null when no recipe has the name; with several, only the first row is used.
        if(c.getCount() == 0 || !c.moveToFirst())
        {
            c.close();
        }
        else
        {
            foundRecipe = cursorToRecipe(c);
            c.close();

            // Find all alarms for this recipe.
            Cursor alarmCursor = database.query(false, "alarm",
                    alarmProjection,
                    AlarmColumn.recipeID.name()+"="+foundRecipe.getDatabaseId(),
                    null, null, null, null, null);

            if(alarmCursor.getCount() == 0 || !alarmCursor.moveToFirst())
            {
                alarmCursor.close();
            }
            else
            {
                // Alarms are appended to the recipe's own list and then sorted.
                ArrayList<Alarm> alarms = foundRecipe.getAlarms();
                do
                {
                    alarms.add(cursorToAlarm(alarmCursor, foundRecipe));
                } while(alarmCursor.moveToNext());
                alarmCursor.close();
                foundRecipe.sortAlarms();
            }
        }
        return foundRecipe;
    }

    // Loads a recipe with its selected stage, alarms and action profile. Returns a sample
    // recipe if the ID is not found.
    public Recipe getRecipe(long recipeDatabaseId)
    {
        // Loads the recipe row, then the current stage and variation names, then alarms, then the
        // profile. A missing ID returns Recipe.createDefault(context) instead of null, so callers
        // cannot tell a missing recipe from a stored one by a null check.
        Recipe recipe = null;
        Cursor cursor = database.query(true, "recipe", recipeProjection,
                RecipeColumn._id.name() + "=" + recipeDatabaseId,
                null, null, null, null, null);
        if(cursor.getCount() == 0 || !cursor.moveToFirst())
        {
            AppLog.log(failureMessage,"GET", "?",recipeDatabaseId,"recipe");
            cursor.close();
            // Load a sample recipe to have something to display.
            recipe = Recipe.createDefault(context);
        }
        else
        {
            recipe = cursorToRecipe(cursor);
            // alarmActionID is read before the cursor closes, because cursorToRecipe does not read
            // it.
            long actionID = cursor.getLong(RecipeColumn.alarmActionID.ordinal());
            cursor.close();

            AppLog.log(successMessage, "GET", recipe.getTitle(), recipe.getDatabaseId(), "recipe");
            // includeAll true also stores all variation names on the recipe.
            loadStages(recipe, true);
            loadAlarms(recipe);

            // Finally, set the reminder settings AFTER loading the recipe settings so we don't
            // clobber them.
            recipe.setProfile(getActionById(actionID));
            // Cleared last, after every setter above has run on the loaded recipe.
            recipe.setDirty(false);
        }
        return recipe;
    }

    /**
     * Same as getRecipe, plus the stages of the other variations, loaded fully with their
     * ingredients.
     */
    public Recipe getRecipeWithDetails(long recipeDatabaseId)
    {
        Recipe recipe = null;
        Cursor cursor = database.query(true, "recipe", recipeProjection,
                RecipeColumn._id.name() + "=" + recipeDatabaseId,
                null, null, null, null, null);
        if(cursor.getCount() == 0 || !cursor.moveToFirst())
        {
            AppLog.log(failureMessage,"GET", "?",recipeDatabaseId,"recipe");
            cursor.close();
            // Load a sample recipe to have something to display.
            recipe = Recipe.createDefault(context);
        }
        else
        {
            recipe = cursorToRecipe(cursor);
            long actionID = cursor.getLong(RecipeColumn.alarmActionID.ordinal());
            cursor.close();

            AppLog.log(successMessage, "GET", recipe.getTitle(), recipe.getDatabaseId(), "recipe");
            loadStages(recipe, true);
            loadAlarms(recipe);

            // Finally, set the reminder settings AFTER loading the recipe settings so we don't
            // clobber them.
            recipe.setProfile(getActionById(actionID));
            // getStages(recipe, false) skips the current variation, which loadStages has already
            // loaded; it returns null when the recipe has no top-level stages.
            recipe.setVariationStages(getStages(recipe, false));
            recipe.setDirty(false);
        }
        return recipe;
    }

    // Loads the recipe whose name matches the given name exactly, or returns null if there is none.
    public Recipe findRecipeByName(String name)
    {
        // Matches the name exactly and case-sensitively, unlike loadRecipeByName, and then loads
        // the full recipe through getRecipe.
        Recipe result = null;
        Cursor cursor;
        // 0 stands for "not found". SQLite autoincrement IDs start at 1, so no real row has ID 0.
        long id = 0;

        // Query for the first recipe with the given name.
        cursor = database.query(true, "recipe",
                new String [] {RecipeColumn._id.name()},
                RecipeColumn.name.name()+"=?",
                new String []{name},
                null, null, null, null);

        // If something was found, get its ID.
        if(cursor.getCount() != 0 && cursor.moveToFirst())
        {
            id = cursor.getLong(RecipeColumn._id.ordinal());
        }
        cursor.close();

        if(id != 0) {
            result = getRecipe(id);
        }

        return result;
    }

    /**
     * When overrideAllowed is set, an alarm whose name holds a braced action name uses that action
     * if a row with that name exists. In every other case the recipe's own profile is used, and
     * AlarmProfile.createDefault() when even that row is missing.
     */
    public AlarmProfile getActionForAlarm(AlarmTrigger alarmTrigger, boolean overrideAllowed) {
        AlarmProfile profile;

        if(overrideAllowed)
        {
            // The trigger's ID is looked up as a row _id in the alarm table.
            String where = AlarmColumn._id.name() + "=" + alarmTrigger.getId();
            Cursor cursor = database.query(false, "alarm",
                    new String[]{AlarmColumn.name.name()},
                    where,
                    null, null, null, null, null);
            if (cursor.getCount() == 0 || !cursor.moveToFirst())
            {
                AppLog.log(genericMessage,"Override action failed to locate alarm ID: "+alarmTrigger.getId());
                cursor.close();
            }
            else
            {
                String alarmName = cursor.getString(0);
                cursor.close();

                // Alarm.extractBraced pulls the text inside braces out of the alarm name; an empty
                // result means no override was named.
                String actionName = Alarm.extractBraced(alarmName);
                if(!actionName.isEmpty())
                {
                   profile = getActionByName(actionName);
                   if(profile != null)
                   {
                       return profile; // One we can use!
                   }
                   else
                   {
                      AppLog.log(genericMessage,"Override action failed to find specified action: "+actionName);
                   }
                }
                else
                {
                    AppLog.log(genericMessage,"Override action failed to action in alarm name: "+alarmName);
                }
            }
            // Reached by every override attempt that did not return, and it falls through to the
            // recipe's profile.
            AppLog.log(genericMessage,"Defaulting to recipe's action profile.");
        }

        // Comes here if alarms override is disabled or no usable action was named in the alarm.
        // Find the default action from the source recipe.
        String qr = "select "+ TextUtils.join(",", ContentProvider.actionProjection)+
                " from action"+
                " where "+AlarmColumn._id.name()+" = "+
                    "( "+
                        "select "+RecipeColumn.alarmActionID+" from recipe"+
                        " where "+RecipeColumn._id+"="+alarmTrigger.getRecipeId()+")";
        // Execute the query.
        Cursor profileCursor = database.rawQuery(qr, null);

        // The subquery selects the recipe's alarmActionID, and the outer query selects the action
        // row with that _id. If the recipe or the action is missing, the cursor is empty and an
        // unsaved default profile is used.
        if(profileCursor.getCount() == 0 || !profileCursor.moveToFirst())
        {
            AppLog.log(failureMessage, qr, "?", alarmTrigger.getRecipeId(), "recipe");
            profileCursor.close();
            // Load the default profile to have something to display.
            profile = AlarmProfile.createDefault();
        }
        else
        {
            profile = cursorToAction(profileCursor);
            profileCursor.close();
            AppLog.log(successMessage, "GET", profile.getName()+" for recipe", alarmTrigger.getRecipeId(),"action,recipe");
        }

        return profile;
    }

    /**
     * The cursor must carry every ActionColumn in enum order, as actionProjection and the raw
     * select in getActionForAlarm do.
     */
    private AlarmProfile cursorToAction(Cursor c) {
        AlarmProfile profile = new AlarmProfile();

        profile.setId(c.getLong(ActionColumn._id.ordinal()));
        profile.setName(c.getString(ActionColumn.name.ordinal()));
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so one
        // bad row makes the whole load fail.
        profile.setAlertSource(AlarmProfile.AlertSource.valueOf(c.getString(ActionColumn.alertType.ordinal())));
        profile.setMusicPath(c.getString(ActionColumn.media.ordinal()));
        profile.setRingtoneUri(c.getString(ActionColumn.ringtone.ordinal()));
        profile.setVibrate(c.getInt(ActionColumn.vibrate.ordinal()) == 1);
        profile.setCrescendo(c.getInt(ActionColumn.crescendo.ordinal()) == 1);
        profile.setCrescendoDuration(c.getInt(ActionColumn.crescendoDuration.ordinal()));
        profile.setLightFade(c.getInt(ActionColumn.lightFade.ordinal()) == 1);
        profile.setLightFadeDuration(c.getInt(ActionColumn.lightFadeDuration.ordinal()));
        profile.setVolumePercent(c.getInt(ActionColumn.maxVolume.ordinal()));
        profile.setAlertWhenSilent(c.getInt(ActionColumn.alertWhenSilent.ordinal()) == 1);
        profile.setCallAlertMode(AlarmProfile.CallAlertMode.valueOf(c.getString(ActionColumn.inCallAlert.ordinal())));
        profile.setAutoDismissDelay(c.getInt(ActionColumn.autoDismissDelay.ordinal()));
        profile.setDismissMethod(AlarmProfile.DismissMethod.valueOf(c.getString(ActionColumn.dismissMethod.ordinal())));
        return profile;
    }

    // Loads the top-level stages belonging to the recipe, with their ingredients.
    // Unless includeAll is set, stages of the recipe's selected variation are skipped.
    // Returns null if there are no stages.
    public ArrayList<Stage> getStages(Recipe recipe, boolean includeAll)
    {
        // Loads every top-level stage of the recipe with its ingredients and nested stages. With
        // includeAll false, stages whose variation equals the current stage's variation are left
        // out, and the recipe must then have a current stage. Returns null when no rows exist, but
        // an empty list when every row was skipped.
        ArrayList<Stage> stages = null;

        String where = StageColumn.recipeID.name() + " = " + recipe.getDatabaseId() + " AND " + StageColumn.parentIngredientID.name() + " = -1 ";
        Cursor cursor = database.query(false, "stage",
                stageProjection, where,
                null, null, null, null, null);

        // If something was found, load it into our iterator.
        if(cursor.getCount() == 0 || !cursor.moveToFirst())
        {
            AppLog.log(emptyQueryMessage, "stage", where);
            cursor.close();
        }
        else
        {
            // There are stages to load.
            stages = new ArrayList<>();
            AppLog.log(rowCountMessage,"stage", where, cursor.getCount());
            do
            {
                Stage stage = cursorToStage(cursor, recipe, null);
                // Variations are compared as strings, so "Normal" and "normal" count as different.
                if(!includeAll && stage.getRecipeVariation().equals(recipe.getCurrentStage().getRecipeVariation()))
                {
                    // In a do-while, continue jumps to the moveToNext() condition, so the cursor
                    // still advances.
                    continue;   // Skip this one, it's the selected variation.
                }
                stages.add(stage);
            } while(cursor.moveToNext());
            cursor.close();

            // Assign ingredients to all the stages.
            for(Stage stage : stages)
            {
                AppLog.log(successMessage, "GET", stage.getName(), stage.getDatabaseId(), "stage");
                // Ingredients are loaded after the cursor is closed, one query per stage.
                loadIngredients(stage);
                // Cleared after loading so that the ingredient additions do not leave the stage
                // marked as changed.
                stage.setChanged(false);
            }
        }

        return stages;
    }

    /**
     * Reads every top-level stage row but builds a Stage object only for the one whose variation
     * equals recipe.getVariation(). If several rows match, the last one read becomes the current
     * stage. When none matches, the recipe's current stage is left as it was.
     */
    private void loadStages(Recipe recipe, boolean includeAll)
    {
        Stage currentStage = null;
        String where = StageColumn.recipeID.name() + " = " + recipe.getDatabaseId() + " AND " + StageColumn.parentIngredientID.name() + " = -1 ";
        Cursor cursor = database.query(false, "stage",
                stageProjection, where,
                null, null, null, null, null);

        // If something was found, load it into our iterator.
        if(cursor.getCount() == 0 || !cursor.moveToFirst())
        {
            AppLog.log(emptyQueryMessage, "stage", where);
            cursor.close();
        }
        else
        {
            // There are stages to load, one for each variation.
            ArrayList<String>variationNames = new ArrayList<>();
            AppLog.log(rowCountMessage,"stage", where, cursor.getCount());
            do
            {
                String variation = cursor.getString(StageColumn.recipeVariation.ordinal());
                variationNames.add(variation);
                if(recipe.getVariation().equals(variation))
                {
                    currentStage = cursorToStage(cursor, recipe, null);
                }
            } while(cursor.moveToNext());
            cursor.close();

            // Save the variation names.
            if(includeAll)
            {
                // The variation names, including duplicates and in row order, are stored only when
                // includeAll is set.
                recipe.setVariationNames(variationNames);
            }

            // The current stage will be null if no stage matches the selected variation.
            if(currentStage != null)
            {
                AppLog.log(successMessage, "GET", currentStage.getName(), currentStage.getDatabaseId(), "stage");
                // loadIngredients returns the stage it filled, so the current stage is set with
                // its ingredients already in place.
                recipe.setCurrentStage(loadIngredients(currentStage));

                recipe.getCurrentStage().setChanged(false);
            }
        }
    }

    // Synonym for reading all stages and loading only the current ones.
    public void refreshStages(Recipe recipe)
    {
        // Reloads the current stage without rewriting the recipe's variation names.
        loadStages(recipe,false);
    }

    /**
     * Alarms are added with addAlarmQuietly and sorted once at the end.
     */
    public void loadAlarms(Recipe recipe)
    {
        // Get only the alarms that belong to our recipe.
        String where = AlarmColumn.recipeID.name()+"="+recipe.getDatabaseId();
        Cursor alarmCursor = database.query(false, "alarm",
                alarmProjection, where,
                null, null,
                null, null, null);
        if(alarmCursor.getCount() == 0 || !alarmCursor.moveToFirst())
        {
            AppLog.log(emptyQueryMessage, "alarm", where);
            alarmCursor.close();
        }
        else
        {
            AppLog.log(rowCountMessage,"alarm", where, alarmCursor.getCount());
            do
            {
                Alarm alarm = cursorToAlarm(alarmCursor, recipe);
                recipe.addAlarmQuietly(alarm);
                AppLog.log(successMessage, "GET", alarm.getName(), alarm.getDatabaseId(), "alarm");
            } while(alarmCursor.moveToNext());

            alarmCursor.close();
            recipe.sortAlarms();
        }
    }

    // Loads the stage's ingredients and their nested stages.
    public Stage loadIngredients(Stage stage)
    {
        // Appends this stage's ingredients, then for every container-type ingredient loads the
        // stage whose parentIngredientID is that ingredient's ID and fills it by calling this
        // method again. The recursion depth follows the nesting depth stored in the database.
        String where = IngredientColumn.stageID.name()+" = "+stage.getDatabaseId();
        Cursor ingredientCursor = database.query(false, "ingredient",
                ingredientProjection,
                where,
                null, null, null,
                null, null);

        // If something was found, load it into our iterator.
        if(ingredientCursor.getCount() == 0 || !ingredientCursor.moveToFirst())
        {
            AppLog.log(emptyQueryMessage, "ingredient", where);
            ingredientCursor.close();
        }
        else
        {
            AppLog.log(rowCountMessage, "ingredient", where, ingredientCursor.getCount());

            do
            {
                Ingredient ingredient = cursorToIngredient(ingredientCursor, stage);
                // Ingredients are added to whatever the stage already holds; nothing is cleared
                // first.
                stage.addIngredient(ingredient);
                AppLog.log(successMessage, "GET", ingredient.getName(), ingredient.getDatabaseId(), "ingredient");
            } while(ingredientCursor.moveToNext());
            ingredientCursor.close();

            // The ingredient cursor is closed before this loop, so the nested queries below never
            // overlap it.
            for(Ingredient ingredient : stage.getIngredients())
            {
                // Make sure we load nested recipes if any exist.
                if(ingredient.getType() == Ingredient.IngredientType.SoakerStage
                        || ingredient.getType() == Ingredient.IngredientType.ProductionStage
                        || ingredient.getType() == Ingredient.IngredientType.Sourdough
                        || ingredient.getType() == Ingredient.IngredientType.Sponge)
                {
                    // Find the nested recipe. It should only exist once.
                    where = StageColumn.parentIngredientID.name()+" = "+ingredient.getDatabaseId();
                    Cursor stageCursor = database.query(false,
                            "stage",
                            stageProjection, where,
                            null, null, null, null, null);
                    // If something was found, load it into our iterator.
                    if(stageCursor.getCount() == 0 || !stageCursor.moveToFirst())
                    {
                        AppLog.log(emptyQueryMessage, "stage", where);
                        stageCursor.close();
                    } else {
                        AppLog.log(rowCountMessage, "stage", where, stageCursor.getCount());
                        // When several stages name the same parent ingredient, only the first row
                        // is used.
                        Stage nestedStage = cursorToStage(stageCursor, stage.getRecipe(), ingredient);
                        stageCursor.close();
                        AppLog.log(successMessage, "GET", nestedStage.getName(), nestedStage.getDatabaseId(), "stage");
                        // loadIngredients() will set the stage's ingredients and returns the nested stage with those
                        // ingredients loaded.
                        ingredient.setNestedStage(loadIngredients(nestedStage));
                    }
                }
            }
        }
        return stage;
    }

    /**
     * The cursor must come from an alarmProjection query; the recipe becomes the alarm's owner.
     */
    private Alarm cursorToAlarm(Cursor cursor, Recipe recipe) {
        // Stuff the relevant elements into the alarm.
        // This is easier than it appears to be, assuming the enumeration is in the same order
        // as the cursor columns.
        return new Alarm(cursor.getLong(AlarmColumn._id.ordinal()),
                recipe,
                cursor.getLong(AlarmColumn.relativeTime.ordinal()),
                cursor.getString(AlarmColumn.name.ordinal()),
                cursor.getInt(AlarmColumn.enabled.ordinal()) == 1,
                cursor.getInt(AlarmColumn.daysOfWeek.ordinal()));
    }

    /**
     * The type code is decoded with IngredientType.fromCode, as in collectIngredientTree.
     */
    private Ingredient cursorToIngredient(Cursor cursor, Stage stage) {
        // Stuff the relevant elements into the ingredient.
        // This is easier than it appears to be, assuming the enumeration is in the same order
        // as the cursor columns.
        return new Ingredient(cursor.getLong(IngredientColumn._id.ordinal()),
                stage, Ingredient.IngredientType.fromCode(cursor.getInt(IngredientColumn.type.ordinal())),
                cursor.getString(IngredientColumn.name.ordinal()),
                cursor.getDouble(IngredientColumn.percent.ordinal()),
                cursor.getDouble(IngredientColumn.ingredientTemp.ordinal()));
    }

    // Returns true if the provided recipe name is unique, or if it is only used by
    // the recipe with the given ID. Pass -1 to this if the recipe ID is not in the
    // database.
    public boolean isRecipeNameUnique(String name, long id)
    {
        // The comparison is trimmed and case-insensitive, and only the first matching row is
        // checked.
        Cursor cursor;
        long recipeIdWithSameName = -1;

        AppLog.log(uniqueCheckMessage, "recipe", name);

        // Query for the first recipe with the given name.
        cursor = database.query(true, "recipe",
                new String [] {RecipeColumn._id.name(), RecipeColumn.name.name()},
                "lower("+RecipeColumn.name.name()+") = lower(?)",
                new String []{name.trim()},
                null, null, null, null);

        // If something was found, get its ID.
        if(cursor.getCount() != 0 && cursor.moveToFirst())
        {
            recipeIdWithSameName = cursor.getLong(RecipeColumn._id.ordinal());
        }
        cursor.close();

        // Example: with "Rye" stored as ID 5, ("rye ", 5) returns true, while ("rye", -1) and
        // ("RYE", 8) return false.
        return recipeIdWithSameName == -1 || recipeIdWithSameName == id;
    }

    // Returns true if the provided action name is unique.
    public boolean isActionNameUnique(String name)
    {
        // Unlike isRecipeNameUnique, this matches the exact, case-sensitive name and does not trim
        // it.
        Cursor cursor;
        boolean actionUnique = false;

        AppLog.log(uniqueCheckMessage, "action", name);

        // Query for the first action with the given name.
        cursor = database.query(true, "action",
                new String [] {ActionColumn._id.name(), ActionColumn.name.name()},
                ActionColumn.name.name()+"= ?",
                new String []{name},
                null, null, null, null);

        if(cursor.getCount() == 0 || !cursor.moveToFirst())
        {
            // The action we're testing is unique if it was not found.
            actionUnique = true;
        }
        cursor.close();

        return actionUnique;
    }

    // Checks the database for orphaned and malformed rows, deleting them if fixErrors is set.
    // Returns true if no problems were found. Closes the database when done.
    public boolean checkDatabaseIntegrity(boolean fixErrors) {
        // Works by subtraction. Every row of the four tables goes into a map. Every row reachable
        // from a recipe is collected in the reachable list, and those reachable rows are then taken
        // out of the maps. Whatever is left is reported and, when the flag is set, deleted. A
        // recipe whose tree cannot be walked stays in the recipe map and is reported as malformed.
        // The database is opened here and closed at the end, so it is closed afterwards even if it
        // was open before the call.
        boolean result = true;

        // All data found in the database.
        HashMap<Long,OrphanCandidate> alarms = new HashMap<>();
        // Every map is keyed by row ID, so removing a reached row takes its ID out of the map.
        HashMap<Long,OrphanCandidate> stages = new HashMap<>();
        HashMap<Long,OrphanCandidate> ingredients = new HashMap<>();
        HashMap<Long,OrphanCandidate> recipes = new HashMap<>();

        // Open the database.
        openDatabase();

        // Get all alarm IDs from the database.
        Cursor cursor = database.query(false, "alarm",
                new String[]{AlarmColumn._id.name(),AlarmColumn.name.name(),AlarmColumn.recipeID.name()}, null,
                null, null, null, null, null);
        // An empty table is logged and leaves its map empty; the check goes on.
        if(cursor.getCount() == 0 || !cursor.moveToFirst()) {
            AppLog.log(genericMessage, "*** No alarms in database! Probably not desirable.");
            cursor.close();
        } else {
            do
            {
                OrphanCandidate orphanCandidate = new OrphanCandidate(cursor.getLong(0), // id
                                                                      cursor.getString(1), // name
                                                                      TableKind.alarm); // kind
                // For alarms, parentId holds the recipe ID, as described in the field comment
                // on OrphanCandidate.
                orphanCandidate.parentId = cursor.getLong(2);
                alarms.put(orphanCandidate.id, orphanCandidate);

            } while(cursor.moveToNext());
            AppLog.log(genericMessage, alarms.size() + " alarms in database");
        }
        cursor.close();

        // Get all stage IDs from the database.
        cursor = database.query(false, "stage",
                new String[] {  StageColumn._id.name(),
                                StageColumn.name.name(),
                                StageColumn.recipeID.name(),
                                StageColumn.parentIngredientID.name()}, null,
                null, null, null, null, null);
        if(cursor.getCount() == 0 || !cursor.moveToFirst()) {
            AppLog.log(genericMessage, "*** No stages in database! Probably really bad.");
            cursor.close();
        } else {
            do
            {
                OrphanCandidate orphanCandidate = new OrphanCandidate(cursor.getLong(0), // id
                        cursor.getString(1), // name
                        TableKind.stage); // kind
                // For stages, parentRecipeId holds the recipe ID, which is used only in the orphan
                // log lines.
                orphanCandidate.parentRecipeId = cursor.getLong(2);
                // For stages, parentId holds the parent ingredient's ID, which is -1 for
                // top-level stages.
                orphanCandidate.parentId = cursor.getLong(3);
                stages.put(orphanCandidate.id, orphanCandidate);
            } while(cursor.moveToNext());
            AppLog.log(genericMessage, stages.size() + " stages in database");
        }
        cursor.close();

        // Get all ingredient IDs from the database.
        cursor = database.query(false, "ingredient",
                new String[]{ IngredientColumn._id.name(),
                              IngredientColumn.name.name(),
                              IngredientColumn.type.name(),
                              IngredientColumn.stageID.name() }, null,
                null, null, null, null, null);
        if(cursor.getCount() == 0 || !cursor.moveToFirst()) {
            AppLog.log(genericMessage, "*** No ingredients in database! Must be really, really bad.");
            cursor.close();
        } else {
            do
            {
                OrphanCandidate orphanCandidate = new OrphanCandidate(cursor.getLong(0), // id
                        cursor.getString(1), // name
                        TableKind.ingredient); // kind
                orphanCandidate.ingredientType = Ingredient.IngredientType.fromCode(cursor.getInt(2));
                // For ingredients, parentId holds the stage ID.
                orphanCandidate.parentId = cursor.getLong(3);
                ingredients.put(orphanCandidate.id, orphanCandidate);
            } while(cursor.moveToNext());
            AppLog.log(genericMessage, ingredients.size() + " ingredients in database");
        }
        cursor.close();

        // Get all recipes from the database.
        cursor = database.query(false, "recipe",
                new String[]{RecipeColumn._id.name(),RecipeColumn.name.name()}, null,
                null, null, null, null, null);
        if(cursor.getCount() == 0 || !cursor.moveToFirst()) {
            AppLog.log(genericMessage, "No recipes in database! Really, really, really bad.");
            cursor.close();
        } else {
            do
            {
                OrphanCandidate orphanCandidate = new OrphanCandidate(cursor.getLong(0), // id
                        cursor.getString(1), // name
                        TableKind.recipe); // kind
                recipes.put(orphanCandidate.id, orphanCandidate);
            } while(cursor.moveToNext());
            AppLog.log(genericMessage, recipes.size()+" recipes in database");
        }
        cursor.close();

        // ArrayList of items in the tree.
        ArrayList<OrphanCandidate> reachable = new ArrayList<>();

        // Build up our tree.
        for(OrphanCandidate orphanCandidate : recipes.values()) {
            // Stick all recipe-related objects in to their lists.
            AppLog.log(genericMessage, "Analyzing recipe ID="+orphanCandidate.id+" - "+orphanCandidate.label);
            // A false result marks the database as faulty but does not stop the walk over the
            // remaining recipes.
            if(!collectRecipeTree(orphanCandidate.id, reachable)) {
                result = false;
            }
        }

        // Subtract all we've found from the various task map lists.
        for(OrphanCandidate orphanCandidate : reachable) {
            // Candidates that collectIngredientTree took back out of reachable are not removed
            // here, so they stay in their maps and count as orphans.
            switch(orphanCandidate.kind) {
                case recipe:
                    recipes.remove(orphanCandidate.id);
                    break;
                case stage:
                    stages.remove(orphanCandidate.id);
                    break;
                case ingredient:
                    ingredients.remove(orphanCandidate.id);
                    break;
                case alarm:
                    alarms.remove(orphanCandidate.id);
                    break;
            }
        }

        // The hash maps should now only have orphaned data in them.
        boolean deleteSuccess = true;
        // Example: alarm 5 whose recipeID is 9, with no recipe 9 in the table, is never reached,
        // so it is left in the map and is deleted here when fixErrors is set.
        for(OrphanCandidate orphanCandidate : alarms.values()) {
            if(fixErrors) {
                boolean entryDeleted = database.delete(
                        "alarm",
                        AlarmColumn._id.name() + "=" + orphanCandidate.id, null) >= 1;
                AppLog.log(genericMessage, (entryDeleted ? "    successfully deleted " : "*** failed to delete ") +
                        "orphaned alarm ID=" + orphanCandidate.id +
                        " recipe ID=" + orphanCandidate.parentId +
                        " - " + orphanCandidate.label);
                deleteSuccess = deleteSuccess && entryDeleted;
            }  else {
                AppLog.log(genericMessage,"*** Error! found orphaned alarm ID="+orphanCandidate.id+" recipe ID="+orphanCandidate.parentId+". Alarm: "+orphanCandidate.label);
            }
            // Each remaining row makes the result false, even when its delete succeeds.
            result = false;
        }

        for(OrphanCandidate orphanCandidate : stages.values()) {
            if(fixErrors) {
                boolean entryDeleted = database.delete(
                        "stage",
                        StageColumn._id.name() + "=" + orphanCandidate.id, null) >= 1;
                AppLog.log(genericMessage, (entryDeleted ? "    successfully deleted " : "*** failed to delete ") +
                        "orphaned stage ID=" + orphanCandidate.id +
                        " recipe ID=" + orphanCandidate.parentRecipeId +
                        " ingredient ID=" + orphanCandidate.parentId +
                        ". Stage: "+orphanCandidate.label);
                deleteSuccess = deleteSuccess && entryDeleted;
            }  else {
                AppLog.log(genericMessage,"*** Error! found orphaned stage ID="+orphanCandidate.id+" recipe ID="+orphanCandidate.parentRecipeId+" ingredient ID="+orphanCandidate.parentId+". Stage: "+orphanCandidate.label);
            }
            result = false;
        }

        for(OrphanCandidate orphanCandidate : ingredients.values()) {
            if(fixErrors) {
                boolean entryDeleted = database.delete(
                        "ingredient",
                        IngredientColumn._id.name() + "=" + orphanCandidate.id, null) >= 1;
                AppLog.log(genericMessage, (entryDeleted ? "    successfully deleted " : "*** failed to delete ") +
                        "orphaned ingredient ID=" + orphanCandidate.id +
                        " stage ID=" + orphanCandidate.parentId +
                        " type=" + orphanCandidate.ingredientType+
                        ". Ingredient: "+orphanCandidate.label);
                deleteSuccess = deleteSuccess && entryDeleted;
            }  else {
                AppLog.log(genericMessage,"*** Error! found orphaned ingredient ID="+orphanCandidate.id+" stage ID="+orphanCandidate.parentId+" type="+orphanCandidate.ingredientType+". Ingredient: "+orphanCandidate.label);
            }
            result = false;
        }

        // Recipes left here are those collectRecipeTree took back out because they have no
        // top-level stage. Only the recipe row is deleted; its alarms were reached and are kept.
        for(OrphanCandidate orphanCandidate : recipes.values()) {
            if(fixErrors) {
                boolean entryDeleted = database.delete(
                        "recipe",
                        RecipeColumn._id.name() + "=" + orphanCandidate.id, null) >= 1;
                AppLog.log(genericMessage, (entryDeleted ? "    successfully deleted " : "*** failed to delete ") +
                        "malformed recipe ID=" + orphanCandidate.id +
                        ". Recipe: "+orphanCandidate.label);
                deleteSuccess = deleteSuccess && entryDeleted;
            }  else {
                AppLog.log(genericMessage,"*** Error! Found malformed recipe ID="+orphanCandidate.id+". Recipe: "+orphanCandidate.label);
            }
            result = false;
        }

        // Close the database.
        closeDatabase();

        // If we deleted anything, alert the change.
        if(fixErrors) {
            // Notified only when fixErrors is set, even if nothing was deleted. Needs context,
            // which the constructors and onCreate set.
            context.getContentResolver().notifyChange(getRecipesUri(), null);
        }


        // Return status.
        return result;
    }

    /**
     * Adds the recipe, its alarms, its top-level stages and everything under them to reachable.
     * Returns false in four cases: the recipe row is missing; the recipe has no top-level stage;
     * the selected variation has no stage; or a nested tree is broken. When there is no top-level
     * stage, the recipe itself is taken back out, so it is reported as malformed, while its alarms
     * stay collected.
     */
    private boolean collectRecipeTree(long id, ArrayList<OrphanCandidate> reachable) {

        // Get the recipe from the database.
        Cursor cursor = database.query(false, "recipe",
                new String[]{
                        RecipeColumn._id.name(),
                        RecipeColumn.name.name(),
                        RecipeColumn.variationSelected.name()},
                RecipeColumn._id.name() + "=" + id,
                null, null, null, null, null);
        // A recipe ID read a moment earlier that cannot be found again makes this recipe fail
        // without adding anything to reachable.
        if(cursor.getCount() == 0 || !cursor.moveToFirst()) {
            AppLog.log(genericMessage,"*** Can't find recipe row in database for recipe ID="+id);
            cursor.close();
            return false;
        } else {
            OrphanCandidate recipeCandidate = OrphanCandidate.forRecipe(cursor.getLong(0), cursor.getString(1));
            // The selected variation is the name of the last recipe variation we set. This will have a corresponding stage.
            String variationSelected = cursor.getString(2);
            cursor.close();

            // Got the recipe itself, add it to the tree.
            reachable.add(recipeCandidate);

            // Get all the recipe's alarms from the database.
            cursor = database.query(false, "alarm",
                    new String[]{AlarmColumn._id.name(), AlarmColumn.name.name()},
                    AlarmColumn.recipeID.name() + "=" + id, null, null, null, null, null);
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                AppLog.log(genericMessage, "   Note: recipe has no alarms, could be suspicious. Recipe ID=" + id);
            } else {
                OrphanCandidate alarmCandidate;
                do {
                    alarmCandidate = OrphanCandidate.forAlarm(cursor.getLong(0), cursor.getString(1), recipeCandidate);
                    reachable.add(alarmCandidate);
                    AppLog.log(genericMessage, "   ==> Alarm ID=" + alarmCandidate.id + " - " + alarmCandidate.label);

                } while(cursor.moveToNext());
            }
            cursor.close();

            // Get all the recipe's stages from the database.
            cursor = database.query(false, "stage",
                    new String[]{   StageColumn._id.name(),
                                    StageColumn.name.name(),
                                    StageColumn.recipeVariation.name()},
                    StageColumn.recipeID.name() + "=" + id+" and "+
                            StageColumn.parentIngredientID.name()+"=-1", // Only extract top-level stages.
                    null, null, null, null, null);
            ArrayList<OrphanCandidate> stageCandidates = new ArrayList<>();

            // Whether the selected variation was found in the variation list.
            boolean foundSelectedVariation = false;

            // True if the selected variation's stage was found.
            boolean selectedVariationIntact = true;

            // With no top-level stage, the recipe is taken back out of reachable so it is reported
            // as malformed, and its alarms, already added, stay reachable.
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                AppLog.log(genericMessage, "*** Can't find recipe's selected variation in database for recipe ID=" + id);
                cursor.close();
                reachable.remove(recipeCandidate);
                return false;
            } else {
                OrphanCandidate stageCandidate;
                do
                {
                    stageCandidate = new OrphanCandidate(cursor.getLong(0), cursor.getString(1), TableKind.stage);
                    stageCandidates.add(stageCandidate);
                    reachable.add(stageCandidate);

                    // Check for the selected variation.
                    if(cursor.getString(2).equals(variationSelected)) {
                        // Finding the selected variation among the stages is the only check made
                        // on it.
                        foundSelectedVariation = true;
                    }
                }while(cursor.moveToNext());

                if(!foundSelectedVariation) {
                    AppLog.log(genericMessage, "*** Multiple variations exist, but selected stage \""+variationSelected+"\" does not! Recipe ID="+id);
                    // A missing selected variation makes the result false but keeps every stage
                    // reachable, so nothing is deleted for this reason alone.
                    selectedVariationIntact = false;
                }
                cursor.close();

                // Do **all** the stages ...
                boolean allStagesIntact = true;
                // Every stage is walked even after one fails, so the reachable list stays complete
                // for the subtraction step.
                for (OrphanCandidate candidate : stageCandidates) {
                    stageCandidate = candidate;
                    AppLog.log(genericMessage, "   ==> Variation stage ID=" + stageCandidate.id + " - " + stageCandidate.label);

                    // ... and their ingredients.
                    allStagesIntact = collectIngredientTree(stageCandidate, recipeCandidate, reachable, "   ") && allStagesIntact;
                }

                // Example: stages "Normal" and "Rye" with variationSelected "Normal" and intact
                // trees return true; with variationSelected "Spelt" they return false while all
                // rows stay reachable.
                return selectedVariationIntact && allStagesIntact;
            }
        }
    }

    /**
     * Adds every ingredient of the stage to reachable, then for each container-type ingredient
     * finds the stage whose parentIngredientID is that ingredient's ID, adds it, and recurses with
     * a deeper indent. Returns false when any container ingredient in the subtree has no nested
     * stage or more than one.
     */
    private boolean collectIngredientTree(OrphanCandidate parentStageCandidate, OrphanCandidate recipeCandidate, ArrayList<OrphanCandidate> reachable, String indent) {
        Cursor cursor;

        // This stage's ingredients.
        cursor = database.query(false, "ingredient",
                new String[]{IngredientColumn._id.name(), IngredientColumn.name.name(), IngredientColumn.type.name()},
                IngredientColumn.stageID.name()+"="+parentStageCandidate.id,
                null, null, null, null, null);

        // Whether all nested stages of the tree are present exactly once.
        boolean tree_intact = true;

        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            // An ingredient-less stage is logged but does not make the tree false.
            AppLog.log(genericMessage, indent + "   ??? Stage ID=" + parentStageCandidate.id + " has no ingredients. This may not be a problem.");
            cursor.close();
        } else {

            //  ... find all ingredients.
            OrphanCandidate ingredientCandidate;
            ArrayList<OrphanCandidate> ingredientCandidates = new ArrayList<>();
            do
            {
                ingredientCandidate = OrphanCandidate.forIngredient(cursor.getLong(0), cursor.getString(1), Ingredient.IngredientType.fromCode(cursor.getInt(2)));
                reachable.add(ingredientCandidate);
                ingredientCandidates.add(ingredientCandidate);
                AppLog.log(genericMessage, indent + "   ==> Ingredient ID=" + ingredientCandidate.id + "(" + ingredientCandidate.ingredientType + ") - " + ingredientCandidate.label);
            } while(cursor.moveToNext());
            cursor.close();

            // For all ingredients that have a nested stage, recurse into the collection method.
            for(OrphanCandidate candidate : ingredientCandidates) {
                ingredientCandidate = candidate;
                if (ingredientCandidate.ingredientType == Ingredient.IngredientType.SoakerStage
                        || ingredientCandidate.ingredientType == Ingredient.IngredientType.ProductionStage
                        || ingredientCandidate.ingredientType == Ingredient.IngredientType.Sourdough
                        || ingredientCandidate.ingredientType == Ingredient.IngredientType.Sponge) {
                    OrphanCandidate stageCandidate;
                    cursor = database.query(false, "stage",
                            new String[]{   StageColumn._id.name(),
                                            StageColumn.recipeID.name(),
                                            StageColumn.name.name()},
                            StageColumn.parentIngredientID.name()+"="+ingredientCandidate.id,
                            null, null, null, null, null);
                    if(cursor.getCount() == 0 || !cursor.moveToFirst()) {
                        AppLog.log(genericMessage, indent + "   *** Can't find ingredient's stage in database for ingredient ID="+ingredientCandidate.id+". Ingredient type="+ingredientCandidate.ingredientType);
                        cursor.close();

                        // The ingredient needs a nested stage but none exists: treat the ingredient as orphaned.
                        reachable.remove(ingredientCandidate);
                        // The ingredient was removed from reachable just above, so it is reported
                        // as an orphan and deleted when fixErrors is set.
                        tree_intact = false;
                        continue;

                    } else {
                        // Only the first row becomes the candidate. The extra stages are just
                        // logged, stay out of reachable and are therefore reported as orphans.
                        if(cursor.getCount() != 1) {
                            stageCandidate = OrphanCandidate.forStage(cursor.getLong(0), cursor.getString(2), recipeCandidate, ingredientCandidate);
                            AppLog.log(genericMessage, indent + "   *** More than one stage found for ingredient ID=" + ingredientCandidate.id);
                            do
                            {
                                AppLog.log(genericMessage, indent + "      *** stage ID=" + cursor.getLong(0) + "recipe ID=" + cursor.getLong(1) + ". Stage " + cursor.getString(2));
                            } while(cursor.moveToNext());

                            tree_intact= false;
                        } else {
                            stageCandidate = OrphanCandidate.forStage(cursor.getLong(0), cursor.getString(2), recipeCandidate, ingredientCandidate);
                        }
                        cursor.close();
                        // The nested stage is added before recursing, so its ingredients are
                        // reachable through it.
                        reachable.add(stageCandidate);
                        // Recurse into the tree.
                        tree_intact = collectIngredientTree(stageCandidate, recipeCandidate, reachable, indent + "   ") && tree_intact;
                    }
                }
            }
        }
        return tree_intact;
    }


    //
    // Content Provider methods.
    //

    @Override
    public boolean onCreate() {
        // Opens the database at once, so the URI methods can use database without calling
        // openDatabase.
        context = getContext();
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Single-row URIs add an _id condition and then fall into their table's case to pick the
        // table and the default order. The caller's selection and arguments are applied on top.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;

        switch (uriMatcher.match(uri)) {
            case recipeUriId:
                qb.appendWhere(RecipeColumn._id.name() + " = " + uri.getPathSegments().get(1));
            case recipesUriId:
                qb.setTables("recipe");
                // The default order is isLockedRecipe ascending, so user recipes (0) come before
                // factory recipes (1), then permission, then name ignoring case. For example, user
                // "apple" lists before locked "Bread".
                orderBy = sortOrder == null || sortOrder.isEmpty() ? RecipeColumn.isLockedRecipe.name() + ", "+RecipeColumn.permission.name()+"," + RecipeColumn.name.name() + " COLLATE NOCASE": sortOrder;
                break;

            case actionUriId:
                qb.appendWhere(ActionColumn._id.name() + " = " + uri.getPathSegments().get(1));
            case actionsUriId:
                qb.setTables("action");
                orderBy = sortOrder == null || sortOrder.isEmpty() ? ActionColumn.name.name() + " COLLATE NOCASE" : sortOrder;
                break;

            // Unmatched URIs set no table; only the caller's sort order is kept.
            default:
                orderBy = sortOrder;
                break;
        }

        Cursor cursor = qb.query(database, projection, selection, selectionArgs,
                null, null, orderBy);
                // Registers the requested URI, so observers are told of changes that insert,
                // delete, update or checkDatabaseIntegrity announce through notifyChange.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Both tables share one vendor MIME subtype, with dir for whole tables and item for single
        // rows.
        String type;
        switch (uriMatcher.match(uri)) {
            case recipesUriId:
            case actionsUriId:
                type = "vnd.android.cursor.dir/vnd.au.com.lanvilin.sourdoughapprentice";
                break;
            case recipeUriId:
            case actionUriId:
                type = "vnd.android.cursor.item/vnd.au.com.lanvilin.sourdoughapprentice";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: "+uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The item and table URIs of each table both insert a new row. An ID in the URI is
        // ignored, and the new row gets its own ID.
        long rowID;
        Uri _uri;
        switch (uriMatcher.match(uri)) {
            case recipeUriId:
            case recipesUriId:
                rowID = database.insert("recipe", "", values);
                // insert returns -1 on failure, so only a positive row ID counts as success.
                if (rowID > 0) {
                    // The returned URI is the recipes URI with the new ID appended, for example
                    // .../recipes/42.
                    _uri = ContentUris.withAppendedId(getRecipesUri(), rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                } else {
                    throw new SQLException("Failed to insert recipe row into " + uri);
                }
                break;

            case actionsUriId:
            case actionUriId:
                rowID = database.insert("action", "", values);
                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(actionsUri, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                } else {
                    throw new SQLException("Failed to insert action row into " + uri);
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return _uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes rows of the recipe or action table only. Unlike deleteRecipeById, a recipe
        // deleted here leaves its alarms, stages and ingredients in place.
        int count =0;
        switch (uriMatcher.match(uri)){
            case recipesUriId:
                count = database.delete("recipe", selection, selectionArgs);
                break;

            case recipeUriId:
                String id = uri.getPathSegments().get(1);
                // The caller's selection is ANDed with the ID. For example, .../recipes/7 with
                // "name=?" becomes "_id = 7 AND (name=?)".
                count = database.delete( "recipe",  RecipeColumn._id.name() + " = " + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
                break;

            case actionsUriId:
                count = database.delete("action", selection, selectionArgs);
                break;

            case actionUriId:
                id = uri.getPathSegments().get(1);
                // RecipeColumn._id supplies the text "_id", which is also the action table's key
                // column.
                count = database.delete( "action",  RecipeColumn._id.name() + " = " + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same URI handling as delete, and observers are notified whatever the count.
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case recipesUriId:
                count = database.update("recipe", values, selection, selectionArgs);
                break;

            case recipeUriId:
                count = database.update("recipe", values, RecipeColumn._id + " = " + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            case actionsUriId:
                count = database.update("action", values, selection, selectionArgs);
                break;

            case actionUriId:
                count = database.update("action", values, RecipeColumn._id + " = " + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // Checks if a recipe has soakers and corrects them, returning true if anything changed.
    // Only applies to recipes of format version 51 or earlier.
    public static boolean applySoakerFixIfNeeded(Recipe recipe) {
        // Recipes of format version 51 or lower get the conversion, which also raises their
        // version, so a second call returns false.
        if(recipe.getFormatVersion() <= 51) {
            return convertSoakerStages(recipe);
        }
        return false;
    }

    /**
     * Only the current stage's direct ingredients are scanned; soaker stages nested deeper are not
     * converted. The format version is set to DATABASE_VERSION even when nothing changed.
     */
    private static boolean convertSoakerStages(Recipe recipe) {
        boolean appliedSoakerFix = false;
        // Look for soaker ingredients.
        for(Ingredient ingredient : recipe.getCurrentStage().getIngredients()) {
            if(ingredient.getType() == Ingredient.IngredientType.SoakerStage) {
                // Soaker stages are nested sub-recipes.
                Stage soakerStage = ingredient.getNestedStage();
                if (soakerStage != null && soakerStage.getIngredients() != null) {

                    // Scale each soaker ingredient's percentage by the soaker's own percentage.
                    for (Ingredient soakerIngredient : soakerStage.getIngredients()) {
                        // Each nested percentage becomes a share of the soaker's own percentage.
                        // For example, a soaker at 20% holding an ingredient at 50% leaves that
                        // ingredient at 50 × 20 / 100 = 10%.
                        soakerIngredient.setPercent((soakerIngredient.getPercent() * ingredient.getPercent()) / 100.0);
                    }
                    appliedSoakerFix = true;
                }
            }
        }
        recipe.setFormatVersion(DATABASE_VERSION);

        return appliedSoakerFix;
    }

    //
    // The database helper deals with updating and initializing the database.
    //
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // The context from the parent class.
        private Context context;

        // Sets up the database helper with given context and database specs.
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
            // The context is kept for reading raw resources and for building wrapping
            // ContentProvider instances.
            super(context, name, factory, version);
            this.context = context;
        }

        @Override
        public void onConfigure(SQLiteDatabase db)
        {
            super.onConfigure(db);
        }

        /**
         * Creates the five tables, stores the default action profile, then imports the default
         * recipes with oldVersion -1 so that no settings are copied. The profile is stored first
         * because imported recipes have no profile of their own and so point at
         * AlarmProfile.DEFAULT_ID.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create the recipe table.
            db.execSQL(createRecipeSql);
            AppLog.log(tableMessage,"recipe","created");

            // Create the stage table.
            db.execSQL(createStageSql);
            AppLog.log(tableMessage,"stage","created");

            // Create the ingredients table.
            db.execSQL(createIngredientSql);
            AppLog.log(tableMessage,"ingredient","created");

            // Create the alarm table.
            db.execSQL(createAlarmSql);
            AppLog.log(tableMessage,"alarm","created");

            // Create the action table.
            db.execSQL(createActionSql);
            AppLog.log(tableMessage,"action","created");

            // Insert the default alarm action.
            AlarmProfile action = AlarmProfile.createDefault();
            // The wrapper writes through db directly, because db is still being created.
            ContentProvider provider = new ContentProvider(context, db, this);
            provider.saveAction(action);

            // Insert the default recipes.
            resetAndImportDefaults(db,-1);
        }

        /**
         * The cases have no break, so an old version runs its own step and every later step in
         * order until the break after the default import. Tables are changed by renaming the old
         * table, creating the current schema, copying the listed columns and dropping the old
         * copy; columns not listed take their defaults from the CREATE statement. Every step
         * rebuilds with the current create strings, not with the schema of the version it names.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Example: from version 50, the recipe table is rebuilt (case 50), soaker stages are
            // rescaled (case 51) and the defaults are re-imported (case 52 and on), then the chain
            // stops.
            switch(oldVersion) {
                case 1:
                    // Rebuild the stage table to add the method link column and copy all data.
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    // Adds a column by recreating the table from createStageSql and copying the
                    // old rows.
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes" +
                            " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 1,2,"renamed and copied stage table to include "+StageColumn.methodLink.name());

                case 2:
                    // Alter the recipe table to add the alarm base time column.
                    db.execSQL("ALTER TABLE recipe ADD COLUMN " +
                            RecipeColumn.alarmBaseTimeMillis.name() + " integer DEFAULT 0");
                    AppLog.log(upgradedDbMessage, 2,3,"altered recipe table to include "+RecipeColumn.alarmBaseTimeMillis.name());

                case 3:
                    // Create the action table and add a single default entry. Also alter the
                    // recipe table to include a reference to the action.
                    db.execSQL(createActionSql);
                    AppLog.log(tableMessage,"action","created");
                    AlarmProfile action = AlarmProfile.createDefault();
                    // Inserted directly with db, because a provider wrapper is not built at this
                    // point.
                    db.insert("action", null, actionToValues(action));
                    db.execSQL("ALTER TABLE recipe ADD COLUMN " +
                            RecipeColumn.alarmActionID.name()+ " integer DEFAULT 1");
                    AppLog.log(upgradedDbMessage, 3,4,"altered recipe table to include "+ RecipeColumn.alarmActionID.name());

                case 4:
                    // Add the light fade options to the action table.
                    db.execSQL("ALTER TABLE action ADD COLUMN " +
                            ActionColumn.lightFade.name() + " integer DEFAULT 0");
                    AppLog.log(upgradedDbMessage, 4,5,"altered action table to include "+ ActionColumn.lightFade.name());

                    db.execSQL("ALTER TABLE action ADD COLUMN " +
                            ActionColumn.lightFadeDuration.name() + " integer DEFAULT 15");
                    AppLog.log(upgradedDbMessage, 4,5,"altered action table to include "+ ActionColumn.lightFadeDuration.name());

                case 5:

                    // Remove the snooze columns.
                    db.execSQL("ALTER TABLE action RENAME TO OLD_ACTION");
                    db.execSQL(createActionSql);
                    db.execSQL("INSERT INTO action (" + BreadUtils.joinStrings(actionProjection) +
                            ") SELECT " + BreadUtils.joinStrings(actionProjection) + " FROM OLD_ACTION");
                    db.execSQL("DROP TABLE OLD_ACTION");
                    AppLog.log(upgradedDbMessage, 5,6,"renamed and copied action table, dropping snooze columns.");

                case 6:
                    // Remove the expand columns.
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, fridgeBreadDoughOut, expandSettings, updated, alarmBaseTimeMillis, alarmActionID" +
                            ") SELECT " +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, fridgeBreadDoughOut, expandSettings, updated, alarmBaseTimeMillis, alarmActionID" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 6,7,"renamed and copied recipe table, dropping expand columns.");

                case 7:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, imageLocation, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation" +
                            ") SELECT " +
                            "_id, name, description, imageLocation, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 7,8,"renamed and copied recipe table, adding/fixing settings columns.");

                case 8:
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes, methodLink" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes, methodLink" +
                            " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 8,9,"renamed and copied stage table, adding retardation time column.");

                case 9:
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes, methodLink, retardationTime" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes, methodLink, retardationTime" +
                            " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 9,10,"renamed and copied stage table, adding min bulk+final proof time columns.");

                case 10:
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" + BreadUtils.joinStrings(stageProjection) +
                            ") SELECT " + BreadUtils.joinStrings(stageProjection) + " FROM OLD_STAGE");

                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 10,11,"renamed and copied stage table, adding min bulk+final proof time columns.");

                case 11:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime" +
                            ") SELECT " +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 11,12,"renamed and copied recipe table, adding 3 new columns.");
                case 12:
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes, methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes, methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime" +
                            " FROM OLD_STAGE");

                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 12,13,"renamed and copied stage table, adding intermediateProofTime column.");

                case 13:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe" +
                            ") SELECT " +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 13,14,"renamed and copied recipe table, adding 2 new columns.");

                case 14:
                case 15:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished" +
                            ") SELECT " +
                            "_id, name, description, unitsSystem, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 15,16,"renamed and copied recipe table, adding 1 new column.");

                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    // This upgrade eliminates one redundant column.
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, upgraded" +
                            ") SELECT " +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, upgraded" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 21,22,"renamed and copied recipe table, removing 1 redundant column.");

                case 22:
                case 23:
                case 24:
                case 25:
                    // Drops and recreates everything, loading the default profile and recipes, and
                    // then carries on into the later cases.
                    dropAllTables(db);
                    onCreate(db);
                    AppLog.log(upgradedDbMessage, 25,26,"totally re-built the database from scratch, sorry.");

                case 26:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, upgraded" +
                            ") SELECT " +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, upgraded" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 26,27,"renamed and copied recipe table, adding 2 new columns.");

                    // Rebuild the stage table to add the recipeVariation column.
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes,methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, editExpanded, viewExpanded, notes,methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime" +
                            " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 26,27, "renamed and copied stage table, adding recipeVariation column.");

                    // Rebuild the alarm table to include the daysOfWeek column.
                    db.execSQL("ALTER TABLE alarm RENAME TO OLD_ALARM");
                    db.execSQL(createAlarmSql);
                    db.execSQL("INSERT INTO alarm (" +
                            "_id, recipeID, name, relativeTime, enabled" +
                            ") SELECT " +
                            "_id, recipeID, name, relativeTime, enabled" +
                            " FROM OLD_ALARM");
                    db.execSQL("DROP TABLE OLD_ALARM");
                    AppLog.log(upgradedDbMessage, 26,27,"renamed and copied alarm table, adding daysOfWeek column.");

                case 27:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, upgraded" +
                            ") SELECT " +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, expandSettings, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, upgraded" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");

                    // Set the variation values.
                    db.execSQL("UPDATE recipe SET variationSelected = \"Normal\"");
                    // Top-level stages get "Normal", matching the variationSelected set on every
                    // recipe in the line before.
                    db.execSQL("UPDATE stage SET recipeVariation = \"Normal\" where parentIngredientID = -1");
                    AppLog.log(upgradedDbMessage, 27,28,"renamed and copied recipe table, adding 1 new column.");
                case 28:
                    // Nested stages get an empty variation.
                    db.execSQL("UPDATE stage SET recipeVariation = \"\" where parentIngredientID != -1");
                    AppLog.log(upgradedDbMessage, 28,29,"updating column recipeVariation in stage table.");

                case 29:
                    dropAllTables(db);
                    onCreate(db);
                    AppLog.log(upgradedDbMessage, 29,30,"totally re-built the database from scratch, sorry.");

                case 30:
                    db.execSQL("DROP TABLE settings");
                    AppLog.log(upgradedDbMessage, 30,31,"removed settings table.");

                    // Rebuild the recipe table, removing a redundant column.
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, variationSelected, upgraded" +
                            ") SELECT " +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled, updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, variationSelected, upgraded" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 30,31,"renamed and copied recipe table, removing 1 redundant column.");

                    // Rebuild the stage table, removing the expand columns.
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, notes, methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime, recipeVariation" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, notes, methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime, recipeVariation" +
                            " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 26,27, "renamed and copied stage table, removing 2 redundant columns.");

                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    // Change soaker ingredients to flour.
                    db.execSQL("UPDATE ingredient set 'type' = 0 where ingredient.type is 6");
                    // Runs the ingredient-type update written above; the log records versions 36
                    // to 37.
                    AppLog.log(upgradedDbMessage, 36,37,"changed soaker ingredients to flour.");

                case 37:
                case 38:
                case 39:
                    // Rebuild the stage table so temperatures are stored as real values.
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    // Copies every column named in stageProjection from the old table into the
                    // rebuilt one.
                    db.execSQL("INSERT INTO stage (" + BreadUtils.joinStrings(stageProjection) +
                            ") SELECT " + BreadUtils.joinStrings(stageProjection) + " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");

                    AppLog.log(upgradedDbMessage, "37-39",40,"renamed and copied stage table to convert temp to real.");

                case 40:
                case 41:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled,updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, variationSelected, upgraded" +
                            ") SELECT " +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled,updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, variationSelected, upgraded" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 41,42,"renamed and copied recipe table, adding new lossFactor column.");


                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled,updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, lossFactor, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, variationSelected, upgraded" +
                            ") SELECT " +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled,updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime, settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime, settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe, availableStarter, lossFactor, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake, variationSelected, upgraded" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 47,48,"renamed and copied recipe table, adding 2 new columns.");

                    // Rebuild the stage table to add new columns.
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, notes,methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime, recipeVariation" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, notes,methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime, recipeVariation" +
                            " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 47,48, "renamed and copied stage table, adding 3 new columns.");

                case 48:
                case 49:
                    db.execSQL("ALTER TABLE stage RENAME TO OLD_STAGE");
                    db.execSQL(createStageSql);
                    db.execSQL("INSERT INTO stage (" +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, notes,methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime, recipeVariation, bakingTemp, frictionFactor, waterTemp" +
                            ") SELECT " +
                            "_id, recipeID, parentIngredientID, name, type, fermentationTime, fermentationTemp, notes,methodLink, retardationTime, minBulkFermentationTime, minFinalProofTime, intermediateProofTime, recipeVariation, bakingTemp, frictionFactor, waterTemp" +
                            " FROM OLD_STAGE");
                    db.execSQL("DROP TABLE OLD_STAGE");
                    AppLog.log(upgradedDbMessage, 49,50,"renamed and copied stage table, adding 2 new columns.");

                    // Add a column to the ingredients table.
                    db.execSQL("ALTER TABLE ingredient RENAME TO OLD_INGREDIENT");
                    db.execSQL(createIngredientSql);
                    db.execSQL("INSERT INTO ingredient (" +
                            "_id, stageID, name, type, percent" +
                            ") SELECT " +
                            "_id, stageID, name, type, percent" +
                            " FROM OLD_INGREDIENT");
                    db.execSQL("DROP TABLE OLD_INGREDIENT");

                    AppLog.log(upgradedDbMessage, 49,50,"renamed and copied stage table, adding 2 new columns.");

                    AppLog.log(upgradedDbMessage, 49,50,"renamed and copied ingredient table, adding ingredientTemp columns.");

                case 50:
                    db.execSQL("ALTER TABLE recipe RENAME TO OLD_RECIPE");
                    db.execSQL(createRecipeSql);
                    db.execSQL("INSERT INTO recipe (" +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled,updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime,settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime,settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe,availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake,variationSelected, upgraded, lossFactor, settingActualBakeTime, permission" +
                            ") SELECT " +
                            "_id, name, description, loafSize, loafQuantity, alarmsEnabled,updated, alarmBaseTimeMillis, alarmActionID, imageLocation, settingFridgeOutTime,settingMixPrepareTime, settingMixDuration, settingOvenPrepareTime, settingSteamPrepareTime,settingBakeTime, settingBreadDoughStartTime, settingStrictAlarmGeneration, isLockedRecipe,availableStarter, settingAlarmsOffWhenFinished, settingAlarmsType, settingUnitsPerBake,variationSelected, upgraded, lossFactor, settingActualBakeTime, permission" +
                            " FROM OLD_RECIPE");
                    db.execSQL("DROP TABLE OLD_RECIPE");
                    AppLog.log(upgradedDbMessage, 50,51,"renamed and copied recipe table, adding bakeLossFactor column.");

                case 51:
                    // Deal with all soaker ingredients.
                    fixSoakerStages(db);
                    // fixSoakerStages loads and saves whole recipes, so this step needs the
                    // recipe, stage and ingredient tables already in their current shape.
                    AppLog.log(upgradedDbMessage, 51,52,"fixed up all user soaker stages.");

                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                    // Passing the real oldVersion makes copyRecipeSettings keep the user's
                    // settings when a locked default is replaced.
                    importDefaultRecipes(db, defaultRecipeNames, oldVersion);
                    AppLog.log(upgradedDbMessage, "*", newVersion,"upgraded all recipes.");

                    // The only break in the chain; it ends every upgrade that reaches this case.
                    break;

                // Any version not listed loses all data: the tables are dropped and recreated with
                // the defaults.
                default:
                    // Unknown version: delete the existing database and create a new one.
                    dropAllTables(db);
                    onCreate(db);
                    AppLog.log(upgradeMessage, oldVersion, newVersion);
                    break;
            }
        }

        /**
         * With -1, as on fresh creation and reset, nothing is copied. Otherwise the listed
         * settings are copied from the old locked recipe to the newly loaded one, its alarms are
         * replaced by copies of the old recipe's alarms, and stage temperatures are copied where
         * stage names match.
         */
        private void copyRecipeSettings(Recipe newRecipe, Recipe existingRecipe, int oldVersion) {
            switch (oldVersion)
            {
                case -1:
                    break;
                default: {
                    newRecipe.setLoafQuantity(existingRecipe.getLoafQuantity());
                    newRecipe.setLoafSize(existingRecipe.getLoafSize());
                    newRecipe.setVariation(existingRecipe.getVariation());
                    newRecipe.setAlarmsEnabled(existingRecipe.getAlarmsEnabled());
                    newRecipe.setAlarmsOffWhenFinished(existingRecipe.isAlarmsOffWhenFinished());
                    newRecipe.setBreadDoughStartTime(existingRecipe.getBreadDoughStartTime());
                    newRecipe.setMixPrepareTime(existingRecipe.getMixPrepareTime());
                    newRecipe.setMixDuration(existingRecipe.getMixDuration());
                    newRecipe.setFridgeOutTime(existingRecipe.getFridgeOutTime());
                    newRecipe.setOvenPrepareTime(existingRecipe.getOvenPrepareTime());
                    newRecipe.setSteamPrepareTime(existingRecipe.getSteamPrepareTime());
                    newRecipe.setBakeTime(existingRecipe.getBakeTime());
                    newRecipe.setActualBakeTime(existingRecipe.getActualBakeTime());
                    newRecipe.setUnitsPerBake(existingRecipe.getUnitsPerBake());
                    newRecipe.setAlarmsType(existingRecipe.getAlarmsType());
                    newRecipe.setStrictAlarmGeneration(existingRecipe.isStrictAlarmGeneration());
                    // The new recipe's alarm list is cleared and refilled with copies tied to the
                    // new recipe.
                    ArrayList<Alarm> copiedAlarms = newRecipe.getAlarms();
                    copiedAlarms.clear();
                    for(Alarm alarm : existingRecipe.getAlarms()) {
                        copiedAlarms.add(alarm.copyToGroup(newRecipe));
                    }

                    // Copy recipe stages as well.
                    copyStageSettings(newRecipe.getCurrentStage(), existingRecipe.getCurrentStage());
                    break;
                }
            }
        }

        // Copies the temperature settings from the source stage to the destination stage, recursing
        // into nested stages. The stages must have the same name for the copy to happen.
        // Returns true on success and false otherwise.
        private boolean copyStageSettings(Stage destStage, Stage sourceStage) {
            // Returns false for a null stage or a name mismatch, comparing trimmed names ignoring
            // case, and copies nothing then. Only baking temperature, friction factor and water
            // temperature are copied. For nested stages, each source ingredient's nested stage is
            // tried until one matches, so a null source stage just fails that try.
            boolean success = true;

            if(destStage == null || sourceStage == null) {
                success = false;
            } else {
                // Example: "Final Dough " and "final dough" match; "Final Dough" and "Levain" do
                // not.
                if(!destStage.getName().trim().equalsIgnoreCase(sourceStage.getName().trim())) {
                    success = false;
                } else {

                    destStage.setBakingTemp(sourceStage.getBakingTemp());
                    destStage.setFrictionFactor(sourceStage.getFrictionFactor());
                    destStage.setWaterTemp(sourceStage.getWaterTemp());

                    // Go through each ingredient, copying nested stages recursively as well.
                    for (Ingredient destIngredient : destStage.getIngredients()) {
                        // Recurse into nested stages.

                        if (destIngredient.getNestedStage() != null) {
                            Stage nestedStage = destIngredient.getNestedStage();

                            for (Ingredient sourceIngredient : sourceStage.getIngredients()) {
                                // Stop at the first source nested stage that matches.
                                if(copyStageSettings(nestedStage, sourceIngredient.getNestedStage()))
                                {
                                    // The first matching source stage ends the search for this
                                    // destination ingredient; results of nested copies do not
                                    // change this method's return value.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            return success;
        }

        /**
         * IF EXISTS lets this run whether or not each table exists, as the rebuild steps in
         * onUpgrade and onDowngrade need.
         */
        public void dropAllTables(SQLiteDatabase db)
        {
            // Drop the old tables if they exist.
            db.execSQL("DROP TABLE IF EXISTS recipe");
            AppLog.log(tableMessage,"recipe","dropped");

            db.execSQL("DROP TABLE IF EXISTS stage");
            AppLog.log(tableMessage,"stage","dropped");

            db.execSQL("DROP TABLE IF EXISTS ingredient");
            AppLog.log(tableMessage,"ingredient","dropped");

            db.execSQL("DROP TABLE IF EXISTS alarm");
            AppLog.log(tableMessage,"alarm","dropped");

            db.execSQL("DROP TABLE IF EXISTS action");
            AppLog.log(tableMessage,"action","dropped");
        }

        /**
         * The loop runs at least once, because recipeName is taken when this is called. Suffixes
         * are tried from (2) upward, and a trailing " (n-1)" is replaced instead of stacked. For
         * example, with "Rye" and "Rye (2)" taken: "Rye" becomes "Rye (2)", which is taken, and "
         * (2)" is then replaced to give "Rye (3)". The existing recipe, not the default, is
         * renamed and marked unlocked.
         */
        private void renameRecipeToUniqueName(ContentProvider provider, String recipeName) {
            String resultName = recipeName;
            int recipeCopy = 2;
            while (!provider.isRecipeNameUnique(resultName, -1)) {
                // If the name ends with the previous copy number, replace that number
                // instead of adding a space and another '(n)'.
                String existingNumbers;
                // Example: "Rye (2)" with recipeCopy 3 ends with " (2)", so it becomes "Rye (3)"
                // rather than "Rye (2) (3)".
                if(resultName.endsWith(" ("+(recipeCopy-1)+")")) {
                    existingNumbers = " ("+(recipeCopy-1)+")";
                    String prefix = resultName.substring(0, resultName.length() - existingNumbers.length());
                    resultName = prefix+" ("+recipeCopy+")";
                } else {
                    resultName += " ("+recipeCopy+")";
                }
                recipeCopy++;
            }

            // The uniqueness check ignores case, but this lookup matches the exact original name.
            if(!recipeName.equals(resultName)) {
                // Set the copy's recipe name.
                Recipe recipe = provider.findRecipeByName(recipeName);
                recipe.setTitle(resultName);

                // Mark the copy as a user recipe.
                recipe.setLocked(false);
                provider.saveRecipe(recipe);
            }
        }

        /**
         * Logs and runs the import. onCreate and resetDatabase pass -1, so no settings are carried
         * over.
         */
        private void resetAndImportDefaults(SQLiteDatabase db, int oldVersion)
        {
            AppLog.log(upgradingDefaultsMessage);

            // Import factory default recipes.
            importDefaultRecipes(db, defaultRecipeNames, oldVersion);
        }

        // Rescales the ingredient percentages of soaker stages in all recipes and saves
        // the recipes that changed.
        private void fixSoakerStages(SQLiteDatabase db) {
            // Loads each recipe with all its stages and saves only those the conversion changed.
            // Recipes whose ID no longer loads come back as samples and are skipped.
            ContentProvider provider = new ContentProvider(context, db, this);

            // Read each recipe in sequence.
            ArrayList<Long> recipeIDs = provider.getAllRecipeIds();
            Recipe recipe;
            for(int i = 0; i < recipeIDs.size(); i++) {
                recipe = provider.getRecipeWithDetails(recipeIDs.get(i));

                // Conversion runs last in this condition, so it is never reached for samples or
                // recipes without a stage or ingredients.
                if(!recipe.isSample() &&
                        recipe.getCurrentStage() != null && // Make sure there's a stage & ingredients.
                        recipe.getCurrentStage().getIngredients() != null &&
                        ContentProvider.convertSoakerStages(recipe))
                {
                    // Something was replaced, save the modified one.
                    provider.saveRecipe(recipe);
                }
            }
        }

        // Imports the default recipes from raw resources.
        private void importDefaultRecipes(SQLiteDatabase db, String [] defaultRecipeNames, int oldVersion) {
            // For each resource name the recipe is loaded and marked locked. A missing name is
            // simply added. A stored locked recipe of that name has its settings copied and is
            // deleted, then the new one is saved. A stored user recipe of that name is renamed and
            // kept, and the new one is added. Names whose resource is missing or fails to parse
            // are skipped.
            ContentProvider provider = new ContentProvider(context, db, this);

            Recipe recipe;
            int recipesImported = 0;

            // Read each recipe in sequence.
            for(String fileName : defaultRecipeNames) {
                // null means the resource is missing or could not be parsed; that name is skipped.
                recipe = loadDefaultRecipe(fileName, provider);
                if(recipe != null) {
                    // Default recipes are locked and have no action profile of their own.
                    recipe.setLocked(true);
                    recipe.setProfile(null);

                    // Look for an existing recipe with the same name.
                    Recipe foundRecipe = provider.loadRecipeByName(recipe.getTitle());

                    // Matched ignoring case and surrounding spaces in the new title, through
                    // loadRecipeByName.
                    if (foundRecipe == null) {

                        // Recipe not found in database, add it.
                        recipesImported++;
                    } else if (foundRecipe.isLocked()) {
                        // Found an older default recipe: copy its settings to the new
                        // recipe and delete the old one.
                        copyRecipeSettings(recipe, foundRecipe, oldVersion);
                        // The old recipe's rows go before the new one is saved, so the new recipe
                        // is the only one stored under that name.
                        provider.deleteRecipe(foundRecipe);

                    } else {

                        // Found user recipe with the same name: rename it.
                        renameRecipeToUniqueName(provider, foundRecipe.getTitle());

                        // One extra recipe is added.
                        recipesImported++;
                    }

                    // Add the default recipe.
                    provider.saveRecipe(recipe);

                }
            }
            // Counts added recipes only; a locked recipe that was replaced adds nothing to the
            // count.
            if(recipesImported > 0) {
                AppLog.log(genericMessage, "number of recipes added was: " + recipesImported);
            }
        }


        // Loads the default recipe from the raw resource with the given name.
        private Recipe loadDefaultRecipe(String fileName, ContentProvider contentProvider)
        {
            Recipe recipe = null;

            // getIdentifier returns 0 when no raw resource has the name, and 0 leaves recipe null.
            int resourceId = context.getResources().getIdentifier(fileName, "raw",context.getPackageName());
            if(resourceId != 0)
            {
                try
                {
                    // Load the recipe from its raw JSON resource.
                    Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
                    // Any exception from parsing is logged and leaves recipe null.
                    recipe = Recipe.fromJsonFile(context, uri, false, contentProvider);

                } catch(Exception e) {
                    AppLog.log(genericMessage, "exception trying to inflate recipe "+fileName);
                    AppLog.logException(e);
                }
                if(recipe != null)
                {
                    // Set the thumbnail image.
                    resourceId = context.getResources().getIdentifier(fileName, "drawable",context.getPackageName());
                    // The drawable of the same name becomes the recipe image; its ID is 0 if no
                    // such drawable exists and is set anyway.
                    recipe.setImageResourceId(resourceId);
                }
            }

            return recipe;
        }

        /**
         * Any downgrade rebuilds from scratch, so all stored data is lost and only the default
         * profile and recipes come back.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop the old tables if they exist and re-create them.
            dropAllTables(db);
            // Add some useful data back into a fresh install.
            onCreate(db);
            // Keep track of this event.
            AppLog.log(downgradeMessage, oldVersion, newVersion);
        }
    }

    //
    // Candidate for possible deletion during database clean-up.
    //
    private enum TableKind {
        /**
         * Tells the integrity check which map a reachable candidate must be removed from.
         */
        recipe,
        stage,
        ingredient,
        alarm
    }
    /**
     * One row seen by checkDatabaseIntegrity. IDs, names and parent links are copied from query
     * results so orphans can be reported and deleted by ID. The class does not override equals, so
     * reachable.remove matches the exact object.
     */
    private static class OrphanCandidate {
        OrphanCandidate(long id, String label, TableKind kind) {
            this(id, label);
            this.kind = kind;
        }

        OrphanCandidate(long id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Sets only the ID, name and kind; parent fields stay -1.
         */
        public static OrphanCandidate forRecipe(long id, String name)
        {
            OrphanCandidate candidate = new OrphanCandidate(id, name);
            candidate.kind = TableKind.recipe;
            return candidate;
        }

        /**
         * Records only the alarm's ID, name and kind; parentId stays -1 for alarms built here.
         */
        public static OrphanCandidate forAlarm(long id, String name, OrphanCandidate recipe)
        {
            OrphanCandidate candidate = new OrphanCandidate(id, name);
            candidate.kind = TableKind.alarm;
            return candidate;
        }

        /**
         * Copies the recipe's ID into parentRecipeId and the ingredient's ID into parentId.
         */
        public static OrphanCandidate forStage(long id, String name, OrphanCandidate recipe, OrphanCandidate ingredient)
        {
            OrphanCandidate candidate = new OrphanCandidate(id, name);
            candidate.kind = TableKind.stage;
            candidate.parentRecipeId = recipe.id;
            // For stages, parentId holds the parent ingredient's ID, or -1 when there is
            // none.
            candidate.parentId = ingredient == null ? -1 : ingredient.id;
            return candidate;
        }

        /**
         * Records the decoded type, which collectIngredientTree tests to decide whether a nested
         * stage is required.
         */
        public static OrphanCandidate forIngredient(long id, String name, Ingredient.IngredientType type)
        {
            OrphanCandidate candidate = new OrphanCandidate(id, name);
            candidate.kind = TableKind.ingredient;
            candidate.ingredientType = type;
            return candidate;
        }

        /**
         * Set by every factory and by the three-argument constructor; the two-argument constructor
         * alone leaves it null.
         */
        public TableKind kind;  // What table it came from.
        public long id = -1;    // Its ID in the database.
        public long parentRecipeId = -1; // For stages, the ID of the recipe in the database.
        /**
         * The meaning depends on kind, and each table's orphan log line prints it under the
         * matching label.
         */
        public long parentId = -1; // For ingredients, the stage it belongs to; for stages, the parent ingredient; for alarms, the recipe.
        /**
         * Other is the value for every candidate that is not an ingredient.
         */
        public Ingredient.IngredientType ingredientType = Ingredient.IngredientType.Other; // Ingredient type.
        public String label = "";
    }

}
