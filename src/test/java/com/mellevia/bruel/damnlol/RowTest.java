/*
 * Each test launches the list, acts on a loaded row and checks the intent started, the toast shown
 * or the file written. row reads the holder stored as a child's tag, so its index is a child
 * index, which matches the post position while the list sits at the top. The zoom test drives
 * ImageActivity's TouchImageView through its menu and touch events and reads the scale and
 * translation back from the image matrix.
 */
package com.mellevia.bruel.damnlol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mellevia.bruel.damnlol.caching.MemoryCache;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A loaded row's jobs: full screen with zoom, comments, share and save.
 */
@RunWith(RobolectricTestRunner.class)
public class RowTest {

	static DamnLolActivity.LolViewHolder row(DamnLolActivity activity, int position) {
		return (DamnLolActivity.LolViewHolder) activity.newLolsListView.getChildAt(position).getTag();
	}

	/**
	 * The index is one of Matrix's value constants, such as Matrix.MSCALE_X or Matrix.MTRANS_X.
	 */
	static float matrix(TouchImageView view, int index) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[index];
	}

	/**
	 * TouchImageView scales both axes alike, so the x scale is the whole scale.
	 */
	static float scale(TouchImageView view) {
		return matrix(view, Matrix.MSCALE_X);
	}

	@Test
	public void tappingARowOpensItFullScreenWithZoom() throws Exception {
		DamnLolActivity activity = App.launch().get();
		View child = activity.newLolsListView.getChildAt(1);
		activity.newLolsListView.performItemClick(child, 1, 1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		assertEquals("Cats & Dogs", image.getSupportActionBar().getTitle());
		// The full-screen view shows the very bitmap the memory cache holds for the post's image
		// link, not a fresh copy.
		assertSame(MemoryCache.get("http://m.damnlol.com/pics/cats-dogs.png"),
				((BitmapDrawable) image.imageView.getDrawable()).getBitmap());

		float fitted = scale(image.imageView);
		shadowOf(image).clickMenuItem(R.id.menu_zoom_in);
		// One zoom-in step multiplies the scale by 1.5.
		assertEquals(fitted * 1.5f, scale(image.imageView), 0.001f);
		for (int i = 0; i < 10; i++) {
			shadowOf(image).clickMenuItem(R.id.menu_zoom_in);
		}
		// Ten more steps would reach 1.5^11 ≈ 86.5 times, so the clamp holds the zoom at 14 times
		// the fitted scale, the limit in force here.
		assertEquals(fitted * 14, scale(image.imageView), 0.001f);
		// A drag stops where the zoomed image's left edge meets the view's.
		image.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The move adds 89,990 to the x translation; the image is wider than the view, so the
		// positive offset is taken back to 0.
		image.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90000, 10, 0));
		assertEquals(0, matrix(image.imageView, Matrix.MTRANS_X), 0.001f);
		for (int i = 0; i < 10; i++) {
			shadowOf(image).clickMenuItem(R.id.menu_zoom_out);
		}
		// 14 / 1.5^10 ≈ 0.24 falls below the lower bound, so the zoom returns to exactly the
		// fitted scale.
		assertEquals(fitted, scale(image.imageView), 0.001f);

		shadowOf(image).clickMenuItem(android.R.id.home);
		assertTrue(image.isFinishing());
	}

	@Test
	public void commentButtonOpensTheCommentPageAndFollowsOnlyLiveLinks() throws Exception {
		DamnLolActivity activity = App.launch().get();
		row(activity, 1).commentButton.performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
		String link = intent.getStringExtra("commentLink");
		// The comment link carries the post's desktop address URL-encoded as its href parameter
		// and the screen width as its width parameter.
		assertTrue(link.contains("href=http%3A%2F%2Fdamnlol.com%2Fcats-and-dogs-1011.html"));
		assertTrue(link.contains("&width=" + activity.getResources().getDisplayMetrics().widthPixels + "&"));

		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		assertEquals("Cats & Dogs", comments.getSupportActionBar().getTitle());
		WebView webView = comments.webView;
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());

		String live = "https://login.live.com/oauth20_authorize.srf";
		// A sign-in page link is loaded in the same view and reported as handled.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, live));
		assertEquals(live, shadowOf(webView).getLastLoadedUrl());
		// Any other link is not loaded, so the last loaded address stays the sign-in page.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/");
		assertEquals(live, shadowOf(webView).getLastLoadedUrl());
		// A connect page whose next parameter points to the sign-in host reloads the comment link
		// instead.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"https://www.facebook.com/connect/window_comm.php?next=https%3A%2F%2Flogin.live.com%2F");
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void shareButtonSharesTitleAndDesktopLink() throws Exception {
		DamnLolActivity activity = App.launch().get();
		row(activity, 1).shareButton.performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent; its text is the title, a dash and the post's desktop
		// address.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Cats & Dogs - http://www.damnlol.com/cats-and-dogs-1011.html",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveButtonWritesThePngOrSaysItCouldNot() throws Exception {
		DamnLolActivity activity = App.launch().get();
		File dir = new File(Environment.getExternalStorageDirectory(), "DamnLOL");

		row(activity, 1).saveButton.performClick();
		File saved = new File(dir, "cats-and-dogs-101.png");
		assertEquals("Image was saved to \n" + saved.getPath() + "!", ShadowToast.getTextOfLatestToast());
		byte[] header = new byte[4];
		FileInputStream in = new FileInputStream(saved);
		in.read(header);
		in.close();
		// The first four bytes must be the PNG signature, 0x89 followed by the letters P, N and G.
		assertEquals("\u0089PNG", new String(header, "ISO-8859-1"));
		// Scrolled back with no image left in memory, the first row shows the image that it
		// downloads. Its start page keeps that link until a later page of the batch is read.
		MemoryCache.put("evicts all " + System.nanoTime(), Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
		// Scrolling to row 5 and back, with the main looper run in between, makes the first row
		// show its image again.
		activity.newLolsListView.setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		activity.newLolsListView.setSelection(0);
		App.waitForBatch(activity);
		// With its address set to the start page, the save names the file IMG followed by digits.
		activity.lolList.get(0).setUrl("http://m.damnlol.com/");
		row(activity, 0).saveButton.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Image was saved to \n.*/DamnLOL/IMG\\d+\\.png!"));

		// Deleting the folder and putting a plain file at its path leaves nowhere to write the
		// image.
		activity.DeleteRecursive(dir);
		assertTrue(dir.createNewFile());
		row(activity, 1).saveButton.performClick();
		assertEquals("Image could not be saved! Image saving requires an SD Card with free space.",
				ShadowToast.getTextOfLatestToast());
	}
}
