/*
 * Drives a recipe editing screen. onCreate picks the recipe from the fragmentAction argument
 * (edit, copy, import or new), and onCreateView wires the title, description, image and pause
 * controls. bindRecipeFields then fills the summary fields and rebuilds one stage block per stage
 * in pre-order. Taps on values open FieldEditDialog or DurationEditDialog with this fragment as
 * target and a field path. Results return through onActivityResult, where applyDialogResult writes
 * them with recipe.applyField and rebinds. The recipe field is the one model every listener
 * mutates, and saveRecipe or cancelEdit end the session by showing a detail fragment or detaching.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.lanvilin.sourdoughapprentice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Implements both dialog validator interfaces, so DurationEditDialog and FieldEditDialog can call
 * back here for checks. Every dialog opened from this class passes this fragment as its target,
 * which is how results and validation requests find their way back.
 */
public class RecipeEditFragment extends Fragment implements DurationEditDialog.CustomValidator, FieldEditDialog.FieldValidator {
    /**
     * The recipe being edited. All listeners, dialog results and saves read and mutate this one
     * object, and onSaveInstanceState parcels it so a recreated fragment resumes with the unsaved
     * edits.
     */
    private Recipe recipe;
    /**
     * Created in onCreate. Each use opens the database, runs one query or save and closes it
     * again, so no connection is held between calls.
     */
    private ContentProvider contentProvider;
    /**
     * When non-null, saveRecipe copies its settings into the recipe before storing, and cancelEdit
     * treats its pending changes like a dirty recipe.
     */
    private StaleRecipeChangeListener recipeChangeListener;

    // --- Saved Instance State support ---
    //
    private boolean recipeUpdatingAllowed = true;
    /**
     * ID of the recipe a copy was made from, or -1. cancelEdit uses it to return to the source
     * recipe's detail view when the copy has no database ID yet. It is saved and restored with the
     * recipe across recreation.
     */
    private long copiedRecipeId = -1;
    /**
     * Set when a copy, import or new recipe is opened, so that onCreateView focuses and selects
     * the name field once. It is not written to instance state, so a recreated fragment starts
     * with false and does not refocus.
     */
    private boolean nameFocusPending = false;
    /**
     * Inflated in onCreateView and queried by every binding, focus and keyboard helper, so those
     * methods need the view to exist before they run.
     */
    private View rootView;
    /**
     * The parent passed to onCreateView. It is reused as the layout parent when inflating table
     * rows so their layout params resolve, but the rows themselves are added to the stage tables.
     */
    private ViewGroup container;
    /**
     * Read from ActivitySettings.isGrams in onCreate. It selects integer-only weight input and the
     * metric weight column title, and is passed to the weight dialogs as their unit flag.
     */
    private boolean metricUnits;
    /**
     * Notified after a variation is added or renamed, so the variations spinner redraws with the
     * new names.
     */
    private ArrayAdapter<String> variationAdapter;
    /**
     * Read from ActivitySettings.isMetric in onCreate and passed to every temperature dialog as
     * its unit flag.
     */
    private boolean celsiusUnits;

    // --- Messages ---
    //
    private static final BreadUtils.LogMessage viewRecipeLogMessage = new BreadUtils.LogMessage(
            "recipeDFrag001", "Getting detailed view of recipe ID={1}");
    /**
     * The {1} and {2} placeholders are filled by the arguments given to BreadUtils.AppLog.log
     * after the message, in order: recipe ID, then title.
     */
    private static final BreadUtils.LogMessage saveRecipeLogMessage = new BreadUtils.LogMessage(
            "recipeDFrag002", "Attempting to save recipe ID={1} ({2})");
    private static final BreadUtils.LogMessage switchLockedLogMessage = new BreadUtils.LogMessage(
            "recipeDFrag003", "Switching edit of locked recipe to copy, recipe ID={1} ({2})");


    /**
     * Rebuilds the whole stage list from scratch. removeAllViews drops the old blocks, so repeated
     * rebinds don't stack duplicates. Only the top-level block receives the preferment stages
     * gathered by collectPrefermentStages, which its ingredient rows use to offer copy-to-stage
     * menu items. Nested blocks, added by addStageTree, receive null.
     */
    private void showRecipeStages(Recipe workingRecipe) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.edit_recipe_stages);
        content.removeAllViews();
        Stage topLevelStage = workingRecipe.getCurrentStage();
        View v = inflater.inflate(R.layout.stub_edit_stage, content, false);
        ArrayList<Stage> ancestorPrefermentStages = new ArrayList<Stage>();
        topLevelStage.collectPrefermentStages(ancestorPrefermentStages);
        bindStageView(v, topLevelStage, ancestorPrefermentStages);
        content.addView(v);
        addStageTree(topLevelStage, content, inflater);
    }


    // Pre-order traversal of stage tree
    //
    private void addStageTree(Stage stage, LinearLayout content, LayoutInflater inflater) {
        // Only ingredients that own a nested stage count as children. Their stages are sorted,
        // then each one is inflated, added and has its own children recursed before the next
        // sibling. That makes the listing depth-first, with every preferment directly above its
        // own sub-preferments.
        ArrayList<Stage> prefermentStages = new ArrayList<Stage>();
        for (Ingredient i : stage.getIngredients()) {
            if (i.getNestedStage() != null)
                prefermentStages.add(i.getNestedStage());
        }
        // Orders stages by stageRank and falls back to name when ranks tie. For example, a Sponge
        // named A (rank 4) comes after a Sourdough named Z (rank 3), and two Sourdough stages sort
        // alphabetically. It is a raw Comparator, so the casts below rely on the list holding only
        // Stage objects.
        Collections.sort(prefermentStages, new Comparator() {
            @Override
            public int compare(Object s1, Object s2) {
                return compareStages((Stage) s1, (Stage) s2);
            }

            public int compareStages(Stage s1, Stage s2) {
                return stageRank(s1) == stageRank(s2)? s1.getName().compareTo(s2.getName()) : new Integer(stageRank(s1)).compareTo(new Integer(stageRank(s2)));
            }

            private int stageRank(Stage stage) {
                // Types not named in the switch keep rank 99 and sort after all ranked stages.
                int rank = 99;
                switch (stage.getType()) {
                    case BreadDough: rank = 0; break;
                    case Sourdough: rank = 3; break;
                    case Sponge: rank = 4; break;
                    case Production: rank = 2; break;
                    case Soaker: rank = 1; break;
                }
                return rank;
            }
        });

        for (Stage s : prefermentStages) {
            View v = inflater.inflate(R.layout.stub_edit_stage, content, false);
            // Nested blocks get no ancestor list, so their rows offer no copy-to-stage items.
            bindStageView(v, s, null);
            content.addView(v);
            addStageTree(s, content, inflater);
        }
    }

    /**
     * Fills one inflated stage block: header, percent of the parent ingredient, time and
     * temperature fields shown or hidden by stage type, notes and method link editors, the
     * ingredient table with totals, and any previous-stage error. Every tap handler writes through
     * the captured stage or the shared recipe. Returns the summed display weight of the
     * non-starter ingredients, the same figure shown in the total row.
     */
    private double bindStageView(View v, final Stage stage, final ArrayList<Stage> ancestorPrefermentStages) {

        double recipeTotalWeight = 0;

        String temperatureUnit = ActivitySettings.getTemperatureUnit(getActivity());

        TextView nameView = (TextView) v.findViewById(R.id.stub_edit_stage_title);
        // Only the bread dough header uses the editing title template. Other stages show their
        // plain name.
        String headerText = stage.getType() == Stage.StageType.BreadDough?
                getString(R.string.bread_dough_recipe_title_editing,stage.getName()) : stage.getName();
        nameView.setText(headerText);

        if (stage.getType() != Stage.StageType.BreadDough) {
            TextView percentView = (TextView) v.findViewById(R.id.stub_edit_stage_percent_text);
            // A stage with no parent ingredient shows 0 percent instead of failing on the null.
            Ingredient parent = stage.getParentIngredient();
            String percentLabel = getString(R.string.x_percent,
                    BreadUtils.formatQuantity(parent == null? 0.0 : parent.getPercent(),true));
            percentView.setText(percentLabel);
        }
        else {
            v.findViewById(R.id.stub_edit_stage_percent_text).setVisibility(View.GONE);
        }
        View addButton = v.findViewById(R.id.stub_edit_stage_add_button);
        addButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null ingredient tells showIngredientEditor to open the dialog for a new
                    // ingredient in this stage.
                    showIngredientEditor(null, stage);
                }
            }
        );
        // Production stages show the delay and start-time controls and hide the plain fermentation
        // time. Other preferments do the reverse, and bread dough hides both production groups.
        if (stage.getType() == Stage.StageType.Production) {
            final View productionDelayLabelView = v.findViewById(R.id.stub_edit_stage_production_delay_time_label);
            final View productionDelayUnitView = v.findViewById(R.id.stub_edit_stage_production_delay_time_unit);
            final TextView productionDelayView = (TextView) v.findViewById(R.id.stub_edit_stage_production_delay_time);
            productionDelayView.setText(stage.getBulkTimeText());
            productionDelayView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing focus first keeps the name and description EditTexts from
                            // holding focus while the dialog is up.
                            clearFieldFocus();
                            // Opens the duration dialog on this stage's min bulk fermentation key,
                            // seeded with getBulkTimeMillis. With this fragment as target, the
                            // edited value returns through onActivityResult.
                            DurationEditDialog.showFieldEditResources(RecipeEditFragment.this,
                                    stage.encodeField(Stage.minBulkFermentationKey(),null),
                                    R.id.stub_edit_stage_production_delay_time,
                                    stage.getBulkTimeMillis(),
                                    InputType.TYPE_CLASS_NUMBER,
                                    R.string.recipe_detail_prod_delay_time,
                                    R.string.field_edit_comment_prod_delay_time,
                                    0L, 259200000L,5);
                        }
                    });
            // Position 0 is chosen when the final proof time value is 0, otherwise position 1.
            // Choosing position 0 hides the three production delay views.
            Spinner beforeAfterSpinner = (Spinner) v.findViewById(R.id.stub_edit_stage_production_time_before_after_spinner);
            if (stage.getFinalProofTimeValue() == 0)
                beforeAfterSpinner.setSelection(0);
            else
                beforeAfterSpinner.setSelection(1);
            final Spinner spinner = beforeAfterSpinner;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    boolean disable = position == 0;
                    // Stores the selected item's id times MINUTE_IN_MILLIS as the stage's min
                    // final proof value, so id 0 stores 0 and id 1 stores 60000. The same
                    // selection shows or hides the three delay views.
                    recipe.applyField(stage.encodeField(Stage.minFinalProofKey(), null), "" + (id * DateUtils.MINUTE_IN_MILLIS), getActivity());
                    if (disable) {
                        productionDelayView.setVisibility(View.GONE);
                        productionDelayLabelView.setVisibility(View.GONE);
                        productionDelayUnitView.setVisibility(View.GONE);
                    }
                    else {
                        productionDelayView.setVisibility(View.VISIBLE);
                        productionDelayLabelView.setVisibility(View.VISIBLE);
                        productionDelayUnitView.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // The start time is edited relative to the spinner's before/after choice, which is
            // read at tap time rather than at bind time.
            TextView productionTimeView = (TextView) v.findViewById(R.id.stub_edit_stage_production_time);
            productionTimeView.setText(stage.getIntermediateProofTimeText());
            productionTimeView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            // The word inserted into the dialog title and comment follows the
                            // spinner: position 0 reads before, any other position reads after.
                            String beforeAfter = spinner.getSelectedItemPosition() == 0?
                                    getString(R.string.before) : getString(R.string.after);
                            // Unlike the other time fields, this uses showFieldEditText with
                            // already formatted strings, because the title and comment embed the
                            // before/after word.
                            DurationEditDialog.showFieldEditText(RecipeEditFragment.this,
                                    stage.encodeField(Stage.intermediateProofKey(), null),
                                    R.id.stub_edit_stage_production_time,
                                    stage.getIntermediateProofTimeValue(),
                                    InputType.TYPE_CLASS_NUMBER,
                                    RecipeEditFragment.this.getString(R.string.field_edit_title_prod_start,beforeAfter),
                                    RecipeEditFragment.this.getString(R.string.field_edit_comment_prod_start,beforeAfter),
                                    0L, 259200000L, 0);
                        }
                    });
            // The generic fermentation time row is hidden for production stages, since their
            // timing is edited through the production controls above.
            v.findViewById(R.id.stub_edit_stage_fermentation_time_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_fermentation_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_fermentation_time_units).setVisibility(View.GONE);
        }
        else if (stage.getType() != Stage.StageType.BreadDough) {
            // Soakers relabel the time as a soak time while other preferments keep the
            // fermentation label. The same stage type test picks the dialog comment inside the
            // click handler.
            int fermentationTitleId = stage.getType() == Stage.StageType.Soaker ?
                    R.string.recipe_detail_soak_time : R.string.recipe_detail_fermentation_time;
            TextView timeLabelView = (TextView) v.findViewById(R.id.stub_edit_stage_fermentation_time_label);
            timeLabelView.setText(fermentationTitleId);
            v.findViewById(R.id.stub_edit_stage_production_time_group).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_time_unit).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_delay_time_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_delay_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_delay_time_unit).setVisibility(View.GONE);

            TextView fermentationView = (TextView) v.findViewById(R.id.stub_edit_stage_fermentation_time);
            fermentationView.setText(stage.getFermentationTimeText());

            final int finalFermentationTitleId = fermentationTitleId;
            fermentationView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            DurationEditDialog.showFieldEditResources(RecipeEditFragment.this,
                                    stage.encodeField(ContentProvider.StageColumn.fermentationTime,null),
                                    R.id.stub_edit_stage_fermentation_time,
                                    stage.getFermentationTime(),
                                    InputType.TYPE_CLASS_NUMBER,
                                    finalFermentationTitleId,
                                    (stage.getType() == Stage.StageType.Soaker) ?
                                            R.string.field_edit_comment_soaker_duration : R.string.field_edit_comment_sourdough_duration,
                                    0L, 259200000L,5);
                        }
                    });
        }
        else if (stage.getType() == Stage.StageType.BreadDough) {
            // Bread dough shows its fermentation time read-only: the background is removed and no
            // click handler is attached, so tapping opens nothing.
            TextView fermentationView = (TextView) v.findViewById(R.id.stub_edit_stage_fermentation_time);
            fermentationView.setText(stage.getFermentationTimeText());
            fermentationView.setBackground(null);

            v.findViewById(R.id.stub_edit_stage_production_time_group).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_time_unit).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_delay_time_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_delay_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_production_delay_time_unit).setVisibility(View.GONE);

        }

        // Bulk fermentation, intermediate proof, retardation, final proof and bake temperature
        // belong only to the bread dough block, so every other stage hides all fifteen of these
        // views.
        if (stage.getType() != Stage.StageType.BreadDough) {
            v.findViewById(R.id.stub_edit_stage_min_bulk_fermentation_time_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_min_bulk_fermentation_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_min_bulk_fermentation_time_units).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_intermediate_proof_time_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_intermediate_proof_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_intermediate_proof_time_units).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_retardation_time_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_retardation_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_retardation_time_units).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_min_final_proof_time_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_min_final_proof_time).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_min_final_proof_time_units).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_bake_temp).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_bake_temp_label).setVisibility(View.GONE);
            v.findViewById(R.id.stub_edit_stage_bake_temp_units).setVisibility(View.GONE);
        }

        // Each of these four fields opens the duration dialog on its own StageColumn path, seeded
        // with the stage's current value and the same bound arguments the other duration editors
        // pass.
        if (stage.getType() == Stage.StageType.BreadDough) {
            TextView bulkFermentationTimeView = (TextView) v.findViewById(R.id.stub_edit_stage_min_bulk_fermentation_time);
            bulkFermentationTimeView.setText(stage.getBulkFermentationTimeText());

            bulkFermentationTimeView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            DurationEditDialog.showFieldEditResources(RecipeEditFragment.this,
                                    stage.encodeField(ContentProvider.StageColumn.minBulkFermentationTime,null),
                                    R.id.stub_edit_stage_min_bulk_fermentation_time,
                                    stage.getMinBulkFermentationTime(),
                                    InputType.TYPE_CLASS_NUMBER,
                                    R.string.recipe_detail_bulk_fermentation_time,
                                    R.string.field_edit_comment_bulk_fermentation_time,
                                    0L, 259200000L,5);
                        }
                    });

            TextView intermediateProofTimeView = (TextView) v.findViewById(R.id.stub_edit_stage_intermediate_proof_time);
            intermediateProofTimeView.setText(stage.getIntermediateProofTimeString());

            intermediateProofTimeView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            DurationEditDialog.showFieldEditResources(RecipeEditFragment.this,
                                    stage.encodeField(ContentProvider.StageColumn.intermediateProofTime,null),
                                    R.id.stub_edit_stage_intermediate_proof_time,
                                    stage.getIntermediateProofTime(),
                                    InputType.TYPE_CLASS_NUMBER,
                                    R.string.recipe_detail_intermediate_proof_time,
                                    R.string.field_edit_comment_intermediate_proof_time,
                                    0L, 259200000L,5);
                        }
                    });
            TextView retardationTimeView = (TextView) v.findViewById(R.id.stub_edit_stage_retardation_time);
            retardationTimeView.setText(stage.getRetardationTimeText());
            retardationTimeView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            DurationEditDialog.showFieldEditResources(RecipeEditFragment.this,
                                    stage.encodeField(ContentProvider.StageColumn.retardationTime,null),
                                    R.id.stub_edit_stage_retardation_time,
                                    stage.getRetardationTime(),
                                    InputType.TYPE_CLASS_NUMBER,
                                    R.string.recipe_detail_retardation_time,
                                    R.string.field_edit_comment_retardation_duration,
                                    0L, 259200000L,5);
                        }
                    });
            TextView finalProofTimeView = (TextView) v.findViewById(R.id.stub_edit_stage_min_final_proof_time);
            finalProofTimeView.setText(stage.getFinalProofTimeText());
            finalProofTimeView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            DurationEditDialog.showFieldEditResources(RecipeEditFragment.this,
                                    stage.encodeField(ContentProvider.StageColumn.minFinalProofTime,null),
                                    R.id.stub_edit_stage_min_final_proof_time,
                                    stage.getMinFinalProofTime(),
                                    InputType.TYPE_CLASS_NUMBER,
                                    R.string.recipe_detail_final_proof_time,
                                    R.string.field_edit_comment_final_proof_time,
                                    0L, 259200000L,5);
                        }
                    });

            // Bake temperature uses the plain field dialog rather than the duration dialog. Its
            // units label follows the temperature unit read at the top of this method.
            TextView bakeTempUnitsView = (TextView) v.findViewById(R.id.stub_edit_stage_bake_temp_units);
            bakeTempUnitsView.setText(temperatureUnit);
            TextView bakeTempView = (TextView) v.findViewById(R.id.stub_edit_stage_bake_temp);
            bakeTempView.setText(ActivitySettings.formatTempValue(stage.getBakingTemp(), getActivity()));
            bakeTempView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            // The tapped TextView itself is passed to the dialog along with the
                            // stage path, with celsiusUnits as the unit flag.
                            FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                    stage.encodeField(ContentProvider.StageColumn.bakingTemp,null),
                                    (TextView) v,
                                    InputType.TYPE_CLASS_NUMBER,
                                    R.string.recipe_detail_bake_temp,
                                    R.string.field_edit_comment_bake_temp,
                                    6, celsiusUnits, 0);
                        }
                    });
        }

        {
            // The fermentation temperature row is shared by all stage types. Soakers and
            // production stages relabel it and use their own dialog comment, while other types
            // keep the layout's label and use the generic texts.
            int fermentationTempLabelId;
            int fermentationTempCommentId;
            if (stage.getType() == Stage.StageType.Soaker) {
                fermentationTempLabelId = R.string.recipe_detail_soaker_temp;
                fermentationTempCommentId = R.string.field_edit_comment_soaker_temp;
                ((TextView) v.findViewById(R.id.stub_edit_stage_fermentation_temp_label)).setText(fermentationTempLabelId);
            }
            else if (stage.getType() == Stage.StageType.Production) {
                fermentationTempLabelId = R.string.recipe_detail_prod_temp;
                fermentationTempCommentId = R.string.field_edit_comment_prod_temp;
                ((TextView) v.findViewById(R.id.stub_edit_stage_fermentation_temp_label)).setText(fermentationTempLabelId);
            }
            else {
                fermentationTempLabelId = R.string.recipe_detail_fermentation_temp;
                fermentationTempCommentId = R.string.field_edit_comment_fermentation_temp;
            }

            TextView fermentationTempUnitsView = (TextView) v.findViewById(R.id.stub_edit_stage_fermentation_temp_units);
            fermentationTempUnitsView.setText(temperatureUnit);
            TextView fermentationTempView = (TextView) v.findViewById(R.id.stub_edit_stage_fermentation_temp);
            fermentationTempView.setText(ActivitySettings.formatTempValue(stage.getFermentationTemp(), getActivity()));
            final int finalFermentationTempLabelId = fermentationTempLabelId;
            final int finalFermentationTempCommentId = fermentationTempCommentId;
            fermentationTempView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                    stage.encodeField(ContentProvider.StageColumn.fermentationTemp,null),
                                    (TextView) v,
                                    InputType.TYPE_CLASS_NUMBER,
                                    finalFermentationTempLabelId,
                                    finalFermentationTempCommentId,
                                    6, celsiusUnits, 0);
                        }
                    });
        }

        // Water temperature and friction factor apply to every stage type, so they are bound
        // outside any type test.
        TextView waterTempUnitsView = (TextView) v.findViewById(R.id.stub_edit_stage_water_temp_units);
        waterTempUnitsView.setText(temperatureUnit);
        TextView waterTempView = (TextView) v.findViewById(R.id.stub_edit_stage_water_temp);
        waterTempView.setText(stage.getWaterTempText(getActivity()));
        waterTempView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFieldFocus();
                        FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                stage.encodeField(ContentProvider.StageColumn.waterTemp,null),
                                (TextView) v,
                                InputType.TYPE_CLASS_NUMBER,
                                R.string.recipe_detail_water_temp,
                                R.string.field_edit_comment_water_temp,
                                6, celsiusUnits, 0);
                    }
                });

        TextView frictionEditView = (TextView) v.findViewById(R.id.stub_edit_stage_friction_factor);
        frictionEditView.setText(stage.getFrictionFactorText(getActivity()));
        frictionEditView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFieldFocus();
                        // The friction factor keyboard allows a sign, unlike the temperature
                        // fields, so a negative value can be typed.
                        FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                stage.encodeField(ContentProvider.StageColumn.frictionFactor, null),
                                (TextView) v,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
                                R.string.recipe_detail_friction_factor,
                                R.string.field_edit_comment_friction_factor,
                                12, celsiusUnits, 0);
                    }
                });

        // Notes and method link write straight into the stage on every keystroke, so the model
        // holds them without any dialog or save step.
        final TextView showNotesButton = (TextView) v.findViewById(R.id.stub_edit_stage_show_notes);
        final EditText notesEditText = (EditText) v.findViewById(R.id.stub_edit_stage_notes);
        notesEditText.setText(stage.getNotes());
        // Every stage block inflates the same layout, so these EditTexts would otherwise share one
        // id and Android's saved view state could mix their text. Deriving the id from the stage
        // name keeps blocks apart, as long as stage names differ.
        notesEditText.setId(stage.getName().hashCode());
        notesEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        stage.setNotes(editable.toString());
                    }
                }
        );
        showNotesButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (notesEditText.getVisibility() == View.GONE) {
                            notesEditText.setVisibility(View.VISIBLE);
                            showNotesButton.setText(R.string.stage_notes_hide);
                        }
                        else {
                            notesEditText.setVisibility(View.GONE);
                            showNotesButton.setText(R.string.stage_notes_show);
                        }
                    }
                }
        );
        // performClick runs the toggle once. A stage with empty notes therefore starts with the
        // notes field flipped from its layout visibility and the button label updated to match.
        if (stage.getNotes().equals(""))
            showNotesButton.performClick();

        final EditText methodLinkEditText = (EditText) v.findViewById(R.id.stub_edit_stage_method_link);
        methodLinkEditText.setText(stage.getMethodLink());
        methodLinkEditText.setId((stage.getName()+"ml").hashCode());   // Distinct from the notes field's id
        methodLinkEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        stage.setMethodLink(editable.toString());
                    }
                }
        );

        // Records whether the stage has a Starter ingredient. It decides both the note's
        // visibility and which total weight label, with or without the note, is used below.
        boolean starterNote = false;
        if (stage.findIngredientByType(Ingredient.IngredientType.Starter) == null)
            v.findViewById(R.id.stub_edit_stage_starter_note).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.stub_edit_stage_starter_note).setVisibility(View.VISIBLE);
            starterNote = true;
        }

        TableLayout content = (TableLayout) v.findViewById(R.id.stub_edit_stage_ingredients_table);

        // Bread dough uses the base header layout and other stages the regular one. Both are
        // looked up for the weight column title below, so both must contain that id.
        int headerLayoutId = stage.getType() == Stage.StageType.BreadDough?
                R.layout.row_ingredient_edit_header_base : R.layout.row_ingredient_edit_header;
        View headerRow = LayoutInflater.from(getActivity())
                .inflate(headerLayoutId, container, false);
        content.addView(headerRow);

        View separatorRow = LayoutInflater.from(getActivity())
                .inflate(R.layout.row_ingredient_separator_line, container, false);
        content.addView(separatorRow);
        TextView weightHeader = (TextView) content.findViewById(R.id.stub_edit_stage_ingredient_weight_column_title);
        weightHeader.setText(getString(metricUnits ? R.string.ingredient_weight_column_title_metric : R.string.ingredient_weight_column_title_imperial));

        double totalPercent = 0.0;
        // Each ingredient's row is added and its display weight returned. Starter, NonDough and
        // the stage-type ingredients are left out of the percent total, while only Starter is left
        // out of the weight total. For example, flour 100, water 70 and starter 20 give a total of
        // 170 percent, and the weight total covers the flour and water rows.
        for (Ingredient ingredient : stage.getIngredients()) {
            double amount = addIngredientRow(container, content, ingredient, stage, ancestorPrefermentStages);
            // Each counted percent goes through BreadUtils.roundDecimal with 2 before it is
            // summed.
            totalPercent = ingredient.getType() == Ingredient.IngredientType.Starter
                    || ingredient.getType() == Ingredient.IngredientType.NonDough
                    || ingredient.getType() == Ingredient.IngredientType.Sourdough
                    || ingredient.getType() == Ingredient.IngredientType.Sponge
                    || ingredient.getType() == Ingredient.IngredientType.ProductionStage
                    || ingredient.getType() == Ingredient.IngredientType.SoakerStage?
                    totalPercent : totalPercent + BreadUtils.roundDecimal(ingredient.getPercent(),2);
            recipeTotalWeight = ingredient.getType() == Ingredient.IngredientType.Starter ?
                    recipeTotalWeight : recipeTotalWeight + amount;
        }

        separatorRow = LayoutInflater.from(getActivity())
                .inflate(R.layout.row_ingredient_separator_line, container, false);
        content.addView(separatorRow);
        TableRow row = (TableRow) LayoutInflater.from(getActivity())
                .inflate(R.layout.row_ingredient_edit_total, container, false);
        // A production stage whose counted percentages sum to exactly 0 shows the centered
        // no-value mark instead of 0.
        if (stage.getType() != Stage.StageType.Production || totalPercent != 0.0)
            ((TextView) row.findViewById(R.id.row_ingredient_edit_total_percent))
                    .setText(BreadUtils.formatQuantity(totalPercent, false));
        else {
            TextView totalPercentView = (TextView) row.findViewById(R.id.row_ingredient_edit_total_percent);
            totalPercentView.setText(getString(R.string.no_value));
            totalPercentView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        ((TextView) row.findViewById(R.id.row_ingredient_edit_total_weight))
                .setText(getString(starterNote ? R.string.ingredient_total_weight_with_note :
                        R.string.ingredient_total_weight_without_note, ActivitySettings.formatWeightDecimal(recipeTotalWeight, getActivity())));
        content.addView(row);

        // The error text is compared with the empty string, so getPreviousStageError must return
        // non-null. An empty message hides the error line.
        String previousStageErrMsg = stage.getPreviousStageError();
        if (previousStageErrMsg.equals(""))
            v.findViewById(R.id.stub_edit_stage_error_text).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.stub_edit_stage_error_text).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.stub_edit_stage_error_text)).setText(previousStageErrMsg);
        }
        return recipeTotalWeight;
    }


    /**
     * Refreshes the recipe-level summary fields, then rebuilds all stage blocks, with
     * recipeUpdatingAllowed false for the duration. Click listeners are attached only when
     * syncTextFields is true, which only onCreateView passes. Later rebinds just refresh text and
     * keep listeners that captured the same recipe object. A view equal to exceptField is not
     * overwritten, and every call in this class passes null.
     */
    private void bindRecipeFields(final Recipe workingRecipe, boolean syncTextFields, View exceptField) {
        recipeUpdatingAllowed = false;
        // refreshStarter is run on the recipe before any of its values are read for display.
        workingRecipe.refreshStarter();
        // Metric weights are entered as whole numbers, while imperial weights also accept a
        // decimal point.
        int weightInputType = metricUnits?
                InputType.TYPE_CLASS_NUMBER :
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

        String weightUnit = ActivitySettings.getWeightUnit(getActivity());
        TextView loafSizeView = (TextView) rootView.findViewById(R.id.rdfid_recipe_loaf_size_field);
        ((TextView) rootView.findViewById(R.id.rdfid_recipe_loaf_size_unit)).setText(weightUnit);
        if (loafSizeView != exceptField)
            loafSizeView.setText(ActivitySettings.formatWeight(workingRecipe.getLoafSize(), getActivity()));
        if (syncTextFields) {
            final int finalWeightInputType = weightInputType;
            loafSizeView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            // The loaf size path comes from workingRecipe.fieldId, and metricUnits
                            // goes to the dialog as the unit flag.
                            FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                    workingRecipe.fieldId(ContentProvider.RecipeColumn.loafSize, null),
                                    (TextView) v,
                                    finalWeightInputType,
                                    R.string.recipe_detail_loaf_size,
                                    R.string.field_edit_comment_loaf_size,
                                    2,
                                    metricUnits, 0);
                        }
                    });
        }
        TextView loafQuantityView = (TextView) rootView.findViewById(R.id.rdfid_recipe_loaf_quantity_field);
        // Loaf quantity is shown as a plain integer string and edited with integer-only input.
        if (loafQuantityView != exceptField)
            loafQuantityView.setText("" + workingRecipe.getLoafQuantity());
        if (syncTextFields) {
            loafQuantityView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                    workingRecipe.fieldId(ContentProvider.RecipeColumn.loafQuantity, null),
                                    (TextView) v,
                                    InputType.TYPE_CLASS_NUMBER,
                                    R.string.recipe_detail_loaf_quantity,
                                    R.string.field_edit_comment_loaf_qty,
                                    5,
                                    metricUnits, 0);
                        }
                    });
        }
        ((TextView) rootView.findViewById(R.id.rdfid_recipe_total_weight_unit))
                .setText(weightUnit);
        ((TextView) rootView.findViewById(R.id.rdfid_recipe_total_weight_field))
                .setText(ActivitySettings.formatWeight(workingRecipe.getDoughWeight(), getActivity()));
        ((TextView) rootView.findViewById(R.id.rdfid_recipe_flour_unit))
                .setText(weightUnit);
        ((TextView) rootView.findViewById(R.id.rdfid_recipe_flour_field))
                .setText(ActivitySettings.formatWeight(workingRecipe.getBaseWeight(), getActivity()));
        // The two loss factors are formatted with formatQuantity and edited with decimal input.
        // They are refreshed on every bind regardless of exceptField.
        TextView lossFactorView = (TextView) rootView.findViewById(R.id.rdfid_recipe_loss_factor);
        lossFactorView.setText(BreadUtils.formatQuantity(workingRecipe.getLossFactor(),true));
        if (syncTextFields) {
            lossFactorView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                    workingRecipe.fieldId(ContentProvider.RecipeColumn.lossFactor, null),
                                    (TextView) v,
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                    R.string.recipe_detail_loss_factor,
                                    R.string.field_edit_comment_loss_factor,
                                    11,
                                    metricUnits, 0);
                        }
                    });
        }
        TextView bakeLossView = (TextView) rootView.findViewById(R.id.rdfid_recipe_bake_loss_factor);
        bakeLossView.setText(BreadUtils.formatQuantity(workingRecipe.getBakeLossFactor(),true));
        if (syncTextFields) {
            bakeLossView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                    workingRecipe.fieldId(ContentProvider.RecipeColumn.bakeLossFactor, null),
                                    (TextView) v,
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                    R.string.recipe_detail_bake_loss_factor,
                                    R.string.field_edit_comment_bake_loss_factor,
                                    11,
                                    metricUnits, 0);
                        }
                    });
        }
        // Total flour keys its dialog to the __totalFlourWeight column path and shows
        // getTotalWeight. setInputType is applied on every bind, so it follows the current unit
        // flag.
        TextView totalFlourWeightView = (TextView) rootView.findViewById(R.id.rdfid_recipe_total_flour_field);
        ((TextView) rootView.findViewById(R.id.rdfid_recipe_total_flour_unit))
                .setText(weightUnit);
        totalFlourWeightView.setInputType(weightInputType);
        if (totalFlourWeightView != exceptField)
            totalFlourWeightView.setText(ActivitySettings.formatWeight(workingRecipe.getTotalWeight(), getActivity()));
        if (syncTextFields) {
            final int finalWeightInputType = weightInputType;
            totalFlourWeightView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearFieldFocus();
                            FieldEditDialog.showEditDialog(RecipeEditFragment.this,
                                    workingRecipe.fieldId(ContentProvider.RecipeColumn.__totalFlourWeight, null),
                                    (TextView) v,
                                    finalWeightInputType,
                                    R.string.recipe_detail_total_flour,
                                    R.string.field_edit_comment_total_flour,
                                    8,
                                    metricUnits, 0);
                        }
                    });
        }


        // Stages are rebuilt last, so they render from the recipe values just refreshed. The flag
        // returns to true only after the rebuild.
        showRecipeStages(workingRecipe);
        recipeUpdatingAllowed = true;
    }

    /**
     * Inflates and adds one ingredient row. The layout, and whether the percent and weight cells
     * open editors, depend on the ingredient type and where its stage sits. Returns the weight
     * counted in the total row: the rounded actual weight, or 0 for a pinch, a near-zero bread
     * dough weight, or a NonDough item in bread dough.
     */
    private double addIngredientRow(ViewGroup container, TableLayout content, final Ingredient ingredient,
                                    final Stage stage, final ArrayList<Stage> ancestorPrefermentStages) {
        boolean percentEditable;
        boolean weightEditable;
        TableRow row;
        switch (ingredient.getType()) {
            case Starter:
                // A Starter inside a Sourdough or Sponge stage that itself hangs off a non-dough
                // stage is shown as a sub-stage row with a computed percent. Any other Starter
                // gets a normal stage row with both cells editable.
                Ingredient parentIngredient = ingredient.getStage() == null?
                  null : ingredient.getStage().getParentIngredient();
                if (ingredient.getStage() != null
                        && (ingredient.getStage().getType() == Stage.StageType.Sourdough
                        || ingredient.getStage().getType() == Stage.StageType.Sponge)
                        && parentIngredient != null
                        && parentIngredient.getStage().getType() != Stage.StageType.BreadDough) {
                    row = (TableRow) LayoutInflater.from(getActivity())
                            .inflate(R.layout.row_ingredient_edit_substage, container, false);
                    percentEditable = false; weightEditable = true;
                }
                else {
                    row = (TableRow) LayoutInflater.from(getActivity())
                            .inflate(R.layout.row_ingredient_edit_stage, container, false);
                    percentEditable = true; weightEditable = true;
                }
                break;
            case NonDough:
                row = (TableRow) LayoutInflater.from(getActivity())
                        .inflate(R.layout.row_ingredient_edit_nondough, container, false);
                percentEditable = true; weightEditable = true;
                break;
            case Sourdough:
            case Sponge:
                // A Sourdough or Sponge ingredient nested in another Sourdough or Sponge stage is
                // fully computed. At any other level its percent is editable but its weight is
                // not.
                if (ingredient.getStage() != null
                        && (ingredient.getStage().getType() == Stage.StageType.Sourdough
                        || ingredient.getStage().getType() == Stage.StageType.Sponge)) {
                    row = (TableRow) LayoutInflater.from(getActivity())
                            .inflate(R.layout.row_ingredient_edit_substage, container, false);
                    percentEditable = false; weightEditable = false;
                }
                else {
                    row = (TableRow) LayoutInflater.from(getActivity())
                            .inflate(R.layout.row_ingredient_edit_stage, container, false);
                    percentEditable = true; weightEditable = false;
                }
                break;
            // Soaker and production stage ingredients have neither cell editable.
            case SoakerStage:
            case ProductionStage:
                row = (TableRow) LayoutInflater.from(getActivity())
                        .inflate(R.layout.row_ingredient_edit_stage, container, false);
                percentEditable = false; weightEditable = false;
                break;
            case Yeast:
                row = (TableRow) LayoutInflater.from(getActivity())
                        .inflate(R.layout.row_ingredient_edit_stage, container, false);
                percentEditable = true; weightEditable = true;
                break;
            default:
                row = (TableRow) LayoutInflater.from(getActivity())
                        .inflate(R.layout.row_ingredient_edit_simple, container, false);
                percentEditable = true; weightEditable = true;
        }

        final TextView percentView = (TextView) row.findViewById(R.id.row_ingredient_edit_total_percent);
        percentView.setText(BreadUtils.formatQuantity(ingredient.getPercent(),false));
        // A computed percent answers a tap with a toast instead of a dialog.
        final boolean percentComputed = !percentEditable;
        percentView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFieldFocus();
                        // When editable, the dialog targets the ingredient's percent column path.
                        // Flour passes 10 and other types pass 1 as the dialog's numeric argument.
                        if (percentComputed)
                            Toast.makeText(getActivity(),
                                    getString(R.string.toast_percent_calculated_for_you), Toast.LENGTH_SHORT).show();
                        else
                            FieldEditDialog.showEditDialogWithComments(RecipeEditFragment.this,
                                    ingredient.getPath(ContentProvider.IngredientColumn.percent),
                                    percentView,
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                    getString(R.string.field_edit_name_ingredient_percent, ingredient.getName()),
                                    getString(R.string.field_edit_comment_ingredient_percent),
                                    ingredient.getType() == Ingredient.IngredientType.Flour? 10 : 1,
                                    true, 0);
                    }
                });

        TextView nameView = (TextView) row.findViewById(R.id.row_ingredient_edit_ingredient);
        // The ingredient type is stored as the view's tag, and the view is registered for a
        // context menu. The long-click popup below builds the menu actually shown.
        nameView.setTag(ingredient.getType());
        nameView.setText(ingredient.getName());
        getActivity().registerForContextMenu(nameView);
        nameView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The popup carries delete and copy from the menu resource. It also gets
                        // one copy-to-stage item per ancestor preferment, but only for rows in the
                        // top-level block that are not themselves stage ingredients.
                        final PopupMenu popup = new PopupMenu(getActivity(), v);
                        popup.getMenuInflater().inflate(R.menu.ingredient_list_context_menu, popup.getMenu());
                        popup.getMenu().findItem(R.id.ingredient_list_context_menu_item_delete)
                                .setTitle(getString(R.string.menu_delete_ingredient, ingredient.getName()));
                        if (ancestorPrefermentStages != null
                                && ingredient.getType() != Ingredient.IngredientType.ProductionStage
                                && ingredient.getType() != Ingredient.IngredientType.SoakerStage
                                && ingredient.getType() != Ingredient.IngredientType.Sourdough
                                && ingredient.getType() != Ingredient.IngredientType.Sponge) {
                            // Menu ids for the copy targets are -(i + 1), so index 0 becomes -1,
                            // index 1 becomes -2, and so on. Being negative, they cannot clash
                            // with the positive resource ids of the inflated menu items, and -id - 1
                            // recovers the index when an item is clicked.
                            for (int i = 0; i < ancestorPrefermentStages.size(); i++)
                                popup.getMenu().add(
                                        Menu.NONE, -1 * (i + 1), Menu.NONE, getString(R.string.menu_copy_ingredient_to_stage, ancestorPrefermentStages.get(i).getName()));
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                int menuItemId = menuItem.getItemId();
                                if (menuItemId == R.id.ingredient_list_context_menu_item_delete) {
                                    // Detaching removes the ingredient from the model, and the
                                    // full rebind drops its row.
                                    ingredient.detach();
                                    bindRecipeFields(recipe, false, null);
                                    return true;
                                }
                                else if (menuItemId == R.id.ingredient_list_context_menu_item_copy) {
                                    // Searches for a free name by appending (2), (3) and so on.
                                    // For example, Rye with Rye(2) already in the stage yields
                                    // Rye(3). The loop ends because the stage holds finitely many
                                    // names. The copy keeps the type and percent and is handed to
                                    // showIngredientEditor, which targets its name path.
                                    int i = 2;
                                    while (true) {
                                        String candidateName = ingredient.getName() + "(" + i + ")";
                                        i++;
                                        boolean unique = true;
                                        for (Ingredient in : stage.getIngredients()) {
                                            if (in.getName().equals(candidateName)) {
                                                unique = false;
                                                break;
                                            }
                                        }
                                        if (unique) {
                                            Ingredient copy = new Ingredient(stage,
                                                    ingredient.getType(),
                                                    candidateName,
                                                    ingredient.getPercent());
                                            showIngredientEditor(copy, stage);
                                            return true;
                                        }
                                    }
                                }
                                else if (menuItemId < 0) {
                                    // Reverses the -(i + 1) encoding, so item id -3 maps to index
                                    // 2.
                                    Stage destinationStage = ancestorPrefermentStages.get(-1 * menuItemId - 1);
                                    // The percent is kept only when copying into a production or
                                    // soaker stage. Other destinations get 0.
                                    double copyPercent = destinationStage.getType() == Stage.StageType.Production
                                            || destinationStage.getType() == Stage.StageType.Soaker?
                                            ingredient.getPercent() : 0.0;
                                    // A throwaway ingredient in the destination stage supplies a
                                    // name path. Applying the real name to that path makes
                                    // recipe.applyField return an ingredient in that stage, whose
                                    // type and percent are then set.
                                    Ingredient dummyIngredient = new Ingredient(destinationStage, Ingredient.IngredientType.Other, "dummy", 0.0);
                                    String fieldId = dummyIngredient.getPath(ContentProvider.IngredientColumn.name);

                                    Ingredient copy = (Ingredient) recipe.applyField(fieldId, ingredient.getName(), getActivity());
                                    copy.setType(ingredient.getType());
                                    copy.setPercent(copyPercent);
                                    bindRecipeFields(recipe, false, null);
                                    return true;
                                }
                                return false;
                            }
                        });
                        popup.show();
                        return true;
                    }
                });
        // A plain tap opens the ingredient editor for this ingredient in its own stage.
        nameView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showIngredientEditor(ingredient, stage);
                    }
                });

        // weight is the computed value, shown in the base column and used to seed the weight
        // dialog. actual is shown in the total column.
        final double weight = ingredient.getComputedWeight();
        double actual = ingredient.getWeight();
        String weightString;
        double displayWeight;
        TextView weightView = (TextView) row.findViewById(R.id.row_ingredient_edit_base_weight);
        TextView totalWeightView = (TextView) row.findViewById(R.id.row_ingredient_edit_total_weight);
        // In the bread dough block, weights strictly between -1 and 1 show as 0, and NonDough
        // shows the no-value mark. Elsewhere such weights show as a pinch. For example, 0.4 reads
        // 0 in bread dough but pinch in a sourdough stage, and both return 0 as displayWeight.
        if (stage.getType() == Stage.StageType.BreadDough) {
            if (ingredient.getType() != Ingredient.IngredientType.NonDough) {
                if (actual < 1 && actual > -1) {
                    weightString = ActivitySettings.formatWeight(0.0, getActivity());
                    displayWeight = 0;
                } else {
                    weightString = ActivitySettings.formatWeight(actual, getActivity());
                    displayWeight = ActivitySettings.roundWeight(actual, getActivity());
                }
            } else {
                weightString = getString(R.string.no_value);
                displayWeight = 0;
            }
            // Only the bread dough block fills the base weight column.
            weightView.setText(ActivitySettings.formatWeight(weight, getActivity()));
        } else {
            if (actual < 1) {
                if (actual > -1) {
                    weightString = getString(R.string.pinch);
                    displayWeight = 0;
                } else {
                    weightString = ActivitySettings.formatWeight(actual, getActivity());
                    displayWeight = ActivitySettings.roundWeight(actual, getActivity());
                }
            } else {
                weightString = ActivitySettings.formatWeight(actual, getActivity());
                displayWeight = ActivitySettings.roundWeight(actual, getActivity());
            }
        }
        // Bread dough weights are not shown while calculations are paused
        if (recipe.isPaused() && stage.getType() == Stage.StageType.BreadDough) {
            weightString = "-";
        }
        ((TextView) row.findViewById(R.id.row_ingredient_edit_total_weight)).setText(weightString);
        // When not paused, a row whose display weight Ingredient.isUnset reports as unset is
        // highlighted. Paused recipes skip the highlight.
        if (!recipe.isPaused())
            if (Ingredient.isUnset(displayWeight))
                row.setBackgroundColor(getResources().getColor(R.color.highlighter));

        if (weightEditable) {
            // One listener serves both weight cells. Stage-type ingredients get the stage comment
            // text. The dialog targets the __ingredientWeight path and is seeded with the
            // formatted computed weight.
            View.OnClickListener weightClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFieldFocus();
                    String comment;
                    switch (ingredient.getType()) {
                        case Sourdough:
                        case Sponge:
                        case ProductionStage:
                        case SoakerStage:
                            comment = getString(R.string.field_edit_comment_ingredient_weight_stage);
                            break;
                        default:
                            comment = getString(R.string.field_edit_comment_ingredient_weight);
                    }
                    Bundle data = new Bundle();
                    data.putString("targetFieldID",
                            ingredient.getPath(ContentProvider.IngredientColumn.__ingredientWeight));
                    FieldEditDialog.showEditDialog(RecipeEditFragment.this, data,
                            getString(R.string.field_edit_name_ingredient_weight, ingredient.getName()),
                            comment,
                            ActivitySettings.formatWeight(weight, getActivity()),
                            0,
                            metricUnits ? InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                            3,
                            metricUnits, 0);
                }
            };
            totalWeightView.setOnClickListener(weightClickListener);
            weightView.setOnClickListener(weightClickListener);
        }
        content.addView(row);
        // The returned value feeds the weight sum in bindStageView's total row.
        return displayWeight;
    }

    /**
     * Opens the ingredient dialog with request code 1, so its result reaches applyDialogResult
     * case 1. For an existing ingredient it targets that ingredient's name path. For null it
     * targets the name path of a throwaway Flour ingredient in the stage and defaults the type and
     * description to Flour. The stage type ordinal and a fieldTitle chosen by stage type go with
     * it.
     */
    private void showIngredientEditor(Ingredient i, Stage stage) {
        Bundle fieldEditData = new Bundle();
        switch (stage.getType()) {
            case BreadDough:
                fieldEditData.putString("fieldTitle",
                        getString(R.string.ingredient_section_header_bread_dough));
                break;
            case Soaker:
                fieldEditData.putString("fieldTitle",
                        getString(R.string.ingredient_section_header_soaker));
                break;
            case Production:
                fieldEditData.putString("fieldTitle",
                        getString(R.string.ingredient_section_header_production));
                break;
            case Sourdough:
                fieldEditData.putString("fieldTitle",
                        getString(R.string.ingredient_section_header_sourdough));
                break;
            case Sponge:
                fieldEditData.putString("fieldTitle",
                        getString(R.string.ingredient_section_header_sponge));
                break;
        }
        if (i != null) {
            fieldEditData.putString("ingredientType", i.getType().toString());
            fieldEditData.putString("ingredientDesc", i.getName());
            fieldEditData.putString("targetFieldID", i.getPath(ContentProvider.IngredientColumn.name));
        } else {
            fieldEditData.putString("ingredientType", Ingredient.IngredientType.Flour.toString());
            fieldEditData.putString("ingredientDesc", Ingredient.IngredientType.Flour.getName(getActivity()));

            Ingredient dummyIngredient = new Ingredient(stage, Ingredient.IngredientType.Flour, Ingredient.IngredientType.Flour.toString(), 0d);
            fieldEditData.putString("targetFieldID",
                    dummyIngredient.getPath(ContentProvider.IngredientColumn.name));
        }
        fieldEditData.putInt("stage", stage.getType().ordinal());
        fieldEditData.putInt("dialogEditField", 1);

        // Both text fields lose focus before the dialog appears.
        View fieldView = rootView.findViewById(R.id.frag_recipe_edit_name_field);
        fieldView.clearFocus();
        fieldView = rootView.findViewById(R.id.frag_recipe_edit_description_field);
        fieldView.clearFocus();

        FragmentManager fm = getFragmentManager();
        FieldEditDialog dialog = new FieldEditDialog();
        dialog.setArguments(fieldEditData);
        dialog.setTargetFragment(RecipeEditFragment.this, 1);
        dialog.show(fm, "dialog_field_edit");
    }

    /**
     * Parses the import URI a second time off the main thread. When that succeeds, it copies only
     * the image path into the recipe being edited. Its progress dialog is built when the task is
     * constructed, so the task must be created while the fragment is attached.
     */
    private class ImportRecipeTask extends AsyncTask {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected Object doInBackground(Object[] uris) {
            return loadRecipeFromUri((Uri[]) uris);
        }

        @Override
        protected void onPostExecute(Object r) {
            // onPostExecute forwards to onRecipeLoaded, which dismisses the dialog and reports a
            // null result with an invalid-content toast.
            this.onRecipeLoaded((Recipe)r);
        }

        protected Recipe loadRecipeFromUri(Uri... uri) {
            Recipe r = null;
            try {
                // This parse passes true and null, unlike the parse in onCreate, which passes
                // false and the content provider.
                r = Recipe.fromJsonFile(getActivity(), uri[0], true, null);
            }
            catch (Exception e) {
                // ignore exception; a null result is handled in onRecipeLoaded
            }
            return (r);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Recipe Import");
            progressDialog.setMessage("Saving recipe image to storage...");
            progressDialog.show();
        }

        protected void onRecipeLoaded(Recipe recipe) {
            super.onPostExecute(recipe);
            progressDialog.dismiss();
            if (recipe == null)
                Toast.makeText(getActivity(),
                        getString(R.string.toast_invalid_bbz_content_image_message), Toast.LENGTH_LONG).show();
            else
                onRecipeImageChosen(recipe);
        }
    }

    // --- Lifecycle ---
    //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches every dialog and picker result by request code, and does nothing while
        // detached. Field dialogs (0, 1, 5) and variation dialogs (6, 7) are applied only when
        // resultCode is RESULT_CANCELED, reading the value from the dialogContext extra.
        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            switch (requestCode) {
                case 0:
                case 1:
                case 5:
                    if (resultCode == Activity.RESULT_CANCELED) {
                        applyDialogResult(requestCode, data);
                    }
                    break;
                // Request 2 comes from the blank and duplicate title messages in saveRecipe, so
                // the name field is focused again.
                case 2:
                    focusNameField();
                    break;
                // Request 3 is the discard-changes confirmation from cancelEdit. Result 0 saves
                // and leaves only if saving succeeds, result 1 leaves without saving, and any
                // other result keeps editing. In import mode (fragmentAction 4) the activity is
                // also finished.
                case 3: {
                    boolean autoExit = getArguments().getInt("fragmentAction") == 4;
                    switch (resultCode) {
                        case 0: {
                            if (saveRecipe(recipe)) {
                                if (autoExit)
                                    hostActivity.finish();
                                cancelEdit(true);
                            }
                            break;
                        }
                        case 1:
                            if (autoExit)
                                hostActivity.finish();
                            cancelEdit(true);
                            break;
                    }
                    break;
                }
                // Request 9 is the recipe-limit confirmation raised in onCreate. The activity
                // finishes either way, and on result 0 a view intent is also started in a new
                // task. A failure to start it is ignored.
                case 9:
                    if (resultCode == 0) {
                        try {
                            getActivity().finish();
                            Intent i;
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.breadapp"));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            // not much we can do
                        }

                    } else
                        getActivity().finish();
                    break;
                // Request 6 renames and request 7 adds a variation. The trimmed text is applied,
                // the adapter refreshed and the spinner moved to the current variation's index.
                case 6:
                    if (resultCode == Activity.RESULT_CANCELED) {
                        Bundle dialogData = data.getBundleExtra("dialogContext");
                        if (dialogData != null) {
                            Bundle resultData = dialogData.getBundle("resultBundle");
                            if (resultData != null) {
                                recipe.renameVariation(resultData.getString("resultString").trim());
                                variationAdapter.notifyDataSetChanged();
                                ((Spinner) rootView.findViewById(R.id.frag_recipe_edit_variations)).setSelection(recipe.getVariationNames().indexOf(recipe.getVariation()));
                            }
                        }
                    }
                    break;
                case 7:
                    if (resultCode == Activity.RESULT_CANCELED) {
                        Bundle dialogData = data.getBundleExtra("dialogContext");
                        if (dialogData != null) {
                            Bundle resultData = dialogData.getBundle("resultBundle");
                            if (resultData != null) {
                                recipe.addVariation(resultData.getString("resultString").trim());
                                variationAdapter.notifyDataSetChanged();
                                ((Spinner) rootView.findViewById(R.id.frag_recipe_edit_variations)).setSelection(recipe.getVariationNames().indexOf(recipe.getVariation()));
                            }
                        }
                    }
                    break;
                // Request 4 is the image chooser. A camera capture arrives with no data URI and
                // the bitmap in the data extra, which is saved to the gallery under the recipe
                // title. A picked image's path is read from the MediaStore DATA column of the
                // first cursor row.
                case 4:
                    if (resultCode == Activity.RESULT_OK) {
                        Uri selectedImage = data.getData();
                        String imagePath;
                        if (selectedImage == null) {
                            // A missing bitmap shows a toast and breaks out before the image path
                            // is touched.
                            Bitmap bm = (Bitmap) data.getExtras().get("data");
                            if (bm == null) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.toast_error_getting_camera_image), Toast.LENGTH_LONG).show();
                                break;
                            }
                            imagePath = BreadUtils.saveBitmapToGallery(getActivity(), bm, recipe.getTitle());
                        } else {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            imagePath = cursor.getString(columnIndex);
                            cursor.close();
                        }
                        recipe.setImagePath(imagePath);
                        ImageView imageView = (ImageView) rootView.findViewById(R.id.frag_recipe_edit_image);
                        Recipe.loadImageInto(getActivity(), imageView, imagePath, true);
                    }
                    break;
                // Request 8 is the pause confirmation. On RESULT_CANCELED the recipe is paused and
                // rebound. Otherwise the switch is turned back off, which fires its listener with
                // false and runs the unpause path.
                case 8:
                    if (resultCode == Activity.RESULT_CANCELED) {
                        recipe.setPaused(true);
                        bindRecipeFields(recipe, false, null);
                    } else
                        ((Switch) rootView.findViewById(R.id.frag_recipe_edit_pause)).setChecked(false);
                    break;
            }
        }
    }

    /**
     * Units and the content provider are set up first because every branch below uses them. On a
     * fresh start, fragmentAction selects the recipe: 0 edits, 1 copies, 4 imports, and any other
     * value creates a default recipe. On recreation the parcelled recipe is restored instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean openReadOnly = false;
        super.onCreate(savedInstanceState);

        metricUnits = ActivitySettings.isGrams(getActivity());
        celsiusUnits = ActivitySettings.isMetric(getActivity());

        contentProvider = new ContentProvider(getActivity());

        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            int fragmentAction = bundle.getInt("fragmentAction");
            // For any action other than editing, one or more unlocked recipes already stored
            // raises the limit dialog with request 9. The action switch below still runs.
            if (fragmentAction != 0) {
                contentProvider.openDatabase();
                long recipeCount = contentProvider.countUnlockedRecipes();
                contentProvider.closeDatabase();
                if (recipeCount >= 1)
                    MessageDialog.showConfirm(
                            getString(R.string.dialog_apprentice_max_recipes_title),
                            getString(R.string.dialog_apprentice_max_recipes_message),
                            getString(R.string.buy_app), "", "", false, this, 9);
            }
            switch (fragmentAction) {
                case 0:
                    getActivity().setTitle(R.string.title_recipe_edit);
                    long recipeId = bundle.getLong("recipeID");
                    contentProvider.openDatabase();
                    BreadUtils.AppLog.log(viewRecipeLogMessage, recipeId);
                    recipe = contentProvider.getRecipe(recipeId);
                    // A freshly loaded recipe starts clean, so cancelling without changes needs no
                    // confirmation.
                    recipe.setDirty(false);
                    contentProvider.closeDatabase();
                    // A locked recipe is still loaded, but the arguments' action is rewritten to
                    // 1. A message with request 99 is shown after the switch, and onActivityResult
                    // has no case for that code.
                    if (recipe.isLockedForUser()) {
                        openReadOnly = true;
                        bundle.putInt("fragmentAction", 1);
                        BreadUtils.AppLog.log(switchLockedLogMessage, recipeId, recipe.getTitle());
                    }
                    break;
                case 1:
                    getActivity().setTitle(R.string.title_recipe_copy);
                    // This local shadows the field, so the field is assigned explicitly below for
                    // cancelEdit's fallback.
                    long copiedRecipeId = bundle.getLong("recipeID");
                    Recipe copiedRecipe = null;
                    if (copiedRecipe == null) {
                        contentProvider.openDatabase();
                        BreadUtils.AppLog.log(viewRecipeLogMessage, copiedRecipeId);
                        copiedRecipe = contentProvider.getRecipeWithDetails(copiedRecipeId);
                        contentProvider.closeDatabase();
                    }
                    // The loaded recipe becomes a copy with alarms off and no pending changes. The
                    // copy is unlocked regardless of the source's lock.
                    copiedRecipe.resetForCopy();
                    copiedRecipe.setLocked(false);
                    copiedRecipe.setAlarmsEnabled(false);
                    copiedRecipe.setDirty(false);
                    recipe = copiedRecipe;
                    this.copiedRecipeId = copiedRecipeId;
                    this.nameFocusPending = true;
                    break;
                case 4:
                    getActivity().setTitle(R.string.title_recipe_import);
                    Uri bbzUri = getActivity().getIntent().getData();
                    Recipe importedRecipe = null;
                    try {
                        // The URI comes from the intent data, or from the first EXTRA_STREAM entry
                        // when the data is absent.
                        if (bbzUri == null) {
                            bbzUri = (Uri) getActivity().getIntent().getExtras().getParcelableArrayList(Intent.EXTRA_STREAM).get(0);
                        }
                        importedRecipe = Recipe.fromJsonFile(getActivity(), bbzUri, false, contentProvider);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.toast_invalid_bbz_content_message), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                        recipe = new Recipe(getActivity());
                        return;
                    }

                    // The task re-reads the same URI in the background only to pick up its image.
                    new ImportRecipeTask().execute(new Uri[]{bbzUri});

                    importedRecipe.setLocked(false);
                    // Imported recipes start dirty, so cancelling prompts before discarding them.
                    importedRecipe.setDirty(true);
                    recipe = importedRecipe;
                    nameFocusPending = true;
                    break;
                default:
                    getActivity().setTitle(R.string.title_recipe_add);
                    Recipe newRecipe = Recipe.createDefault(getActivity());
                    // The default recipe is blanked and marked clean, so leaving it untouched
                    // cancels without a prompt.
                    newRecipe.setTitle("");
                    newRecipe.setDescription("");
                    newRecipe.setDirty(false);
                    recipe = newRecipe;
                    nameFocusPending = true;
                    break;
            }


            if (openReadOnly)
                MessageDialog.showMessage(
                        getString(R.string.dialog_cannot_edit_locked_recipe_title),
                        getString(R.string.dialog_cannot_edit_locked_recipe_message), "", this, 99);
        }
        else {
            // Restored from the Parcelable written in onSaveInstanceState. setContext attaches the
            // new activity, and refreshStarter runs before any view is bound.
            recipe = savedInstanceState.getParcelable("mRecipe");
            recipe.setContext(getActivity());
            recipe.refreshStarter();
            copiedRecipeId = savedInstanceState.getLong("mCopiedRecipeID");
            recipeUpdatingAllowed = savedInstanceState.getBoolean("mRecipeUpdatingIsAllowed");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the container for row inflation. If the activity is already finishing, as after a
        // failed import, the view is returned unbound.
        this.container = container;

        rootView = inflater.inflate(R.layout.frag_recipe_edit, this.container, false);
        if (getActivity().isFinishing())
            return rootView; // no further processing required

        // The name field is focused once after creation, then the flag is cleared.
        if (nameFocusPending) {
            focusNameField();
            nameFocusPending = false;
        }

        Switch pauseSwitch = (Switch) rootView.findViewById(R.id.frag_recipe_edit_pause);
        pauseSwitch.setChecked(recipe.isPaused());
        // Checking the switch asks for confirmation with request 8 and leaves the recipe unchanged
        // until the answer arrives. Unchecking unpauses at once. If setPaused reports failure, a
        // no-flour message is shown and the switch is re-checked, which fires this listener again
        // with true and raises the confirmation.
        pauseSwitch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isPaused) {
                    if (isPaused)
                        MessageDialog.showConfirm(
                                getString(R.string.dialog_confirm_pause_calculations_title),
                                getString(R.string.dialog_confirm_pause_calculations_message),
                                getString(R.string.ok),"",
                                getString(R.string.cancel),
                                true, RecipeEditFragment.this, 8);
                    else {
                        boolean ok = recipe.setPaused(isPaused);
                        if (!ok) {
                            MessageDialog.showMessage(getString(R.string.dialog_no_flour_title),
                                    getString(R.string.dialog_no_flour_message), "", RecipeEditFragment.this, 99);
                            compoundButton.setChecked(true);
                        }
                        bindRecipeFields(recipe, false, null);
                    }
                }
            }
        );


        // Title and description edits are copied into the recipe on every change, so save and the
        // dirty check see the latest text.
        EditText titleView = (EditText) rootView.findViewById(R.id.frag_recipe_edit_name_field);
        titleView.setText(recipe.getTitle());
        titleView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        recipe.setTitle(editable.toString());
                    }
                }
        );

        EditText descriptionView = (EditText) rootView.findViewById(R.id.frag_recipe_edit_description_field);
        descriptionView.setText(recipe.getDescription());
        descriptionView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        recipe.setDescription(editable.toString());
                    }
                }
        );
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.frag_recipe_edit_image);
        Recipe.loadImageInto(getActivity(), imageView, recipe.getImagePath(), true);
        // Opens a chooser for gallery images, adding a camera capture intent when the device has
        // any camera. The answer arrives as request 4.
        imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        Intent chooser = Intent.createChooser(intent, getString(R.string.title_choose_recipe_image));
                        PackageManager packageManager = getActivity().getPackageManager();
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
                        startActivityForResult(chooser, 4);
                    }
                });
        // The long-press menu offers reset plus one item per other stored recipe, to borrow that
        // recipe's image. Items are added only when the map holds more than one recipe, and the
        // current recipe's id is skipped. Item ids are -(i + 1) over the key list, so id -1 picks
        // keys.get(0).
        imageView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final PopupMenu popup = new PopupMenu(getActivity(), v);
                        popup.getMenuInflater().inflate(R.menu.recipe_image_context_menu, popup.getMenu());
                        final HashMap<String, Long> recipeMap = contentProvider.openDatabase().getRecipeIdNameMap();
                        contentProvider.closeDatabase();
                        final ArrayList<String> keys = new ArrayList<String>(recipeMap.keySet());
                        if (recipeMap.size() > 1)
                            for (int i = 0; i < keys.size(); i++) {
                                String recipeName = keys.get(i);
                                if (recipeMap.get(recipeName) != recipe.getDatabaseId())
                                    popup.getMenu().add(
                                            Menu.NONE, -1 * (i + 1), Menu.NONE, getString(R.string.menu_use_image, recipeName));
                            }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                int menuItemId = menuItem.getItemId();
                                // Reset stores an empty path, while borrowing loads the other
                                // recipe and copies its path. Either way the image view is
                                // reloaded. Unknown ids return false.
                                if (menuItemId == R.id.recipe_image_context_menu_item_reset)
                                    recipe.setImagePath("");
                                else if (menuItemId < 0) {
                                    String recipeName = keys.get(-1 * menuItemId - 1);
                                    long recipeId = recipeMap.get(recipeName);
                                    Recipe r = contentProvider.openDatabase().getRecipe(recipeId);
                                    contentProvider.closeDatabase();

                                    recipe.setImagePath(r.getImagePath());
                                }
                                else return false;
                                Recipe.loadImageInto(getActivity(), imageView, recipe.getImagePath(), true);
                                return true;
                            }
                        });

                        popup.show();
                        return true;
                    }
                });

        // The variation block is hidden, but the add-variation button still gets its handler. Its
        // dialog validates through customValidationName 6 in validate(String, Bundle) and returns
        // with request 7.
        rootView.findViewById(R.id.frag_recipe_edit_variation_block).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.frag_recipe_edit_add_variation))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearFieldFocus();
                                Bundle data = new Bundle();
                                data.putInt("validation", 4);
                                data.putInt("customValidationName", 6);
                                FieldEditDialog.showEditDialog(RecipeEditFragment.this, data,
                                        getString(R.string.recipe_detail_variation_add_name),
                                        getString(R.string.field_edit_comment_variation_add_name),
                                        recipe.getVariation(),
                                        0,
                                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE,
                                        4,
                                        metricUnits, 7);
                            }
                        }
                );

        // This is the only call with syncTextFields true, so the summary field click handlers are
        // attached here once per view.
        bindRecipeFields(recipe, true, null);

        return rootView;
    }

    /**
     * Any view in the window can supply the token, and the name field is used. The method does
     * nothing when the input service is unavailable.
     */
    private void hideKeyboard() {
        EditText nameField = (EditText) rootView.findViewById(R.id.frag_recipe_edit_name_field);
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    /**
     * Saves the recipe parcel, copiedRecipeId and recipeUpdatingAllowed, the three values onCreate
     * restores. nameFocusPending is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("mRecipe", recipe);
        savedInstanceState.putLong("mCopiedRecipeID", copiedRecipeId);
        savedInstanceState.putBoolean("mRecipeUpdatingIsAllowed",recipeUpdatingAllowed);
    }


    // --- Menu management ---
    //
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recipe_detail_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Save opens the detail fragment for the saved recipe's ID with fragmentAction 3, reusing this
     * fragment's argument bundle. A failed save leaves the editor open, with the reason shown by
     * saveRecipe. Cancel defers to cancelEdit without forcing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean complete = true;
        Bundle bundle = getArguments();

        switch (id) {
            case R.id.action_save: {
                if (saveRecipe(recipe)) {
                    RecipeDetailFragment fragment = new RecipeDetailFragment();
                    bundle.putLong("recipeID", recipe.getDatabaseId());
                    bundle.putInt("fragmentAction", 3);
                    fragment.setArguments(bundle);

                    hideKeyboard();

                    ((FragmentListener) getActivity()).onFragmentAttached(fragment);
                } else
                    complete = true;
                break;
            }
            case R.id.action_cancel:
                cancelEdit(false);
                complete = true;
                break;
            default:
                complete = super.onOptionsItemSelected(item);
        }
        return (complete);
    }
    // --- Menu management ends ---

    private boolean saveRecipe(Recipe workingRecipe) {
        // Refuses while the recipe is paused, then rejects a blank or non-unique title with a
        // message whose request 2 refocuses the name. Callers pass the recipe field, so the title
        // check on this.recipe and the uniqueness check on workingRecipe see the same object. Each
        // path that opens the database closes it.
        boolean recipeSaved = false;

        if (recipe.isPaused()) {
            MessageDialog.showMessage(getString(R.string.dialog_in_pause_calculations_mode_title),
                    getString(R.string.dialog_in_pause_calculations_mode_message), "", this, 99);
            recipeSaved = false;
        }
        else {
            contentProvider.openDatabase();
            BreadUtils.AppLog.log(saveRecipeLogMessage, workingRecipe.getDatabaseId(), workingRecipe.getTitle());
            if (this.recipe.getTitle().equals("")) {
                MessageDialog.showMessage(getString(R.string.dialog_blank_recipe_title),
                        getString(R.string.dialog_blank_recipe_message), "", this, 2);
                recipeSaved = false;
                contentProvider.closeDatabase();
            } else if (!contentProvider.isRecipeNameUnique(workingRecipe.getTitle(), workingRecipe.getDatabaseId())) {
                MessageDialog.showMessage(getString(R.string.dialog_duplicate_recipe_title),
                        getString(R.string.dialog_duplicate_recipe_message), "", this, 2);
                recipeSaved = false;
                contentProvider.closeDatabase();
            } else {
                // Listener settings are copied into the recipe before it is stored.
                if (recipeChangeListener != null)
                    recipeChangeListener.copySettingsTo(workingRecipe);
                contentProvider.saveRecipe(workingRecipe);
                this.recipe = workingRecipe;
                recipeSaved = true;
                contentProvider.closeDatabase();

                Activity activity = getActivity();
                ContentResolver cr = activity.getContentResolver();
                // Notifying the recipes URI lets observers of that URI reload after the save.
                cr.notifyChange(ContentProvider.getRecipesUri(), null);
            }
        }
        return (recipeSaved);
    }

    /**
     * Unless forced, pending changes in the recipe or the listener raise a save, keep or discard
     * confirmation (request 3), and nothing else happens yet. Otherwise actions 2 and 4 detach the
     * fragment, and every other action shows the detail fragment with fragmentAction 3. Returns
     * true only when navigation took place.
     */
    public boolean cancelEdit(boolean forceCancel) {
        boolean complete = false;
        if (!forceCancel && (recipe.isDirty() || (recipeChangeListener != null && recipeChangeListener.hasUnsavedChanges())))
            MessageDialog.showConfirm(getString(R.string.dialog_confirm_cancel_changes_title),
                    getString(R.string.dialog_confirm_cancel_changes_message),
                    getString(R.string.save),
                    getString(R.string.keep_editing),
                    getString(R.string.discard), false, RecipeEditFragment.this, 3);
        else {
            Bundle bundle = getArguments();
            switch (bundle.getInt("fragmentAction")) {
                case 2:
                case 4:
                    ((FragmentListener) getActivity()).onFragmentDetached(this);
                    complete = true;
                    break;
                default: {
                    RecipeDetailFragment fragment = new RecipeDetailFragment();
                    // A recipe that was never saved has no ID; fall back to the copied recipe's ID.
                    bundle.putLong("recipeID", recipe.getDatabaseId() == -1L ?
                            copiedRecipeId : recipe.getDatabaseId());
                    bundle.putInt("fragmentAction", 3);
                    fragment.setArguments(bundle);
                    hideKeyboard();
                    ((FragmentListener) getActivity()).onFragmentAttached(fragment);
                    complete = true;
                }
            }
        }
        return complete;
    }

    /**
     * Called by ImportRecipeTask with its parsed recipe. Only the image path is taken over, and
     * the image view is reloaded.
     */
    public void onRecipeImageChosen(Recipe selectedRecipe) {
        recipe.setImagePath(selectedRecipe.getImagePath());
        ImageView imageView = (ImageView) rootView.findViewById(R.id.frag_recipe_edit_image);
        Recipe.loadImageInto(getActivity(), imageView, recipe.getImagePath(), true);
    }

    /**
     * Moves focus to the description and then back to the name, so the focus listener sees a fresh
     * gain. After 250 ms the whole name is selected and the soft keyboard is forced open. The
     * listener then removes itself, so later focus changes do nothing extra.
     */
    private void focusNameField() {
        final EditText nameField = (EditText) rootView.findViewById(R.id.frag_recipe_edit_name_field);
        View descriptionView = rootView.findViewById(R.id.frag_recipe_edit_description_field);
        descriptionView.requestFocus();
        nameField.clearFocus();
        nameField.setSelectAllOnFocus(true);
        nameField.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            nameField.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            nameField.setSelection(0,nameField.getText().length());
                                            Activity a = getActivity();
                                            InputMethodManager imm = a == null? null :
                                                    (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                imm.showSoftInput(nameField, InputMethodManager.SHOW_FORCED);
                                            }
                                            nameField.setOnFocusChangeListener(null);   // only handle the first focus gain
                                        }
                                    }, 250);
                        }
                    }
                }
        );
        nameField.requestFocus();
    }

    /**
     * Applies a dialog's resultString to the recipe path stored as targetFieldID, then rebinds. It
     * does nothing when the dialog context or result bundle is missing. Requests 0 and 5 are plain
     * field writes. Request 1 is the ingredient dialog, whose resultInt carries the ingredient
     * type code.
     */
    private void applyDialogResult(int requestCode, Intent data) {
        Bundle dialogData = data.getBundleExtra("dialogContext");
        if (dialogData != null) {
            Bundle resultData = dialogData.getBundle("resultBundle");
            if (resultData != null) {
                String fieldId = dialogData.getString("targetFieldID");
                switch (requestCode) {
                    case 0:
                    case 5: {
                        recipe.applyField(fieldId, resultData.getString("resultString"), getActivity());
                        bindRecipeFields(recipe, false, null);
                        break;
                    }
                    case 1: {
                        // True when the path contains >-1>. It bypasses the replacement below, so
                        // the type is simply set.
                        boolean newForType = fieldId.contains(">-1>");
                        Ingredient ingredient = (Ingredient) recipe.applyField(fieldId, resultData.getString("resultString"), getActivity());

                        // An empty name falls back to the type's name.
                        if (ingredient.getName().equals(""))
                            ingredient.setName(ingredient.getType().toString());

                        Ingredient.IngredientType type = Ingredient.IngredientType.fromCode(resultData.getInt("resultInt"));
                        Ingredient.IngredientType originalType = ingredient.getType();

                        // Changing an existing ingredient's type to or from a stage type is not
                        // done in place. A new ingredient is created through a name path in the
                        // same stage and given the new type and the old percent, and the original
                        // is detached. For example, turning a Sourdough into Flour replaces the
                        // ingredient, while Flour to Water just changes the type.
                        if (!newForType
                                && originalType != type
                                && (originalType == Ingredient.IngredientType.ProductionStage
                                || originalType == Ingredient.IngredientType.SoakerStage
                                || originalType == Ingredient.IngredientType.Sourdough
                                || originalType == Ingredient.IngredientType.Sponge
                                || type == Ingredient.IngredientType.ProductionStage
                                || type == Ingredient.IngredientType.SoakerStage
                                || type == Ingredient.IngredientType.Sourdough
                                || type == Ingredient.IngredientType.Sponge)
                        ) {
                            Ingredient originalIngredient = ingredient;
                            ingredient = new Ingredient(originalIngredient.getStage(), type, originalIngredient.getName(), originalIngredient.getPercent());
                            fieldId = ingredient.getPath(ContentProvider.IngredientColumn.name);
                            ingredient = (Ingredient) recipe.applyField(fieldId, originalIngredient.getName(), getActivity());
                            ingredient.setType(type);
                            ingredient.setPercent(originalIngredient.getPercent());
                            originalIngredient.detach();
                        } else
                            ingredient.setType(type);

                        // An ordinary ingredient placed outside the top stage is mirrored into the
                        // top stage at 0 percent, unless one of the same type and name, ignoring
                        // case, already exists there. For example, adding Rye as Flour in a
                        // sourdough stage adds Rye at 0 to the dough if missing.
                        if (ingredient.getStage() != recipe.getCurrentStage()
                                && type != Ingredient.IngredientType.ProductionStage
                                && type != Ingredient.IngredientType.SoakerStage
                                && type != Ingredient.IngredientType.Sourdough
                                && type != Ingredient.IngredientType.Sponge) {
                            Stage topStage = recipe.getCurrentStage();
                            boolean found = false;
                            for (Ingredient existing : topStage.getIngredients()) {
                                if (existing.getType() == type)
                                    if (existing.getName().equalsIgnoreCase(ingredient.getName())) {
                                        found = true;
                                        break;
                                    }
                            }
                            if (!found) {
                                Ingredient dummyIngredient = new Ingredient(topStage, type, ingredient.getName(), 0.0);
                                String newFieldId = dummyIngredient.getPath(ContentProvider.IngredientColumn.name);
                                Ingredient newIngredient = (Ingredient) recipe.applyField(newFieldId, ingredient.getName(), getActivity());
                                newIngredient.setPercent(0);
                                newIngredient.setType(type);
                            }
                        }

                        // A Sourdough or Sponge without a nested stage gets one built from a copy
                        // of its parent stage. The top stage is copied instead when the parent is
                        // neither bread dough nor the same type. The new stage takes the parent's
                        // Flour and Water at their percents plus a seed: Starter at 25 for
                        // sourdough, Yeast at 5 for sponge. An existing nested stage is just
                        // renamed and retyped.
                        if (ingredient.getType() == Ingredient.IngredientType.Sourdough
                                || ingredient.getType() == Ingredient.IngredientType.Sponge) {

                            Stage.StageType stageType = ingredient.getType() == Ingredient.IngredientType.Sourdough?
                                    Stage.StageType.Sourdough : Stage.StageType.Sponge;

                            if (ingredient.getNestedStage() == null) {
                                Stage parentStage = ingredient.getStage();
                                if (parentStage.getType() != Stage.StageType.BreadDough
                                        && parentStage.getType() != stageType)
                                    parentStage = recipe.getCurrentStage();
                                Stage s = parentStage.copy();
                                s.setName(ingredient.getName());
                                s.setType(stageType);
                                s.setParentIngredient(ingredient);
                                ingredient.setNestedStage(s);
                                for (Ingredient i : parentStage.getIngredients()) {
                                    if (i.getType() == Ingredient.IngredientType.Flour || i.getType() == Ingredient.IngredientType.Water)
                                        s.addIngredient(new Ingredient(s, i.getType(), i.getName(), i.getPercent()));
                                }
                                Ingredient.IngredientType seedType = stageType == Stage.StageType.Sourdough ?
                                        Ingredient.IngredientType.Starter : Ingredient.IngredientType.Yeast;
                                Ingredient seedIngredient = new Ingredient(s, seedType, seedType.toString(),
                                        seedType == Ingredient.IngredientType.Starter ? 25.0 : 5.0);
                                s.addIngredient(seedIngredient);
                            } else {
                                ingredient.getNestedStage().setName(ingredient.getName());
                                ingredient.getNestedStage().setType(stageType);
                            }
                        } else if (ingredient.getType() == Ingredient.IngredientType.SoakerStage) {
                            // A new soaker starts with a single Water ingredient at 100%. A new
                            // production stage, in the next branch, starts with Water at 0%.
                            if (ingredient.getNestedStage() == null) {
                                // The soak stage gets DAY_IN_MILLIS as its first duration
                                // argument, while the production stage below gets 0.
                                Stage s = new Stage(recipe, Stage.StageType.Soaker, ingredient.getName(),
                                        DateUtils.DAY_IN_MILLIS, 20.0, 220.0,
                                        0D, 0D, 0L, 0L, 0L, 0L);
                                s.setParentIngredient(ingredient);
                                ingredient.setNestedStage(s);
                                s.addIngredient(new Ingredient(s, Ingredient.IngredientType.Water,
                                        Ingredient.IngredientType.Water.toString(), 100.0));
                            } else {
                                ingredient.getNestedStage().setName(ingredient.getName());
                                ingredient.getNestedStage().setType(Stage.StageType.Soaker);
                            }
                        } else if (ingredient.getType() == Ingredient.IngredientType.ProductionStage) {
                            if (ingredient.getNestedStage() == null) {
                                Stage s = new Stage(recipe, Stage.StageType.Production, ingredient.getName(), 0L, 20.0, 220.0, 0D, 0D, 0L, 0L, 0L, 0L);
                                s.setParentIngredient(ingredient);
                                ingredient.setNestedStage(s);
                                s.addIngredient(new Ingredient(s, Ingredient.IngredientType.Water, Ingredient.IngredientType.Water.toString(), 0.0));
                            } else {
                                ingredient.getNestedStage().setName(ingredient.getName());
                                ingredient.getNestedStage().setType(Stage.StageType.Production);
                            }
                        }
                        // The rebind gives any newly nested stage its own block.
                        bindRecipeFields(recipe, false, null);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called before dialogs open. It clears focus from the two text fields so neither keeps it
     * under the dialog.
     */
    private void clearFieldFocus() {
        View fieldView = rootView.findViewById(R.id.frag_recipe_edit_name_field);
        fieldView.clearFocus();
        fieldView = rootView.findViewById(R.id.frag_recipe_edit_description_field);
        fieldView.clearFocus();
    }

    /**
     * Numeric values from DurationEditDialog are accepted for every field type.
     */
    @Override
    public boolean validate(int fieldType, Long fieldValue, Bundle context, DialogFragment dialog) {
        switch (fieldType) {
            default:
                return true;
        }
    }

    /**
     * Returns null when the text is acceptable, or else an error string with the title after
     * title: and the message after msg:. Only customValidationName 6 is checked, comparing the
     * trimmed text case-insensitively with each existing variation name, so Summer blocks " summer
     * ". Other validation names always pass.
     */
    @Override
    public String validate(String dialogText, Bundle context) {
        String errorMessage = null;

        int validationName = context.getInt("customValidationName", -1);
        switch (validationName) {
            case 6:
                // Recipe variation name must be unique
                for (String variation : recipe.getVariationNames()) {
                    if (variation.toLowerCase().equals(dialogText.trim().toLowerCase())) {
                        errorMessage = "title: " + getString(R.string.dialog_validation_error_duplicate_variation_title)
                                + " msg: " + getString(R.string.dialog_validation_error_duplicate_variation_msg);
                        break;
                    }
                }
                break;
            default:
                // not handled
        }

        return errorMessage;
    }


}
