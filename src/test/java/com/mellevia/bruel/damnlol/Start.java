package com.mellevia.bruel.damnlol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, kept out of the test run: starts the site stand-in, launches the list through
 * the launcher, prints each row of the first batch and writes a screenshot to
 * target/screenshot.png. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		DamnLolActivity activity = App.launch().get();

		// Scrolls to each row of the first batch as its user would, so that its image is fetched.
		int rows = activity.lolList.size();
		for (int i = 0; i < rows; i++) {
			activity.newLolsListView.setSelection(i);
			App.waitForBatch(activity);
			View row = activity.newLolsListView.getChildAt(i - activity.newLolsListView.getFirstVisiblePosition());
			DamnLolActivity.LolViewHolder holder = (DamnLolActivity.LolViewHolder) row.getTag();
			System.out.println("Row " + i + ": " + holder.title.getText() + " [image "
					+ (holder.isLoaded ? "loaded" : "not loaded") + "]");
		}

		activity.newLolsListView.setSelection(0);
		App.waitForBatch(activity);
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}
}
