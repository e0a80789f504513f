/*
 * Shows and edits a recipe's alarm list and its alarm-timing settings. The Recipe parcel from the
 * arguments or from saved state is the one working copy: row checkboxes, shift buttons, the popup
 * menu and dialog results all change it, and then refreshAlarmRows or refreshView redraws from it.
 * With updateImmediately set, alarm edits are written through the recipe at once; otherwise they
 * only mark it dirty. Setting fields and the alarms-enabled flag go to dbProvider, which each
 * write opens and closes around its update. Dialogs report back through onActivityResult, where
 * the request code picks the handler.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.lanvilin.sourdoughapp.BreadUtils.AppLog;
import au.com.lanvilin.sourdoughapp.BreadUtils.LogMessage;
import au.com.lanvilin.sourdoughapprentice.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmsEditFragment extends Fragment implements StaleRecipeChangeListener {
    /**
     * Every log line here uses this one message id, with the text filling its single placeholder.
     */
    private static final LogMessage logMessage = new LogMessage("FRAG_R_VIEW_001", "{0}");

    /**
     * The working recipe. Every view here is drawn from it, and onSaveInstanceState writes it back
     * under "recipeParcel".
     */
    private Recipe recipe;
    /**
     * When true, alarm changes are saved as they happen and the view-mode layout is shown. When
     * false, changes only set the recipe dirty and the edit-mode layout is shown.
     */
    private boolean updateImmediately = false;
    /**
     * Set in onCreate from recipe.hasAlarmPrefix(). It picks the edit-only layout, adds the
     * options menu and hides part of the settings panel.
     */
    private boolean viewOnly = false;
    /**
     * Whether the settings panel is expanded. It is kept across recreation under
     * "showSettingsState".
     */
    private boolean settingsShown = false;
    private ContentProvider dbProvider;
    private View rootView;
    /**
     * Row 0 is a header that refreshAlarmRows keeps. Row i + 1 shows alarm i of
     * recipe.getAlarms().
     */
    private TableLayout alarmTable;
    private TextView hourPlusButton;
    private TextView hourMinusButton;
    private TextView minutePlusButton;
    private TextView minuteMinusButton;
    private TextView dayPlusButton;
    private TextView dayMinusButton;
    /**
     * Kept so that createAlarmRow can inflate rows with this parent's layout parameters without
     * attaching them.
     */
    private ViewGroup container;
    /**
     * Zero means the system 12/24 setting has not been read yet; getTimeFormat fills it in on
     * first use.
     */
    private int cachedTimeFormat = 0;

    /**
     * Builds the fragment through newInstance and puts it into containerId with a replace
     * transaction, after first removing any fragment found under the looked-up tag. The new
     * fragment is returned to the caller.
     */
    public static AlarmsEditFragment show(FragmentManager fm, int containerId, Recipe recipe, boolean updateImmediately) {
        AlarmsEditFragment editFragment = AlarmsEditFragment.newInstance(recipe, updateImmediately);

        // Replace whatever is in the fragment_container view with this fragment.
        Fragment activeFragment = fm.findFragmentByTag("alarmFragment");

        if (activeFragment != null) fm.beginTransaction().remove(activeFragment).commit();

        fm.beginTransaction().replace(containerId, editFragment, "alarmsFragment").commit();

        return editFragment;
    }

    /**
     * Packs the recipe both as its database id and as a parcel. onCreate takes the recipe from the
     * parcel and uses the id only for logging.
     */
    public static AlarmsEditFragment newInstance(Recipe recipe, boolean updateImmediately) {
        Bundle arguments = new Bundle();

        arguments.putLong("recipeID", recipe.getDatabaseId());
        arguments.putBoolean("alarmsEditUpdateImmediately", updateImmediately);
        arguments.putParcelable("recipeParcel", recipe);

        AlarmsEditFragment fragment = new AlarmsEditFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Routes results by request code. 7 is the enable confirmation, 0 the alarm name editor, 1 the
     * alarm time editor, 2 a settings field editor, 3 the regenerate dialog, 8 the action picker
     * and 9 the action edit screen. Nothing runs once the fragment has no activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (getActivity() != null) {
            switch (requestCode) {
                case 7: {
                    // A result other than RESULT_CANCELED (0) unticks the enabled box the user
                    // just ticked. Code 0 stores the enabled flag in the recipe and the database,
                    // notifies recipe observers and reschedules.
                    if (resultCode != Activity.RESULT_CANCELED) {
                        ((CheckBox) rootView.findViewById(R.id.frag_recipe_alarms_edit_alarms_enabled)).setChecked(false);
                    } else {
                        recipe.setAlarmsEnabled(true);
                        dbProvider.openDatabase();
                        dbProvider.updateRecipeField(recipe, recipe.fieldId(ContentProvider.RecipeColumn.alarmsEnabled, null), "1");
                        dbProvider.closeDatabase();

                        // Notifying before Alarm.scheduleAlarm runs means the flag is already
                        // saved when scheduling happens and observers of recipe data can reload
                        // it.
                        getActivity().getContentResolver().notifyChange(ContentProvider.getRecipesUri(), null);
                        Alarm.scheduleAlarm(getActivity());
                    }

                    break;
                }
                case 0:
                case 1:
                case 2: {
                    // Requests 0 and 2 act only on result code 0. The time editor (1) also accepts
                    // result code 1.
                    if (resultCode == 0 || (resultCode == 1 && requestCode == 1)) {
                        handleDialogResult(requestCode, intent);

                        // After a settings field changes, a RecipeDetailFragment under the tag
                        // "detailRecipeFragment" is asked to offer alarm regeneration. If none is
                        // attached, nothing else happens.
                        if (requestCode == 2) {
                            Fragment detailFragment = getFragmentManager().findFragmentByTag("detailRecipeFragment");

                            if (detailFragment != null && detailFragment instanceof RecipeDetailFragment) {
                                ((RecipeDetailFragment) detailFragment).promptAlarmRegeneration();
                            }
                        }
                    }

                    break;
                }
                case 3: {
                    if (resultCode == 0) {
                        // The chosen bake time comes back as "resultLong" inside "resultBundle",
                        // and the current time is used when it is absent. The starter is refreshed
                        // before the alarms are regenerated from that time.
                        Bundle result = intent.getBundleExtra("resultBundle");
                        long bakeTime = result.getLong("resultLong", System.currentTimeMillis());

                        recipe.refreshStarter();
                        recipe.generateAlarms(bakeTime);
                        Toast.makeText(getActivity(), getString(R.string.toast_alarm_recreated, recipe.getTitle()), Toast.LENGTH_LONG).show();
                        refreshAlarmRows(null);

                        // The regenerated alarms are saved only in update-immediately mode;
                        // otherwise they live in the recipe until it is saved elsewhere.
                        if (updateImmediately) recipe.saveAlarms();
                    }
                    break;
                }
                case 9: {
                    // The edit screen may have changed the current action, so it is reloaded by
                    // its own id whatever the result code.
                    setAlarmAction(recipe.getProfile().getId());
                    break;
                }
                case 8: {
                    if (resultCode == 0) {
                        // The picker returns the chosen id under "resultLong". A missing extra
                        // falls back to the current action's id, which setAlarmAction then treats
                        // as no change.
                        setAlarmAction(intent.getLongExtra("resultLong", recipe.getProfile().getId()));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Takes the recipe from saved state on recreation, else from the arguments parcel. Either
        // way the context is attached and the starter refreshed before the recipe is used.
        super.onCreate(savedInstanceState);

        // Each write below opens this provider, runs one update and closes it again.
        dbProvider = new ContentProvider(getActivity());

        if (savedInstanceState == null) {
            long recipeId = getArguments().getLong("recipeID");

            AppLog.log(logMessage, "Getting recipe ID=" + recipeId + " for viewing.");

            recipe = getArguments().getParcelable("recipeParcel");
            recipe.setContext(getActivity());
            recipe.refreshStarter();
        } else {
            recipe = savedInstanceState.getParcelable("recipeParcel");
            recipe.setContext(getActivity());
            recipe.refreshStarter();
            settingsShown = savedInstanceState.getBoolean("showSettingsState", false);
        }

        // updateImmediately always comes from the arguments, even on recreation. viewOnly is
        // derived only once the recipe is known, so the options menu exists only for view-only
        // recipes.
        updateImmediately = getArguments().getBoolean("alarmsEditUpdateImmediately", false);
        viewOnly = recipe.hasAlarmPrefix();
        if (viewOnly) setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On recreation the recipe and panel state are read again from the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            recipe = savedInstanceState.getParcelable("recipeParcel");
            settingsShown = savedInstanceState.getBoolean("showSettingsState", false);
            recipe.setContext(getActivity());
        }

        this.container = container;
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        // The container is still passed so the root gets its layout parameters.
        rootView = inflater.inflate((viewOnly ? R.layout.frag_recipe_alarms_edit_only : R.layout.frag_recipe_alarms_edit), this.container, false);
        alarmTable = (TableLayout) rootView.findViewById(R.id.frag_recipe_alarms_edit_alarm_table);
        View editModeLayout = rootView.findViewById(R.id.frag_recipe_alarms_edit_mode_edit);
        View viewModeLayout = rootView.findViewById(R.id.frag_recipe_alarms_edit_mode_view);

        // Update-immediately mode shows the view-mode block and hides the edit-mode block;
        // otherwise the reverse.
        if (updateImmediately) {
            viewModeLayout.setVisibility(View.VISIBLE);
            editModeLayout.setVisibility(View.GONE);
        } else {
            viewModeLayout.setVisibility(View.GONE);
            editModeLayout.setVisibility(View.VISIBLE);
        }

        final View settingsView = rootView.findViewById(R.id.frag_recipe_alarms_edit_settings_view);
        final View showSettingsButton = rootView.findViewById(R.id.frag_recipe_alarms_edit_show_settings);

        // Restores the expanded or collapsed panel together with the matching button text.
        if (settingsShown) {
            settingsView.setVisibility(View.VISIBLE);
            ((TextView) showSettingsButton).setText(R.string.hide_settings);
        } else {
            settingsView.setVisibility(View.GONE);
            ((TextView) showSettingsButton).setText(R.string.show_settings);
        }

        // Toggles the panel and the flag together, so that a later onSaveInstanceState records
        // what is on screen.
        showSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsShown) {
                    settingsView.setVisibility(View.VISIBLE);
                    ((TextView) showSettingsButton).setText(R.string.hide_settings);
                    settingsShown = true;
                } else {
                    settingsView.setVisibility(View.GONE);
                    ((TextView) showSettingsButton).setText(R.string.show_settings);
                    settingsShown = false;
                }
            }
        });

        // In view-only mode the panel is always open, and its toggle, the alarms-off-when-finished
        // option and the settings edit block are hidden. This runs after the settingsShown branch,
        // so it overrides it.
        if (viewOnly) {
            rootView.findViewById(R.id.frag_recipe_alarms_edit_show_settings).setVisibility(View.GONE);
            rootView.findViewById(R.id.frag_recipe_alarms_edit_settings_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_alarms_off_when_finished).setVisibility(View.GONE);
            rootView.findViewById(R.id.frag_recipe_alarms_edit_settings_edit).setVisibility(View.GONE);
        }

        ((CheckBox) rootView.findViewById(R.id.frag_recipe_alarms_edit_alarms_check_all)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                // Only a tap runs this; refreshAlarmRows sets the box without it.
                boolean isChecked = ((CheckBox) buttonView).isChecked();
                // Starts at 1 to skip the header row. Each setChecked fires that row's own
                // listener, which updates the alarm, saves it or marks the recipe dirty, and
                // refreshes the shift buttons.
                for (int i = 1; i < alarmTable.getChildCount(); i++) {
                    TableRow row = (TableRow) alarmTable.getChildAt(i);
                    CheckBox checkBox = (CheckBox) row.findViewById(R.id.row_alarm_table_checkbox);

                    checkBox.setChecked(isChecked);
                }
            }
        });

        // Add action button.
        ((TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_add_action_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new alarm starts at the recipe's base time, with a name from resources, and
                // enabled. It is persisted through the recipe in update-immediately mode and
                // otherwise only added to the in-memory list.
                Alarm alarm = new Alarm(recipe, recipe.getAlarmBaseTimeMillis(), getString(R.string.alarm_added_name), true);

                if (updateImmediately) {
                    recipe.addAlarmPersisted(alarm);
                } else {
                    recipe.addAlarmAndSort(alarm);
                }

                // Sorting before the rebuild keeps row i + 1 showing alarm i, which shiftAllAlarms
                // and the row tags rely on. Passing the new alarm to refreshAlarmRows fades its
                // row in.
                recipe.sortAlarms();
                refreshAlarmRows(alarm);
            }
        });

        // + and - controls
        dayPlusButton = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_day_plus);
        dayPlusButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only enabled alarms move; see shiftAllAlarms.
                shiftAllAlarms(alarmTable, DateUtils.DAY_IN_MILLIS);
            }
        });

        // Each of the six shift buttons gets both a click listener and a RepeatTouchListener built
        // on that same button.
        dayPlusButton.setOnTouchListener(new RepeatTouchListener(dayPlusButton));

        // The minus buttons pass the negated step. A day is 86400000 ms, an hour 3600000 ms and a
        // minute 60000 ms.
        dayMinusButton = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_day_minus);
        dayMinusButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftAllAlarms(alarmTable, -DateUtils.DAY_IN_MILLIS);
            }
        });

        dayMinusButton.setOnTouchListener(new RepeatTouchListener(dayMinusButton));

        hourPlusButton = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_hour_plus);
        hourPlusButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftAllAlarms(alarmTable, DateUtils.HOUR_IN_MILLIS);
            }
        });

        hourPlusButton.setOnTouchListener(new RepeatTouchListener(hourPlusButton));

        hourMinusButton = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_hour_minus);
        hourMinusButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftAllAlarms(alarmTable, -DateUtils.HOUR_IN_MILLIS);
            }
        });

        hourMinusButton.setOnTouchListener(new RepeatTouchListener(hourMinusButton));

        minutePlusButton = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_minute_plus);
        minutePlusButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftAllAlarms(alarmTable, DateUtils.MINUTE_IN_MILLIS);
            }
        });

        minutePlusButton.setOnTouchListener(new RepeatTouchListener(minutePlusButton));

        minuteMinusButton = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_minute_minus);
        minuteMinusButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftAllAlarms(alarmTable, -DateUtils.MINUTE_IN_MILLIS);
            }
        });

        minuteMinusButton.setOnTouchListener(new RepeatTouchListener(minuteMinusButton));

        // setupListeners fills each settings view from the recipe before attaching its listener,
        // so the initial values cause no database writes.
        setupListeners();
        // Builds the rows and then sets the check-all box to match them.
        refreshAlarmRows(null);

        return rootView;
    }

    /**
     * The main-thread Handler delivers onChange on the UI thread, so refreshAlarmsEnabled does not
     * share dbProvider and the recipe with a binder thread.
     */
    private ContentObserver alarmsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer ignores selfChange and always re-reads the flag.
            super.onChange(selfChange);

            refreshAlarmsEnabled();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered with descendants included, so changes at URIs below this recipe's
        // alarms-enabled URI also reach the observer.
        getActivity().getContentResolver().registerContentObserver(ContentProvider.getRecipeAlarmsEnabledUri(recipe.getDatabaseId(), null), true, alarmsObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // These are the same keys that onCreate and onCreateView read back.
        state.putParcelable("recipeParcel", recipe);
        state.putBoolean("showSettingsState", settingsShown);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no onChange arrives while the fragment is
        // paused.
        getActivity().getContentResolver().unregisterContentObserver(alarmsObserver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only for view-only recipes, since onCreate calls setHasOptionsMenu(true) only
        // then.
        inflater.inflate(R.menu.recipe_detail_alarms_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item writes into this fragment's own arguments Bundle and hands that same
        // Bundle to the new fragment.
        Bundle args = getArguments();
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_clock_alarm_dot: {
                Intent viewClockIntent = new Intent(getActivity(), ActivityClock.class);

                startActivity(viewClockIntent);

                handled = true;
                break;
            }
            case R.id.action_edit_alarm_dot: {
                args.putLong("recipeID", recipe.getDatabaseId());
                args.putInt("fragmentAction", 0);

                RecipeEditFragment fragment = new RecipeEditFragment();

                // The activity must implement FragmentListener; otherwise the cast throws
                // ClassCastException.
                fragment.setArguments(args);
                ((FragmentListener) getActivity()).onFragmentAttached(fragment);

                handled = true;
                break;
            }
        }

        // Items not matched above fall through to the default handling.
        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Runs on the UI thread through the observer's handler, like every other use of dbProvider and
     * the recipe.
     */
    private void refreshAlarmsEnabled() {
        // Reads the flag from a fresh database copy of the recipe rather than from the in-memory
        // one. It then stores the flag in the recipe and mirrors it to the checkbox.
        dbProvider.openDatabase();

        AppLog.log(logMessage, "Retrieving alarms enabled setting for recipe ID=" + recipe.getDatabaseId() + ".");
        recipe.setAlarmsEnabled(dbProvider.getRecipe(recipe.getDatabaseId()).getAlarmsEnabled());
        dbProvider.closeDatabase();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ((CheckBox) rootView.findViewById(R.id.frag_recipe_alarms_edit_alarms_enabled)).setChecked(recipe.getAlarmsEnabled());
            }
        });
    }

    /**
     * The six shift buttons are enabled only while at least one alarm is enabled, matching
     * shiftAllAlarms, which moves only enabled alarms. With an empty list all six are disabled.
     * Each row checkbox change calls this.
     */
    private void updateTimeButtons() {
        boolean isEnabled = false;

        for (Alarm existingAlarm : recipe.getAlarms()) {
            if (existingAlarm.isEnabled()) {
                isEnabled = true;
                break;
            }
        }

        dayPlusButton.setEnabled(isEnabled);
        dayMinusButton.setEnabled(isEnabled);
        hourPlusButton.setEnabled(isEnabled);
        hourMinusButton.setEnabled(isEnabled);
        minutePlusButton.setEnabled(isEnabled);
        minuteMinusButton.setEnabled(isEnabled);
    }

    /**
     * Copies this fragment's alarm timing settings onto another recipe, and does nothing when
     * given the same object. Extras are appended to the target's existing list, not put in its
     * place. setAlarms receives the list that getAlarms returns.
     */
    public void copySettingsTo(Recipe targetRecipe) {
        if (targetRecipe != recipe) {
            targetRecipe.setAlarmBaseTimeMillis(recipe.getAlarmBaseTimeMillis());

            ArrayList<IngredientBase> targetExtras = targetRecipe.getExtras();

            for (IngredientBase extra : recipe.getExtras()) {
                targetExtras.add(extra);
            }

            targetRecipe.setAlarms(recipe.getAlarms());
            targetRecipe.setBreadDoughStartTime(recipe.getBreadDoughStartTime());
            targetRecipe.setMixPrepareTime(recipe.getMixPrepareTime());
            targetRecipe.setMixDuration(recipe.getMixDuration());
            targetRecipe.setFridgeOutTime(recipe.getFridgeOutTime());
            targetRecipe.setOvenPrepareTime(recipe.getOvenPrepareTime());
            targetRecipe.setSteamPrepareTime(recipe.getSteamPrepareTime());
            targetRecipe.setBakeTime(recipe.getBakeTime());
            targetRecipe.setStrictAlarmGeneration(recipe.isStrictAlarmGeneration());
        }
    }

    /**
     * True when its recipe has unsaved changes.
     */
    public boolean hasUnsavedChanges() {
        return recipe.isDirty();
    }

    /**
     * Loads the action by id into the recipe's profile and redraws the action button. The database
     * field is written only when the id changed and the fragment is in update-immediately mode.
     * For example, a picker result equal to the current id reloads the profile and writes nothing.
     */
    private void setAlarmAction(long actionId) {
        dbProvider.openDatabase();

        // The old id is read before setProfile replaces the profile; after that it can no longer
        // be compared.
        long originalActionId = recipe.getProfile().getId();
        recipe.setProfile(dbProvider.getActionById(actionId));

        if (actionId != originalActionId && updateImmediately) {
            dbProvider.updateRecipeField(recipe, recipe.fieldId(ContentProvider.RecipeColumn.alarmActionID, null), Long.toString(actionId));
        }

        dbProvider.closeDatabase();

        ((Button) rootView.findViewById(R.id.frag_recipe_alarms_edit_alarm_action)).setText(getString(R.string.using, recipe.getProfile().getName()));
    }

    /**
     * Applies a result found under "dialogContext" and then "resultBundle" in the intent; if
     * either is missing, the result is ignored. The context carries back the target ids this
     * fragment supplied when it opened the dialog.
     */
    private void handleDialogResult(int requestCode, Intent intent) {
        Bundle dialogContext = intent.getBundleExtra("dialogContext");

        if (dialogContext != null) {
            Bundle resultBundle = dialogContext.getBundle("resultBundle");

            if (resultBundle != null) {
                switch (requestCode) {
                    case 2: {
                        // The field is applied to the recipe and its view redrawn. It is then
                        // written to the database whatever updateImmediately is.
                        String targetFieldId = dialogContext.getString("targetFieldID");
                        int targetViewId = dialogContext.getInt("targetViewID");
                        String stringValue = resultBundle.getString("resultString");

                        recipe.applyField(targetFieldId, stringValue, getActivity());
                        refreshView(targetViewId);
                        dbProvider.openDatabase();
                        dbProvider.updateRecipeField(recipe, targetFieldId, resultBundle.getString("resultString"));
                        dbProvider.closeDatabase();

                        break;
                    }
                    case 1: {
                        // targetViewIndex is the table row index (alarm index + 1). The row's tag
                        // gives the alarm's index in recipe.getAlarms().
                        TableLayout table = (TableLayout) rootView.findViewById(dialogContext.getInt("targetViewBase"));
                        TableRow alarmRow = (TableRow) table.getChildAt(dialogContext.getInt("targetViewIndex"));
                        Alarm thisAlarm = recipe.getAlarms().get((Integer) alarmRow.getTag());
                        // Availability is checked before the new time is set, so it is judged on
                        // the alarm's old time. When it holds, the base time follows the edited
                        // alarm.
                        boolean alarmAvailable = recipe.isAlarmTimeAvailable(thisAlarm);

                        if (alarmRow != null && thisAlarm != null) {
                            // Missing extras give time 0 and days 0. Days 0 makes bindAlarmRow
                            // show a date instead of a weekday label.
                            thisAlarm.setRelativeTime(resultBundle.getLong("resultLong", 0L));
                            thisAlarm.setDaysOfWeek(resultBundle.getInt("resultInt", 0));

                            if (updateImmediately) {
                                recipe.saveAlarm(thisAlarm);

                                if (alarmAvailable) recipe.setAlarmBaseTimeAndSave(thisAlarm.getRelativeTime());
                            } else if (alarmAvailable) recipe.setAlarmBaseTimeMillis(thisAlarm.getRelativeTime());

                            // Sorts, then rebuilds the rows and fades in the edited alarm's row.
                            recipe.sortAlarms();
                            refreshAlarmRows(thisAlarm);
                        }
                        break;
                    }
                    case 0: {
                        TableLayout table = (TableLayout) rootView.findViewById(dialogContext.getInt("targetViewBase"));
                        View targetView = table.getChildAt(dialogContext.getInt("targetViewIndex")).findViewById(dialogContext.getInt("targetViewID"));

                        if (targetView != null) {
                            ((TextView) targetView).setText(resultBundle.getString("resultString"));
                            targetView.requestFocus();
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Wires the settings panel and the alarm action controls. Each refreshView call fills a view
     * from the recipe and returns it, so every listener is attached only after the view's initial
     * value is set.
     */
    private void setupListeners() {
        ((CheckBox) refreshView(R.id.frag_recipe_alarms_edit_alarms_enabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Ticking asks for confirmation with request code 7, and nothing is saved until
                // that result comes back. Unticking saves "0" at once, notifies and reschedules.
                if (checked) {
                    // The dialog message depends on whether every alarm is already enabled.
                    String message = recipe.allAlarmsEnabled() ? getString(R.string.dialog_confirm_alarm_enable_message_all_checked) : getString(R.string.dialog_confirm_alarm_enable_message_not_all_checked);

                    MessageDialog.showConfirm(getString(R.string.dialog_confirm_alarm_enable_title), message, "", "", "", true, AlarmsEditFragment.this, 7);
                } else {
                    recipe.setAlarmsEnabled(false);
                    dbProvider.openDatabase();

                    dbProvider.updateRecipeField(recipe, recipe.fieldId(ContentProvider.RecipeColumn.alarmsEnabled, null), "0");
                    dbProvider.closeDatabase();

                    getActivity().getContentResolver().notifyChange(ContentProvider.getRecipesUri(), null);
                    Alarm.scheduleAlarm(getActivity());
                }
            }
        });

        ((CheckBox) refreshView(R.id.frag_recipe_alarms_edit_setting_alarms_off_when_finished)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Written straight to the database in both modes, like the other settings below.
                recipe.setAlarmsOffWhenFinished(checked);

                dbProvider.openDatabase();
                dbProvider.updateRecipeField(recipe, Integer.toString(ContentProvider.RecipeColumn.settingAlarmsOffWhenFinished.ordinal()), Integer.toString(recipe.isAlarmsOffWhenFinished() ? 1 : 0));
                dbProvider.closeDatabase();
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_alarm_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 8; onActivityResult applies the chosen id.
                SelectAlarmActionDialog.open(AlarmsEditFragment.this, recipe.getProfile().getId(), 8);
            }
        });

        rootView.findViewById(R.id.frag_recipe_alarms_edit_alarm_action_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();

                extras.putLong("actionID", recipe.getProfile().getId());
                // Request code 9; any returned id is not read, and the current action is reloaded
                // instead.
                startActivityForResult(new Intent(getActivity(), ActivityEditAlarmAction.class).putExtras(extras), 9);
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_bread_dough_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 routes the result to handleDialogResult, which applies the field,
                // redraws the view with this id and saves it.
                FieldEditDialog.showTimeDialog(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingBreadDoughStartTime, null),
                        R.id.frag_recipe_alarms_edit_setting_bread_dough_start_time, recipe.getBreadDoughStartTime(), null, false,
                        getString(R.string.field_edit_name_setting_bread_dough_start_time), getString(R.string.field_edit_comment_setting_bread_dough_start_time),
                        2);
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_mix_prepare_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 172800000 ms is 48 hours. The calls below pass 0 together with 7200000 (2
                // hours), 43200000 (12 hours), 3600000 (1 hour) and 18000000 (5 hours).
                DurationEditDialog.showFieldEditResources(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingMixPrepareTime, null),
                        R.id.frag_recipe_alarms_edit_setting_mix_prepare_time, recipe.getMixPrepareTime(), 2,
                        R.string.field_edit_name_setting_mix_prepare_time, R.string.field_edit_comment_setting_mix_prepare_time,
                        0L, 172800000L, 2);
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_mix_duration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DurationEditDialog.showFieldEditResources(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingMixDuration, null),
                        R.id.frag_recipe_alarms_edit_setting_mix_duration, recipe.getMixDuration(), 2,
                        R.string.field_edit_name_setting_mix_duration, R.string.field_edit_comment_setting_mix_duration,
                        0L, 7200000L, 2);
            }
        });

        final TextView fridgeOutTimeView = (TextView) refreshView(R.id.frag_recipe_alarms_edit_setting_fridge_out_time);
        final CheckBox strictGenerationBox = (CheckBox) refreshView(R.id.frag_recipe_alarms_edit_setting_strict_alarm_generation);

        strictGenerationBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The fridge-out time is editable only while strict generation is off and the
                // recipe has stages.
                fridgeOutTimeView.setEnabled(!isChecked && recipe.hasStages());
                recipe.setStrictAlarmGeneration(isChecked);

                dbProvider.openDatabase();
                dbProvider.updateRecipeField(recipe, Integer.toString(ContentProvider.RecipeColumn.settingStrictAlarmGeneration.ordinal()),
                        Integer.toString(recipe.isStrictAlarmGeneration() ? 1 : 0));
                dbProvider.closeDatabase();
            }
        });

        // The same rule is applied once here, because the listener runs only on later changes. The
        // click handler checks it again before opening the dialog.
        fridgeOutTimeView.setEnabled(!strictGenerationBox.isChecked() && recipe.hasStages());
        fridgeOutTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!strictGenerationBox.isChecked() && recipe.hasStages()) {
                    FieldEditDialog.showTimeDialog(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingFridgeOutTime, null),
                            R.id.frag_recipe_alarms_edit_setting_fridge_out_time, recipe.getFridgeOutTime(), null, false,
                            getString(R.string.field_edit_name_setting_fridge_out_time), getString(R.string.field_edit_comment_setting_fridge_out_time),
                            2);
                }
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_oven_prepare_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DurationEditDialog.showFieldEditResources(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingOvenPrepareTime, null),
                        R.id.frag_recipe_alarms_edit_setting_oven_prepare_time, recipe.getOvenPrepareTime(), 2,
                        R.string.field_edit_name_setting_oven_prepare_time, R.string.field_edit_comment_setting_oven_prepare_time,
                        0L, 43200000L, 2);
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_steam_prepare_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DurationEditDialog.showFieldEditResources(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingSteamPrepareTime, null),
                        R.id.frag_recipe_alarms_edit_setting_steam_prepare_time, recipe.getSteamPrepareTime(), 2,
                        R.string.field_edit_name_setting_steam_prepare_time, R.string.field_edit_comment_setting_steam_prepare_time,
                        0L, 3600000L, 2);
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_actual_bake_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DurationEditDialog.showFieldEditResources(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingActualBakeTime, null),
                        R.id.frag_recipe_alarms_edit_setting_actual_bake_time, recipe.getActualBakeTime(), 2,
                        R.string.field_edit_name_setting_actual_bake_time, R.string.field_edit_comment_setting_actual_bake_time,
                        0L, 18000000L, 2);
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_bake_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DurationEditDialog.showFieldEditResources(AlarmsEditFragment.this, recipe.fieldId(ContentProvider.RecipeColumn.settingBakeTime, null),
                        R.id.frag_recipe_alarms_edit_setting_bake_time, recipe.getBakeTime(), 2,
                        R.string.field_edit_name_setting_bake_time, R.string.field_edit_comment_setting_bake_time,
                        0L, 18000000L, 2);
            }
        });

        refreshView(R.id.frag_recipe_alarms_edit_setting_units_per_bake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle dialogContext = new Bundle();

                // This dialog gets its own context carrying the view and field ids that
                // handleDialogResult request 2 reads back.
                dialogContext.putInt("targetViewID", R.id.frag_recipe_alarms_edit_setting_units_per_bake);
                dialogContext.putString("targetFieldID", recipe.fieldId(ContentProvider.RecipeColumn.settingUnitsPerBake, null));

                FieldEditDialog.showEditDialog(AlarmsEditFragment.this, dialogContext, getString(R.string.field_edit_name_setting_units_per_bake), getString(R.string.field_edit_comment_setting_units_per_bake), ((TextView) view).getText().toString(), 0,
                        InputType.TYPE_CLASS_NUMBER, 5, true, 2);
            }
        });

        Spinner spinner = (Spinner) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_alarms_type_spinner);

        // Spinner positions are used as Recipe.BreadStyle ordinals. The selection is the current
        // type's ordinal, and a chosen position maps back through values()[position].
        spinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.alarm_type)));
        spinner.setSelection(recipe.getAlarmsType().ordinal());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                recipe.applyField(recipe.fieldId(ContentProvider.RecipeColumn.settingAlarmsType, null), position + "", getActivity());
                recipe.setAlarmsType(Recipe.BreadStyle.values()[position]);

                dbProvider.openDatabase();
                dbProvider.updateRecipeField(recipe, Integer.toString(ContentProvider.RecipeColumn.settingAlarmsType.ordinal()), Integer.toString(recipe.getAlarmsType().ordinal()));
                dbProvider.closeDatabase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button button = (Button) rootView.findViewById(R.id.frag_recipe_alarms_edit_re_generate_alarms_button);

        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Regeneration starts from the current base time; request code 3 applies the
                // result in onActivityResult.
                GenerateAlarmsDialog.showGenerateAlarms(AlarmsEditFragment.this, recipe, recipe.getAlarmBaseTimeMillis(), 3);
            }
        });
    }

    /**
     * Sets one settings view from the recipe by its id and returns it. It returns null when
     * rootView has no such view, and ids without a case come back unchanged. Duration fields also
     * relabel their units view: under an hour shows minutes, otherwise hours. For example, 1800000
     * ms (30 minutes) gives minutes and 5400000 ms (90 minutes) gives hours.
     */
    private View refreshView(int viewId) {
        View view = rootView.findViewById(viewId);

        if (view != null) {
            switch (viewId) {
                case R.id.frag_recipe_alarms_edit_alarms_enabled: {
                    CheckBox checkbox = (CheckBox) view;
                    // Reflects getAlarmsEnabled, as refreshAlarmsEnabled does.
                    checkbox.setChecked(recipe.getAlarmsEnabled());
                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_alarms_off_when_finished: {
                    CheckBox checkbox = (CheckBox) view;
                    checkbox.setChecked(recipe.isAlarmsOffWhenFinished());
                    break;
                }
                case R.id.frag_recipe_alarms_edit_alarm_action: {
                    TextView action = (TextView) view;
                    action.setText(getString(R.string.using, recipe.getProfile().getName()));
                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_bread_dough_start_time: {
                    TextView breadDoughView = (TextView) view;
                    breadDoughView.setText(recipe.getBreadDoughStartTimeText());
                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_mix_prepare_time: {
                    TextView mixPrepareView = (TextView) view;
                    mixPrepareView.setText(recipe.getMixPrepareTimeText());

                    if (recipe.getMixPrepareTime() < DateUtils.HOUR_IN_MILLIS) {
                        TextView mixPrepareUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_mix_prepare_time_units);

                        mixPrepareUnitsView.setText(getString(R.string.minutes));
                    } else {
                        TextView mixPrepareUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_mix_prepare_time_units);

                        mixPrepareUnitsView.setText(getString(R.string.hours));
                    }

                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_mix_duration: {
                    TextView mixDurationView = (TextView) view;
                    mixDurationView.setText(recipe.getMixDurationText());

                    if (recipe.getMixDuration() < DateUtils.HOUR_IN_MILLIS) {
                        TextView mixDurationUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_mix_duration_units);

                        mixDurationUnitsView.setText(getString(R.string.minutes));
                    } else {
                        TextView mixDurationUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_mix_duration_units);

                        mixDurationUnitsView.setText(getString(R.string.hours));
                    }

                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_fridge_out_time: {
                    TextView fridgeOutTimeView = (TextView) view;
                    fridgeOutTimeView.setText(recipe.getFridgeOutTimeText());
                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_oven_prepare_time: {
                    TextView ovenPrepareView = (TextView) view;
                    ovenPrepareView.setText(recipe.getOvenPrepareTimeText());

                    if (recipe.getOvenPrepareTime() < DateUtils.HOUR_IN_MILLIS) {
                        TextView ovenPrepareUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_oven_prepare_time_units);

                        ovenPrepareUnitsView.setText(getString(R.string.minutes));
                    } else {
                        TextView ovenPrepareUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_oven_prepare_time_units);

                        ovenPrepareUnitsView.setText(getString(R.string.hours));
                    }

                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_steam_prepare_time: {
                    TextView steamPrepareView = (TextView) view;

                    steamPrepareView.setText(recipe.getSteamPrepareTimeText());

                    if (recipe.getSteamPrepareTime() < DateUtils.HOUR_IN_MILLIS) {
                        TextView steamPrepareUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_steam_prepare_time_units);

                        steamPrepareUnitsView.setText(getString(R.string.minutes));
                    } else {
                        TextView steamPrepareUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_steam_prepare_time_units);

                        steamPrepareUnitsView.setText(getString(R.string.hours));
                    }

                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_actual_bake_time: {
                    TextView actualBakeTimeView = (TextView) view;

                    actualBakeTimeView.setText(recipe.getActualBakeTimeText());

                    if (recipe.getActualBakeTime() < DateUtils.HOUR_IN_MILLIS) {
                        TextView actualBakeTimeUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_actual_bake_time_units);

                        actualBakeTimeUnitsView.setText(getString(R.string.minutes));
                    } else {
                        TextView actualBakeTimeUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_actual_bake_time_units);

                        actualBakeTimeUnitsView.setText(getString(R.string.hours));
                    }

                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_bake_time: {
                    TextView bakeTimeView = (TextView) view;
                    bakeTimeView.setText(recipe.getBakeTimeText());

                    if (recipe.getBakeTime() < DateUtils.HOUR_IN_MILLIS) {
                        TextView bakeTimeUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_bake_time_units);

                        bakeTimeUnitsView.setText(getString(R.string.minutes));
                    } else {
                        TextView bakeTimeUnitsView = (TextView) rootView.findViewById(R.id.frag_recipe_alarms_edit_setting_bake_time_units);

                        bakeTimeUnitsView.setText(getString(R.string.hours));
                    }

                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_units_per_bake: {
                    TextView unitsPerBakeView = (TextView) view;
                    unitsPerBakeView.setText(recipe.getUnitsPerBakeText());

                    break;
                }
                case R.id.frag_recipe_alarms_edit_setting_strict_alarm_generation: {
                    CheckBox box = (CheckBox) view;

                    box.setChecked(recipe.isStrictAlarmGeneration());

                    break;
                }
            }
        }

        return view;
    }

    /**
     * Fades from 10% to full opacity over 2000 ms. setFillAfter keeps full opacity once the
     * animation ends.
     */
    private void fadeIn(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation((float) 0.1, (float) 1.0);

        alphaAnimation.setDuration(2000);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    /**
     * Rebuilds every alarm row from recipe.getAlarms(), keeping the header at index 0, so row i +
     * 1 shows alarm i and carries tag i. Only the row whose alarm is highlightedAlarm, matched by
     * identity, fades in; null fades none.
     */
    private void refreshAlarmRows(final Alarm highlightedAlarm) {
        ArrayList<Alarm> alarmList = recipe.getAlarms();
        int rowIndex = 1;
        boolean mixed = false;

        // Removes from the front until only the header is left.
        while (alarmTable.getChildCount() > 1) {
            alarmTable.removeViewAt(1);
        }

        for (int i = 0; i < alarmList.size(); i++) {
            final Alarm alarm = alarmList.get(i);

            // A single disabled alarm is enough to leave check-all unticked.
            if (!alarm.isEnabled()) mixed = true;

            final TableRow newAlarmRow = this.createAlarmRow(alarm, rowIndex++, i);

            if (alarm == highlightedAlarm) fadeIn(newAlarmRow);
        }

        CheckBox checkAllBox = (CheckBox) rootView.findViewById(R.id.frag_recipe_alarms_edit_alarms_check_all);

        // The check-all box is checked only when every alarm is enabled, including when the list
        // is empty. Setting it here does not tick or untick the rows.
        if (!mixed) {
            checkAllBox.setChecked(true);
        } else {
            checkAllBox.setChecked(false);
        }
    }

    /**
     * Moves every enabled alarm by amount ms. Row i + 1 is assumed to show alarm i, which holds as
     * long as the rows were built by refreshAlarmRows. The base time moves with the alarm on it,
     * so the order stays the same.
     */
    private void shiftAllAlarms(TableLayout table, long amount) {
        ArrayList<Alarm> alarmList = recipe.getAlarms();
        long baseTime = recipe.getAlarmBaseTimeMillis();
        long newBaseTime = baseTime;

        for (int i = 0; i < alarmList.size(); i++) {
            Alarm alarm = alarmList.get(i);

            if (alarm.isEnabled()) {
                // The comparison is made before the shift, so the alarm on the base time is found
                // by its old time. For example, with base 07:00 and a +1 hour step, a 07:00
                // enabled alarm becomes 08:00 and so does the new base. If only disabled alarms
                // sit on the base time, the base stays.
                boolean onBase = alarm.getRelativeTime() == baseTime;
                alarm.shiftRelativeTime(amount);
                if (onBase) newBaseTime = alarm.getRelativeTime();
                // Only moved rows are redrawn in place; the list is not re-sorted and the rows are
                // not rebuilt.
                bindAlarmRow(alarm, (TableRow) table.getChildAt(i + 1));
            }
        }

        // Update-immediately mode saves the base time and all alarms; otherwise the recipe is only
        // marked dirty.
        if (updateImmediately) {
            recipe.setAlarmBaseTimeAndSave(newBaseTime);
            recipe.saveAlarms();
        } else {
            recipe.setAlarmBaseTimeMillis(newBaseTime);
            recipe.setDirty(true);
        }
    }

    /**
     * Inflates a row for one alarm, wires its checkbox, time, name and popup menu, and appends it
     * to alarmTable. rowIndex is the row's table position (alarmIndex + 1) and is sent to the
     * dialogs, which return it as targetViewIndex. alarmIndex becomes the row tag.
     */
    private TableRow createAlarmRow(final Alarm alarm, final int rowIndex, final int alarmIndex) {
        final TableRow rowView = (TableRow) ((Activity) getActivity()).getLayoutInflater().inflate(R.layout.row_alarm_table, container, false);

        rowView.setTag(alarmIndex);

        CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.row_alarm_table_checkbox);
        checkbox.setChecked(alarm.isEnabled());
        // Every row's checkbox shares one id, so saved view state would restore one value into all
        // of them; turning saving off keeps each box as set from its alarm. setChecked runs before
        // the listener is attached, so it causes no save.
        checkbox.setSaveEnabled(false);
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarm.setEnabled(isChecked);

                if (updateImmediately) {
                    // In update-immediately mode the alarm is saved through its own group.
                    alarm.getGroup().saveAlarm(alarm);
                } else {
                    recipe.setDirty(true);
                }

                updateTimeButtons();
            }
        });

        bindAlarmRow(alarm, rowView);

        rowView.findViewById(R.id.row_alarm_table_time_and_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1, with rowIndex so that the result finds this row again.
                openTimeEditor(R.id.frag_recipe_alarms_edit_alarm_table, rowIndex, alarm);
            }
        });

        final TextView actionText = (TextView) rowView.findViewById(R.id.row_alarm_table_action);

        // The text is set before the TextWatcher is added, so the initial name does not trigger a
        // save and a rebuild.
        actionText.setText(alarm.getName());
        getActivity().registerForContextMenu(actionText);
        actionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View itemView) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), itemView);
                MenuInflater inflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();

                inflater.inflate(R.menu.alarm_list_context_menu, menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The row and table are looked up from the clicked view when the item is
                        // chosen, not when the menu was built.
                        TableRow row = (TableRow) itemView.getParent();
                        TableLayout parent = (TableLayout) row.getParent();
                        boolean handled = false;

                        switch (menuItem.getItemId()) {
                            case R.id.alarm_list_context_menu_delete: {
                                // The row view is removed at once. Both paths then rebuild the
                                // rows, so the row tags and indices match the list again.
                                parent.removeView(row);

                                if (updateImmediately) {
                                    alarm.removeFromGroup();
                                    refreshAlarmRows(null);
                                } else {
                                    recipe.detachAlarm(alarm);
                                    refreshAlarmRows(null);
                                }

                                handled = true;
                                break;
                            }
                            case R.id.alarm_list_context_menu_copy: {
                                parent.removeView(row);

                                // The copy takes the original's time, its name and its isActive()
                                // value.
                                final Alarm newAlarm = new Alarm(recipe, alarm.getRelativeTime(), alarm.getName(), alarm.isActive());

                                if (updateImmediately) {
                                    recipe.addAlarmPersisted(newAlarm);
                                } else {
                                    recipe.addAlarmAndSort(newAlarm);
                                }

                                refreshAlarmRows(newAlarm);
                                handled = true;
                                break;
                            }
                            case R.id.alarm_list_context_menu_set_as_first: {
                                if (updateImmediately) {
                                    // Makes this alarm's time the base time, either saved or in
                                    // memory only, then sorts and rebuilds with a fade on this
                                    // row.
                                    recipe.setAlarmBaseTimeAndSave(alarm.getRelativeTime());
                                } else {
                                    recipe.setAlarmBaseTimeMillis(alarm.getRelativeTime());
                                }

                                recipe.sortAlarms();
                                refreshAlarmRows(alarm);
                                handled = true;
                                break;
                            }
                        }
                        return handled;
                    }
                });

                popupMenu.show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 with rowIndex. handleDialogResult sets the new text on this view,
                // which then reaches the TextWatcher below.
                FieldEditDialog.showEditDialogForView(AlarmsEditFragment.this, actionText, R.id.frag_recipe_alarms_edit_alarm_table, rowIndex, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE,
                        R.string.field_edit_name_alarm_description, R.string.field_edit_comment_alarm_description, 4,
                        true, 0);
            }
        });

        actionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each text change renames the alarm, saves it or marks the recipe dirty, then
                // sorts and rebuilds all rows, which replaces this row.
                alarm.setName(editable.toString());

                if (updateImmediately) {
                    alarm.getGroup().saveAlarm(alarm);
                } else {
                    recipe.setDirty(true);
                }

                recipe.sortAlarms();
                refreshAlarmRows(alarm);
            }
        });

        alarmTable.addView(rowView);

        return rowView;
    }

    /**
     * Writes one row's time and day labels from the alarm. getTimeFormat returning 24 picks the
     * 24-hour pattern, and any other value picks the 12-hour one. Days of week 0 shows a day
     * formatted from the alarm's time; any other value shows getDaysLabel().
     */
    private void bindAlarmRow(Alarm alarm, TableRow rowView) {
        TextView timeText = (TextView) rowView.findViewById(R.id.row_alarm_table_time);

        timeText.setText(alarm.formatWith(getString(getTimeFormat() == 24 ? R.string.alarm_time_format_24 : R.string.alarm_time_format)));

        if (alarm.getDaysOfWeek() == 0) {
            TextView dayText = (TextView) rowView.findViewById(R.id.row_alarm_table_day);

            dayText.setText(alarm.formatWith(getString(R.string.alarm_day_format)));
        } else {
            TextView dayText = (TextView) rowView.findViewById(R.id.row_alarm_table_day);

            dayText.setText(alarm.getDaysLabel());
        }
    }

    /**
     * Reads the system TIME_12_24 setting once and caches it, using 12 when the setting is not
     * found. Later calls return the cached value, so a change to the system setting is seen only
     * by a new fragment instance.
     */
    private int getTimeFormat() {
        if (cachedTimeFormat == 0) {
            try {
                cachedTimeFormat = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.TIME_12_24);
            } catch (Settings.SettingNotFoundException settingNotFound) {
                cachedTimeFormat = 12;
            }
        }

        return cachedTimeFormat;
    }

    /**
     * Opens the time dialog for one alarm along with its neighbours' times, skipping alarms that
     * have days of week. beforeTime is the nearest earlier alarm, wrapping to the end of the list
     * for the first alarm; afterTime is the nearest later one, wrapping to the start for the last.
     * For three plain alarms A, B and C, editing A gives before C and after B, and editing B gives
     * A and C.
     */
    private void openTimeEditor(int targetViewBase, int targetViewIndex, Alarm alarm) {
        Bundle arguments = new Bundle();
        Calendar calendar = alarm.getRelativeCalendar();
        // Both times stay 0 when no neighbour qualifies, which is also the case for a single
        // alarm.
        long beforeTime = 0L;
        long afterTime = 0L;

        arguments.putInt("validation", 3);

        ArrayList<Alarm> alarmList = recipe.getAlarms();
        int alarmIndex = alarmList.indexOf(alarm);

        if (alarmIndex > 0) {
            // The nearest earlier alarm is always checked; the search then continues down to index 0.
            int j = alarmIndex - 1;

            do {
                if (!alarmList.get(j).hasDaysOfWeek()) {
                    beforeTime = alarmList.get(j).getRelativeTime();
                    break;
                }
                j--;
            } while (j >= 0);
        } else {
            if (alarmList.size() > 1) {
                for (int j = alarmList.size() - 1; j > alarmIndex; j--) {
                    if (!alarmList.get(j).hasDaysOfWeek()) {
                        beforeTime = alarmList.get(j).getRelativeTime();
                        break;
                    }
                }
            }
        }

        if (alarmIndex < alarmList.size() - 1) {
            for (int j = alarmIndex + 1; j < alarmList.size(); j++) {
                if (!alarmList.get(j).hasDaysOfWeek()) {
                    afterTime = alarmList.get(j).getRelativeTime();
                    break;
                }
            }
        } else {
            if (alarmList.size() > 1) {
                for (int j = 0; j < alarmIndex; j++) {
                    if (!alarmList.get(j).hasDaysOfWeek()) {
                        afterTime = alarmList.get(j).getRelativeTime();
                        break;
                    }
                }
            }
        }

        arguments.putLong("beforeTime", beforeTime);
        arguments.putLong("afterTime", afterTime);
        arguments.putLong("baseTime", recipe.getAlarmBaseTimeMillis());
        // posTime is -1 for the first alarm, 1 for the last and 0 for any alarm between. A single
        // alarm counts as first because index 0 is tested first.
        arguments.putInt("posTime", alarmList.indexOf(alarm) == 0 ? -1 : (alarmList.indexOf(alarm) == alarmList.size() - 1 ? 1 : 0));
        arguments.putLong("alarmID", alarm.getDatabaseId());
        arguments.putInt("targetViewBase", targetViewBase);
        arguments.putInt("targetViewIndex", targetViewIndex);
        arguments.putInt("alarmDaysOfWeek", alarm.getDaysOfWeek());
        arguments.putBoolean("showDayOfWeek", true);

        // Request code 1. targetViewBase and targetViewIndex come back in the dialog context so
        // handleDialogResult can find the row.
        FieldEditDialog.showTimeDialogWithBundle(this, arguments, 0L, calendar, true,
                getString(R.string.field_edit_name_time_of_day, alarm.getName()), getString(R.string.field_edit_comment_time_of_day, alarm.getName()),
                1);
    }
}
