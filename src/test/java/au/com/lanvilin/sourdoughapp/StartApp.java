/*
 * Runs the launcher through its full setup lifecycle under Robolectric and prints its visible
 * texts and any showing dialog, such as the licence prompt.
 */
package au.com.lanvilin.sourdoughapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher as Android would and prints its first screen (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		ActivityRecipeList activity = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		System.out.println(Screen.describe(activity));
	}
}
