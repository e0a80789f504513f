package au.com.lanvilin.sourdoughapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

/**
 * Asks whether to delete a recipe or only its image. Every dismissal, including back, reports
 * resultCode to the target fragment, except the one that takes the dialog down with its screen
 * (as in a rotation): the recreated dialog reports instead. It stays 1 (cancel) unless a button
 * changed it.
 */
public class ConfirmDeleteRecipeDialog extends DialogFragment {

	// 1 = cancel, 2 = delete recipe, 0 = delete image only
	private int resultCode = 1;

	/**
	 * The arguments carry the recipe id and request code. They come back as "dialogContext", so
	 * the caller knows which recipe was meant.
	 */
	public static void showConfirmDelete(Fragment caller, long recipeID, int callerRequestCode){
		Bundle context = new Bundle();
		context.putLong("recipeID", recipeID);
		context.putInt("callerRequestCode", callerRequestCode);
		FragmentManager fm = caller.getFragmentManager();
		ConfirmDeleteRecipeDialog dialog = new ConfirmDeleteRecipeDialog();
		dialog.setArguments(context);
		dialog.setTargetFragment(caller, callerRequestCode);  // Set caller as the target, with a user defined request code
		dialog.show(fm, "confirmDeleteRecipe");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Dialog d = this.getDialog();
		d.setTitle(this.getString(R.string.dialog_confirm_delete_recipe_title));
		View v = inflater.inflate(R.layout.dialog_confirm_delete_recipe, container);

		// The provider is closed as soon as the single recipe is loaded.
		ContentProvider cp = new ContentProvider(getActivity()); 
		Recipe recipe = cp.openDatabase().getRecipe(getArguments().getLong("recipeID"));
		cp.closeDatabase();

		TextView txt = (TextView) v.findViewById(R.id.dialog_confirm_delete_recipe_name);
		txt.setText(recipe.getTitle());

		ImageView iv = (ImageView) v.findViewById(R.id.dialog_confirm_delete_recipe_image);
		Recipe.loadImageInto(getActivity(), iv, recipe.getImagePath(), true);
		
		View btnCancel = v.findViewById(R.id.dialog_confirm_delete_cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				resultCode = 1;
				dismiss();
			}
		});

		View btnDelete = v.findViewById(R.id.dialog_confirm_delete_recipe_button);
		btnDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				resultCode = 2;
				dismiss();
			}
		});

		View btnDeleteImage = v.findViewById(R.id.dialog_confirm_delete_recipe_image_button);
		btnDeleteImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				resultCode = 0;
				dismiss();
			}
		});

		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog){
		// This runs for every way of closing, so the target always gets exactly one result.
		super.onDismiss(dialog);
		// A rotation dismisses the dialog after it has left its screen and then recreates it.
		if (getActivity() == null) return;
		// pass the result and context back to the target fragment
		Intent i = new Intent();
		i.putExtra("dialogContext", getArguments());
		getTargetFragment().onActivityResult(this.getTargetRequestCode(), resultCode, i);
	}
}
