/*
 * Shows one image full screen on a black background, using the image path passed in an intent
 * extra, or a default recipe picture when the path is null or empty. createOpenImageListener
 * builds a click handler that other activities attach to open this screen for a result.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import au.com.lanvilin.sourdoughapprentice.R;

public class ActivityImageView extends Activity {
	/**
	 * Extra key shared by the launch listener and onCreate, so both read and write the same name.
	 */
	public static String imageNameExtra = "imageName";

	/**
	 * The request code comes back to fromActivity's onActivityResult when this screen closes.
	 */
	public static View.OnClickListener createOpenImageListener(final Activity fromActivity, final String imagePath, final int requestCode) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(fromActivity, ActivityImageView.class);
				intent.putExtra(imageNameExtra, imagePath);
				fromActivity.startActivityForResult(intent, requestCode);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen(true);
		setContentView(R.layout.activity_imageview);
		// getRootView reaches the top of the window's view tree, so the whole window turns black,
		// not just this layout.
		View rootView = findViewById(R.id.activity_image_view_layout).getRootView();
		rootView.setBackgroundColor(getResources().getColor(R.color.black));
		String imagePath = getIntent().getStringExtra(imageNameExtra);
		ImageView imageView = (ImageView) findViewById(R.id.activity_image_view_image);
		if (imagePath == null || imagePath.equals("")) {
			imageView.setImageResource(R.drawable.default_recipe_image);
		} else {
			Recipe.loadImageInto(this, imageView, imagePath, false);
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	private void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
			// Hides the status bar, and also the action bar when the theme provides one.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			ActionBar actionbar = getActionBar();
			if (actionbar != null) actionbar.hide();
		} else {
			// Clearing all flags shows the system bars again
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			ActionBar actionbar = getActionBar();
			if (actionbar != null) actionbar.show();
		}
	}
}
