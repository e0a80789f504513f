/*
 * Drives the recipe editor end to end under Robolectric and checks the results in the database.
 * Each screen test opens ActivityRecipeDetail from the list menu, by recipe id or from a shared
 * recipe file. It then taps fields, dialogs and popup menus, saves, and reads the recipe back from
 * the ContentProvider store. The helpers follow one path: store writes a default recipe, detail or
 * importFile opens it, type, ingredient and popup change it, and stored reads it back. Unit and
 * licence caches are reset around every test, and the last tests call Recipe directly for
 * applyField, pausing and the JSON round trip.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapp.ContentProvider.IngredientColumn;
import au.com.lanvilin.sourdoughapp.ContentProvider.RecipeColumn;
import au.com.lanvilin.sourdoughapp.ContentProvider.StageColumn;
import au.com.lanvilin.sourdoughapprentice.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The recipe editor: new, edit, copy and import, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RecipeEditFragmentTest {
	/**
	 * View ids of the percent and weight cells in an ingredient row, passed to cell to pick which
	 * value to read or tap.
	 */
	private static final int PERCENT = R.id.row_ingredient_edit_total_percent;
	private static final int WEIGHT = R.id.row_ingredient_edit_total_weight;
	/**
	 * The Robolectric application context, used for preferences, the database, intents and the
	 * cache directory.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Answers the gallery's query for the picked image's file path. */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * Returns true so Robolectric treats the provider as ready once it is registered in the
		 * pause test.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, selection and order and always answers with one row holding one fixed
		 * path. MatrixCursor needs the row length to match the requested columns, so this works
		 * only for a single-column query.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[]{"/sdcard/DCIM/loaf.png"});
			return cursor;
		}
		/**
		 * The remaining provider operations are no-ops, since only the query is used.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/** Starts and ends like a new process: metric units, and no licence acceptance cached. */
	@Before
	@After
	public void freshProcess() throws Exception {
		// Writing metric also drops ActivitySettings' cached copy, so a test that switched to
		// metricf or us cannot leak that into the next test.
		units("metric");
		// With the acceptance cache dropped, startApp always meets the licence prompt and presses
		// its positive button.
		dropCache(EulaManager.class, "cachedAcceptedVersion");
	}

	/** Stores the unit system as the settings screen does and drops ActivitySettings' cached copy. */
	private void units(String system) throws Exception {
		// commit writes synchronously, so the value is in place before the cache is dropped and
		// read again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_system", system).commit();
		dropCache(ActivitySettings.class, "unitSystem");
	}

	/**
	 * Sets a static int field to -1 through reflection; the null target works only because the
	 * field is static. Both caches are reset this way so their owners load the value again.
	 */
	private static void dropCache(Class<?> owner, String field) throws Exception {
		java.lang.reflect.Field cache = owner.getDeclaredField(field);
		cache.setAccessible(true);
		cache.setInt(null, -1);
	}

	/**
	 * Saves a default recipe under the given title and lock flag and returns the id read back
	 * after saveRecipe. The assertTrue fails the test at once if the save is refused.
	 */
	private long store(String title, boolean locked) {
		Recipe recipe = Recipe.createDefault(app);
		recipe.setTitle(title);
		recipe.setLocked(locked);
		ContentProvider cp = new ContentProvider(app).openDatabase();
		assertTrue(cp.saveRecipe(recipe));
		cp.closeDatabase();
		return recipe.getDatabaseId();
	}

	/**
	 * Looks the recipe up by title in a fresh database connection, so it shows what the editor
	 * actually wrote rather than any in-memory copy.
	 */
	private Recipe stored(String title) {
		ContentProvider cp = new ContentProvider(app).openDatabase();
		Recipe recipe = cp.findRecipeByName(title);
		cp.closeDatabase();
		return recipe;
	}

	/**
	 * Returns the first ingredient in the stage whose name matches exactly, case included, or null
	 * when none does. Callers use the null to check a deletion.
	 */
	private static Ingredient find(Stage stage, String name) {
		for (Ingredient ingredient : stage.getIngredients()) {
			if (ingredient.getName().equals(name)) {
				return ingredient;
			}
		}
		return null;
	}

	/**
	 * Builds and resumes the recipe list, then accepts the alert it shows. Because freshProcess
	 * clears the cached acceptance, that alert is present on every start, and without the click
	 * later dialog lookups would find it first.
	 */
	private ActivityRecipeList startApp() {
		ActivityRecipeList list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		return list;
	}

	private ActivityRecipeDetail open(Intent intent) {
		// setup runs the activity through create, start and resume. The idle lets posted work such
		// as fragment transactions finish before the views are searched.
		ActivityRecipeDetail activity = Robolectric.buildActivity(ActivityRecipeDetail.class, intent).setup().get();
		Screen.idle();
		return activity;
	}

	/**
	 * Robolectric records the editor intent but does not start it, so the recorded intent is taken
	 * and launched here by hand.
	 */
	private ActivityRecipeDetail newRecipe(ActivityRecipeList list) {
		shadowOf(list).clickMenuItem(R.id.recipe_list_menu_new);
		return open(shadowOf(list).getNextStartedActivity());
	}

	private ActivityRecipeDetail detail(long id, int menuItem) {
		startApp();
		// Opens the stored recipe by its id, then clicks the given menu item (edit, copy or
		// increase starter) on the detail screen. The list is started first so the licence prompt
		// is already answered.
		ActivityRecipeDetail activity = open(new Intent(app, ActivityRecipeDetail.class).putExtra("recipeID", id).putExtra("fragmentAction", 3));
		menu(activity, menuItem);
		return activity;
	}

	private ActivityRecipeDetail importFile(long id) {
		// External storage must report mounted before createRecipeShareUri writes the shared
		// recipe file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentProvider cp = new ContentProvider(app).openDatabase();
		Uri file = BreadUtils.createRecipeShareUri(app, cp.getRecipe(id), false);
		cp.closeDatabase();
		startApp();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream");
		// Checks that the manifest routes a VIEW of this file type to ActivityRecipeDetail. The
		// activity is still opened with an explicit class, because Robolectric only records
		// started activities.
		assertEquals(ActivityRecipeDetail.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		return open(view.setClass(app, ActivityRecipeDetail.class));
	}

	private static void menu(Activity activity, int item) {
		// Idling after the click lets the editor act on the item, for example saving and leaving
		// edit mode, before the test inspects the screen.
		shadowOf(activity).clickMenuItem(item);
		Screen.idle();
	}

	private static Dialog dialog() {
		// Idles first so a dialog posted by the last action exists before the latest one is
		// fetched.
		Screen.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void answer(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		// Runs whatever the button click posted, such as a save or a fragment switch.
		Screen.idle();
	}

	private static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps a field, types the value in its edit dialog and presses OK; returns what the dialog showed. */
	private static List<String> type(View field, String value) {
		// The tap opens the field's edit dialog. The texts are captured before the value is typed,
		// so they show the dialog's labels, including the unit, as the field presented them.
		field.performClick();
		Dialog edit = dialog();
		List<String> shown = Screen.texts(edit.getWindow().getDecorView());
		((EditText) edit.findViewById(R.id.fdb_edit_field_value)).setText(value);
		// The value is applied only when OK is pressed; closing the dialog any other way would
		// leave the field unchanged.
		edit.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
		return shown;
	}

	/** Adds (or, tapping a name, changes) an ingredient through the ingredient dialog. */
	private static void ingredient(View opener, String type, String name) {
		// The opener is either a stage's add button or an ingredient's name cell, and both open
		// the same dialog.
		opener.performClick();
		Dialog edit = dialog();
		Spinner types = edit.findViewById(R.id.fdb_edit_ingredient_type);
		// Selects the spinner entry equal to the type label. If several match, the last one wins,
		// and if none matches the current selection is kept.
		for (int i = 0; i < types.getCount(); i++) {
			if (types.getItemAtPosition(i).equals(type)) {
				types.setSelection(i);
			}
		}
		((EditText) edit.findViewById(R.id.fdb_edit_ingredient_desc)).setText(name);
		edit.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
	}

	private static void popup(View view, int item) {
		// The long click creates the popup menu, and its listener is then invoked directly with
		// the chosen item instead of tapping through the menu's views.
		view.performLongClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		Screen.idle();
	}

	/** The stage card whose title starts with the stage name. */
	private static View card(Activity activity, String stage) {
		// Matching by prefix lets a name find its card whatever follows it in the title. The first
		// matching card wins, so a stage name that is a prefix of another needs care.
		ViewGroup cards = activity.findViewById(R.id.edit_recipe_stages);
		for (int i = 0; i < cards.getChildCount(); i++) {
			View card = cards.getChildAt(i);
			if (((TextView) card.findViewById(R.id.stub_edit_stage_title)).getText().toString().startsWith(stage)) {
				return card;
			}
		}
		throw new AssertionError("no stage card " + stage);
	}

	/** A cell of the ingredient's row in the stage card. */
	private static TextView cell(View card, String ingredient, int id) {
		ViewGroup table = card.findViewById(R.id.stub_edit_stage_ingredients_table);
		// Rows that lack a name view, such as headers, are skipped by the null check. The name
		// must match exactly, and the returned view is the row's child with the requested id.
		for (int i = 0; i < table.getChildCount(); i++) {
			TextView name = table.getChildAt(i).findViewById(R.id.row_ingredient_edit_ingredient);
			if (name != null && name.getText().toString().equals(ingredient)) {
				return table.getChildAt(i).findViewById(id);
			}
		}
		throw new AssertionError("no ingredient " + ingredient);
	}

	@Test
	public void newRecipeWithItsOwnSourdoughStageIsSavedAndListed() {
		ActivityRecipeList list = startApp();
		ActivityRecipeDetail editor = newRecipe(list);
		setText(editor, R.id.frag_recipe_edit_name_field, "Rye loaf");
		setText(editor, R.id.frag_recipe_edit_description_field, "Half rye");
		type(editor.findViewById(R.id.rdfid_recipe_loaf_size_field), "800");
		type(editor.findViewById(R.id.rdfid_recipe_loaf_quantity_field), "2");
		// The new recipe starts from the default stages, so a Final dough card is already there.
		View dough = card(editor, "Final dough");
		// Temperatures show the value alone (the unit has its own view), so OK on it keeps it.
		assertEquals("220", ((TextView) dough.findViewById(R.id.stub_edit_stage_bake_temp)).getText().toString());
		type(dough.findViewById(R.id.stub_edit_stage_fermentation_temp), "24");
		ingredient(dough.findViewById(R.id.stub_edit_stage_add_button), "Flour", "Rye flour");
		// The two flours are set to 50 each so the flour percentages add up to 100.
		type(cell(card(editor, "Final dough"), "Rye flour", PERCENT), "50");
		type(cell(card(editor, "Final dough"), "Bakers flour", PERCENT), "50");
		// Adding a Sourdough-type ingredient gives it a nested stage with its own card, titled by
		// the ingredient's name, which the Starter lookup below relies on.
		ingredient(card(editor, "Final dough").findViewById(R.id.stub_edit_stage_add_button), "Sourdough", "Rye sour");
		type(cell(card(editor, "Final dough"), "Rye sour", PERCENT), "20");
		// Cards and cells are looked up again after each change rather than reusing dough, so
		// every step acts on the views currently on screen.
		type(cell(card(editor, "Rye sour"), "Starter", PERCENT), "40");
		// Salt is entered by weight rather than percent; under metric units 20 means 20 g, and the
		// saved weight is rounded when checked.
		type(cell(card(editor, "Final dough"), "Sea salt", WEIGHT), "20");
		menu(editor, R.id.action_save);

		// The list keeps its first visible row; the new recipe sorts above it, so scroll up.
		ListView rows = list.findViewById(android.R.id.list);
		rows.setSelection(0);
		// Moving the list posts layout work; idling 100 ms lets the rows rebind so their texts
		// include the new title.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertTrue(Screen.texts(rows).contains("Rye loaf"));
		Recipe saved = stored("Rye loaf");
		saved.refreshStarter();
		assertEquals("Half rye", saved.getDescription());
		assertEquals(800, saved.getLoafSize(), 0.001);
		assertEquals(2, saved.getLoafQuantity());
		Stage stage = saved.getCurrentStage();
		assertEquals(24, stage.getFermentationTemp(), 0.001);
		// The baking temperature was only confirmed on screen, so the default of 220 is expected
		// unchanged.
		assertEquals(220, stage.getBakingTemp(), 0.001);
		assertEquals(50, find(stage, "Rye flour").getPercent(), 0.001);
		assertEquals(20, find(stage, "Rye sour").getPercent(), 0.001);
		// The starter percent lives in the nested stage reached through the Rye sour ingredient,
		// not in the top stage.
		assertEquals(40, find(find(stage, "Rye sour").getNestedStage(), "Starter").getPercent(), 0.001);
		assertEquals(20, Math.round(find(stage, "Sea salt").getWeight()));
	}

	@Test
	public void editUnderMetricFTakesGramsAndFahrenheit() throws Exception {
		units("metricf");
		long id = store("Mine", false);
		ActivityRecipeDetail editor = detail(id, R.id.recipe_detail_view_menu_edit);
		View dough = card(editor, "Final dough");
		TextView bake = dough.findViewById(R.id.stub_edit_stage_bake_temp);
		// Stored 220 °C is shown in Fahrenheit: 220 × 9/5 + 32 = 428.
		assertEquals("428", bake.getText().toString());
		// 450 °F is saved as (450 − 32) × 5/9 ≈ 232.2 °C, which the check below allows within 0.1.
		type(bake, "450");
		// The friction factor is a difference of temperatures: 18 °F more is 10 °C more.
		type(dough.findViewById(R.id.stub_edit_stage_friction_factor), "18");
		TextView sourdoughTemp = card(editor, "Sourdough").findViewById(R.id.stub_edit_stage_fermentation_temp);
		// The sourdough's 20 °C shows as 68 °F; typing 77 °F stores (77 − 32) × 5/9 = 25 °C.
		assertEquals("68", sourdoughTemp.getText().toString());
		type(sourdoughTemp, "77");
		// The retardation time is set through an hours-and-minutes dialog rather than typed. 12 h
		// 15 min is stored as 735 × 60000 = 44,100,000 ms.
		card(editor, "Final dough").findViewById(R.id.stub_edit_stage_retardation_time).performClick();
		Dialog duration = dialog();
		((NumberPicker) duration.findViewById(R.id.fdb_edit_hours_picker)).setValue(12);
		((NumberPicker) duration.findViewById(R.id.fdb_edit_minutes_picker)).setValue(15);
		duration.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
		// The card is fetched again because the earlier edits replaced its views.
		dough = card(editor, "Final dough");
		((EditText) dough.findViewById("Final dough".hashCode())).setText("Fold twice");
		((EditText) dough.findViewById("Final doughml".hashCode())).setText("Folding->https://example.org/fold");
		// Tapping the ingredient's name reopens the ingredient dialog, which changes Sea salt's
		// type and renames it to Grey salt.
		ingredient(cell(card(editor, "Final dough"), "Sea salt", R.id.row_ingredient_edit_ingredient), "Non-dough", "Grey salt");
		type(cell(card(editor, "Final dough"), "Grey salt", PERCENT), "2.5");
		// Copying through the popup and pressing OK adds a second ingredient, which is saved under
		// the name with (2) appended.
		popup(cell(card(editor, "Final dough"), "Grey salt", R.id.row_ingredient_edit_ingredient), R.id.ingredient_list_context_menu_item_copy);
		dialog().findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
		// Deletes an ingredient from the nested sourdough stage, which the final check expects to
		// be gone.
		popup(cell(card(editor, "Sourdough"), "Diastatic malt", R.id.row_ingredient_edit_ingredient), R.id.ingredient_list_context_menu_item_delete);
		// Weights are grams here (only the temperature is Fahrenheit).
		assertTrue(type(cell(card(editor, "Final dough"), "Water", WEIGHT), "400").contains("g"));
		// The typed 400 is shown back as the row's base weight in grams, with no conversion.
		assertEquals("400", cell(card(editor, "Final dough"), "Water", R.id.row_ingredient_edit_base_weight).getText().toString());
		// The percent shown on screen is kept so the saved value can be compared through the same
		// formatting.
		String waterPercent = cell(card(editor, "Final dough"), "Water", PERCENT).getText().toString();
		menu(editor, R.id.action_save);

		Recipe saved = stored("Mine");
		saved.refreshStarter();
		Stage stage = saved.getCurrentStage();
		Stage sourdough = find(stage, "Sourdough").getNestedStage();
		// These values come back in metric: 232.2 °C, a 10 °C friction factor, and 25 °C for the
		// sourdough.
		assertEquals(232.2, stage.getBakingTemp(), 0.1);
		assertEquals(10, stage.getFrictionFactor(), 0.001);
		assertEquals(25, sourdough.getFermentationTemp(), 0.1);
		assertEquals((12 * 60 + 15) * 60000L, stage.getRetardationTime());
		assertEquals("Fold twice", stage.getNotes());
		// Only the part after the arrow in the typed link text is stored as the method link.
		assertEquals("https://example.org/fold", stage.getMethodLinkUrl());
		assertEquals(waterPercent, BreadUtils.formatQuantity(find(stage, "Water").getPercent(), false));
		assertEquals(Ingredient.IngredientType.NonDough, find(stage, "Grey salt").getType());
		assertEquals(2.5, find(stage, "Grey salt").getPercent(), 0.001);
		assertTrue(find(stage, "Grey salt(2)") != null);
		assertTrue(find(sourdough, "Diastatic malt") == null);
	}

	@Test
	public void pauseAndResumeRecalculateAndThePictureIsPickedAndReset() {
		long id = store("Mine", false);
		ActivityRecipeDetail editor = detail(id, R.id.recipe_detail_view_menu_edit);
		((Switch) editor.findViewById(R.id.frag_recipe_edit_pause)).setChecked(true);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".00", cell(card(editor, "Final dough"), "Water", PERCENT).getText().toString());
		// While paused, weights are typed directly; resuming then gives 300 / 600 = 50% water.
		type(cell(card(editor, "Final dough"), "Bakers flour", R.id.row_ingredient_edit_base_weight), "600");
		type(cell(card(editor, "Final dough"), "Water", R.id.row_ingredient_edit_base_weight), "300");
		((Switch) editor.findViewById(R.id.frag_recipe_edit_pause)).setChecked(false);
		Screen.idle();
		assertEquals("50.00", cell(card(editor, "Final dough"), "Water", PERCENT).getText().toString());

		// Registers Gallery under the media authority, so the image URI returned below resolves to
		// its single file path.
		Robolectric.setupContentProvider(Gallery.class, "media");
		editor.findViewById(R.id.frag_recipe_edit_image).performClick();
		// The image tap starts a pick activity for a result; feeding that same intent back with a
		// media URI makes the editor query Gallery for the path.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		menu(editor, R.id.action_save);
		assertEquals(50, find(stored("Mine").getCurrentStage(), "Water").getPercent(), 0.001);
		assertEquals("/sdcard/DCIM/loaf.png", stored("Mine").getImagePath());

		// Edit mode is entered again from the detail screen; resetting the image from its popup
		// stores the default drawable reference in place of the picked path.
		menu(editor, R.id.recipe_detail_view_menu_edit);
		popup(editor.findViewById(R.id.frag_recipe_edit_image), R.id.recipe_image_context_menu_item_reset);
		menu(editor, R.id.action_save);
		assertEquals("DRAWABLE:default_recipe_image", stored("Mine").getImagePath());
	}

	@Test
	public void cancelWithChangesAsksToSaveKeepEditingOrDiscard() {
		long id = store("Mine", false);
		ActivityRecipeDetail editor = detail(id, R.id.recipe_detail_view_menu_edit);
		setText(editor, R.id.frag_recipe_edit_name_field, "Changed");
		// Back with unsaved changes shows a three-way dialog: neutral keeps editing, negative
		// discards, positive saves.
		editor.onBackPressed();
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Changed", ((TextView) editor.findViewById(R.id.frag_recipe_edit_name_field)).getText().toString());
		editor.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// After discarding, the detail view shows the old title and the stored record keeps its
		// id.
		assertTrue(Screen.texts(editor.getWindow().getDecorView()).contains("Mine"));
		assertEquals(id, stored("Mine").getDatabaseId());

		menu(editor, R.id.recipe_detail_view_menu_edit);
		setText(editor, R.id.frag_recipe_edit_name_field, "Saved");
		editor.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Saving from the back dialog updates the existing record rather than inserting one, so
		// the id is unchanged.
		assertEquals(id, stored("Saved").getDatabaseId());
		assertTrue(Screen.texts(editor.getWindow().getDecorView()).contains("Saved"));
	}

	@Test
	public void saveRefusesABlankTitleAndANameInUse() {
		// The locked recipe is the one whose name will collide below.
		store("Country loaf", true);
		ActivityRecipeDetail editor = newRecipe(startApp());
		menu(editor, R.id.action_save);
		// With no title typed, save is refused with a message instead of writing anything.
		assertTrue(Screen.texts(dialog().getWindow().getDecorView()).contains("Give the recipe a name before saving."));
		answer(DialogInterface.BUTTON_NEUTRAL);
		// The name differs from the stored one only in case and is still refused, so the name
		// check ignores case.
		setText(editor, R.id.frag_recipe_edit_name_field, "country LOAF");
		menu(editor, R.id.action_save);
		assertTrue(Screen.texts(dialog().getWindow().getDecorView()).contains("A recipe with this name already exists. Choose another name."));
		ContentProvider cp = new ContentProvider(app).openDatabase();
		// The 18 defaults and Country loaf: nothing was added.
		assertEquals(19, cp.getRecipeIdNameMap().size());
		cp.closeDatabase();
	}

	@Test
	public void copyOpensTheEditorWithTheRecipeAndSavesANewOne() {
		long id = store("Country loaf", true);
		// Copy opens the editor filled with the stored recipe's values.
		ActivityRecipeDetail editor = detail(id, R.id.recipe_detail_view_menu_copy);
		assertEquals("Country loaf", ((TextView) editor.findViewById(R.id.frag_recipe_edit_name_field)).getText().toString());
		setText(editor, R.id.frag_recipe_edit_name_field, "My country loaf");
		menu(editor, R.id.action_save);
		Recipe copy = stored("My country loaf");
		// The copy is a new unlocked record with the source's Sourdough percent of 30, while the
		// source stays locked.
		assertNotEquals(id, copy.getDatabaseId());
		assertFalse(copy.isLocked());
		assertEquals(30, find(copy.getCurrentStage(), "Sourdough").getPercent(), 0.001);
		assertTrue(stored("Country loaf").isLocked());
	}

	@Test
	public void importOfASharedRecipeFileOpensTheEditorAndSavesANewOne() {
		long id = store("Country loaf", true);
		// Opening the shared file fills the editor just as copy does; saving inserts a new
		// unlocked recipe keeping the default water of 72.
		ActivityRecipeDetail editor = importFile(id);
		assertEquals("Country loaf", ((TextView) editor.findViewById(R.id.frag_recipe_edit_name_field)).getText().toString());
		setText(editor, R.id.frag_recipe_edit_name_field, "Shared loaf");
		menu(editor, R.id.action_save);
		Recipe imported = stored("Shared loaf");
		assertNotEquals(id, imported.getDatabaseId());
		assertFalse(imported.isLocked());
		assertEquals(72, find(imported.getCurrentStage(), "Water").getPercent(), 0.001);
	}

	@Test
	public void onceAUserRecipeExistsNewCopyAndImportShowTheBuyPrompt() {
		long id = store("Country loaf", true);
		// Only the unlocked recipe counts toward the limit: with a locked recipe alone, the copy
		// and import tests above could still save.
		store("Mine", false);
		ActivityRecipeDetail editor = newRecipe(startApp());
		assertTrue(Screen.texts(dialog().getWindow().getDecorView()).contains("Recipe limit reached"));
		// Accepting the prompt closes the editor and starts a VIEW intent with a market URI.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		Intent market = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());

		// Copy and import meet the same prompt, and declining it closes the editor without opening
		// anything.
		for (ActivityRecipeDetail refused : new ActivityRecipeDetail[]{detail(id, R.id.recipe_detail_view_menu_copy), importFile(id)}) {
			assertTrue(Screen.texts(dialog().getWindow().getDecorView()).contains("Recipe limit reached"));
			answer(DialogInterface.BUTTON_NEGATIVE);
			assertTrue(refused.isFinishing());
		}
	}

	@Test
	public void starterDialogsTakeTypedWeightsAsGramsUnderMetricF() throws Exception {
		units("metricf");
		// The recipe needs 77 g of starter, so 40 g on hand (not 40 oz) needs a bigger starter.
		detail(store("Mine", false), R.id.recipe_detail_view_menu_increase_starter);
		Dialog calculator = dialog();
		((EditText) calculator.findViewById(R.id.dialog_starter_calculate_available_starter)).setText("40");
		assertEquals(View.VISIBLE, calculator.findViewById(R.id.dialog_starter_calculate_starter_output).getVisibility());

		// A second list is built without startApp because the licence was already accepted in the
		// detail call above.
		ActivityRecipeList list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		menu(list, R.id.recipe_list_menu_refresh_starter);
		Dialog refresh = dialog();
		((EditText) refresh.findViewById(R.id.dialog_starter_refresh_available_starter)).setText("100");
		String instructions = ((TextView) refresh.findViewById(R.id.dialog_starter_refresh_instructions_text)).getText().toString();
		// The refresh dialog also reports the typed 100 in grams.
		assertTrue(instructions.contains("You will have 100g of starter."));
	}

	@Test
	public void fieldIdsLeadApplyFieldToTheirFieldInTheSettingsUnits() throws Exception {
		units("metricf");
		Recipe recipe = Recipe.createDefault(app);
		Stage dough = recipe.getCurrentStage();
		Stage sourdough = find(dough, "Sourdough").getNestedStage();
		// Weights are grams and temperatures Fahrenheit under metricf; both are stored metric.
		assertSame(recipe, recipe.applyField(recipe.fieldId(RecipeColumn.loafSize, null), "1000", app));
		assertEquals(1000, recipe.getLoafSize(), 0.001);
		// The field id encodes which stage it belongs to, and 428 °F is stored as 220 °C.
		assertSame(dough, recipe.applyField(dough.encodeField(StageColumn.bakingTemp, null), "428", app));
		assertEquals(220, dough.getBakingTemp(), 0.001);
		// A nested stage is reached through its parent ingredient; the top stage is left alone.
		assertSame(sourdough, recipe.applyField(sourdough.encodeField(StageColumn.fermentationTemp, null), "77", app));
		assertEquals(25, sourdough.getFermentationTemp(), 0.001);
		assertEquals(20, dough.getFermentationTemp(), 0.001);
		Ingredient starter = find(sourdough, "Starter");
		// An ingredient's path names the ingredient within its stage, so applyField returns that
		// ingredient itself.
		assertSame(starter, recipe.applyField(starter.getPath(IngredientColumn.percent), "40", app));
		assertEquals(40, starter.getPercent(), 0.001);
		// An ingredient not yet in the stage (index -1) is added under the typed name.
		Ingredient added = (Ingredient) recipe.applyField(new Ingredient(sourdough, Ingredient.IngredientType.Flour, "", 0).getPath(IngredientColumn.name), "Spelt", app);
		assertSame(added, find(sourdough, "Spelt"));

		// Switching to us drops the cached unit system, so the next applyField reads it again.
		units("us");
		recipe.applyField(recipe.fieldId(RecipeColumn.loafSize, null), "32", app);
		// Under us the typed 32 is consistent with ounces: 32 × 28.35 ≈ 907.2 g.
		assertEquals(907.2, recipe.getLoafSize(), 0.1);
	}

	@Test
	public void pauseClearsThePercentsAndResumeRecalculatesThemFromTheWeights() {
		Recipe recipe = Recipe.createDefault(app);
		recipe.refreshStarter();
		Stage dough = recipe.getCurrentStage();
		Ingredient flour = find(dough, "Bakers flour");
		// Pausing zeroes every percent, including those in nested stages.
		assertTrue(recipe.setPaused(true));
		assertEquals(0, find(dough, "Sourdough").getPercent(), 0);
		assertEquals(0, find(find(dough, "Sourdough").getNestedStage(), "Water").getPercent(), 0);
		// While paused a typed weight is the ingredient's weight as it stands.
		recipe.applyField(flour.getPath(IngredientColumn.__ingredientWeight), "600", app);
		// The computed weight is exactly the typed 600 with no rounding.
		assertEquals(600, flour.getComputedWeight(), 0);

		// Resuming sizes the loaf from the weights: the flour comes back as 600 g.
		assertTrue(recipe.setPaused(false));
		assertFalse(recipe.isPaused());
		// On resume the flour becomes the 100% base and the total weight is about 600 g, since the
		// other percents were zeroed by the pause.
		assertEquals(100, flour.getPercent(), 0.001);
		assertEquals(600, recipe.getTotalWeight(), 1);

		// With no flour weight left, resuming fails and the recipe stays paused.
		recipe.setPaused(true);
		recipe.applyField(flour.getPath(IngredientColumn.__ingredientWeight), "0", app);
		// A flour weight of 0 gives no base for the percents, so setPaused(false) returns false.
		assertFalse(recipe.setPaused(false));
		assertTrue(recipe.isPaused());
	}

	@Test
	public void toJsonAndFromJsonFileGiveTheRecipeBack() throws Exception {
		Recipe recipe = Recipe.createDefault(app);
		recipe.setTitle("Trip");
		recipe.setLocked(true);
		recipe.setAlarmsEnabled(true);
		recipe.setLoafQuantity(3);
		recipe.getCurrentStage().setNotes("Fold\ntwice");
		find(recipe.getCurrentStage(), "Sourdough").getNestedStage().setWaterTemp(28.5);
		// toJson reads the other variations from the store, so the recipe is stored first.
		ContentProvider cp = new ContentProvider(app).openDatabase();
		cp.saveRecipe(recipe);
		cp.closeDatabase();
		JSONObject json = recipe.toJson(false);
		// Fields the reader does not know are added at the top level and in the first ingredient,
		// so the round trip shows they are ignored rather than failing the parse.
		json.put("fieldOfALaterVersion", 1);
		json.getJSONObject("__stage_obj").getJSONArray("__arrayList_ingredients_obj").getJSONObject(0).put("fieldOfALaterVersion", 1);
		// The file is written to the app cache directory and read back through a file URI.
		File file = new File(app.getCacheDir(), "trip.bbz");
		Files.write(file.toPath(), json.toString().getBytes());

		Recipe back = Recipe.fromJsonFile(app, Uri.fromFile(file), false, null);
		assertEquals("Trip", back.getTitle());
		assertEquals(3, back.getLoafQuantity());
		assertTrue(back.isLocked());
		// The stages are compared by their JSON, covering the notes with their line break and the
		// nested water temperature.
		assertEquals(recipe.getCurrentStage().toJson().toString(), back.getCurrentStage().toJson().toString());
		// Only the alarm count is compared, since the import switches the alarms off.
		assertEquals(recipe.getAlarms().size(), back.getAlarms().size());
		// An imported recipe is new, unsaved and starts with its alarms off.
		assertEquals(-1, back.getDatabaseId());
		assertTrue(back.isDirty());
		assertFalse(back.getAlarmsEnabled());
	}
}
