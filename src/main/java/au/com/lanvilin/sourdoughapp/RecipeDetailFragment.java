/*
 * Shows one stored recipe with its key quantities and one ingredient table per stage, lets the
 * user change a few quantities in place through dialogs, and keeps the screen awake on request.
 * onCreate loads the recipe from the database or from saved state. onCreateView builds the fixed
 * parts and calls refreshFields(true), which fills the quantity fields and rebuilds the stage
 * tables through populateStages and bindStageView. Dialogs and menu actions come back through
 * onActivityResult, which routes by request code to deleting, sharing, reloading or
 * handleDialogResult; there a changed field is written to the database and the view refreshed. The
 * keep-awake choice lives in m_autoLockOnResume and takes effect through applyAutoLock and a
 * delayed handler task.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.lanvilin.sourdoughapprentice.R;

import java.util.ArrayList;

/**
 * Database access here comes in open, one read or write, close sequences. m_recipe is the
 * in-memory copy that every listener reads at the moment it runs, so replacing that object takes
 * effect without rewiring any listener.
 */
public class RecipeDetailFragment extends Fragment
{
    /**
     * Log message with one placeholder; each AppLog call in this class passes a one-element array
     * whose string fills it.
     */
    private static final BreadUtils.LogMessage logEvent = new BreadUtils.LogMessage( "FRAG_R_VIEW_001", "{0}" );

    /**
     * Created in onCreate and opened only around single calls, never left open between them.
     */
    private ContentProvider m_db;

    /**
     * Loaded in onCreate, replaced by the reload in onActivityResult and written to the saved
     * state; the other members assume it is not null once onCreate has run.
     */
    private Recipe m_recipe;

    /**
     * Root of the inflated layout; refreshFields and handleDialogResult look their views up under
     * it, so neither may run before onCreateView has set it.
     */
    private View m_view;
    /**
     * Parent handed to onCreateView, kept so the total rows built in bindStageView get its layout
     * parameters when inflated, without being attached to it.
     */
    private ViewGroup m_container;

    /**
     * Assigned only when the fragment is built fresh from navigation; after a restore from saved
     * state it stays null.
     */
    private AlarmsEditFragment m_alarms;

    /**
     * Picks the percent variants of the stage and row layouts. It is read once in onCreate, so a
     * change of the setting shows only in a newly created fragment.
     */
    private boolean m_showPercent;

    //
    // Display auto-lock on-resume/off-pause and related fields

    private MenuItem m_saLock;     // = lock display menu item
    /**
     * Both items stay null until onCreateOptionsMenu runs; the lock and unlock cases of
     * onOptionsItemSelected rely on the menu existing, and exactly one of the two is visible at a
     * time.
     */
    private MenuItem m_saUnLock;   // = unlock display menu item
    /**
     * Holds the pending m_autoLockRunnable; applyAutoLock removes it before doing anything else,
     * so at most one clear task is waiting at any time.
     */
    private final Handler m_autoLockHandler = new Handler();
    /**
     * Lets promptAlarmRegeneration show its message once. It is saved and restored with the
     * instance state, so a rotation does not show the message again.
     */
    private boolean m_warnedAboutAlarms = false;
    /**
     * Counts taps on the loaf quantity unit label; it is passed to
     * ActivitySettings.updateCrackProgress after each increment and set back to zero when that
     * call returns true.
     */
    private long m_clickCounter = 0;
    /**
     * Saved under mKeepScreenAlive; the touch and motion listeners, onResume and
     * onCreateOptionsMenu all reapply it through applyAutoLock.
     */
    private boolean m_autoLockOnResume = false;    // Lock is user settable by click unlock/lock
    /**
     * Keep-awake span in milliseconds, as used by applyAutoLock and postDelayed. This starting
     * value is overwritten from ActivitySettings.getScreenLockTime in onCreate and again in every
     * onResume.
     */
    private long m_autoLockInterval = 2700000L;

    /**
     * Receives the results of the dialogs this fragment opens, routed by the request code each
     * dialog was given. A result that arrives while the fragment has no activity is dropped,
     * because the branches below use the activity for strings, toasts and the content resolver.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent )
    {
        if(getActivity() == null ) return;

        // Besides the field edit codes listed below, 2 and 3 come from the delete prompts and 7
        // from the share prompt; 98 with result 0 triggers a reload. Every other code, including
        // 99 given to the plain message dialogs, falls to the default and is ignored.
        switch ( requestCode ) {
            case 2:
            case 3:
                // Context: Recipe delete or delete dialog
                if ( resultCode == 1 )
                    break;
                // Only request 3, the prompt offered when the recipe has an image file, can delete
                // the image, and only with result 0. Result 1 has already left the case, and any
                // other result deletes the recipe alone.
                boolean deletingImage = requestCode == 3 && resultCode == 0;
                // If the image file cannot be deleted the branch stops here, so the recipe row
                // stays and no toast is shown.
                if (deletingImage && !BreadUtils.deleteImageFile(getActivity(), m_recipe.getImageUri()))
                    break;

                // Logged before the delete, with the id and title of the row about to be removed.
                BreadUtils.AppLog.log(logEvent,
                               new Object[]{ "Attempting to delete recipe ID=" + m_recipe.getDatabaseId() +
                                       " - \"" + m_recipe.getTitle() + "\"." } );

                // The row is removed in a single open, delete, close sequence; observers of the
                // recipes URI are then notified so that lists built from it reload.
                m_db.openDatabase();
                m_db.deleteRecipe(m_recipe);
                m_db.closeDatabase();
                getActivity().getContentResolver().notifyChange(ContentProvider.getRecipesUri(), null);

                // m_recipe still holds its values in memory after the delete, so its title is read
                // for the toast text; the string differs when the image was deleted too.
                Toast deleteToast = Toast.makeText( getActivity(),
                                                      getString(deletingImage ?
                                                                R.string.confirm_recipe_and_image_deleted_toast :
                                                                R.string.confirm_recipe_deleted_toast,
                                                                m_recipe.getTitle() ),
                                                      Toast.LENGTH_LONG );
                // After the toast the hosting activity is told this fragment is finished; the cast
                // requires that activity to implement FragmentListener, otherwise it throws
                // ClassCastException.
                deleteToast.show();
                ((FragmentListener) getActivity()).onFragmentDetached(this);
                break;

            // All field edit dialogs share this branch. The request code is the last argument
            // given to FieldEditDialog.showEditDialog, or 8 from WaterTempCalculatorDialog.
            case 4:
                // Context: EDIT loaf size
            case 6:
                // Context: EDIT total flour
            case 13:
                // Context: EDIT available starter
            case 9:
            case 10:
                // Context: EDIT loss factor or baking loss
            case 8:
                // Context: EDIT water temp
            case 5:
                // Context: EDIT loaf quantity
                if (resultCode != 8)
                    handleDialogResult(requestCode, resultIntent, resultCode);
                // A result code of 8 skips handleDialogResult above, yet loaf quantity and
                // available starter edits still reach this prompt whatever the result code. The
                // prompt itself appears at most once per fragment state.
                if(requestCode == 5 || requestCode == 13 )
                    promptAlarmRegeneration();
                break;

            case 7:
                // Context: returning from share confirmation requested for current recipe
                if(resultCode == 1)
                    break;
                // Result 1 has already left the case; result 0 shares the recipe together with its
                // image, and any other result shares the recipe alone.
                boolean shareImage = resultCode == 0;
                BreadUtils.shareRecipe( getActivity(), m_recipe.getDatabaseId(), shareImage );
                break;

            // Result 0 reloads the recipe from the database, recomputes the starter and refreshes
            // the texts without rewiring, which works because every listener reads m_recipe when
            // it runs and so sees the new object. Other results leave the view as it is.
            case 98:
                if ( resultCode == 0 ) {
                    m_db.openDatabase();
                    m_recipe = m_db.getRecipe(m_recipe.getDatabaseId());
                    m_db.closeDatabase();
                    m_recipe.refreshStarter();
                    refreshFields(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The flag is set before the dialog is shown, so a second call while the dialog is open, or
     * later in the same fragment state, does nothing. The dialog reports back with request 99,
     * which onActivityResult ignores.
     */
    public void promptAlarmRegeneration()
    {
        if(!m_warnedAboutAlarms) {
            m_warnedAboutAlarms = true;
            MessageDialog.showMessage(getString(R.string.dialog_alarms_may_need_to_be_regenerated_title),
                    getString(R.string.dialog_alarms_may_need_to_be_regenerated_msg), "", this, 99);
        }
    }

    /**
     * Loads m_recipe before onCreateView, which reads it at once. A fresh start needs arguments
     * holding a long under recipeID; a restore reads the parcelled recipe and the two flags that
     * onSaveInstanceState wrote under the same keys.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // m_showPercent is read once here and only picks the _percent layouts for stages and rows.
        // Quantity formatting asks ActivitySettings on every refresh.
        m_showPercent = ActivitySettings.alwaysShowPercentInView(getActivity());

        // The activity title is set here on every creation, fresh or restored.
        getActivity().setTitle(R.string.title_recipe_detail);

        // One provider serves the whole fragment life; each use opens and closes it around its
        // call.
        m_db = new ContentProvider( getActivity() );

        //
        // Read auto lock preferences

        m_autoLockInterval = ActivitySettings.getScreenLockTime(getActivity());

        if ( savedInstanceState == null ) {
            // Context: this recipe view is build fresh from navigation
            Bundle args = getArguments();
            // Bundle.getLong returns 0 when the key is absent, and that value goes to getRecipe
            // unchanged.
            long recipeId = args.getLong("recipeID");
            m_db.openDatabase();
            BreadUtils.AppLog.log(logEvent, new Object[]{ "Getting recipe ID=" + recipeId + " for viewing." } );
            m_recipe = m_db.getRecipe(recipeId);
            // Recomputes the starter figures right after loading, before any field that shows
            // starter amounts is read; the same call follows most later changes to the recipe.
            m_recipe.refreshStarter();
            m_db.closeDatabase();
            // The alarms fragment is placed into its container only on this fresh path, which is
            // why m_alarms stays null after a restore.
            m_alarms = AlarmsEditFragment.show( getFragmentManager(), R.id.frag_recipe_view_alarms_fragment, m_recipe, true );
        } else {
            // Context: this recipe view is restored from saved state, e.g. after rotation.
            m_recipe = (Recipe) savedInstanceState.getParcelable("mRecipe");
            // The parcelled recipe is given the activity through setContext before refreshStarter
            // runs on it.
            m_recipe.setContext(getActivity());
            m_recipe.refreshStarter();
            m_autoLockOnResume = savedInstanceState.getBoolean("mKeepScreenAlive");
            m_warnedAboutAlarms  = savedInstanceState.getBoolean("mWarnedAboutAlarmRegeneration");
            // Brings back a keep-awake state that was on before the restore, which also schedules
            // a new clear task.
            applyAutoLock(m_autoLockOnResume);
        }

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Builds the view tree each time the view is created: listeners that restart the keep-awake
     * span, the description with its more and less toggles, the image, the variation spinner for
     * locked recipes, and finally every quantity field and stage table through
     * refreshFields(true), which also attaches the field listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        m_container = container;   // Need this for inflating rows into resource tables

        // attachToRoot is false, so the container is used only for layout parameters; the
        // framework adds the returned view itself.
        m_view = inflater.inflate(R.layout.frag_recipe_view, m_container, false );

        //
        // Any touch or motion restarts the auto lock.

        View.OnTouchListener touchActivity = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reapplying the current choice cancels the pending clear task and schedules a
                // fresh one, so the keep-awake span counts from the latest touch. Returning false
                // leaves the event for the views that handle it.
                applyAutoLock(m_autoLockOnResume);
                return false;
            }
        };
        m_view.setOnTouchListener(touchActivity);
        View.OnGenericMotionListener motionActivity = new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent motionEvent) {
                // Same restart for generic motion events, such as pointer movement, that do not
                // arrive as touches.
                applyAutoLock(m_autoLockOnResume);
                return false;
            }
        };
        m_view.setOnGenericMotionListener(motionActivity);

        //
        // Recipe meta-data.
        // Name, description.

        TextView recipeName = (TextView) m_view.findViewById(R.id.frag_recipe_view_name);
        recipeName.setText(m_recipe.getTitle());

        TextView recipeDesc = (TextView) m_view.findViewById( R.id.frag_recipe_view_description );
        // This plain text is overwritten a few steps further on by the HTML-aware version, which
        // is the text that stays.
        recipeDesc.setText(m_recipe.getDescription() );
        final TextView v = recipeDesc;
        String htmlText = m_recipe.getDescription();
        v.setLinksClickable(true);
        v.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence s;
        // Only a description whose first character is < is parsed as HTML; any other text is shown
        // as it is stored. LinkMovementMethod, set just above, makes links in the parsed text
        // respond to taps.
        s = htmlText.startsWith("<") ? Html.fromHtml(htmlText) : htmlText;
        v.setText(s);
        // The more and less toggles start in whatever state the layout gives them and are settled
        // by the posted task below.
        final View showHideMore = m_view.findViewById(R.id.frag_recipe_view_description_more);
        final View showHideLess = m_view.findViewById(R.id.frag_recipe_view_description_less);
        // Line limit from resources, used both for the first check and each time the text is
        // collapsed again.
        final int N = getResources().getInteger(R.integer.frag_recipe_view_recipe_description_max_lines);
        // getLineCount is only meaningful once the text has been laid out, so the check runs in a
        // task posted to the view rather than straight away.
        v.post(
                new Runnable() {
                    @Override
                    public void run() {
                        int lines = v.getLineCount();
                        // Example: with a limit of 4, a three-line description hides both toggles,
                        // while a seven-line one is cut to 4 lines with only the more toggle
                        // visible; its listeners then swap the two toggles and the limit.
                        if (lines <= N) {
                            // No more or less needed
                            showHideMore.setVisibility(View.GONE);
                            showHideLess.setVisibility(View.GONE);
                        } else {
                            v.setMaxLines(N);
                            showHideMore.setVisibility(View.VISIBLE);
                            showHideLess.setVisibility(View.GONE);
                            // Wire up the more button click listener.
                            showHideMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Show all lines and hide show more button.
                                    showHideMore.setVisibility(View.GONE);
                                    showHideLess.setVisibility(View.VISIBLE);
                                    // A very large limit stands for no limit, showing every line
                                    // of the description.
                                    v.setMaxLines(9999999);
                                }
                            });
                            // Wire up the less button click listener.
                            showHideLess.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Limit lines again and hide show less button.
                                    showHideMore.setVisibility(View.VISIBLE);
                                    showHideLess.setVisibility(View.GONE);
                                    v.setMaxLines(N);
                                }
                            });
                        }
                    }
                });

        //
        // Link to image view

        ImageView iv = (ImageView) m_view.findViewById(R.id.frag_recipe_view_image);
        // The same image path feeds both the thumbnail and the full-size view opened when the
        // thumbnail is tapped.
        Recipe.loadImageInto(getActivity(), iv, m_recipe.getImagePath(), true);
        iv.setOnClickListener(ActivityImageView.createOpenImageListener(getActivity(), m_recipe.getImagePath(), 0));

        //
        // Variation Selection, only for locked recipes

        if( m_recipe.isLockedForUser() == false) {

            // An unlocked recipe hides the whole variation block, so only locked recipes get the
            // spinner and its listener.
            View variationBlock = m_view.findViewById(R.id.frag_recipe_view_variation_block);
            variationBlock.setVisibility(View.GONE);

        } else {
            // The adapter lists the recipe's variation names in the order getVariationNames
            // returns them.
            final Spinner spinner = (Spinner) m_view.findViewById(R.id.frag_recipe_view_variations);
            ArrayAdapter<String> variationAdapter = new ArrayAdapter<String>(getActivity(),
                                                                         android.R.layout.simple_spinner_dropdown_item,
                                                                         m_recipe.getVariationNames() );
            spinner.setAdapter( variationAdapter );
            // The spinner opens on the stored variation, found by its name in the same list of
            // names.
            spinner.setSelection(m_recipe.getVariationNames().indexOf(m_recipe.getVariation()));
            spinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // Each selection applies the chosen name to m_recipe, stores it in the
                            // variationSelected column and refreshes the texts and stage tables
                            // without rewiring the listeners.
                            m_recipe.selectVariation((String) spinner.getSelectedItem());
                            m_db.openDatabase();
                            // This field id is the column ordinal written in decimal, the same
                            // form the long click on the available starter uses.
                            final String field = Integer.toString(ContentProvider.RecipeColumn.variationSelected.ordinal());
                            m_db.updateRecipeField(m_recipe, field, m_recipe.getVariation());
                            m_db.closeDatabase();
                            refreshFields(false);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {}});
        }

        //
        // Display recipe meta-data
        // Named because they may change through edits

        refreshFields(true);

        return m_view;
    }

    /**
     * The lock time is read again so that a change made in settings while paused applies, then the
     * keep-awake state that onPause suspended is reapplied.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        //
        // Set auto locks if necessary.

        m_autoLockInterval = ActivitySettings.getScreenLockTime(getActivity());
        applyAutoLock( m_autoLockOnResume );

        // When the recipe reports this flag, the flag is cleared in memory and the upgraded column
        // is set to 0 before the message appears, so only the first resume that sees it shows the
        // message.
        if(m_recipe.isReminderEnabled()) {
            m_recipe.setReminderEnabled(false);
            // openDatabase returns the provider, which lets the update be chained onto it;
            // closeDatabase still follows.
            m_db.openDatabase().updateRecipeField(m_recipe,
                    m_recipe.fieldId(ContentProvider.RecipeColumn.upgraded, null), "0");
            m_db.closeDatabase();

            MessageDialog.showMessage(getString(R.string.dialog_recipe_was_upgraded_title),
                                      getString(R.string.dialog_recipe_was_upgraded_msg), "", this, 99);
        }
    }

    /**
     * The keys must match those read back in onCreate; the recipe goes in as a Parcelable together
     * with both flags.
     */
    @Override
    public void onSaveInstanceState( Bundle savedState )
    {
        super.onSaveInstanceState(savedState);
        savedState.putParcelable("mRecipe", m_recipe);
        savedState.putBoolean("mKeepScreenAlive", m_autoLockOnResume);
        savedState.putBoolean("mWarnedAboutAlarmRegeneration", m_warnedAboutAlarms);
    }

    @Override
    public void onPause()
    {
        // Only the pending clear task is cancelled on pause; window flags already set by
        // applyAutoLock stay until onResume reapplies the current state.
        super.onPause();

        //
        // Remove future autolock tasks if its leaving the screen.

        m_autoLockHandler.removeCallbacks(m_autoLockRunnable);
    }

    /************************************************************************
     *
     * - Auto lock: Show screen on lock/unlock menu item.
     *
     ************************************************************************/

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

        // The menu holds both display items; the code below shows only the one that switches to
        // the opposite of the current state.
        inflater.inflate(R.menu.recipe_detail_view_menu, menu);

        m_saUnLock = menu.findItem(R.id.recipe_detail_view_menu_unlock_display);
        m_saLock = menu.findItem(R.id.recipe_detail_view_menu_lock_display);

        // When the screen is kept awake the unlock item is offered, otherwise the lock item.
        if(m_autoLockOnResume) {
            m_saUnLock.setVisible(true);
            m_saLock.setVisible(false);
        } else {
            m_saUnLock.setVisible(false);
            m_saLock.setVisible(true);
        }
        // Reapplying the state here also restarts the keep-awake span from now.
        applyAutoLock(m_autoLockOnResume);

        //
        // Re-title delete and hide edit if locked

        MenuItem mi = menu.findItem( R.id.recipe_detail_view_menu_delete );
        // The delete title is a formatted string that includes the recipe title.
        mi.setTitle(getString(R.string.menu_delete_recipe, m_recipe.getTitle()));

        // A locked recipe hides both delete and edit; the edit case in onOptionsItemSelected
        // checks the lock again before opening the editor.
        if(m_recipe.isLockedForUser()) {
            menu.findItem(R.id.recipe_detail_view_menu_delete).setVisible(false);
            menu.findItem(R.id.recipe_detail_view_menu_edit).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs when the keep-awake span ends and clears the window flags without touching
     * m_autoLockOnResume, so the next touch, menu creation or resume keeps the screen on again.
     */
    private final Runnable m_autoLockRunnable = new Runnable() {
        @Override
        public void run() {
            applyAutoLock(false);
        }
    };

    /**
     * Handles the menu. Each case either acts at once or opens a dialog whose result comes back to
     * onActivityResult with the request code given here. Items not listed go to the superclass,
     * whose answer is returned; every listed item reports itself handled.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;
        Intent i;
        // This is the fragment's own arguments bundle, not a copy: edit and copy write recipeID
        // and fragmentAction into it and hand that same object to the new RecipeEditFragment.
        Bundle frameContext = getArguments();

        switch ( item.getItemId() ) {
            default:
                handled = super.onOptionsItemSelected( item );
                break;

            case R.id.recipe_detail_view_menu_lock_display:
                // Context: Screen is NOT locked on resume.

                m_saLock.setVisible(false);
                m_saUnLock.setVisible(true);
                // The flag changes before applyAutoLock, so the screen stays on at once and the
                // choice is saved with the instance state.
                m_autoLockOnResume = true;
                applyAutoLock(m_autoLockOnResume);

                // Example: a lock time of 90000 ms is 90 seconds, which is 1 minute with 30 extra,
                // so the toast shows 1 with the minutes string and leaves out the extra seconds;
                // 45000 ms gives 0 minutes, so the toast shows 45 with the seconds string.
                long timeoutSeconds = ActivitySettings.getScreenLockTime(getActivity()) / DateUtils.SECOND_IN_MILLIS;
                long timeoutMinutes = timeoutSeconds / 60L;
                long extraSeconds = timeoutSeconds % 60L;
                String message = getString(R.string.toast_screen_locked,
                                          Long.valueOf(timeoutMinutes != 0L ? timeoutMinutes : extraSeconds),
                                          getString(timeoutMinutes == 0L ? R.string.seconds : R.string.minutes));
                Toast toast = Toast.makeText( getActivity(),
                                                 message,
                                                 Toast.LENGTH_LONG );
                toast.show();
                break;

            case R.id.recipe_detail_view_menu_unlock_display:
                // Context: Screen is locked on resume.

                m_saLock.setVisible(true);
                m_saUnLock.setVisible(false);
                // Clearing the flag before applyAutoLock removes the window flags and cancels the
                // pending task at once.
                m_autoLockOnResume = false;
                applyAutoLock(m_autoLockOnResume);

                toast = Toast.makeText( getActivity(),
                        getString(R.string.toast_screen_unlocked),
                        Toast.LENGTH_SHORT );
                toast.show();
                break;

            case R.id.recipe_detail_view_menu_clock:
                // Opens the clock as a separate activity with no extras.
                i = new Intent( getActivity(), ActivityClock.class );
                startActivity( i );
                break;

            case R.id.recipe_detail_view_menu_edit:
                // Context: edit this recipe

                if( m_recipe.isLockedForUser() == false || ActivitySettings.isCracked(getActivity())) {
                    // Editing is allowed for an unlocked recipe, or whenever
                    // ActivitySettings.isCracked returns true. fragmentAction is 0 here and 1 in
                    // the copy case; these two values are how RecipeEditFragment tells the two
                    // apart.
                    frameContext.putLong("recipeID", m_recipe.getDatabaseId());
                    frameContext.putInt("fragmentAction", 0 );
                    Fragment frag = new RecipeEditFragment();
                    frag.setArguments(frameContext);
                    ((FragmentListener) getActivity()).onFragmentAttached(frag);
                } else {
                    // A locked recipe without that setting gets a message instead, whose request
                    // 99 is ignored on return.
                    MessageDialog.showMessage(
                            getString(R.string.dialog_cannot_edit_locked_recipe_title),
                            getString(R.string.dialog_cannot_edit_locked_recipe_stopped_message),
                            "", this, 99);
                }
                break;


            case R.id.recipe_detail_view_menu_copy:
                // Context: copy the recipe into a new one

                frameContext.putLong("recipeID", m_recipe.getDatabaseId());
                frameContext.putInt("fragmentAction", 1);
                Fragment frag = new RecipeEditFragment();
                frag.setArguments(frameContext);
                ((FragmentListener) getActivity()).onFragmentAttached(frag);
                break;

            case R.id.recipe_detail_view_menu_share:
                //
                // Ask whether to share the image too, if the recipe has one.

                if(m_recipe.hasImageFile()) {
                    // With an image file the user is asked first under request 7; without one the
                    // recipe is shared straight away without an image.
                    MessageDialog.showConfirm(getString(R.string.dialog_confirm_share_image_title),
                                              getString(R.string.dialog_confirm_share_image_message),
                                              getString(R.string.yes),
                                              getString(R.string.no),
                                              getString(R.string.cancel),
                                              true, this, 7);
                } else
                    BreadUtils.shareRecipe(getActivity(), m_recipe.getDatabaseId(), false);
                break;

            case  R.id.recipe_detail_view_menu_increase_starter:
                // Context: Starter converter and calculator

                if( m_recipe.hasStageError() || m_recipe.getStarterAmount() == 0.0) {
                    // The starter calculator is refused when any stage reports an error or when
                    // the recipe needs no starter at all, a starter amount of exactly 0.0.
                    MessageDialog.showMessage(getString(R.string.dialog_cannot_calculate_starter_title),
                            getString(R.string.dialog_cannot_calculate_starter_message),
                            "", this, 99);
                }  else {

                    // The calculator receives only the recipe id and this fragment as the target
                    // for its result.
                    StarterCalculatorDialog.open(m_recipe.getDatabaseId(), this);
                }
                break;


            // A recipe with an image file gets the dialog that can also delete the image, under
            // request 3, whose result 0 removes both; otherwise a plain confirm under request 2
            // deletes only the recipe.
            case R.id.recipe_detail_view_menu_delete:
                // Context: delete current recipe with prompts

                if(m_recipe.hasImageFile())
                    ConfirmDeleteRecipeDialog.showConfirmDelete(this, m_recipe.getDatabaseId(), 3 );
                else
                    MessageDialog.showConfirm(getString(R.string.dialog_confirm_delete_recipe_title),
                                         getString(R.string.dialog_confirm_delete_recipe_message, m_recipe.getTitle(),getString(R.string.ok),getString(R.string.cancel)),
                                         "", "", "", true, this, 2);
                break;
        }
         return handled;
    }

    /**
     * Keeps the screen on for the part of m_autoLockInterval that the system screen timeout does
     * not cover, then lets the normal timeout take over. Example: an interval of 600000 ms and a
     * system timeout of 60000 ms leave 540000 ms; the flags are set and a task clears them after
     * 540000 ms. If the system timeout is at least as long as the interval, the flags are cleared,
     * unless the device is charging, in which case they are set with no clear task and stay until
     * the next call.
     */
    private void applyAutoLock( boolean lockIt )
    {
        // Cancelling first means every call starts the span from the current moment.
        m_autoLockHandler.removeCallbacks( m_autoLockRunnable );
        try {
            if( lockIt ) {
                // Keep the screen on for the part of the interval the system timeout does not cover
                long sleepInterval = m_autoLockInterval - Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
                boolean isCharging = BreadUtils.isCharging( getActivity() );
                if( isCharging || sleepInterval > 0) {
                    getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
                    if( sleepInterval > 0 )
                        m_autoLockHandler.postDelayed(m_autoLockRunnable, sleepInterval);
                }
                else
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch( Exception e ) {
        }
    }

    /************************************************************************
     *
     * Render the recipe stages in detail.
     *
     ************************************************************************/

    private void populateStages( LinearLayout insertPoint, Recipe r )
    {
        // Rebuilds the stage list: child views tagged "special stages sections" are removed, then
        // one inflated and bound view per stage is appended in the order of the collected list.
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        //
        // Remove inserted stages

        View removeStageView = insertPoint.findViewWithTag("special stages sections");
        // findViewWithTag returns one match at a time, so the search repeats until no tagged view
        // is left.
        while (removeStageView != null ) {
            insertPoint.removeView(removeStageView);
            removeStageView = insertPoint.findViewWithTag("special stages sections");
        }

        //
        // Collect the stages, with the starter stage inserted if there is one.

        ArrayList<Stage> stagesExpanded = r.getCurrentStage().collectStages(null, 0L);
        // The stages to show are collected from the current stage; when the recipe has a starter
        // stage, Stage.insertStage adds it to that list before anything is drawn.
        Stage starterStage = r.getStarterStage();
        if( starterStage != null )
            Stage.insertStage(stagesExpanded, starterStage);

        for(Stage stage: stagesExpanded ) {

            // The percent layouts are chosen per stage from the setting read in onCreate.
            int stageLayout = m_showPercent ? R.layout.stub_view_stage_percent : R.layout.stub_view_stage;
            View stageView = inflater.inflate(stageLayout, insertPoint, false);
            bindStageView(stageView, stage);
            insertPoint.addView(stageView);
        }
    }

    /**
     * Fills one stage view: time rows and labels by stage type, water temperature with its
     * calculator, notes, the method link, error text, then one table row per ingredient followed
     * by a separator and a total row. Each call inflates new rows into the stage table, so it
     * expects a freshly inflated stage view.
     */
    private void bindStageView(View stageView, final Stage stage) {

        ((TextView)stageView.findViewById(R.id.stub_view_stage_title)).setText(stage.getName());

        // Reference comparison: only the very object returned by getStarterStage counts as the
        // starter stage, which decides whether a starter ingredient counts toward the total.
        boolean isStarterStage =  stage == m_recipe.getStarterStage() ;

        //
        // Some fields are optioned off for different stage types.

        if(stage.getType() == Stage.StageType.Production) {

            //
            // Configure stage for production type

            boolean timeBefore = stage.getFinalProofTimeValue() == 0L;
            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_time_label)).
                    setText(getString(R.string.recipe_detail_prod_view_time,
                                      timeBefore ? getString(R.string.recipe_detail_prod_view_time_before) :
                                              getString(R.string.recipe_detail_prod_view_time_after),
                            stage.getParentStage().getName()));
            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_time)).
                    setText(getString(R.string.recipe_detail_view_time_and_units,
                                      stage.getIntermediateProofTimeText(),
                                      formatDuration(stage.getIntermediateProofTimeValue())));

            // For a production stage, a zero final proof value labels the time as before the
            // parent stage, otherwise as after it, so getParentStage must not be null here. The
            // bulk delay row appears only in the after case with a bulk time above zero; otherwise
            // both of its views are hidden.
            if( !timeBefore && stage.getBulkTimeMillis() > 0L) {
                ((TextView) stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time_label)).
                        setText(R.string.recipe_detail_prod_delay_time);
                ((TextView) stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time)).
                        setText(getString(R.string.recipe_detail_view_time_and_units,
                                stage.getBulkTimeText(),
                                formatDuration(stage.getBulkTimeMillis())));
            } else {
                stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time_label).setVisibility(View.GONE);
                stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time).setVisibility(View.GONE);

            }
            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_temp_label)).
                    setText(R.string.recipe_detail_prod_temp);

        } else if( stage.getType() != Stage.StageType.BreadDough ) {

            //
            // Configure standard stage.

            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_time_label)).
                    setText(stage.getType() == Stage.StageType.Soaker ? R.string.recipe_detail_soak_time : R.string.recipe_detail_fermentation_time);
            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_time)).
                    setText(getString(R.string.recipe_detail_view_time_and_units,
                                      stage.getFermentationTimeText(),
                                      formatDuration(stage.getFermentationTimeValue())));

            // Soaker and other non-dough stages show a single time, hide the minimum bulk row and
            // use soaker labels only for the soaker type.
            stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time_label).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time).setVisibility(View.GONE);

            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_temp_label)).
                    setText(stage.getType() == Stage.StageType.Soaker ? R.string.recipe_detail_soaker_temp : R.string.recipe_detail_fermentation_temp);
        } else {

            //
            // Configure dough stage details.
            // Cases:
            // - No min bulk fermentation time.
            // - No intermediate proof time.
            // - No retardation times.
            // - No final proof time.

            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_time_label)).setText(R.string.recipe_detail_dough_to_oven_time);
            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_time)).
                    setText(getString(R.string.recipe_detail_view_time_and_units,
                                      stage.getFermentationTimeText(),
                                      formatDuration(stage.getFermentationTimeValue())));

            // A dough stage hides each optional time row whose stored time is zero; a shown row
            // combines the stage's text form of the time with the unit word chosen by
            // formatDuration from the millisecond value.
            if(stage.getMinBulkFermentationTime() == 0L) {
                stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time_label).setVisibility(View.GONE);
                stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time).setVisibility(View.GONE);
            } else  {
                ((TextView)stageView.findViewById(R.id.stub_view_stage_min_bulk_fermentation_time)).
                        setText(getString(R.string.recipe_detail_view_time_and_units, stage.getBulkFermentationTimeText(), formatDuration(stage.getBulkFermentationTimeValue())));
            }

            if(stage.getIntermediateProofTime() == 0L) {
                stageView.findViewById(R.id.stub_view_stage_intermediate_proof_time_label).setVisibility(View.GONE);
                stageView.findViewById(R.id.stub_view_stage_intermediate_proof_time).setVisibility(View.GONE);
            } else  {
                ((TextView)stageView.findViewById(R.id.stub_view_stage_intermediate_proof_time)).
                        setText(getString(R.string.recipe_detail_view_time_and_units, stage.getIntermediateProofTimeString(), formatDuration(stage.getIntermediateProofTimeMillis())));
            }

            if(stage.getRetardationTime() == 0L) {
                stageView.findViewById(R.id.stub_view_stage_retardation_time_label).setVisibility(View.GONE);
                stageView.findViewById(R.id.stub_view_stage_retardation_time).setVisibility(View.GONE);
            } else  {
                ((TextView)stageView.findViewById(R.id.stub_view_stage_retardation_time)).
                        setText(getString(R.string.recipe_detail_view_time_and_units, stage.getRetardationTimeText(), formatDuration(stage.getRetardationTimeValue())));
            }

            if(stage.getMinFinalProofTime() == 0L) {
                stageView.findViewById(R.id.stub_view_stage_min_final_proof_time_label).setVisibility(View.GONE);
                stageView.findViewById(R.id.stub_view_stage_min_final_proof_time).setVisibility(View.GONE);
            } else  {
                ((TextView)stageView.findViewById(R.id.stub_view_stage_min_final_proof_time)).
                        setText(getString(R.string.recipe_detail_view_time_and_units, stage.getFinalProofTimeText(), formatDuration(stage.getFinalProofTimeMillis())));
            }

            ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_temp_label)).setText(R.string.recipe_detail_fermentation_temp);
            ((TextView)stageView.findViewById(R.id.stub_view_stage_bake_temp)).setText(stage.getBakingTempText(getActivity()));
        }

        //
        // Optioned off fields that are not used for this stage type.

        if(stage.getType() != Stage.StageType.BreadDough) {
            // Every stage type except bread dough hides the dough-only rows, including the bake
            // temperature, which only the dough branch fills in.
            stageView.findViewById(R.id.stub_view_stage_intermediate_proof_time_label).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_intermediate_proof_time).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_retardation_time_label).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_retardation_time).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_min_final_proof_time_label).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_min_final_proof_time).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_bake_temp_label).setVisibility(View.GONE);
            stageView.findViewById(R.id.stub_view_stage_bake_temp).setVisibility(View.GONE);
        }

        //
        // Water temp is only shown for stages with enough water

        double totalPercent = 0.0;
        // Sums the percent of water ingredients only. Example: water entries of 40 and 30 give 70,
        // which is then compared with Stage.minWaterPercentForWaterTemp; a stage with no water
        // sums to 0.
        for (Ingredient ingredient : stage.getIngredients())
            totalPercent += ingredient.getType() == Ingredient.IngredientType.Water ? ingredient.getPercent() : 0.0;
        // Below Stage.minWaterPercentForWaterTemp the water temperature fields are hidden. They are also
        // hidden for the increase-starter stage, which is matched by its display string, so a
        // change to that string changes the match.
        if( totalPercent < Stage.minWaterPercentForWaterTemp || stage.getName().equals(getString(R.string.increase_starter_stage))) {

            (stageView.findViewById(R.id.stub_view_stage_water_temp)).setVisibility(View.GONE);
            (stageView.findViewById(R.id.stub_view_stage_water_temp_unit_label)).setVisibility(View.GONE);
            (stageView.findViewById(R.id.stub_view_stage_water_temp_label)).setVisibility(View.GONE);

        } else {
            // In the shown case each water temperature view is made visible explicitly, with the
            // temperature unit from settings.
            TextView tv = (TextView)stageView.findViewById(R.id.stub_view_stage_water_temp_unit_label);
            tv.setText(ActivitySettings.getTemperatureUnit(getActivity()));
            tv.setVisibility(View.VISIBLE);
            ((TextView)stageView.findViewById(R.id.stub_view_stage_water_temp_label)).setVisibility(View.VISIBLE);
            TextView waterTemp = (TextView)stageView.findViewById(R.id.stub_view_stage_water_temp);
            waterTemp.setText(stage.getWaterTempText(getActivity()));
            waterTemp.setVisibility(View.VISIBLE);
            // The tag lets the dialog result find this field again
            final String waterTempFieldId = stage.encodeField(ContentProvider.StageColumn.waterTemp, null);
            waterTemp.setTag(waterTempFieldId);
            waterTemp.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The calculator is opened under request 8 with the stage itself and
                            // the field id; handleDialogResult reads the id back to find this
                            // TextView by its tag.
                            WaterTempCalculatorDialog.showDialog(RecipeDetailFragment.this, stage, waterTempFieldId, 8);
                        }
                    });
        }

        //
        // Set the fermentation temp regardless of the stage type.

        ((TextView)stageView.findViewById(R.id.stub_view_stage_fermentation_temp)).setText(ActivitySettings.formatTemperature(stage.getFermentationTemp(), getActivity()));


        //
        // Expandable
        // Only reveal notes sub-views if there is text

        LinearLayout notes_layout = (LinearLayout)stageView.findViewById(R.id.stub_view_stage_notes_expander);
        // Null and empty notes both hide the whole notes block; otherwise the full text is set
        // once, with links made clickable, and the toggle flips it.
        String txt = stage.getNotes();
        if (txt == null || txt.equals("") ) {
            notes_layout.setVisibility(View.GONE);
        } else {
            final TextView notesToggle = (TextView) stageView.findViewById(R.id.stub_view_stage_notes_note);
            final TextView full = (TextView) stageView.findViewById(R.id.stub_view_stage_notes);
            CharSequence s;
            // Same rule as for the description: notes parse as HTML only when they start with <.
            s = txt.startsWith("<") ? Html.fromHtml(txt) : txt;
            full.setText(s);
            full.setLinksClickable(true);
            full.setMovementMethod(LinkMovementMethod.getInstance());
            notesToggle.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The toggle reads the current visibility, so the first tap depends on
                            // the visibility the layout gives the full notes text, and the label
                            // is switched to match the new state.
                            if (full.getVisibility() == View.VISIBLE) {
                                full.setVisibility(View.GONE);
                                notesToggle.setText(R.string.stage_notes_show);
                            } else {
                                full.setVisibility(View.VISIBLE);
                                notesToggle.setText(R.string.stage_notes_hide);
                            }
                        }
                    });
        }

        if(stage.hasMethodLink()) {
            TextView methodLinkText = (TextView) stageView.findViewById(R.id.stub_view_stage_method_link_text);
            methodLinkText.setText(stage.getMethodSummary());
            methodLinkText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            View viewLink = (View) stageView.findViewById(R.id.stub_view_stage_method_link);
            viewLink.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String methodLink = stage.getMethodLinkUrl();
                            boolean httpLink = methodLink.startsWith("http://") || methodLink.startsWith("https://");
                            if(!httpLink)
                                methodLink = "http://" + methodLink;
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(methodLink));
                            startActivity(i);
                        }
                    });
        } else {
            (stageView.findViewById(R.id.stub_view_stage_method_link_text)).setVisibility(View.GONE);
            (stageView.findViewById(R.id.stub_view_stage_method_link)).setVisibility(View.GONE);
        }

        // getPreviousStageError must not return null, since equals is called on it; an empty
        // string hides the error line, and any other text is shown.
        String error = stage.getPreviousStageError();
        if( error.equals(""))
            stageView.findViewById(R.id.stub_view_stage_error_text).setVisibility(View.GONE);
        else {
            stageView.findViewById(R.id.stub_view_stage_error_text).setVisibility(View.VISIBLE);
            TextView t = (TextView) stageView.findViewById(R.id.stub_view_stage_error_text);
            t.setText(error);
        }

        //
        // Column headers by metric or imperial units.

        ((TextView)stageView.findViewById(R.id.stub_view_stage_cum_header)).
                setText(getString(ActivitySettings.isGrams(getActivity()) ? R.string.ingredient_cum_weight_column_title_metric : R.string.ingredient_cum_weight_column_title_imperial));

        ((TextView)stageView.findViewById(R.id.stub_view_stage_act_header)).
                setText( getString(ActivitySettings.isGrams(getActivity()) ? R.string.ingredient_weight_column_title_metric : R.string.ingredient_weight_column_title_imperial));

        TableLayout stageWeights = ((TableLayout)stageView.findViewById(R.id.stub_view_stage_table));

        //
        // Little ingredients.
        // Show if needed.
        // (Show if error).

        boolean showLowWeightIngredients = ActivitySettings.showAllFinalDough(getActivity() ) || !error.equals("");

        // A non-empty error text forces every ingredient to be shown, whatever the
        // showAllFinalDough setting says.
        boolean isBreadDough = stage.getType() == Stage.StageType.BreadDough ;

        //
        // Add each ingredient row as needed
        //

        boolean dumpStarterWeight = false;
        // total adds the rounded weights that count toward the stage; wtSoFar adds only
        // ingredients that are not water, starter or a stage type, for the cumulative column;
        // dumpStarterWeight marks a starter left out of the total and selects both the footnote
        // and the noted total text.
        double total = 0;
        double wtSoFar = 0;
        int rowLayout;
        // Counts only rows actually added to the table, so the stripes alternate over the visible
        // rows.
        int rowCount = 0;

        // In a bread dough stage, ingredients under 1 are skipped unless all final dough is shown
        // or the stage has an error; negative weights are under 1 as well.
        for (Ingredient ingredient : stage.getIngredients()) {

            //
            // Skip out the ingredient on low weight.

            if( !showLowWeightIngredients && isBreadDough && ingredient.getWeight() < 1.0 )
                continue;  // < 1 gram

            TableRow row;

            //
            // Configure rowLayout by ingredient type.

            double weight;
            boolean excludeFromTotal = false;

            // The switch only picks the row layout and whether the weight counts toward the stage
            // total.
            switch (ingredient.getType()) {

                case NonDough:
                    rowLayout = m_showPercent ?
                                R.layout.row_ingredient_view_nondough_percent :
                                R.layout.row_ingredient_view_nondough;
                    row = (TableRow)LayoutInflater.from(getActivity()).inflate(rowLayout, stageWeights, false);
                    break;

                case Starter:
                    // A starter outside the starter stage is not counted in the stage total
                    excludeFromTotal = !isStarterStage;
                    // One such starter is enough to turn on the footnote for the whole stage.
                    if( excludeFromTotal )
                        dumpStarterWeight = true;
                    rowLayout = m_showPercent ?
                            R.layout.row_ingredient_view_stage_percent :
                            R.layout.row_ingredient_view_stage;
                    row = (TableRow)LayoutInflater.from(getActivity()).inflate(rowLayout, stageWeights, false);
                    break;

                case Sourdough:
                case Sponge:
                case SoakerStage:
                case ProductionStage:
                case Yeast:
                    excludeFromTotal = false;
                    rowLayout = m_showPercent ?
                            R.layout.row_ingredient_view_stage_percent :
                            R.layout.row_ingredient_view_stage;
                    row = (TableRow)LayoutInflater.from(getActivity()).inflate(rowLayout, stageWeights, false);
                    break;

                default:

                    rowLayout = m_showPercent ?
                                R.layout.row_ingredient_view_simple_percent :
                                R.layout.row_ingredient_view_simple;
                    row = (TableRow)LayoutInflater.from(getActivity()).inflate(rowLayout, stageWeights, false);
                    if(ingredient.getType() == Ingredient.IngredientType.NonDough)
                        ((TextView)row.findViewById(R.id.row_ingredient_view_stage_ingredient)).setTextColor(getResources().getColor(R.color.non_dough_desc) );
                    break;
            }

            //
            // Set Percent, ingredient and weight.

            TextView t = (TextView) (row.findViewById(R.id.row_ingredient_view_stage_percent));
            // Only the percent layouts contain this view, so the null check covers the rows
            // without a percent column.
            if(t!=null)
                t.setText(ingredient.getPercentText());

            ((TextView)(row.findViewById(R.id.row_ingredient_view_stage_ingredient))).setText(ingredient.getName());

            //
            // Set weight field text.

            weight = ingredient.getWeight();
            String actualWeightText;
            String cumulativeWeightText;
            // Example: a weight of 0.4 shows the no-value string in a bread dough stage and the
            // pinch string elsewhere, has no cumulative value and adds nothing to the total.
            if( weight < 1.0 && weight > -1.0 ) {
                actualWeightText = getString(isBreadDough ? R.string.no_value : R.string.pinch);
                cumulativeWeightText = getString(R.string.no_value);
            } else {
                // Ingredient weight formatted as Imperial or Metric
                actualWeightText = ActivitySettings.formatWeight(weight, getActivity());
                // The sums use the weight rounded by ActivitySettings.roundWeight, not the raw
                // value.
                double actualWeight = ActivitySettings.roundWeight(weight, getActivity() );
                boolean basicIngredientType = ingredient.getType() == Ingredient.IngredientType.Water ||
                                              ingredient.getType() == Ingredient.IngredientType.Starter ||
                                              ingredient.getType() == Ingredient.IngredientType.SoakerStage ||
                                              ingredient.getType() == Ingredient.IngredientType.ProductionStage ||
                                              ingredient.getType() == Ingredient.IngredientType.Sourdough ||
                                              ingredient.getType() == Ingredient.IngredientType.Sponge;
               // Example for a dough stage, weights already rounded, with flour 500, water 350,
               // salt 10 and an outside starter 100: the cumulative column shows 500, no value,
               // 510, no value, and the total is 860, the starter being left out and footnoted.
               if( basicIngredientType ) {
                    cumulativeWeightText = getString(R.string.no_value);
                } else {
                    wtSoFar += actualWeight;
                    cumulativeWeightText = ActivitySettings.formatWeightDecimal(wtSoFar, getActivity());
                }
                if( !excludeFromTotal )
                    total += actualWeight;
            }

            ((TextView)(row.findViewById(R.id.row_ingredient_view_stage_act_weight))).setText(actualWeightText);

            //
            // Non-dough cumulative only for production type

            if(ingredient.getType() == Ingredient.IngredientType.NonDough && stage.getType() != Stage.StageType.Production)
                cumulativeWeightText = getString(R.string.no_value);

            ((TextView)(row.findViewById(R.id.row_ingredient_view_stage_cum_weight))).setText(cumulativeWeightText);

            //
            // Stripe the ingredient rows

            if( rowCount % 2 == 1)
                row.setBackgroundColor(getResources().getColor(R.color.table_stripe_light_gray));
            // The counter advances after the stripe test, so the first, third and every other
            // odd-placed row keep the default background.
            rowCount++;

            //
            // Highlight ingredients with an unset weight

            if( Ingredient.isUnset(ingredient.getWeight() ))
                row.setBackgroundColor(getResources().getColor(R.color.highlighter));

            // By this point a row with an unset weight carries the highlight colour, which
            // replaces any stripe set just before.
            stageWeights.addView(row);
        }

        //
        // Line item and total.

        TableRow r = (TableRow)LayoutInflater.from(getActivity()).inflate(m_showPercent ? R.layout.row_ingredient_view_total_line_percent:R.layout.row_ingredient_view_total_line, m_container, false);
        // The separator and total rows are inflated against m_container for layout parameters
        // only, then added to the end of the stage table.
        stageWeights.addView(r);
        rowLayout = m_showPercent ? R.layout.row_ingredient_view_total_percent : R.layout.row_ingredient_view_total;
        r = (TableRow)LayoutInflater.from(getActivity()).inflate( rowLayout, m_container, false);
        ((TextView) (r.findViewById(R.id.row_ingredient_view_total_act_weight))).
                setText(getString(dumpStarterWeight ?
                                  R.string.ingredient_total_weight_with_note :
                                  R.string.ingredient_total_weight_without_note,
                                  ActivitySettings.formatWeightDecimal(total, getActivity())));
        // The total reads with the noted string whenever a starter was left out, in step with the
        // footnote switched on below.
        stageWeights.addView(r);

        //
        // Footnote the starter.

        if( dumpStarterWeight ) {
            stageView.findViewById(R.id.stub_view_stage_starter_note).setVisibility(View.VISIBLE);
        } else {
            stageView.findViewById(R.id.stub_view_stage_starter_note).setVisibility(View.GONE);
        }
    }

    /**
     * Returns only the unit word for a duration in milliseconds, never the number: under one hour
     * gives minutes, exactly one hour gives hour, anything longer gives hours. Example: 1800000
     * gives minutes and 5400000 gives hours.
     */
    private String formatDuration(long duration)
    {
        String units = getString( duration < DateUtils.HOUR_IN_MILLIS ? R.string.minutes:(duration == DateUtils.HOUR_IN_MILLIS ? R.string.hour : R.string.hours));
        return units;
    }

    /**
     * Applies a value returned by a field dialog. The Intent must not be null and must carry a
     * dialogContext bundle with a resultBundle inside; if either is missing nothing happens. For
     * the recipe fields the dirty flag is cleared, applyField applies the text, and only a change
     * that made the recipe dirty is written and followed by refreshStarter; refreshFields runs in
     * every case except the water temperature one.
     */
    private void handleDialogResult(int requestCode, Intent resultIntent, int resultCode) {
        Bundle dialogContext = resultIntent.getBundleExtra("dialogContext");
        if(dialogContext != null) {
            String newValue;
            String targetFieldId;
            Bundle result = dialogContext.getBundle("resultBundle");
            if(result != null) {
                switch (requestCode) {
                    case 4:
                        // Context: loaf size

                        m_recipe.setDirty(false);
                        // The field id is the one the dialog was opened with, built by
                        // m_recipe.fieldId when the field was tapped.
                        targetFieldId = dialogContext.getString("targetFieldID");
                        newValue = result.getString("resultString");
                        m_recipe.applyField(targetFieldId, newValue, getActivity());
                        // The value written is the loaf size as the recipe holds it after
                        // applyField, not the raw dialog text.
                        if (m_recipe.isDirty()) {
                            m_db.openDatabase();
                            m_db.updateRecipeField(m_recipe,
                                    targetFieldId,
                                    Double.toString(m_recipe.getLoafSize()));
                            m_db.closeDatabase();
                            m_recipe.refreshStarter();
                        }
                        refreshFields(false);
                        break;

                    case 5:
                    case 9:
                    case 10:
                        // Context: loaf quantity, loss factor or bake loss factor

                        m_recipe.setDirty(false);
                        targetFieldId = dialogContext.getString("targetFieldID");
                        newValue = result.getString("resultString");
                        m_recipe.applyField(targetFieldId, newValue, getActivity());
                        // After applyField the value is read back from the recipe for the matching
                        // code, so a quantity is stored as a long and the factors as doubles,
                        // whatever the typed text was.
                        switch (requestCode) {
                            case 5:
                                newValue = Long.toString(m_recipe.getLoafQuantity());
                                break;
                            case 9:
                                newValue = Double.toString(m_recipe.getLossFactor());
                                break;
                            case 10:
                                newValue = Double.toString(m_recipe.getBakeLossFactor());
                                break;
                            default:
                                break;
                        }
                        if (m_recipe.isDirty()) {
                            m_db.openDatabase();
                            m_db.updateRecipeField(m_recipe,
                                    targetFieldId,
                                    newValue);
                            m_db.closeDatabase();
                            m_recipe.refreshStarter();
                        }
                        refreshFields(false);
                        break;

                    case 6:
                        //
                        // Context: total flour, stored as the loaf size.

                        m_recipe.setDirty(false);
                        targetFieldId = dialogContext.getString("targetFieldID");
                        m_recipe.applyField(targetFieldId, result.getString("resultString"), getActivity() );
                        // The dialog's field id is used only for applyField; the database key is
                        // built separately from the loafSize column, and the recipe's loaf size is
                        // the value written.
                        String loafSizeId = m_recipe.fieldId(ContentProvider.RecipeColumn.loafSize, null);
                        if (m_recipe.isDirty()) {
                            m_db.openDatabase();
                            m_db.updateRecipeField(m_recipe,
                                    loafSizeId,
                                    Double.toString(m_recipe.getLoafSize()));
                            m_db.closeDatabase();
                            m_recipe.refreshStarter();
                        }
                        refreshFields(false);
                        break;

                    case 8:
                        //
                        // Context: water temp calculator on a stage.

                        m_recipe.setDirty(false);
                        targetFieldId = dialogContext.getString("targetFieldID");
                        // The calculator returns a parcelled copy of the stage; its values are
                        // copied onto the recipe's own stage with the same database id, which must
                        // exist in m_recipe.
                        Stage stageParcel = (Stage) dialogContext.getParcelable("stageParcel");
                        if (stageParcel != null) {
                            Stage stage = m_recipe.findStageById(stageParcel.getDatabaseId());
                            stage.setRoomTemp(stageParcel.getRoomTemp());
                            stage.setFrictionFactor(stageParcel.getFrictionFactor());
                            stage.setFinalTemp(stageParcel.getFinalTemp());
                            stage.setWaterTemp(stageParcel.getWaterTemp());
                            ArrayList<Ingredient> ingredients = stage.getIngredients();
                            ArrayList<Ingredient> parcelIngredients = stageParcel.getIngredients();
                            // Ingredient temperatures are copied by position, so the parcelled
                            // list must be at least as long as the stage's own list and in the
                            // same order.
                            for (int i = 0; i < ingredients.size(); i++) {
                                ingredients.get(i).setTemperature(parcelIngredients.get(i).getTemperature());
                            }
                            // Only a changed stage is saved, and then only the water temperature
                            // text, found through the tag set in bindStageView, is updated,
                            // without a full refresh.
                            if (stage.isChanged()) {
                                m_db.openDatabase();
                                m_db.saveStage(stage);
                                m_db.closeDatabase();
                                TextView tv = (TextView) m_view.findViewWithTag(targetFieldId);
                                if( tv != null)
                                    tv.setText(stage.getWaterTempText(getActivity()));
                            }
                        }
                        break;

                    case 13:
                        //
                        // Context: available starter

                        m_recipe.setDirty(false);
                        targetFieldId = dialogContext.getString("targetFieldID");
                        m_recipe.applyField(targetFieldId, result.getString("resultString"), getActivity() );
                        // The value written is the available starter as the recipe holds it after
                        // applyField.
                        if (m_recipe.isDirty()) {
                            m_db.openDatabase();
                            m_db.updateRecipeField(m_recipe,
                                    targetFieldId,
                                    Double.toString(m_recipe.getAvailableStarter()));
                            m_db.closeDatabase();
                            m_recipe.refreshStarter();
                        }
                        refreshFields(false);
                        break;

                default:
                break;
            }
        }}
    }

    // Sets all the fields. Call on changes to update loaf size and similar.
    private void refreshFields(boolean newFragment) {

        // newFragment is true only from onCreateView, and only then are the edit listeners
        // attached; later calls pass false and update texts, visibility and the stage section. The
        // input flags and metric choice captured by those listeners are the ones from that first
        // call.
        String text;

        //
        // Key metrics: loaf size, loaf quantity, flour amount, starter amounts, loss factors.
        // Metrics shown as imperial or metric quantities.

        final boolean useMetricQuantityFormat = ActivitySettings.isGrams(getActivity() );

        // Metric weights are typed as whole numbers; imperial weights also accept a decimal point.
        final int editText_flags = useMetricQuantityFormat ?
                InputType.TYPE_CLASS_NUMBER :
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        String weightUnit = ActivitySettings.getWeightUnit(getActivity() );

        TextView tv = (TextView) m_view.findViewById(R.id.frag_recipe_view_loaf_size_field);
        ((TextView) m_view.findViewById(R.id.frag_recipe_view_loaf_size_unit)).setText(weightUnit);
        text = ActivitySettings.formatWeight(m_recipe.getLoafSize(), getActivity());
        tv.setText(text);
        if(newFragment) {

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request 4 brings the result to the loaf size case of handleDialogResult, and
                    // the tapped TextView goes to the dialog along with the field id.
                    FieldEditDialog.showEditDialog(RecipeDetailFragment.this,
                            m_recipe.fieldId(ContentProvider.RecipeColumn.loafSize, null),
                            (TextView) view,
                            editText_flags,
                            R.string.recipe_detail_loaf_size,
                            R.string.field_edit_comment_loaf_size,
                            2,
                            useMetricQuantityFormat,
                            4);
                }
            });
        }

        // Scaled loaf size
        //

        if( m_recipe.hasBakeLoss() ) {
            // The scaled size with bake loss is shown only when the recipe has a bake loss, with
            // the same weight unit; otherwise its three views are hidden.
            m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_label).setVisibility(View.VISIBLE);
            m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_field).setVisibility(View.VISIBLE);
            m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_unit).setVisibility(View.VISIBLE);
            text = ActivitySettings.formatWeight(m_recipe.getLoafSizeWithBakeLoss(), getActivity());
            ((TextView) m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_field)).setText(text);
            ((TextView) m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_unit)).setText(weightUnit);

        } else {

            m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_label).setVisibility(View.GONE);
            m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_field).setVisibility(View.GONE);
            m_view.findViewById(R.id.frag_recipe_view_loaf_size_scale_unit).setVisibility(View.GONE);
        }

        TextView r = (TextView) m_view.findViewById(R.id.frag_recipe_view_loaf_quantity_unit_label);
        TextView loafQuantityView = (TextView) m_view.findViewById(R.id.frag_recipe_view_loaf_quantity_field);
        // String concatenation turns the long quantity into text without any weight formatting.
        loafQuantityView.setText("" + m_recipe.getLoafQuantity());
        if(newFragment) {

            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap on the unit label increments the counter before the call; when
                    // ActivitySettings.updateCrackProgress returns true the count starts again
                    // from zero.
                    if( ActivitySettings.updateCrackProgress(getActivity(), ++m_clickCounter) )
                        m_clickCounter = 0L;
                }
            });

            loafQuantityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FieldEditDialog.showEditDialog(RecipeDetailFragment.this,
                            m_recipe.fieldId(ContentProvider.RecipeColumn.loafQuantity, null),
                            (TextView) view,
                            InputType.TYPE_CLASS_NUMBER,
                            R.string.recipe_detail_loaf_quantity,
                            R.string.field_edit_comment_loaf_qty,
                            5,
                            useMetricQuantityFormat,
                            5);
                }
            });
        }

        tv = (TextView) m_view.findViewById(R.id.frag_recipe_view_total_flour_field);
        ((TextView) m_view.findViewById(R.id.frag_recipe_view_total_flour_unit)).setText(weightUnit);
        // This field shows getTotalWeight, and edits go out under request 6, whose handler writes
        // the loaf size.
        text = ActivitySettings.formatWeight(m_recipe.getTotalWeight(), getActivity());
        tv.setText(text);

        if(newFragment) {

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FieldEditDialog.showEditDialog(RecipeDetailFragment.this,
                            m_recipe.fieldId(ContentProvider.RecipeColumn.__totalFlourWeight, null),
                            (TextView) view,
                            editText_flags,
                            R.string.recipe_detail_total_flour,
                            R.string.field_edit_comment_total_flour,
                            8,
                            useMetricQuantityFormat,
                            6);
                }
            });
        }

        //
        // Starter.

        final double starterWeight = m_recipe.getStarterAmount();
        // The required starter is read once for this refresh and reused for both the shown weight
        // and the available field.
        text = ActivitySettings.formatWeight(starterWeight, this.getActivity());
        ((TextView) m_view.findViewById(R.id.frag_recipe_view_required_starter_link_text)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        View viewLink = (View) m_view.findViewById(R.id.frag_recipe_view_required_starter_link);
        // This help link listener is set on every refresh, not only for a new view, each time
        // replacing the previous one.
        viewLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse( Recipe.helpUrl ));
                        startActivity(i);
                    }
                }
        );

        ((TextView) m_view.findViewById(R.id.frag_recipe_view_required_starter_field)).setText(text);
        ((TextView) m_view.findViewById(R.id.frag_recipe_view_required_starter_unit)).setText(weightUnit);
        tv = (TextView)m_view.findViewById(R.id.frag_recipe_view_available_starter);
        ((TextView) m_view.findViewById(R.id.frag_recipe_view_available_starter_unit)).setText(weightUnit);

        // With no starter required the available field shows 0; otherwise getAvailableStarterOr
        // supplies the amount, given the required weight as its argument.
        tv.setText( starterWeight == 0.0  ? "0" :
                ActivitySettings.formatWeight(m_recipe.getAvailableStarterOr(starterWeight), this.getActivity()) );

        if(newFragment) {

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The required starter is read again at the tap, so a later refresh is seen.
                    if(m_recipe.getStarterAmount() == 0.0) {
                        // With no starter required the edit is refused with a message; otherwise
                        // the dialog opens under request 13.
                        MessageDialog.showMessage(getString(R.string.dialog_no_available_starter_title),
                                getString(R.string.dialog_no_available_starter_message),
                                "", RecipeDetailFragment.this, 99);
                    } else
                        FieldEditDialog.showEditDialog(RecipeDetailFragment.this,
                                m_recipe.fieldId(ContentProvider.RecipeColumn.availableStarter, null),
                                (TextView) view,
                                editText_flags,
                                R.string.starter_available_field_label,
                                R.string.field_edit_comment_starter_available,
                                3,
                                useMetricQuantityFormat,
                                13);
                }
            });

            // A long click resets the available starter to zero
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The long click writes 0 under the column ordinal, recomputes the starter and
                    // refreshes; returning true consumes the long click, so the plain click does
                    // not also fire.
                    m_db.openDatabase();
                    m_recipe.setAvailableStarter(0.0);
                    m_db.updateRecipeField(m_recipe,
                            Integer.toString(ContentProvider.RecipeColumn.availableStarter.ordinal()),
                            "0");
                    m_db.closeDatabase();
                    m_recipe.refreshStarter();
                    refreshFields(false);
                    return true;
                }
            });
        }

        //
        // Loss & Bake loss factors, if any at a glance:

        if( !ActivitySettings.showLossFactorsInView(getActivity()) && !(m_recipe.getLossFactor() > 0.0) ) {
            // The rows are hidden only when the setting is off and the factor is not above zero,
            // and !(x > 0.0) also holds for NaN. Example: setting off with factor 0 hides them;
            // setting off with factor 0.05 shows them.
            m_view.findViewById(R.id.frag_recipe_view_loss_factor_label).setVisibility(View.GONE);
            m_view.findViewById(R.id.frag_recipe_view_loss_factor).setVisibility(View.GONE);
            m_view.findViewById(R.id.frag_recipe_view_loss_factor_unit).setVisibility(View.GONE);
        } else {
            m_view.findViewById(R.id.frag_recipe_view_loss_factor_label).setVisibility(View.VISIBLE);
            m_view.findViewById(R.id.frag_recipe_view_loss_factor_unit).setVisibility(View.VISIBLE);
            tv = (TextView) m_view.findViewById(R.id.frag_recipe_view_loss_factor);
            double lossFactor = m_recipe.getLossFactor();
            text = BreadUtils.formatQuantity(lossFactor, true);
            tv.setText(text);
            // The listener is attached only on the first pass, whether or not the row was visible
            // at that moment.
            if (newFragment) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        FieldEditDialog.showEditDialog(RecipeDetailFragment.this,
                                m_recipe.fieldId(ContentProvider.RecipeColumn.lossFactor, null),
                                (TextView) view,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                R.string.recipe_detail_loss_factor,
                                R.string.field_edit_comment_loss_factor,
                                11,
                                useMetricQuantityFormat,
                                9);
                    }
                });
            }
        }

        // Same rule for the bake loss factor, whose edit dialog uses request 10.
        if( !ActivitySettings.showLossFactorsInView(getActivity()) && !(m_recipe.getBakeLossFactor() > 0.0) ) {
            m_view.findViewById(R.id.frag_recipe_view_bake_loss_factor_label).setVisibility(View.GONE);
            m_view.findViewById(R.id.frag_recipe_view_bake_loss_factor).setVisibility(View.GONE);
            m_view.findViewById(R.id.frag_recipe_view_bake_loss_factor_unit).setVisibility(View.GONE);
        } else {
            m_view.findViewById(R.id.frag_recipe_view_bake_loss_factor_label).setVisibility(View.VISIBLE);
            m_view.findViewById(R.id.frag_recipe_view_bake_loss_factor_unit).setVisibility(View.VISIBLE);
            tv = (TextView) m_view.findViewById(R.id.frag_recipe_view_bake_loss_factor);
            double bakeLossFactor = m_recipe.getBakeLossFactor();
            text = BreadUtils.formatQuantity(bakeLossFactor, true);
            tv.setText(text);
            if (newFragment) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        FieldEditDialog.showEditDialog(RecipeDetailFragment.this,
                                m_recipe.fieldId(ContentProvider.RecipeColumn.bakeLossFactor, null),
                                (TextView) view,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                R.string.recipe_detail_bake_loss_factor,
                                R.string.field_edit_comment_bake_loss_factor,
                                11,
                                useMetricQuantityFormat,
                                10);
                    }
                });
            }
        }

        //
        // Stages view rendering.

        LinearLayout stageSection = ((LinearLayout)m_view.findViewById(R.id.frag_recipe_view_section));
        // All stage views are removed first, so populateStages always appends to an empty section
        // and each refresh redraws every stage.
        stageSection.removeAllViews();
        populateStages(stageSection, m_recipe);
    }
}
