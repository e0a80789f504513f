/*
 * Robolectric test helpers that drain the main looper and flatten a view tree into its visible,
 * non-empty texts by a depth-first walk. openRecipe drives the launcher through the licence dialog
 * and a row tap, then builds the detail activity from the captured intent. describe idles first so
 * that posted work and dialogs show before reading.
 */
package au.com.lanvilin.sourdoughapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Test helper: reads what a screen shows, the way a person would see it. */
final class Screen {
	private Screen() {
	}

	/** Runs what is posted to the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every shown text below the view, in layout order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A hidden or gone parent ends the walk, so its children are skipped even when they are
		// visible themselves.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** From the launcher: accept the licence, tap the recipe's row and open the detail it starts. */
	static ActivityRecipeDetail openRecipe(String title) {
		ActivityRecipeList list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		// Setup leaves the licence alert on top; it must be accepted, and the looper idled, before
		// the list rows are read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ListView rows = list.findViewById(android.R.id.list);
		// The text index is used as the row position, which holds only while each visible row
		// yields exactly one text.
		int row = texts(rows).indexOf(title);
		rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
		// The detail activity is built from the intent the list recorded as started, so it gets
		// the same extras.
		return Robolectric.buildActivity(ActivityRecipeDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** The activity's texts, then those of each dialog that shows, the one on top last. */
	static String describe(Activity activity) {
		idle();
		StringBuilder text = new StringBuilder("Screen " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs stay in the shown list, so only those still showing are added.
			if (dialog.isShowing()) {
				text.append("\nDialog: ").append(texts(dialog.getWindow().getDecorView()));
			}
		}
		return text.toString();
	}
}
