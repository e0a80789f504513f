package au.com.lanvilin.sourdoughapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import au.com.lanvilin.sourdoughapprentice.R;

/**
 * Hosts one fragment at a time under the tag "detailRecipeFragment" and tracks it for back
 * handling.
 */
public class ActivityRecipeDetail extends Activity implements FragmentListener {
	private Fragment currentFragment;
	private Bundle fragmentArguments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipe_detail);

		// getActionBar() can be null without an action bar. The exception is swallowed so the
		// screen still opens.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ignored) {
		}

		// After recreation the FragmentManager restores the fragment, so a new one is built only
		// on first launch.
		if (savedInstanceState == null) {
			Fragment newFragment = null;
			// Code 6 opens the alarm editor and 3 opens recipe detail. Any other value, including
			// the default 2, opens the recipe editor.
			int fragmentType = getIntent().getIntExtra("fragmentAction", 2);
			if (fragmentType == 6) {
				ContentProvider contentProvider = new ContentProvider(this);
				Recipe recipe = contentProvider.openDatabase().getRecipe(getIntent().getLongExtra("recipeID", 0));
				contentProvider.closeDatabase();
				newFragment = AlarmsEditFragment.newInstance(recipe, true);
			} else {
				fragmentArguments = new Bundle();
				fragmentArguments.putLong("recipeID", getIntent().getLongExtra("recipeID", 0));
				Intent intent = getIntent();
				String action = intent.getAction();
				// A VIEW intent is expected to carry a scheme, because scheme is not null-checked.
				// File or content URIs force code 4, which opens the recipe editor for an import.
				if (action != null && action.equals(Intent.ACTION_VIEW)) {
					// Opened from a file or content URI
					String scheme = intent.getScheme();
					if (scheme.equals(ContentResolver.SCHEME_FILE) || scheme.equals(ContentResolver.SCHEME_CONTENT)) {
						fragmentType = 4;
					}
				}
				if (fragmentType == 3) {
					newFragment = new RecipeDetailFragment();
				} else {
					newFragment = new RecipeEditFragment();
				}
				fragmentArguments.putInt("fragmentAction", fragmentType);
				newFragment.setArguments(fragmentArguments);
			}
			showFragment(newFragment);
		} else {
			// Arguments come back from saved state and the live fragment is found again by its
			// tag.
			fragmentArguments = savedInstanceState.getBundle("instanceStateBundle");
			currentFragment = getFragmentManager().findFragmentByTag("detailRecipeFragment");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("instanceStateBundle", fragmentArguments);
	}

	@Override
	public void onItemSelected(long id) {
	}

	@Override
	public void onBackPressed() {
		// In the recipe editor, back cancels the edit instead of leaving the activity.
		if (currentFragment instanceof RecipeEditFragment) {
			((RecipeEditFragment) currentFragment).cancelEdit(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Any fragment already under the tag is removed before the replace.
	 */
	private void showFragment(Fragment fragment) {
		Fragment oldFragment = getFragmentManager().findFragmentByTag("detailRecipeFragment");
		if (oldFragment != null) {
			getFragmentManager().beginTransaction().remove(oldFragment).commit();
		}
		getFragmentManager().beginTransaction().replace(R.id.recipe_detail_container, fragment, "detailRecipeFragment").commit();
		currentFragment = fragment;
	}

	@Override
	public void onFragmentAttached(Fragment fragment) {
		// The attached fragment's arguments become the ones saved with the instance state.
		fragmentArguments = fragment.getArguments();
		showFragment(fragment);
	}

	@Override
	public void onFragmentDetached(Fragment fragment) {
		// Detaching the hosted fragment closes the whole activity.
		finish();
	}
}
