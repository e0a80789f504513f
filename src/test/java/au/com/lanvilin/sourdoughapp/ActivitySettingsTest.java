/*
 * Robolectric tests that reach the settings screen as a user does and check what each preference
 * stores, and how the unit, export, diagnostics and trace settings act on the rest of the app.
 * openSettings accepts the licence, picks the menu item, builds ActivitySettings from the intent
 * the list started and keeps its PreferenceFragment. tap, choose and ok then work on that screen,
 * so openSettings must run first. Other test classes also use the static helpers saveRecipe,
 * useUnits and forgetUnitSystem. The unit-system cache is cleared after every test because it
 * outlives an activity.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.lanvilin.sourdoughapprentice.R;

/** The settings screen, opened from the launcher's menu; then the unit system and export rules. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
	/**
	 * These fields are set only by openSettings; tap and choose dereference settings and screen,
	 * so they throw a NullPointerException if it was not called.
	 */
	private ActivityRecipeList list;
	private Activity settings;
	private PreferenceFragment screen;

	/**
	 * ShadowMediaPlayer can only load a data source that has media info registered, so the default
	 * notification sound is given a 1000 ms length here.
	 */
	@Before
	public void device() {
		// A device with a notification sound and mounted storage; background tasks run in turn.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask background work runs at once on the calling thread, so the toasts, files and
		// log lines it produces already exist when the next line checks them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void newProcess() throws Exception {
		forgetUnitSystem();
	}

	/** The unit system is cached for the process; this forgets it as a new process would. */
	static void forgetUnitSystem() throws Exception {
		java.lang.reflect.Field cache = ActivitySettings.class.getDeclaredField("unitSystem");
		cache.setAccessible(true);
		cache.setInt(null, -1);
	}

	/** Starts with the stored unit system, as a new process does. */
	static void useUnits(String stored) throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the stored name is in place before the cache is cleared
		// and the next lookup reloads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.unit_system_preference_name), stored).commit();
		forgetUnitSystem();
	}

	static long saveRecipe(String title) {
		Recipe recipe = Recipe.createDefault(RuntimeEnvironment.getApplication());
		recipe.setTitle(title);
		ContentProvider cp = new ContentProvider(RuntimeEnvironment.getApplication()).openDatabase();
		assertTrue(cp.saveRecipe(recipe));
		cp.closeDatabase();
		// The id is read after the save; callers compare it with the recipeID extras of the
		// intents they capture.
		return recipe.getDatabaseId();
	}

	private void openSettings() {
		list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		// The licence is accepted first, because cancelling it would finish the list activity, as
		// ActivityRecipeListTest shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		shadowOf(list).clickMenuItem(R.id.recipe_list_menu_settings);
		// Building the settings activity from the intent that the menu click started checks that
		// the menu item really leads there.
		settings = Robolectric.buildActivity(ActivitySettings.class, shadowOf(list).getNextStartedActivity()).setup().get();
		Screen.idle();
		screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference's row on the settings screen. */
	private Preference tap(int keyId) {
		String key = settings.getString(keyId);
		// Positions in the root adapter are the ListView's positions, so the index i found by key
		// is also the one clicked. The click passes only that position, with no view and an id of
		// 0.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				((ListView) screen.getView().findViewById(android.R.id.list)).performItemClick(null, i, 0);
				Screen.idle();
				return (Preference) rows.getItem(i);
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list preference and picks the entry at the position. */
	private Preference choose(int keyId, int position) {
		Preference preference = tap(keyId);
		// The latest dialog is the one the list preference just opened, and position indexes its
		// entries; for the unit system, entry 2 gives Ounces and Fahrenheit below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		Screen.idle();
		return preference;
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
	}

	@Test
	public void eachPreferenceShowsItsSummaryAndStoresItsValue() {
		openSettings();
		Preference units = choose(R.string.unit_system_preference_name, 2);
		assertEquals("Ounces and Fahrenheit", units.getSummary());
		assertFalse(ActivitySettings.isGrams(settings));
		// Each tap flips its checkbox once, leaving show-all on and tips off.
		Preference allFinalDough = tap(R.string.show_all_final_dough_preference_name);
		assertEquals("Every ingredient of the final dough is listed", allFinalDough.getSummary());
		assertTrue(ActivitySettings.showAllFinalDough(settings));
		Preference tips = tap(R.string.show_tips_preference_name);
		assertEquals("Tips are off", tips.getSummary());
		assertFalse(ActivitySettings.areTipsEnabled(settings));
		// Entry 5 of the lock time list is 1 hour, stored as 60 × 60 × 1000 = 3600000 ms.
		Preference lock = choose(R.string.screen_lock_time_preference_name, 5);
		assertEquals("1 hour", lock.getSummary());
		assertEquals(3600000, ActivitySettings.getScreenLockTime(settings));

		// The timer sound comes back from the ringtone picker.
		Preference timer = tap(R.string.timer_notification_preference_name);
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// The picked sound needs media info just as the default one does. Tapping the timer
		// preference started the ringtone picker, whose result is handed back as RESULT_OK.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent picked = new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound);
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, picked);
		assertEquals(sound.toString(), ActivitySettings.getTimerNotificationUri(settings));
		assertEquals("7", timer.getSummary());
	}

	@Test
	public void unitSystemChangesTheUnitsOfTheDetailAndTheEditor() {
		long id = saveRecipe("My rye");
		openSettings();
		choose(R.string.unit_system_preference_name, 2);
		// The same recipe is opened twice: fragmentAction 3 for the detail screen and, further
		// down, 0 for the editor.
		Intent detail = new Intent(list, ActivityRecipeDetail.class).putExtra("recipeID", id).putExtra("fragmentAction", 3);
		List<String> shown = Screen.texts(Robolectric.buildActivity(ActivityRecipeDetail.class, detail).setup().get().getWindow().getDecorView());
		// The editor's 900 g becomes 900 × 0.035274 = 31.7466, shown to three decimals as 31.747
		// oz. The shown texts are the failure message, so a miss prints what was on screen.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("31.747", "oz", "Weight (oz)", "68 °F")));

		// Grams and Fahrenheit: the editor weighs in grams under a grams header.
		choose(R.string.unit_system_preference_name, 1);
		Intent editor = new Intent(list, ActivityRecipeDetail.class).putExtra("recipeID", id).putExtra("fragmentAction", 0);
		shown = Screen.texts(Robolectric.buildActivity(ActivityRecipeDetail.class, editor).setup().get().getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("900", "g", "Weight (g)", "68", "°F")));
		// The header follows the new unit system, so no ounce header is left over from the earlier
		// one.
		assertFalse(shown.contains("Weight (oz)"));
	}

	@Test
	public void resetDefaultRecipesKeepsTheUserRecipes() {
		saveRecipe("My rye");
		openSettings();
		tap(R.string.reset_default_recipes_preference_name);
		// ok confirms the reset; with the AsyncTask executor inline, its toast is already there
		// when checked.
		ok();
		assertEquals("Default recipes reset", ShadowToast.getTextOfLatestToast());
		assertTrue(Screen.texts(list.findViewById(android.R.id.list)).contains("My rye"));
	}

	@Test
	public void sendDiagnosticsMailsTheDatabaseAndTheLogWithTheCheckReport() throws Exception {
		saveRecipe("My rye");
		openSettings();
		// Entry 1 turns trace on so the check report is written to the log, and the log's folder
		// is made so the file can be created.
		choose(R.string.trace_setting_preference_name, 1);
		File log = BreadUtils.AppLog.getLogFile().getAbsoluteFile();
		log.getParentFile().mkdirs();
		tap(R.string.send_diagnostics_preference_name);
		ok();
		// The started activity is a chooser, so the send intent it wraps is read from
		// EXTRA_INTENT.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Streams come in a fixed order: the database copy first and the log second. The copy sits
		// at another path, so only its length is compared with the database.
		assertEquals(Uri.fromFile(log), files.get(1));
		assertEquals(settings.getDatabasePath("sourdough.db").length(), new File(files.get(0).getPath()).length());
		// 19 is the saved recipe plus the 18 default recipes.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("19 recipes in database"));
	}

	@Test
	public void sendDiagnosticsWithoutStorageMailsTheLogAlone() {
		openSettings();
		// Storage is unmounted only after the settings screen is open, so only the send meets it.
		// The database copy fails with the toast, and the mail carries the log alone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(R.string.send_diagnostics_preference_name);
		ok();
		assertEquals(settings.getString(R.string.toast_output_path_create_fail), ShadowToast.getTextOfLatestToast());
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(BreadUtils.AppLog.getLogFile())), files);
	}

	@Test
	public void exportWritesOneRecipeFileInTheChosenFolderThatTheImportReadsBack() throws Exception {
		saveRecipe("My rye");
		File folder = new File(Environment.getExternalStorageDirectory(), "Recipes");
		// mkdirs returns true only when it creates the folder, so the folder starts new and empty.
		assertTrue(folder.mkdirs());
		openSettings();
		tap(R.string.export_recipes_preference_name);
		ListView folders = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("file_path_chooser")).getDialog().findViewById(R.id.dialog_file_chooser_list);
		// Robolectric builds no list rows until populateItems runs; after it, row 0 must be the
		// Recipes folder.
		shadowOf(folders).populateItems();
		assertEquals("Recipes", folders.getItemAtPosition(0));
		folders.getChildAt(0).findViewById(R.id.dialog_file_chooser_radio_button).performClick();
		Screen.idle();
		assertTrue(Screen.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Save every recipe as a file in Storage/Recipes?"));
		ok();
		// The user recipe and the 18 defaults.
		assertEquals("19 recipes exported", ShadowToast.getTextOfLatestToast());
		// The export writes into one folder it creates inside the chosen one. Each file is named
		// df_ plus the lower-cased title with spaces as underscores, then .bbz, so My rye gives
		// df_my_rye.bbz.
		File exported = new File(folder.listFiles()[0], "df_my_rye.bbz");
		assertEquals("My rye", Recipe.fromJsonFile(settings, Uri.fromFile(exported), false, null).getTitle());
	}

	@Test
	public void exportFolderChooserOpensOnStorageItCannotList() throws Exception {
		// Storage that is there but cannot be listed, as before the storage permission is granted.
		// The tests run with every permission, so a plain file stands in for it.
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempFile("storage", ""));
		openSettings();
		tap(R.string.export_recipes_preference_name);
		DialogFragment chooser = (DialogFragment) settings.getFragmentManager().findFragmentByTag("file_path_chooser");
		assertTrue(chooser.getDialog().isShowing());
		assertEquals(0, ((ListView) chooser.getDialog().findViewById(R.id.dialog_file_chooser_list)).getCount());
	}

	@Test
	public void traceWritesTheLogOnlyWhenOnAlsoAfterARestart() {
		openSettings();
		File log = BreadUtils.AppLog.getLogFile().getAbsoluteFile();
		log.getParentFile().mkdirs();
		choose(R.string.trace_setting_preference_name, 1);
		saveRecipe("Logged");
		long logged = log.length();
		assertTrue(logged > 0);
		// A new process starts with trace off until MainApp applies the stored setting.
		MainApp.setAppMode(0);
		RuntimeEnvironment.getApplication().onCreate();
		saveRecipe("Logged again");
		// The log grows again, so onCreate turned trace back on from the stored setting.
		assertTrue(log.length() > logged);
		logged = log.length();
		choose(R.string.trace_setting_preference_name, 0);
		saveRecipe("Not logged");
		assertEquals(logged, log.length());
	}

	@Test
	public void unitSystemsConvertAndFormatWeightsAndTemperatures() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		useUnits("metric");
		// Metric rounds to whole numbers: 999.6 g shows as 1000 and 20.4 °C as 20.
		assertEquals("1000 g 20 °C", ActivitySettings.formatWeight(999.6, context) + " " + ActivitySettings.getWeightUnit(context) + " " + ActivitySettings.formatTemperature(20.4, context));
		assertEquals(1000, ActivitySettings.roundWeight(999.6, context), 0);
		useUnits("metricf");
		// Weights stay in grams, while 20 °C × 9/5 + 32 = 68 °F.
		assertEquals("1000 g 68 °F", ActivitySettings.formatWeight(999.6, context) + " " + ActivitySettings.getWeightUnit(context) + " " + ActivitySettings.formatTemperature(20, context));
		useUnits("us");
		// 1000 g is 35.274 oz to three decimals, and 26.5 °C is 79.7 °F, shown as 80.
		assertEquals("35.274 oz 80 °F", ActivitySettings.formatWeight(1000, context) + " " + ActivitySettings.getWeightUnit(context) + " " + ActivitySettings.formatTemperature(26.5, context));
		assertEquals(35.274, ActivitySettings.roundWeight(1000, context), 0);
		// Weights already in ounces are formatted as they are.
		assertEquals("35.274", ActivitySettings.formatWeightDecimal(35.274, context));
		assertEquals(1000, BreadUtils.ouncesToGrams(BreadUtils.gramsToOunces(1000)), 1e-9);
		assertEquals(20, BreadUtils.fahrenheitToCelsius(BreadUtils.celsiusToFahrenheit(20)), 1e-9);
		// An unknown stored name reads as metric.
		useUnits("imperial");
		assertTrue(ActivitySettings.isMetric(context) && ActivitySettings.isGrams(context));
	}

	@Test
	public void exportNumbersClashingFileNamesAndReportsAFolderItCannotMake() throws Exception {
		saveRecipe("Rye loaf 2.0");
		// Case is dropped, and the point and the colon become underscores like the spaces, so both
		// titles map to df_rye_loaf_2_0; one of them gets (2) before the extension.
		saveRecipe("rye:loaf 2 0");
		android.content.Context context = RuntimeEnvironment.getApplication();
		File base = Files.createTempDirectory("export").toFile();
		// exportRecipes returns the text of its toast; 20 is the two saved recipes plus the 18
		// defaults.
		assertEquals("20 recipes exported", BreadUtils.exportRecipes(context, base.getPath()));
		String[] names = base.listFiles()[0].list((folder, name) -> name.startsWith("df_rye_loaf"));
		Arrays.sort(names);
		assertEquals("[df_rye_loaf_2_0(2).bbz, df_rye_loaf_2_0.bbz]", Arrays.toString(names));

		File notAFolder = new File(base, "file");
		assertTrue(notAFolder.createNewFile());
		// An existing plain file cannot be made into a folder, so the failure text is returned
		// instead of a count.
		assertEquals(context.getString(R.string.toast_output_path_create_fail), BreadUtils.exportRecipes(context, notAFolder.getPath()));
	}
}
