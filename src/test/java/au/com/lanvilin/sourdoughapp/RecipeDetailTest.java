/*
 * Tests the recipe detail screen end to end. A recipe is stored with save, opened by tapping its
 * launcher row, then read, edited, shared, deleted and recalculated through its fields, menu and
 * dialogs. stored and reopen prove that each edit reached the database. open keeps the launcher in
 * list and the detail intent in detailIntent, and reopen rebuilds the screen from that intent so
 * that it shows only stored state. Field edits always pass through type, which taps a field, fills
 * the shared edit dialog and presses OK. One test checks the Recipe arithmetic directly, without a
 * screen.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import au.com.lanvilin.sourdoughapprentice.R;

/** The recipe detail screen, reached from the launcher, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class RecipeDetailTest {
	/**
	 * list and detailIntent are set by open; reopen and the checks on the launcher after a delete
	 * depend on open having run first.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityRecipeList list;
	private Intent detailIntent;

	/**
	 * A user recipe with a picture and a five-line description, or a locked default recipe
	 * whose second variation "Rye" has more sourdough.
	 */
	private long save(String title, boolean locked) throws Exception {
		// Both branches start from createDefault, a single 900 g loaf whose starter need shows as
		// 77.
		Recipe recipe = Recipe.createDefault(app);
		recipe.setTitle(title);
		recipe.setLocked(locked);
		if (locked) {
			// The 90 % is set after addVariation; the tests expect Rye to come up selected with a
			// starter need of 232, against 77 for Normal, so the raised percentage lands in the
			// Rye dough.
			recipe.addVariation("Rye");
			recipe.getCurrentStage().getIngredients().get(0).setPercent(90);
		} else {
			// A 4 by 4 PNG in the app's files directory; later checks on a width of 4 confirm that
			// this exact picture was loaded.
			File picture = new File(app.getFilesDir(), "loaf.png");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			recipe.setImagePath(picture.getAbsolutePath());
			recipe.setDescription("One\nTwo\nThree\nFour\nFive");
		}
		ContentProvider cp = new ContentProvider(app).openDatabase();
		// saveRecipe must report success; the id returned below is the one the save assigned to
		// the recipe.
		assertTrue(cp.saveRecipe(recipe));
		cp.closeDatabase();
		return recipe.getDatabaseId();
	}

	/** The unit system is cached for the process; a new test starts as a new process would. */
	@After
	public void newProcess() throws Exception {
		ActivitySettingsTest.forgetUnitSystem();
	}

	/**
	 * Reads straight from the database, bypassing the screen, to prove that an edit was stored.
	 */
	private Recipe stored(long id) {
		ContentProvider cp = new ContentProvider(app).openDatabase();
		Recipe recipe = cp.getRecipe(id);
		cp.closeDatabase();
		return recipe;
	}

	/** Starts the launcher, accepts the licence, taps the recipe's row and opens what it starts. */
	private ActivityRecipeDetail open(String title) {
		list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		ListView rows = list.findViewById(android.R.id.list);
		// The row index comes from the list's texts, so the title must be unique and its row laid
		// out.
		int row = Screen.texts(rows).indexOf(title);
		rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
		detailIntent = shadowOf(list).getNextStartedActivity();
		return reopen();
	}

	private ActivityRecipeDetail reopen() {
		// A new activity built from the same intent, so everything it shows comes from the
		// database and not from the previous screen.
		ActivityRecipeDetail detail = Robolectric.buildActivity(ActivityRecipeDetail.class, detailIntent).setup().get();
		Screen.idle();
		return detail;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static View dialog(Activity activity, String tag) {
		// Expects the fragment to be present; every caller opens the dialog and idles just before.
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	/** Taps the field, types the value into FieldEditDialog and presses OK. */
	private static void type(Activity activity, View field, String value) {
		// Idling after the tap lets the edit dialog's fragment be added before it is looked up by
		// tag.
		field.performClick();
		Screen.idle();
		View edit = dialog(activity, "dialog_field_edit");
		((TextView) edit.findViewById(R.id.fdb_edit_field_value)).setText(value);
		edit.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
	}

	private static void typeIn(ActivityRecipeDetail detail, int field, String value) {
		type(detail, detail.findViewById(field), value);
	}

	private static View finalDough(ActivityRecipeDetail detail) {
		// Child 0 of the stage section is the sourdough stage, so child 1 is the final dough; the
		// helper depends on that order.
		return ((ViewGroup) detail.findViewById(R.id.frag_recipe_view_section)).getChildAt(1);
	}

	private static View waterCalculator(ActivityRecipeDetail detail) {
		finalDough(detail).findViewById(R.id.stub_view_stage_water_temp).performClick();
		Screen.idle();
		return dialog(detail, "water temp calculator");
	}

	/** Types a temperature for the calculator's ingredient row of that stage index. */
	private static void typeIngredient(ActivityRecipeDetail detail, View calculator, int index, String value) {
		// The calculator tags each ingredient row ING- plus the ingredient's index in the stage,
		// and the temperature field in that row is edited like any other field.
		type(detail, calculator.findViewWithTag("ING-" + index).findViewById(R.id.ricwta_temperature), value);
	}

	private static void tapQuantityLabel(ActivityRecipeDetail detail, int times) {
		for (int i = 0; i < times; i++) {
			// Each tap counts towards the fifteen that toggle the lock on the default recipes.
			detail.findViewById(R.id.frag_recipe_view_loaf_quantity_unit_label).performClick();
		}
	}

	private static boolean shown(ActivityRecipeDetail detail, int menuItem) {
		return shadowOf(detail).getOptionsMenu().findItem(menuItem).isVisible();
	}

	@Test
	public void detailShowsTheRecipeItsWeightsAndAlarms() throws Exception {
		save("My loaf", false);
		ActivityRecipeDetail detail = open("My loaf");
		assertEquals("My loaf", text(detail, R.id.frag_recipe_view_name));
		// A width of 4 identifies the picture written by save.
		assertEquals(4, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.frag_recipe_view_image)).getDrawable()).getBitmap().getWidth());
		assertEquals("900", text(detail, R.id.frag_recipe_view_loaf_size_field));
		assertEquals("1", text(detail, R.id.frag_recipe_view_loaf_quantity_field));
		// 900 g of dough at 174.25 % of the flour gives 516 g of flour and a starter need of 77 g.
		assertEquals("516", text(detail, R.id.frag_recipe_view_total_flour_field));
		assertEquals("77", text(detail, R.id.frag_recipe_view_required_starter_field));
		// With no amount on hand stored, the field shows the same 77 as the need.
		assertEquals("77", text(detail, R.id.frag_recipe_view_available_starter));
		String stages = Screen.texts(detail.findViewById(R.id.frag_recipe_view_section)).toString();
		assertTrue(stages, stages.startsWith("[Sourdough, Fermentation time, 15:00 hours, Dough temperature, 20 °C"));
		assertTrue(stages, stages.contains("Final dough, Dough to oven, 14:30 hours, Bulk fermentation, 02:00 hours"));
		assertTrue(stages, stages.contains("Baking temperature, 220 °C"));
		// The final dough ends with its total, the sum of the rounded weights 248 + 361 + 10 + 279
		// = 898.
		assertTrue(stages, stages.endsWith("Sourdough, 248, -, Bakers flour, 361, 361, Sea salt, 10, 371, Water, 279, -, 898]"));
		assertTrue(Screen.texts(detail.findViewById(R.id.frag_recipe_view_alarms_fragment)).contains("Add alarm"));

		// Five description lines show three until "More" is tapped, then all until "Less".
		TextView description = detail.findViewById(R.id.frag_recipe_view_description);
		assertEquals(3, description.getMaxLines());
		// More lifts the line limit above five so all lines show; Less returns it to three.
		detail.findViewById(R.id.frag_recipe_view_description_more).performClick();
		assertTrue(description.getMaxLines() > 5);
		detail.findViewById(R.id.frag_recipe_view_description_less).performClick();
		assertEquals(3, description.getMaxLines());
	}

	@Test
	public void fieldEditsRecomputeTheWeightsAndAreStored() throws Exception {
		// The setting that shows the loss factor rows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_loss_factors_in_view", true).commit();
		long id = save("My loaf", false);
		ActivityRecipeDetail detail = open("My loaf");
		// 1000 / 1.7425 = 573.9 g of flour, shown as 574; two loaves double it to 1147.8, shown as
		// 1148.
		typeIn(detail, R.id.frag_recipe_view_loaf_size_field, "1000");
		assertEquals("574", text(detail, R.id.frag_recipe_view_total_flour_field));
		typeIn(detail, R.id.frag_recipe_view_loaf_quantity_field, "2");
		assertEquals("1148", text(detail, R.id.frag_recipe_view_total_flour_field));
		// Typing the flour solves back for the loaf size: 1500 × 1.7425 / 2 = 1306.9, shown as
		// 1307.
		typeIn(detail, R.id.frag_recipe_view_total_flour_field, "1500");
		assertEquals("1307", text(detail, R.id.frag_recipe_view_loaf_size_field));

		// 50 g on hand is less than the need, so a build-up stage is added, and the amount is
		// stored without any save step.
		typeIn(detail, R.id.frag_recipe_view_available_starter, "50");
		assertEquals("Starter build-up (added)", text(detail, R.id.stub_view_stage_title));
		assertEquals(50.0, stored(id).getAvailableStarter(), 0);
		// A long press clears the stored amount to 0, and the field falls back to the need, which
		// for this dough is 15 % of the flour: 77.4 of 516 before, 225 of 1500 now.
		detail.findViewById(R.id.frag_recipe_view_available_starter).performLongClick();
		assertEquals("225", text(detail, R.id.frag_recipe_view_available_starter));
		assertEquals(0.0, stored(id).getAvailableStarter(), 0);

		// The 2 % and 10 % losses add up to 12 %: 1500 × 1.12 = 1680 g of flour, and the scaled
		// loaf is 1307 × 1.1 = 1437.7, shown as 1438.
		typeIn(detail, R.id.frag_recipe_view_loss_factor, "2");
		typeIn(detail, R.id.frag_recipe_view_bake_loss_factor, "10");
		assertEquals("1680", text(detail, R.id.frag_recipe_view_total_flour_field));
		assertEquals("1438", text(detail, R.id.frag_recipe_view_loaf_size_scale_field));

		// After a reopen, every edited value comes back from the database.
		detail = reopen();
		assertEquals("1307", text(detail, R.id.frag_recipe_view_loaf_size_field));
		assertEquals("2", text(detail, R.id.frag_recipe_view_loaf_quantity_field));
		assertEquals("2", text(detail, R.id.frag_recipe_view_loss_factor));
		assertEquals("10", text(detail, R.id.frag_recipe_view_bake_loss_factor));
		assertEquals("1680", text(detail, R.id.frag_recipe_view_total_flour_field));
	}

	@Test
	public void variationChoiceIsStoredAndShowsThatDough() throws Exception {
		long id = save("Country", true);
		ActivityRecipeDetail detail = open("Country");
		Spinner variations = detail.findViewById(R.id.frag_recipe_view_variations);
		assertEquals("Rye", variations.getSelectedItem());
		assertEquals("232", text(detail, R.id.frag_recipe_view_required_starter_field));
		// Selecting position 0 switches to Normal, brings the need back to 77 and stores the
		// choice at once.
		variations.setSelection(0);
		Screen.idle();
		assertEquals("77", text(detail, R.id.frag_recipe_view_required_starter_field));
		assertTrue(Screen.texts(finalDough(detail)).toString().contains("Bakers flour, 361, 361"));
		assertEquals("Normal", stored(id).getVariation());
		assertEquals("Normal", ((Spinner) reopen().findViewById(R.id.frag_recipe_view_variations)).getSelectedItem());
	}

	@Test
	public void menuKeepsTheScreenOnOpensClockStarterCalculatorAndCopy() throws Exception {
		// The device's battery reports that it is not charging.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		save("My loaf", false);
		ActivityRecipeDetail detail = open("My loaf");
		ShadowActivity screen = shadowOf(detail);
		// Locking the display sets FLAG_KEEP_SCREEN_ON and makes the unlock item visible;
		// unlocking clears the flag again.
		screen.clickMenuItem(R.id.recipe_detail_view_menu_lock_display);
		assertEquals("Screen stays on for 45 minutes", ShadowToast.getTextOfLatestToast());
		assertTrue((detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(shown(detail, R.id.recipe_detail_view_menu_unlock_display));
		screen.clickMenuItem(R.id.recipe_detail_view_menu_unlock_display);
		assertEquals(0, detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		screen.clickMenuItem(R.id.recipe_detail_view_menu_clock);
		assertEquals(ActivityClock.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

		// With 77 g needed and 20 g on hand, the build lists 16 g of starter, 38 g of flour and 23
		// g of water, which add up to the 77 g total.
		screen.clickMenuItem(R.id.recipe_detail_view_menu_increase_starter);
		Screen.idle();
		View starter = dialog(detail, "calculate starter");
		assertEquals("77", text(starter, R.id.dialog_starter_calculate_required_starter));
		((TextView) starter.findViewById(R.id.dialog_starter_calculate_available_starter)).setText("20");
		String build = Screen.texts(starter).toString();
		assertTrue(build, build.contains("Starter, 16, 100.00, Bakers flour, 38, .25, Diastatic malt, pinch, 60.00, Water, 23, Total, 77"));
		assertTrue(build, build.contains("03:48 hours"));

		screen.clickMenuItem(R.id.recipe_detail_view_menu_copy);
		Screen.idle();
		RecipeEditFragment editor = (RecipeEditFragment) detail.getFragmentManager().findFragmentByTag("detailRecipeFragment");
		// Copy opens the editor with fragmentAction 1; the edit item opens it with 0.
		assertEquals(1, editor.getArguments().getInt("fragmentAction"));
	}

	/** Shares through the menu, answers the picture question and reads the attached JSON file. */
	private static JSONObject share(ActivityRecipeDetail detail, int answer) throws Exception {
		// The picture question is answered with the given button: neutral sends the recipe without
		// its image, positive sends it with the image. The attachment URI is then read as a plain
		// file path.
		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_share);
		Screen.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		Screen.idle();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Recipe: My loaf", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri file = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(file.getPath()).toPath())));
		assertEquals("My loaf", json.getString("name"));
		return json;
	}

	@Test
	public void shareSendsTheRecipeFileAndDeleteRemovesTheRow() throws Exception {
		// The device's shared storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		save("My loaf", false);
		ActivityRecipeDetail detail = open("My loaf");
		assertEquals("", share(detail, DialogInterface.BUTTON_NEUTRAL).getString("imageLocation"));
		assertFalse(share(detail, DialogInterface.BUTTON_POSITIVE).getString("imageLocation").isEmpty());

		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_delete);
		Screen.idle();
		// A recipe with a picture is deleted through this custom confirmation dialog; the
		// pictureless default in the unlock test gets a plain alert instead.
		dialog(detail, "confirmDeleteRecipe").findViewById(R.id.dialog_confirm_delete_recipe_button).performClick();
		Screen.idle();
		assertEquals("Deleted My loaf", ShadowToast.getTextOfLatestToast());
		// The detail screen finishes, and the launcher's list no longer holds the row.
		assertTrue(detail.isFinishing());
		assertFalse(Screen.texts(list.findViewById(android.R.id.list)).contains("My loaf"));
	}

	@Test
	public void waterTemperatureCalculatorStoresTheStageTemperatures() throws Exception {
		save("My loaf", false);
		ActivityRecipeDetail detail = open("My loaf");
		View calculator = waterCalculator(detail);
		type(detail, calculator.findViewById(R.id.dialog_calc_temp_rt), "20");
		type(detail, calculator.findViewById(R.id.dialog_calc_temp_fdt), "24");
		typeIngredient(detail, calculator, 0, "20"); // the sourdough
		typeIngredient(detail, calculator, 4, "20"); // the water
		calculator.findViewById(R.id.dialog_calc_temp_ff_calc).performClick();
		// Friction is solved from the measured temperatures: 3 × 24 − (20 room + 20 sourdough + 20
		// water) = 12.
		assertEquals("12", text(calculator, R.id.dialog_calc_temp_ff));
		calculator.findViewById(R.id.dialog_calc_temp_wt_calc).performClick();
		assertEquals("8", text(calculator, R.id.dialog_calc_temp_wt));

		calculator.findViewById(R.id.dialog_calc_temp_button_help).performClick();
		Screen.idle();
		assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Help: Water temperature"));
		// OK writes the water temperature to the final dough stage, and the reopened screen shows
		// that it was stored.
		calculator.findViewById(R.id.dialog_calc_temp_button_ok).performClick();
		Screen.idle();
		assertEquals("8", text(finalDough(detail), R.id.stub_view_stage_water_temp));
		assertEquals("8", text(finalDough(reopen()), R.id.stub_view_stage_water_temp));
	}

	@Test
	public void waterTemperatureInFahrenheitTakesTheFrictionAsADifferenceAndAClearedFieldAsNoValue() throws Exception {
		ActivitySettingsTest.useUnits("us");
		save("My loaf", false);
		ActivityRecipeDetail detail = open("My loaf");
		View calculator = waterCalculator(detail);
		type(detail, calculator.findViewById(R.id.dialog_calc_temp_rt), "68");
		type(detail, calculator.findViewById(R.id.dialog_calc_temp_ff), "18");
		// The typed 18 is kept as a difference and shown as entered, not converted as if it were a
		// reading.
		assertEquals("18", text(calculator, R.id.dialog_calc_temp_ff));
		typeIngredient(detail, calculator, 0, "68"); // the sourdough
		// 68 °F is 20 °C and 18 °F of friction is 10 °C more: 3 x 20 - (20 + 10 + 20) = 10 °C, 50 °F.
		calculator.findViewById(R.id.dialog_calc_temp_wt_calc).performClick();
		assertEquals("50", text(calculator, R.id.dialog_calc_temp_wt));

		type(detail, calculator.findViewById(R.id.dialog_calc_temp_rt), "");
		// A cleared room temperature has no value, shown as a dash, and the water calculation
		// stays disabled until it is entered again.
		assertEquals("-", text(calculator, R.id.dialog_calc_temp_rt));
		assertFalse(calculator.findViewById(R.id.dialog_calc_temp_wt_calc).isEnabled());
	}

	@Test
	public void notesLinksAndFullScreenPicture() throws Exception {
		long id = save("My loaf", false);
		Recipe recipe = stored(id);
		recipe.getCurrentStage().setNotes("Fold twice.");
		// A method link is stored as label->address; the label is shown, and the address is opened
		// with a scheme prefixed.
		recipe.getCurrentStage().setMethodLink("Shaping a loaf->www.bakingguide.example/shaping");
		ContentProvider cp = new ContentProvider(app).openDatabase();
		// Only the stage is saved; the recipe row itself is not written.
		cp.saveStage(recipe.getCurrentStage());
		cp.closeDatabase();

		ActivityRecipeDetail detail = open("My loaf");
		View stage = finalDough(detail);
		View notes = stage.findViewById(R.id.stub_view_stage_notes);
		assertEquals(View.GONE, notes.getVisibility());
		stage.findViewById(R.id.stub_view_stage_notes_note).performClick();
		assertEquals(View.VISIBLE, notes.getVisibility());
		assertEquals("Fold twice.", text(stage, R.id.stub_view_stage_notes));
		stage.findViewById(R.id.stub_view_stage_notes_note).performClick();
		assertEquals(View.GONE, notes.getVisibility());

		ShadowActivity screen = shadowOf(detail);
		assertEquals("Shaping a loaf", text(stage, R.id.stub_view_stage_method_link_text));
		stage.findViewById(R.id.stub_view_stage_method_link).performClick();
		assertEquals("http://www.bakingguide.example/shaping", screen.getNextStartedActivity().getDataString());
		detail.findViewById(R.id.frag_recipe_view_required_starter_link).performClick();
		// The required-starter link opens the fixed help address held in Recipe.helpUrl.
		assertEquals(Recipe.helpUrl, screen.getNextStartedActivity().getDataString());

		detail.findViewById(R.id.frag_recipe_view_image).performClick();
		// The image viewer is built from the intent the tap started and shows the same picture, 4
		// pixels wide.
		ActivityImageView viewer = Robolectric.buildActivity(ActivityImageView.class, screen.getNextStartedActivity()).setup().get();
		ImageView picture = viewer.findViewById(R.id.activity_image_view_image);
		assertEquals(4, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void fifteenTapsUnlockTheDefaultRecipesAndFifteenMoreLockThem() throws Exception {
		save("Country", true);
		ActivityRecipeDetail detail = open("Country");
		assertFalse(shown(detail, R.id.recipe_detail_view_menu_edit));
		assertFalse(shown(detail, R.id.recipe_detail_view_menu_delete));
		// Twelve taps leave three to go, fourteen leave one, and the fifteenth unlocks; the next
		// fifteen lock again, and the final fifteen unlock once more for the checks that follow.
		tapQuantityLabel(detail, 12);
		assertEquals("3 more taps to unlock the default recipes", ShadowToast.getTextOfLatestToast());
		tapQuantityLabel(detail, 2);
		assertEquals("One more tap unlocks the default recipes", ShadowToast.getTextOfLatestToast());
		tapQuantityLabel(detail, 1);
		assertEquals("Default recipes can now be edited and deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(ActivitySettings.isCracked(app));
		tapQuantityLabel(detail, 15);
		assertEquals("Default recipes are locked again", ShadowToast.getTextOfLatestToast());
		assertFalse(ActivitySettings.isCracked(app));
		tapQuantityLabel(detail, 15);

		// With the defaults unlocked, the reopened screen offers Delete and Edit for the locked
		// recipe.
		detail = reopen();
		assertTrue(shown(detail, R.id.recipe_detail_view_menu_delete));
		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_edit);
		Screen.idle();
		RecipeEditFragment editor = (RecipeEditFragment) detail.getFragmentManager().findFragmentByTag("detailRecipeFragment");
		assertEquals(0, editor.getArguments().getInt("fragmentAction"));

		// Without a picture, delete asks a plain question.
		detail = reopen();
		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_delete);
		Screen.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		// The row is gone from the launcher's list.
		assertFalse(Screen.texts(list.findViewById(android.R.id.list)).contains("Country"));
	}

	@Test
	public void modelWeightsLossFactorsAndStarterBuildUp() {
		Recipe recipe = Recipe.createDefault(app);
		recipe.refreshStarter();
		// 900 g of dough at 174.25 % of the flour: 516 g of flour, 77 g of starter.
		assertEquals(516.0, recipe.getTotalWeight(), 0);
		assertEquals(77.4, recipe.getStarterAmount(), 0.05);
		recipe.setLossFactor(2);
		recipe.setBakeLossFactor(10);
		// The 2 % and 10 % losses add up: 516 × 1.12 = 577.9, held as 578, that is 516 + 62.
		assertEquals(516 + 62, recipe.getTotalWeight(), 0);
		// The bake loss scales the loaf: 900 × 1.1 = 990.
		assertEquals(990.0, recipe.getLoafSizeWithBakeLoss(), 0);
		// A total flour of 1000 g less the 2 % loss is 980 g of flour in the dough.
		recipe.applyField(recipe.fieldId(ContentProvider.RecipeColumn.__totalFlourWeight, null), "1000", app);
		// 980 × 1.7425 = 1707.65 g of dough.
		assertEquals(980 * 1.7425, recipe.getLoafSize(), 1e-9);

		// No starter stage while the starter on hand covers the need; one that grows it otherwise.
		recipe.setAvailableStarter(500);
		recipe.refreshStarter();
		assertEquals(null, recipe.getStarterStage());
		recipe.setAvailableStarter(20);
		recipe.refreshStarter();
		assertEquals("Starter build-up (added)", recipe.getStarterStage().getName());

		// 200 g wanted from 20 g: starter at 20 / 125 = 16 %, 113 g of flour, 11.3 hours.
		Stage build = recipe.makeStarterStage(200, 20);
		// 40680000 ms is 11.3 hours.
		assertEquals(40680000L, build.getFermentationTime());
		Ingredient starter = build.findIngredientByType(Ingredient.IngredientType.Starter);
		assertEquals(16.0, starter.getPercent(), 1e-9);
		assertEquals(113.0, build.findIngredientByType(Ingredient.IngredientType.Flour).getWeight(), 0);
		// A negative amount on hand stands for a tenth of what is wanted.
		assertEquals(16.0, recipe.makeStarterStage(200, -1).findIngredientByType(Ingredient.IngredientType.Starter).getPercent(), 1e-9);
	}

	@Test
	public void waterTemperatureCountsEveryOtherWaterAndWarnsWhenTooCold() throws Exception {
		long id = save("My loaf", false);
		Recipe recipe = stored(id);
		Stage dough = recipe.getCurrentStage();
		// An extra water ingredient is added to the final dough after the main water and saved
		// with the stage, so it sits at index 5 in the calculator.
		dough.addIngredient(new Ingredient(dough, Ingredient.IngredientType.Water, "Water for bassinage", 10));
		ContentProvider cp = new ContentProvider(app).openDatabase();
		cp.saveStage(dough);
		cp.closeDatabase();

		ActivityRecipeDetail detail = open("My loaf");
		View calculator = waterCalculator(detail);
		// Nothing measured yet: neither calculation can run.
		assertFalse(calculator.findViewById(R.id.dialog_calc_temp_ff_calc).isEnabled());
		assertFalse(calculator.findViewById(R.id.dialog_calc_temp_wt_calc).isEnabled());
		type(detail, calculator.findViewById(R.id.dialog_calc_temp_rt), "24");
		type(detail, calculator.findViewById(R.id.dialog_calc_temp_ff), "12");
		typeIngredient(detail, calculator, 0, "20"); // the sourdough
		typeIngredient(detail, calculator, 5, "2"); // the water for bassinage, after the main water
		// The main water is solved for: 4 x 20 - (24 + 12 + 20 + 2) = 22.
		calculator.findViewById(R.id.dialog_calc_temp_wt_calc).performClick();
		assertEquals("22", text(calculator, R.id.dialog_calc_temp_wt));

		// A warm room asks for water at 4 °C or less: the calculator warns.
		type(detail, calculator.findViewById(R.id.dialog_calc_temp_rt), "44");
		calculator.findViewById(R.id.dialog_calc_temp_wt_calc).performClick();
		Screen.idle();
		assertEquals("2", text(calculator, R.id.dialog_calc_temp_wt));
		assertTrue(Screen.describe(detail).contains("Dialog: [Water too cold"));
	}

	@Test
	public void dialogsCatchHarmlessMistakes() throws Exception {
		long id = save("My loaf", false);
		ActivityRecipeDetail detail = open("My loaf");
		// FieldEditDialog: a 50 g loaf is below the 100 g minimum; the edit stays open.
		typeIn(detail, R.id.frag_recipe_view_loaf_size_field, "50");
		// 50 is below the 100 g minimum, so a message opens over the edit dialog, which stays
		// open; closing the message stores nothing, and the loaf stays at 900.
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Screen.texts(message.getWindow().getDecorView()).contains("50 is out of range. Enter a value from 100 to 100000."));
		assertTrue(dialog(detail, "dialog_field_edit").isShown());
		message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screen.idle();
		assertEquals(900.0, stored(id).getLoafSize(), 0);
		((DialogFragment) detail.getFragmentManager().findFragmentByTag("dialog_field_edit")).dismiss();

		// StarterCalculatorDialog: an empty amount on hand reads as no starter at all.
		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_increase_starter);
		Screen.idle();
		View starter = dialog(detail, "calculate starter");
		((TextView) starter.findViewById(R.id.dialog_starter_calculate_available_starter)).setText("");
		assertTrue(text(starter, R.id.dialog_starter_calculate_no_action_comment).startsWith("You have no starter yet."));
		((DialogFragment) detail.getFragmentManager().findFragmentByTag("calculate starter")).dismiss();

		// MessageDialog: Cancel on the share question sends nothing.
		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_share);
		Screen.idle();
		// Negative dismisses the share question without starting any activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.idle();
		assertEquals(null, shadowOf(detail).getNextStartedActivity());

		// ConfirmDeleteRecipeDialog: Cancel keeps the recipe.
		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_delete);
		Screen.idle();
		dialog(detail, "confirmDeleteRecipe").findViewById(R.id.dialog_confirm_delete_cancel_button).performClick();
		Screen.idle();
		// After Cancel, the row still loads from the database and the screen stays open.
		assertFalse(stored(id).isSample());
		assertFalse(detail.isFinishing());

		// A message hands its caller's request code back: after "No name", the editor returns to the name.
		shadowOf(detail).clickMenuItem(R.id.recipe_detail_view_menu_edit);
		Screen.idle();
		TextView name = detail.findViewById(R.id.frag_recipe_edit_name_field);
		// Saving with an empty name raises the No name message; its neutral button hands the
		// request code back to the editor, which focuses the name field.
		name.setText("");
		shadowOf(detail).clickMenuItem(R.id.action_save);
		Screen.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screen.idle();
		assertTrue(name.isFocused());
	}
}
