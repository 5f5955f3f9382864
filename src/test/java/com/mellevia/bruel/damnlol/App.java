package com.mellevia.bruel.damnlol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import imagesite.ImageSite;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part: starts the site stand-in once, launches the list as the launcher does, and
 * idles the main looper while the app's background work lands.
 */
final class App {

	private static ImageSite site;

	/**
	 * Launches the list and waits for its first batch.
	 */
	static ActivityController<DamnLolActivity> launch() throws Exception {
		ActivityController<DamnLolActivity> controller = start();
		waitForBatch(controller.get());
		return controller;
	}

	static ActivityController<DamnLolActivity> start() throws Exception {
		startSite();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(DamnLolActivity.class, intent).setup();
	}

	static void startSite() throws Exception {
		if (site == null) {
			site = ImageSite.start(new File("stubs/site"), 80);
		}
	}

	/**
	 * Takes the site down, as for a device without a connection.
	 */
	static void stopSite() {
		site.stop();
		site = null;
	}

	/**
	 * Waits until the list's current batch has finished and every shown row's image has landed.
	 */
	static void waitForBatch(final DamnLolActivity activity) {
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				if (activity.loadImagesTask != null
						&& activity.loadImagesTask.getStatus() != AsyncTask.Status.FINISHED) {
					return false;
				}
				for (int i = 0; i < activity.newLolsListView.getChildCount(); i++) {
					DamnLolActivity.LolViewHolder holder = (DamnLolActivity.LolViewHolder) activity.newLolsListView.getChildAt(i).getTag();
					if (holder.cell.getVisibility() == View.VISIBLE && !holder.isLoaded) {
						return false;
					}
				}
				return true;
			}
		});
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		do {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		} while (!condition.getAsBoolean());
	}
}
