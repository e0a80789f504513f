/*
 * Drives the recipe provider through the application's ContentResolver under Robolectric. It
 * checks the MIME types of collection and single-row URIs, then runs insert, query, update and
 * delete round trips on recipes and alarm actions. It checks that an unrecognised path is refused,
 * and finally calls checkDatabaseIntegrity on a provider instance built directly. All three tests
 * share the name helper and recipeRow. The integrity test mixes two writers on purpose:
 * ActivitySettingsTest.saveRecipe stores a complete recipe, while resolver writes touch only the
 * recipe row, which is how malformed and orphaned data are produced.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's URIs through a ContentResolver; then the database integrity check. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
	/**
	 * ACTIONS, like the unknown path in anUnknownUriIsRefused, spells out the authority by hand,
	 * so both must follow any change to the authority the provider matches.
	 */
	private static final Uri RECIPES = ContentProvider.getRecipesUri();
	private static final Uri ACTIONS = Uri.parse("content://au.com.lanvilin.sourdoughapprentice.provider.Recipes/actions");
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Returns the name column of the first row the URI yields, or null when the cursor is empty,
	 * which is how the tests detect a deleted row; on a collection URI the result depends on the
	 * order the provider returns rows in.
	 */
	private String name(Uri uri) {
		try (Cursor cursor = resolver.query(uri, new String[]{"name"}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/**
	 * Only recipe columns, with no stages, ingredients or alarms, so a row inserted from this is
	 * exactly what the integrity check treats as malformed.
	 */
	private static ContentValues recipeRow(String name) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("loafSize", 900);
		row.put("loafQuantity", 1);
		row.put("alarmsEnabled", 0);
		row.put("updated", 0);
		return row;
	}

	@Test
	public void recipesAndActionsAreQueriedInsertedUpdatedAndDeleted() {
		assertEquals("vnd.android.cursor.dir/vnd.au.com.lanvilin.sourdoughapprentice", resolver.getType(RECIPES));
		assertEquals("vnd.android.cursor.dir/vnd.au.com.lanvilin.sourdoughapprentice", resolver.getType(ACTIONS));
		// Appending an id switches the type from the dir form to the item form, for both tables.
		assertEquals("vnd.android.cursor.item/vnd.au.com.lanvilin.sourdoughapprentice", resolver.getType(ContentUris.withAppendedId(RECIPES, 1)));
		assertEquals("vnd.android.cursor.item/vnd.au.com.lanvilin.sourdoughapprentice", resolver.getType(ContentUris.withAppendedId(ACTIONS, 1)));

		Uri rye = resolver.insert(RECIPES, recipeRow("Rye"));
		resolver.insert(RECIPES, recipeRow("apple loaf"));
		// Although it was inserted second, "apple loaf" is expected first, so this assertion rests
		// on the provider's row order, not on insertion order.
		assertEquals("apple loaf", name(RECIPES));
		assertEquals("Rye", name(rye));
		ContentValues renamed = new ContentValues();
		renamed.put("name", "Dark rye");
		assertEquals(1, resolver.update(rye, renamed, null, null));
		assertEquals("Dark rye", name(rye));
		assertEquals(1, resolver.delete(rye, null, null));
		assertEquals(null, name(rye));
		assertEquals(1, resolver.delete(RECIPES, "name = ?", new String[]{"apple loaf"}));

		// Row 1 of the actions table is the default profile; copying it gives a complete set of
		// columns without listing them here, and dropping _id lets insert assign a fresh key
		// instead of repeating the default's.
		Uri defaultAction = ContentUris.withAppendedId(ACTIONS, 1);
		ContentValues action = new ContentValues();
		try (Cursor cursor = resolver.query(defaultAction, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			DatabaseUtils.cursorRowToContentValues(cursor, action);
		}
		action.remove("_id");
		action.put("name", "Loud");
		Uri loud = resolver.insert(ACTIONS, action);
		// The collection still starts with the default profile, so the copied row comes after it.
		assertEquals("Default alarm profile", name(ACTIONS));
		renamed.put("name", "Quiet");
		assertEquals(1, resolver.update(loud, renamed, null, null));
		assertEquals("Quiet", name(loud));
		assertEquals(1, resolver.delete(loud, null, null));
		assertEquals(null, name(loud));
	}

	@Test
	public void anUnknownUriIsRefused() {
		Uri stages = Uri.parse("content://au.com.lanvilin.sourdoughapprentice.provider.Recipes/stages");
		// Every operation on the unknown path must throw one of the two caught exceptions; fail
		// raises an AssertionError, which the catch does not take, so an accepted call fails the
		// test.
		Runnable[] calls = {
				() -> resolver.getType(stages),
				() -> resolver.query(stages, null, null, null, null),
				() -> resolver.insert(stages, recipeRow("x")),
				() -> resolver.update(stages, recipeRow("x"), null, null),
				() -> resolver.delete(stages, null, null)};
		for (Runnable call : calls) {
			try {
				call.run();
				fail("accepted " + stages);
			} catch (IllegalArgumentException | IllegalStateException refused) {
				// refused
			}
		}
	}

	@Test
	public void integrityCheckFindsAndRemovesOrphanedAndMalformedRows() {
		long kept = ActivitySettingsTest.saveRecipe("Kept");
		ContentProvider provider = new ContentProvider(RuntimeEnvironment.getApplication());
		// With false the check only reports: it returns true when nothing is wrong and leaves the
		// data as it is.
		assertTrue(provider.checkDatabaseIntegrity(false));

		// A recipe row without stages is malformed; a fix deletes it.
		Uri bare = resolver.insert(RECIPES, recipeRow("Bare"));
		assertFalse(provider.checkDatabaseIntegrity(false));
		assertEquals("Bare", name(bare));
		// With true it still returns false, since it found a fault, but it deletes the bare row,
		// so the next report-only check passes.
		assertFalse(provider.checkDatabaseIntegrity(true));
		assertEquals(null, name(bare));
		assertTrue(provider.checkDatabaseIntegrity(false));

		// The provider deletes the recipe row only: its stages, ingredients and alarms are orphans.
		long gone = ActivitySettingsTest.saveRecipe("Gone");
		resolver.delete(ContentUris.withAppendedId(RECIPES, gone), null, null);
		// The repair pass finds the stages, ingredients and alarms left behind by "Gone" and
		// removes them, so the following report-only check is clean.
		assertFalse(provider.checkDatabaseIntegrity(true));
		assertTrue(provider.checkDatabaseIntegrity(false));

		// A selected variation with no stage is reported, but the recipe stays.
		ContentValues variation = new ContentValues();
		variation.put("variationSelected", "Missing");
		resolver.update(ContentUris.withAppendedId(RECIPES, kept), variation, null, null);
		assertFalse(provider.checkDatabaseIntegrity(true));
		assertEquals("Kept", name(ContentUris.withAppendedId(RECIPES, kept)));
	}
}
