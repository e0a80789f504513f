/*
 * Robolectric tests of the recipe list activity at launch. On first start it shows a licence
 * dialog: cancel finishes the activity, and accept leaves the list up behind a welcome dialog. A
 * tap on a row starts ActivityRecipeDetail for that recipe, and a "dialogContext" bundle in the
 * launch intent starts the same screen directly. The @Before step clears the static licence cache
 * by reflection, so every test meets the dialog afresh.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecipeListTest {

	/** Licence acceptance is cached for the process; each test starts as a new process would. */
	@Before
	public void newProcess() throws Exception {
		// setInt with a null target works only because cachedAcceptedVersion is a static int.
		// Without this reset, an acceptance from an earlier test in the same JVM would carry over,
		// and getLatestAlertDialog would not return the licence.
		java.lang.reflect.Field accepted = EulaManager.class.getDeclaredField("cachedAcceptedVersion");
		accepted.setAccessible(true);
		accepted.setInt(null, -1);
	}

	@Test
	public void licenceCancelClosesTheApp() {
		ActivityRecipeList activity = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		licence.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void acceptedLicenceShowsTheListAndATapOpensTheRecipe() {
		// The recipe is stored before the activity is built, so the list loads it during setup.
		long id = ActivitySettingsTest.saveRecipe("My rye");
		ActivityRecipeList activity = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		assertFalse(activity.isFinishing());
		// Accept shows the welcome dialog once.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		ListView list = activity.findViewById(android.R.id.list);
		assertTrue(Screen.texts(list).contains("My rye"));
		// The index in the shown texts serves both as the child view index and as the adapter
		// position. This holds while rows appear in list order and this row is on screen.
		int row = Screen.texts(list).indexOf("My rye");
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityRecipeDetail.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("recipeID", 0));
		assertEquals(3, started.getIntExtra("fragmentAction", 0));
	}

	@Test
	public void nextAlarmNotificationExtraOpensTheRecipe() {
		Bundle dialogContext = new Bundle();
		dialogContext.putLong("recipeID", 7);
		dialogContext.putInt("initialAction", 3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRecipeList.class).putExtra("dialogContext", dialogContext);
		// No licence button is pressed here: setup alone already starts the detail screen, with
		// recipeID copied over and initialAction passed on as fragmentAction.
		ActivityRecipeList activity = Robolectric.buildActivity(ActivityRecipeList.class, intent).setup().get();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityRecipeDetail.class.getName(), started.getComponent().getClassName());
		assertEquals(7, started.getLongExtra("recipeID", 0));
		assertEquals(3, started.getIntExtra("fragmentAction", 0));
	}
}
