/*
 * Exercises the launcher's menu and first-start behaviour: the daily tips dialog with its
 * navigation and show-tips box, the refresh-starter calculator under two unit systems, the
 * feedback mail chooser, and the licence dialog opened on demand. Each test begins with
 * startAndAccept, which builds the list activity, accepts the licence and idles. Dialogs are then
 * found by fragment tag through dialog, which returns null when none is shown. The After hook
 * clears static caches, so the licence prompt and the unit system behave in each test as on a
 * fresh start.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import au.com.lanvilin.sourdoughapprentice.R;

/** Tips, refresh starter, feedback and the licence, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {

	@After
	public void forgetCaches() throws Exception {
		// Licence acceptance and the unit system are cached for the process; a new test starts as a new process would.
		java.lang.reflect.Field accepted = EulaManager.class.getDeclaredField("cachedAcceptedVersion");
		accepted.setAccessible(true);
		accepted.setInt(null, -1);
		ActivitySettingsTest.forgetUnitSystem();
	}

	private static ActivityRecipeList startAndAccept() {
		ActivityRecipeList list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		return list;
	}

	private static View dialog(ActivityRecipeList list, String tag) {
		DialogFragment dialog = (DialogFragment) list.getFragmentManager().findFragmentByTag(tag);
		// Null when no fragment has the tag, so the absence of a dialog is asserted with
		// assertNull.
		return dialog == null ? null : dialog.getDialog().getWindow().getDecorView();
	}

	@Test
	public void tipsShowAtStartAndStepCloseAndStoreTheShowTipsBox() {
		ActivityRecipeList list = startAndAccept();
		View tips = dialog(list, "tips");
		// Index 1 of the dialog's texts is the tip counter; the index depends on the view order of
		// the dialog's layout.
		assertEquals("Tip 1 of 6", Screen.texts(tips).get(1));
		tips.findViewById(R.id.dialog_tips_next_button).performClick();
		// From tip 1, Next shows tip 2; the two Previous taps step back to tip 1 and then wrap
		// round to the last tip.
		assertTrue(Screen.texts(tips).contains("Default recipes are locked. Use Copy in the menu to make a version you can edit."));
		tips.findViewById(R.id.dialog_tips_previous_button).performClick();
		tips.findViewById(R.id.dialog_tips_previous_button).performClick();
		assertEquals("Tip 6 of 6", Screen.texts(tips).get(1));
		tips.findViewById(R.id.dialog_tips_show_tips_checkbox).performClick();
		// Unticking the box stores the preference at once, before Close is pressed.
		assertFalse(ActivitySettings.areTipsEnabled(list));
		tips.findViewById(R.id.dialog_tips_close_button).performClick();
		Screen.idle();
		assertNull(dialog(list, "tips"));
	}

	@Test
	public void tipsShowOnceADayWhileTurnedOn() {
		// The first start shows tip 1 and records when a tip was last shown.
		startAndAccept();
		// Same day: no second tip.
		assertNull(dialog(Robolectric.buildActivity(ActivityRecipeList.class).setup().get(), "tips"));
		// A day later: the next tip.
		String lastShown = RuntimeEnvironment.getApplication().getString(R.string.last_time_tip_shown_preference_name);
		// Moving the stored time 25 hours back puts it more than a day ago, so the next start
		// shows the following tip.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong(lastShown, System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		ActivityRecipeList list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		Screen.idle();
		assertEquals("Tip 2 of 6", Screen.texts(dialog(list, "tips")).get(1));
		// Turned off: none, even a day later.
		ActivitySettings.setTipsEnabled(list, false);
		// The time is reset to 0, so only the switched-off setting can account for the absent tip.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putLong(lastShown, 0).commit();
		list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		Screen.idle();
		assertNull(dialog(list, "tips"));
	}

	private static View openRefreshStarter(ActivityRecipeList list) {
		shadowOf(list).clickMenuItem(R.id.recipe_list_menu_refresh_starter);
		Screen.idle();
		return dialog(list, "refresh starter");
	}

	@Test
	public void refreshStarterTurnsTheAmountOnHandIntoFeedingInstructions() throws Exception {
		ActivityRecipeList list = startAndAccept();
		View refresh = openRefreshStarter(list);
		// Index 4 holds the instruction text; before an amount is typed it says there is no
		// starter.
		assertTrue(Screen.texts(refresh).get(4).startsWith("You have no starter yet."));
		((EditText) refresh.findViewById(R.id.dialog_starter_refresh_available_starter)).setText("100");
		// The 100 g result is the sum 50 + 25 + 25; only 25 g of the 100 g on hand goes into the
		// mix.
		assertEquals("Mix 50g water, 25g flour and 25g of your starter.\nLeave it for 04:00.\nYou will have 100g of starter.", Screen.texts(refresh).get(4));

		// Grams and Fahrenheit: the amount is still read in grams.
		((DialogFragment) list.getFragmentManager().findFragmentByTag("refresh starter")).dismiss();
		ActivitySettingsTest.useUnits("metricf");
		refresh = openRefreshStarter(list);
		((EditText) refresh.findViewById(R.id.dialog_starter_refresh_available_starter)).setText("100");
		assertTrue(Screen.texts(refresh).get(4).startsWith("Mix 50g water"));
	}

	@Test
	public void sendFeedbackOpensTheMailChooser() {
		ActivityRecipeList list = startAndAccept();
		shadowOf(list).clickMenuItem(R.id.recipe_list_menu_feedback);
		// The mail intent is wrapped in a chooser and read back through EXTRA_INTENT.
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Sourdough recipes feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void licenceShowsOnDemandAndOkKeepsTheApp() {
		ActivityRecipeList list = startAndAccept();
		shadowOf(list).clickMenuItem(R.id.recipe_list_menu_licence);
		Screen.idle();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		List<String> shown = Screen.texts(licence.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Sourdough recipes v1.0") && shown.contains("OK") && !shown.contains("Cancel"));
		// OK closes the licence without finishing the launcher, and no Cancel button is offered.
		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		assertFalse(licence.isShowing());
		assertFalse(list.isFinishing());
	}
}
