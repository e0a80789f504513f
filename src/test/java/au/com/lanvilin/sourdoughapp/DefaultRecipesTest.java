/*
 * Checks the bundled default recipes as first start leaves them. The launcher must list 18 locked
 * defaults, each bound to the default alarm profile and a built-in drawable. The detail screen's
 * ingredient weights must equal what the model computes for the same recipe and variation: rows
 * walks the displayed view tree and modelRows recomputes from the database, and both produce
 * "name=weight" strings so one assertEquals compares them. Further tests compute every default and
 * variation, run the reset import, and lower the stored schema version to make the next open
 * behave as after an app update.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultRecipesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	// "ingredient=weight" of every ingredient row the detail screen shows, and any stage error.
	private static void rows(View view, List<String> out) {
		// Hidden views and everything under them are skipped, so collapsed rows and an unshown
		// error stub add nothing.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// The weight is read from the sibling view in the same row, found through the ingredient
		// view's parent.
		if (view.getId() == R.id.row_ingredient_view_stage_ingredient)
			out.add(((TextView) view).getText() + "=" + ((TextView) ((View) view.getParent()).findViewById(R.id.row_ingredient_view_stage_act_weight)).getText());
		if (view.getId() == R.id.stub_view_stage_error_text)
			out.add("error: " + ((TextView) view).getText());
		// Children are visited depth first in layout order, so the list follows the screen from
		// top to bottom, the order modelRows must match.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				rows(((ViewGroup) view).getChildAt(i), out);
	}

	// The same rows as the model computes them.
	private List<String> modelRows(long id, String variation) {
		// The database is closed before anything is computed; all further work uses the loaded
		// Recipe only.
		ContentProvider cp = new ContentProvider(context).openDatabase();
		Recipe recipe = cp.getRecipeWithDetails(id);
		cp.closeDatabase();
		// The variation is selected before refreshStarter, so the starter stage is rebuilt for
		// that variation's dough.
		recipe.selectVariation(variation);
		recipe.refreshStarter();
		List<String> out = new ArrayList<>();
		// Weights go through formatWeight, so the strings match the screen's text exactly rather
		// than the raw doubles.
		for (Stage stage : recipe.getCurrentStage().collectStages(null, 0L))
			for (Ingredient ingredient : stage.getIngredients())
				out.add(ingredient.getName() + "=" + ActivitySettings.formatWeight(ingredient.getWeight(), context));
		return out;
	}

	// A tall screen lays out all 18 rows of the list.
	@Test
	@Config(qualifiers = "h1600dp")
	public void firstStartListsTheLockedDefaultsAndOneOpensWithModelWeights() {
		ActivityRecipeList list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		// First start shows the licence dialog; accepting it and idling lets the list load.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		ListView listView = list.findViewById(android.R.id.list);
		assertEquals(18, listView.getCount());
		assertTrue(Screen.texts(listView).containsAll(List.of("2 seeded 2 grain rye", "Christmas stollen", "Walberry rye")));
		Cursor c = list.getContentResolver().query(ContentProvider.getRecipesUri(), new String[]{"isLockedRecipe", "alarmActionID", "imageLocation"}, null, null, null);
		while (c.moveToNext()) {
			assertEquals(1, c.getInt(0));
			assertEquals(AlarmProfile.DEFAULT_ID, c.getLong(1));
			assertTrue(c.getString(2).startsWith("DRAWABLE:df_"));
		}
		c.close();
		ContentProvider cp = new ContentProvider(context).openDatabase();
		assertEquals(AlarmProfile.DEFAULT_ID, cp.getActionById(AlarmProfile.DEFAULT_ID).getId());
		cp.closeDatabase();

		// indexOf on the list's texts gives a row position only while each row contributes one
		// text and every row is laid out, which the tall screen qualifier ensures; that position
		// then doubles as the child index.
		int row = Screen.texts(listView).indexOf("Rustic white");
		listView.performItemClick(listView.getChildAt(row), row, listView.getItemIdAtPosition(row));
		Intent open = shadowOf(list).getNextStartedActivity();
		// The started intent carries the recipe id under recipeID, which modelRows uses to load
		// the same recipe.
		Activity detail = Robolectric.buildActivity(ActivityRecipeDetail.class, open).setup().get();
		Screen.idle();
		List<String> shown = new ArrayList<>();
		rows(detail.getWindow().getDecorView(), shown);
		assertEquals(modelRows(open.getLongExtra("recipeID", 0), "Normal"), shown);
		assertTrue(Screen.texts(detail.getWindow().getDecorView()).containsAll(List.of("Sourdough", "Final dough")));

		// The variation spinner offers the file's variation, and its final dough shows without error.
		Spinner spinner = detail.findViewById(R.id.frag_recipe_view_variations);
		// Two entries, the base variation and one more; position 1 is expected to compute as
		// Wholemeal.
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		Screen.idle();
		shown.clear();
		rows(detail.getWindow().getDecorView(), shown);
		assertEquals(modelRows(open.getLongExtra("recipeID", 0), "Wholemeal"), shown);
	}

	@Test
	public void everyDefaultAndVariationComputesWithoutStageError() {
		ContentProvider cp = new ContentProvider(context).openDatabase();
		ArrayList<Long> ids = cp.getAllRecipeIds();
		assertEquals(18, ids.size());
		// A fresh import leaves no unlocked recipe, so all 18 ids are locked defaults.
		assertEquals(0, cp.countUnlockedRecipes());
		for (long id : ids) {
			Recipe recipe = cp.getRecipeWithDetails(id);
			// The names are copied before the loop, so no change selectVariation makes to the
			// recipe can disturb the iteration.
			for (String variation : new ArrayList<>(recipe.getVariationNames())) {
				recipe.selectVariation(variation);
				recipe.refreshStarter();
				assertTrue(recipe.getTitle(), recipe.getTotalWeight() > 0 && recipe.getAlarms().size() > 0);
				// An empty previous-stage error means the stage computed cleanly; the message
				// names the recipe and variation that failed.
				assertEquals(recipe.getTitle() + " " + variation, "", recipe.getCurrentStage().getPreviousStageError());
			}
		}
		cp.closeDatabase();
	}

	// The import that Settings' "reset default recipes" runs (ResetRecipesTask calls resetDatabase).
	@Test
	public void resetRestoresTheDefaultsAndRenamesAUserRecipeOfTheSameName() {
		ContentProvider cp = new ContentProvider(context).openDatabase();
		// The default Spelt is removed and a user recipe takes its title, so the reset has to
		// resolve the clash of names.
		cp.deleteRecipe(cp.loadRecipeByName("Spelt"));
		Recipe mine = Recipe.createDefault(context);
		mine.setTitle("Spelt");
		cp.saveRecipe(mine);
		cp.resetDatabase();
		// 18 defaults plus the user recipe: the import gives the default back its name and moves
		// the user's copy to "Spelt (2)", the only unlocked recipe.
		assertEquals(19, cp.getAllRecipeIds().size());
		assertEquals(1, cp.countUnlockedRecipes());
		assertTrue(cp.loadRecipeByName("Spelt").isLocked());
		assertFalse(cp.loadRecipeByName("Spelt (2)").isLocked());
		cp.closeDatabase();
	}

	// An app update re-imports the defaults; a locked default keeps the user's alarms switch.
	@Test
	public void upgradeKeepsTheAlarmsSwitchOfADefaultWithEveryAlarmUnticked() {
		ContentProvider cp = new ContentProvider(context).openDatabase();
		// The full recipe is fetched by id so its alarms are loaded and can be unticked before
		// saving.
		Recipe spelt = cp.getRecipe(cp.loadRecipeByName("Spelt").getDatabaseId());
		spelt.setAlarmsEnabled(true);
		for (Alarm alarm : spelt.getAlarms())
			alarm.setEnabled(false);
		cp.saveRecipe(spelt);
		cp.closeDatabase();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("sourdough.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Lowering the stored version to 56 makes the next openDatabase find an older schema,
		// which is how an app update is simulated here.
		db.setVersion(56);
		db.close();
		cp = new ContentProvider(context).openDatabase();
		Recipe upgraded = cp.loadRecipeByName("Spelt");
		cp.closeDatabase();
		assertTrue(upgraded.isLocked());
		// The switch stays on even though every alarm of the recipe is unticked.
		assertTrue(upgraded.getAlarmsEnabled());
	}
}
