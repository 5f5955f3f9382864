/*
 * Each test launches the list through App, which serves the site from local stub files, then
 * drives the list and compares titles, row views and log entries. Where the in-between state
 * matters, a PausedExecutorService is installed as the AsyncTask executor while a load starts, so
 * the queued batch stays unrun until the test runs or replaces it. Resetting the override to null
 * right away keeps later tasks running normally.
 */
package com.mellevia.bruel.damnlol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellevia.bruel.damnlol.model.Lol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The list's online jobs against the site stand-in: New, More, Sections, Refresh, ads and
 * analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

	/**
	 * The New section's first eight titles in site order; OfflineTest reuses it, and a refresh or
	 * a return to New must reproduce it exactly.
	 */
	static final List<String> FIRST_BATCH = Arrays.asList("Dog in a sweater", "Cats & Dogs",
			"The tiniest desk", "Monday face", "Where socks go", "Pizza tower",
			"A cloud shaped like a cloud", "Keyboard cat, the sequel");

	/**
	 * Keeps the list's order, so assertEquals on the result also checks order.
	 */
	static List<String> titles(List<Lol> lols) {
		List<String> titles = new ArrayList<String>();
		for (Lol lol : lols) {
			titles.add(lol.getTitle());
		}
		return titles;
	}

	@Test
	public void newSectionListsPostsInOrderSkippingGifs() throws Exception {
		DamnLolActivity activity = App.launch().get();

		assertEquals(FIRST_BATCH, titles(activity.lolList));
		DamnLolActivity.LolViewHolder first = (DamnLolActivity.LolViewHolder) activity.newLolsListView.getChildAt(0).getTag();
		assertEquals("Dog in a sweater", first.title.getText().toString());
		assertTrue(first.isLoaded);
		// 400x300 scaled to the screen's width
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// For a 320-pixel-wide screen the expected height is 300 * 320 / 400 = 240.
		assertEquals(Math.round(300.0 * width / 400), first.image.getLayoutParams().height);
	}

	@Test
	public void loaderRowStartsTheNextBatchAndLoadsAnAd() throws Exception {
		DamnLolActivity activity = App.launch().get();
		assertTrue(ShadowLog.getLogsForTag("AdView").isEmpty());

		// The adapter's last position holds the loader row; bringing it into view starts the
		// second batch.
		activity.newLolsListView.setSelection(activity.adapter.getCount() - 1);
		App.waitForBatch(activity);

		// The walk wraps at the oldest post back to the start page.
		assertEquals(Arrays.asList("Don't look down", "Gnome \"security\"", "First post",
				"Dog in a sweater", "Cats & Dogs", "The tiniest desk", "Monday face", "Where socks go"),
				titles(activity.lolList).subList(8, 16));
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
	}

	@Test
	public void switchingSectionsCancelsTheRunningBatchAndReloads() throws Exception {
		// The first batch's task is queued on a paused executor that never runs, so it is still
		// outstanding when the section changes.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		DamnLolActivity activity = App.start().get();
		ShadowPausedAsyncTask.overrideExecutor(null);

		activity.actionBar.setSelectedNavigationItem(1);
		assertTrue(activity.dialog.isShowing());
		assertEquals("Loading 'Random' Section. Please wait...", shadowOf(activity.dialog).getMessage());
		App.waitForBatch(activity);

		assertFalse(activity.dialog.isShowing());
		assertTrue(activity.isRandom);
		assertFalse(activity.lolList.isEmpty());
		for (Lol lol : activity.lolList) {
			// No Random post carries the start page's address as its own.
			assertNotEquals("http://m.damnlol.com/", lol.getUrl());
		}

		activity.actionBar.setSelectedNavigationItem(0);
		App.waitForBatch(activity);
		assertEquals(FIRST_BATCH, titles(activity.lolList));
	}

	@Test
	public void refreshReloadsTheSection() throws Exception {
		DamnLolActivity activity = App.launch().get();
		activity.newLolsListView.setSelection(activity.adapter.getCount() - 1);
		App.waitForBatch(activity);
		// Two batches of eight.
		assertEquals(16, activity.lolList.size());

		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The click's main-looper work runs now, while the reload task still waits on the paused
		// executor.
		shadowOf(Looper.getMainLooper()).idle();
		// The loader row now stands in a view that showed an image; tapping it opens nothing.
		activity.newLolsListView.performItemClick(activity.newLolsListView.getChildAt(0), 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The queued reload is released only after the tap check, and then the batch runs to its
		// end.
		executor.runAll();
		App.waitForBatch(activity);

		assertEquals(FIRST_BATCH, titles(activity.lolList));
	}

	@Test
	public void batchEndsWhenThePageCannotBeReadAndRefreshTriesAgain() throws Exception {
		DamnLolActivity activity = App.launch().get();
		// With the site down the page read fails, the batch still finishes, and the list ends
		// empty instead of waiting.
		App.stopSite();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		App.waitForBatch(activity);
		assertTrue(activity.lolList.isEmpty());

		// startSite starts a new server because stopSite cleared the field.
		App.startSite();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		App.waitForBatch(activity);
		assertEquals(FIRST_BATCH, titles(activity.lolList));
	}

	@Test
	public void startTracksItsPageView() throws Exception {
		App.launch();

		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			calls.add(item.msg);
		}
		// Only the presence of the page-view entry is checked, whatever else the tracker logs.
		assertTrue(calls.contains("trackPageView /DamnLOL"));
	}
}
