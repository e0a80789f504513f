package au.com.lanvilin.sourdoughapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

	/** The activity's texts, then those of each dialog that shows, the one on top last. */
	static String describe(Activity activity) {
		idle();
		StringBuilder text = new StringBuilder("Screen " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				text.append("\nDialog: ").append(texts(dialog.getWindow().getDecorView()));
			}
		}
		return text.toString();
	}
}
