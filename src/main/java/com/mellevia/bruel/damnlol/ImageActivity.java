/*
 * Shows one image full screen with zoom. onCreate reads the imageLink and title extras, builds a
 * TouchImageView in code, fills the main layout with it and has the shared Global.imageLoader load
 * the link into it. The menu's zoom items call scale on the view. Back and Up leave with the ...2
 * animation pair, and onDestroy drops the bitmap and the view reference.
 */
package com.mellevia.bruel.damnlol;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mellevia.bruel.damnlol.caching.ImageLoader;

public class ImageActivity extends SherlockActivity {
	String imageLink;

	TouchImageView imageView;

	LinearLayout main;
	
	ImageLoader imageLoader;
	
	TextView titleView;
	
	String title;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing the bitmap first removes the view's hold on it before the field is nulled.
		imageView.setImageBitmap(null);
		imageView = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.animation_enter2,
				R.animator.animation_leave2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entry uses the animation_enter/animation_leave pair, while every exit path here uses the
		// ...2 pair.
		overridePendingTransition(R.animator.animation_enter,
				R.animator.animation_leave);
		setContentView(R.layout.image);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.nav_bg));
		actionBar.setDisplayHomeAsUpEnabled(true);

		main = (LinearLayout) findViewById(R.id.main);
		
		titleView = (TextView) findViewById(R.id.title);

		Bundle extras = getIntent().getExtras();

		imageLink = extras.getString("imageLink");
		title = extras.getString("title");
		
		actionBar.setTitle(title);

		imageView = new TouchImageView(this);
		// Software layer on API 11+ so large images can still be drawn
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		Global.imageLoader.DisplayImage(imageLink, imageView);
		imageView.setMaxZoom(14f);
		// FILL_PARENT in both directions makes the view take the whole main layout.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		imageView.setLayoutParams(params);

		main.addView(imageView);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.zoom, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.animator.animation_enter2,
					R.animator.animation_leave2);
			return true;
		// Each zoom item scales the view one step in or out, then still passes the item on to the
		// superclass.
		case R.id.menu_zoom_in:
			imageView.scale(true);
			return super.onOptionsItemSelected(item);
		case R.id.menu_zoom_out:
			imageView.scale(false);
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
}
