/*
 * The launcher activity hosts a single RecipeListFragment under the tag "recipeList". The fragment
 * queries the recipes URI for id, name and image columns and binds the rows through a
 * CursorAdapter, and a ContentObserver runs the query again on every change. A tap in the list
 * comes back to the activity through FragmentListener.onItemSelected, which starts
 * ActivityRecipeDetail with the recipe id and fragment action 3. An incoming intent whose
 * "dialogContext" bundle carries initialAction 3 takes the same path. The options menu starts each
 * of the other screens, with fragment action 2 for a new recipe.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

/**
 * The launcher. Lists the recipes the provider holds and opens the one tapped in
 * ActivityRecipeDetail; its menu reaches the screens nothing else starts.
 */
public class ActivityRecipeList extends Activity implements FragmentListener {
	private RecipeListFragment listFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looking the fragment up by tag reuses the one the framework restored after a rotation,
		// so a second copy is not added over it.
		listFragment = (RecipeListFragment) getFragmentManager().findFragmentByTag("recipeList");
		if (listFragment == null) {
			listFragment = new RecipeListFragment();
			getFragmentManager().beginTransaction().replace(android.R.id.content, listFragment, "recipeList").commit();
			// This runs the commit at once, so the fragment is already added when it is passed to
			// the calls below.
			getFragmentManager().executePendingTransactions();
		}
		new EulaManager(this).showEula(false);
		ActivitySettings.showTipsIfNeeded(listFragment);
		// The check is true only on the first creation, so a recreated activity does not open the
		// detail a second time for the same intent.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets a later getIntent return it rather than the one that first
		// started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * The "next alarm" notification asks for a recipe's detail through the "dialogContext" extra.
	 */
	private void handleIntent(Intent intent) {
		Bundle dialogContext = intent.getBundleExtra("dialogContext");
		// getInt gives 0 for a missing key, so bundles without "initialAction" are ignored.
		if (dialogContext != null && dialogContext.getInt("initialAction") == 3) {
			onItemSelected(dialogContext.getLong("recipeID"));
		}
	}

	@Override
	public void onItemSelected(long id) {
		// The list fragment and handleIntent both come here with the recipe's _id.
		Intent intent = new Intent(this, ActivityRecipeDetail.class);
		intent.putExtra("recipeID", id);
		// The value 3 matches the initialAction that handleIntent accepts.
		intent.putExtra("fragmentAction", 3);
		startActivity(intent);
	}

	/**
	 * Both fragment callbacks are left empty, because this activity keeps its fragment in
	 * listFragment itself.
	 */
	@Override
	public void onFragmentAttached(Fragment fragment) {
	}

	@Override
	public void onFragmentDetached(Fragment fragment) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recipe_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.recipe_list_menu_new:
				// No "recipeID" extra is sent here, unlike onItemSelected.
				startActivity(new Intent(this, ActivityRecipeDetail.class).putExtra("fragmentAction", 2));
				return true;
			case R.id.recipe_list_menu_clock:
				startActivity(new Intent(this, ActivityClock.class));
				return true;
			case R.id.recipe_list_menu_settings:
				startActivity(new Intent(this, ActivitySettings.class));
				return true;
			case R.id.recipe_list_menu_refresh_starter:
				// The starter dialog gets the list fragment as its caller, not the activity.
				RefreshStarterDialog.open(listFragment);
				return true;
			case R.id.recipe_list_menu_feedback:
				BreadUtils.sendFeedbackEmail(this);
				return true;
			case R.id.recipe_list_menu_licence:
				new EulaManager(this).showEula(true);
				return true;
			default:
				// Ids not handled here go to the superclass.
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The recipe rows in the provider's default order, re-read whenever the recipes URI changes.
	 */
	public static class RecipeListFragment extends ListFragment {
		private ImageLoader imageLoader;
		/**
		 * The Handler is bound to the thread that builds the fragment, which is the main thread in
		 * onCreate, so refresh touches the adapter on that thread.
		 */
		private final ContentObserver recipesObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				refresh();
			}
		};

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			imageLoader = new ImageLoader(getActivity());
			// The adapter starts without a cursor and gets one from refresh. Flags 0 turn off its
			// own requery, and the observer does that work instead.
			setListAdapter(new CursorAdapter(getActivity(), null, 0) {
				@Override
				public View newView(Context context, Cursor cursor, ViewGroup parent) {
					return LayoutInflater.from(context).inflate(R.layout.row_recipe_list, parent, false);
				}

				// Column indices follow the projection in refresh: 0 is _id, 1 is name and 2 is
				// imageLocation.
				@Override
				public void bindView(View view, Context context, Cursor cursor) {
					((TextView) view.findViewById(R.id.row_recipe_list_name)).setText(cursor.getString(1));
					// A null or empty location falls back to the bundled default drawable key.
					String imagePath = cursor.getString(2);
					imageLoader.displayImage(imagePath == null || imagePath.isEmpty() ? "DRAWABLE:default_recipe_image" : imagePath,
							(ImageView) view.findViewById(R.id.row_recipe_list_image));
				}
			});
			// notifyForDescendants is true, so a change to any URI below the recipes URI also
			// triggers a refresh.
			getActivity().getContentResolver().registerContentObserver(ContentProvider.getRecipesUri(), true, recipesObserver);
			refresh();
		}

		private void refresh() {
			// CursorAdapter needs a column named _id, and its value becomes the row id given to
			// onListItemClick. changeCursor closes the cursor it replaces.
			Cursor cursor = getActivity().getContentResolver().query(ContentProvider.getRecipesUri(),
					new String[]{ContentProvider.RecipeColumn._id.name(), ContentProvider.RecipeColumn.name.name(), ContentProvider.RecipeColumn.imageLocation.name()},
					null, null, null);
			((CursorAdapter) getListAdapter()).changeCursor(cursor);
		}

		/**
		 * The id here is the _id of the tapped row, taken from the cursor.
		 */
		@Override
		public void onListItemClick(ListView listView, View view, int position, long id) {
			((FragmentListener) getActivity()).onItemSelected(id);
		}

		@Override
		public void onDestroy() {
			// The observer is unregistered first, so no refresh can run after the cursor is
			// cleared. changeCursor(null) closes the last cursor.
			getActivity().getContentResolver().unregisterContentObserver(recipesObserver);
			if (getListAdapter() != null) {
				((CursorAdapter) getListAdapter()).changeCursor(null);
			}
			super.onDestroy();
		}
	}
}
