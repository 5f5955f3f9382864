/*
 * Each test starts from external storage that @Before marks mounted with 60 MB available on a 240
 * MB volume. It opens GoOfflineActivity from the list's offline menu item and checks what caching
 * leaves behind: the serialized lists in the app's files directory, the images under DamnLOL/Cache
 * and the offlineMode preference. The cache helper pauses the list before caching and resumes it
 * afterwards, so the list's state after resume is what the offline assertions see. Pressing the
 * item while offline goes back online; pressing it online with an earlier cache on disk asks
 * whether to reuse it.
 */
package com.mellevia.bruel.damnlol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.mellevia.bruel.damnlol.caching.MemoryCache;
import com.mellevia.bruel.damnlol.model.Lol;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Going offline, reading offline, reusing an old cache and going back online.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	/**
	 * 60 MB in blocks of ShadowStatFs.BLOCK_SIZE bytes.
	 */
	static final int SIXTY_MB = 60 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

	/**
	 * Where caching writes images; tests check both that files land here and that a failed or
	 * cancelled run leaves no folder.
	 */
	File cacheDir;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The arguments are total, free and available blocks: 240 MB in all with exactly 60 MB
		// available, which the offline item accepts, while one block less is refused in the first
		// test.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 * SIXTY_MB, SIXTY_MB, SIXTY_MB);
		cacheDir = new File(Environment.getExternalStorageDirectory(), "DamnLOL/Cache");
	}

	/**
	 * Opens GoOfflineActivity from the list's offline item with the counts chosen (0 leaves a
	 * section out).
	 */
	static GoOfflineActivity openGoOffline(DamnLolActivity activity, int news, int randoms) {
		// The menu click only records the started intent; building that intent with setup takes
		// GoOfflineActivity through its start-up before the checkboxes and seekbars are set.
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoOfflineActivity.class.getName(), intent.getComponent().getClassName());
		GoOfflineActivity offline = Robolectric.buildActivity(GoOfflineActivity.class, intent).setup().get();
		offline.newCheckbox.setChecked(news > 0);
		offline.newSeekbar.setProgress(news);
		offline.randomCheckbox.setChecked(randoms > 0);
		offline.randomSeekbar.setProgress(randoms);
		return offline;
	}

	/**
	 * Caches from the list and comes back to it, as its user does.
	 */
	static void cache(ActivityController<DamnLolActivity> list, int news, int randoms) {
		// Pausing before and resuming after mirrors leaving the list for GoOfflineActivity and
		// coming back, and the final idle lets work posted on resume run.
		list.pause();
		GoOfflineActivity offline = openGoOffline(list.get(), news, randoms);
		shadowOf(offline).clickMenuItem(R.id.menu_offline);
		// GoOfflineActivity finishes itself once caching succeeds, so this also waits for the
		// whole run.
		App.waitFor(offline::isFinishing);
		list.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	List<Lol> readList(DamnLolActivity activity, String name) throws Exception {
		// Reads back a list that caching serialized under the given file name; the cast assumes
		// the stored object is a List<Lol>.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(activity.getFilesDir(), name)));
		List<Lol> list = (List<Lol>) in.readObject();
		in.close();
		return list;
	}

	@Test
	public void goOfflineChecksStorageThenCachesTheChosenSections() throws Exception {
		ActivityController<DamnLolActivity> list = App.launch();
		DamnLolActivity activity = list.get();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed the item shows a toast and starts nothing, as the check on the
		// started intent below confirms.
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		assertEquals("Offline Mode requires external storage for caching the images. Please insert an SD Card into your device.",
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One block under 60 MB is refused, while the exact 60 MB set by @Before is accepted, so
		// the limit includes 60 MB itself.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 * SIXTY_MB, SIXTY_MB - 1, SIXTY_MB - 1);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		assertEquals("Offline Mode requires up to 60MB of available space. Please make sure your SD Card meets that requirement.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// Restores the 60 MB stats before GoOfflineActivity is opened.
		mountStorage();

		GoOfflineActivity offline = openGoOffline(activity, 0, 0);
		shadowOf(offline).clickMenuItem(R.id.menu_offline);
		assertEquals("You must select at least one section to be cached.", ShadowToast.getTextOfLatestToast());
		// Unchecked sections hide their cell; checking New shows it, and its seekbar refuses 0, so
		// setting 0 leaves 1 with the label to match.
		assertEquals(View.GONE, offline.newCell.getVisibility());
		offline.newCheckbox.setChecked(true);
		assertEquals(LinearLayout.VISIBLE, offline.newCell.getVisibility());
		offline.newSeekbar.setProgress(0);
		assertEquals(1, offline.newSeekbar.getProgress());
		assertEquals("1", offline.currentNew.getText().toString());

		offline.newSeekbar.setProgress(4);
		offline.randomCheckbox.setChecked(true);
		offline.randomSeekbar.setProgress(2);
		shadowOf(offline).clickMenuItem(R.id.menu_offline);
		assertTrue(offline.dialog.isShowing());
		App.waitFor(offline::isFinishing);

		// Max and progress of 6 are the 4 New plus 2 Random posts, one step per post.
		assertEquals(6, offline.dialog.getMax());
		assertEquals(6, offline.dialog.getProgress());
		assertEquals(ListTest.FIRST_BATCH.subList(0, 4), ListTest.titles(readList(activity, "newLolList")));
		List<Lol> randoms = readList(activity, "randomLolList");
		assertEquals(2, randoms.size());
		for (Lol lol : randoms) {
			assertFalse(lol.getImageLink().endsWith(".gif"));
		}
		// Two of the four New posts' images, checked by the file names caching gives them.
		assertTrue(new File(cacheDir, "dog-sweate.png").isFile());
		assertTrue(new File(cacheDir, "monda.png").isFile());
		assertTrue(activity.getSharedPreferences(DamnLolActivity.PREFS_NAME, 0).getBoolean("offlineMode", false));
	}

	@Test
	public void cancellingTheCachingStopsItAndLeavesNoCache() throws Exception {
		DamnLolActivity activity = App.launch().get();
		// Thirty posts make the run long enough to cancel; waiting for progress 2 makes sure it
		// has started.
		GoOfflineActivity offline = openGoOffline(activity, 30, 0);
		shadowOf(offline).clickMenuItem(R.id.menu_offline);
		App.waitFor(() -> offline.dialog.getProgress() >= 2);

		offline.dialog.cancel();
		App.waitFor(() -> offline.newTask.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals("Caching cancelled.", ShadowToast.getTextOfLatestToast());
		// Progress below 30 shows the run stopped early, and no cache folder, list file or offline
		// flag is left.
		assertTrue(offline.dialog.getProgress() < 30);
		assertFalse(cacheDir.exists());
		assertFalse(new File(activity.getFilesDir(), "newLolList").exists());
		assertFalse(activity.getSharedPreferences(DamnLolActivity.PREFS_NAME, 0).getBoolean("offlineMode", false));
	}

	@Test
	public void cachingThatCannotWriteAnImageFailsAndStaysOnline() throws Exception {
		DamnLolActivity activity = App.launch().get();
		GoOfflineActivity offline = openGoOffline(activity, 2, 0);
		// A file where the image folder's parent should be, so no image can be written.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "DamnLOL").createNewFile());
		shadowOf(offline).clickMenuItem(R.id.menu_offline);
		// A failed run closes the progress dialog, and the activity stays open instead of
		// finishing.
		App.waitFor(() -> !offline.dialog.isShowing());

		assertEquals("Could not cache LOLs.", ShadowToast.getTextOfLatestToast());
		assertFalse(offline.isFinishing());
		assertFalse(new File(activity.getFilesDir(), "newLolList").exists());
		assertFalse(activity.getSharedPreferences(DamnLolActivity.PREFS_NAME, 0).getBoolean("offlineMode", false));
	}

	@Test
	public void offlineListShowsTheCachedSectionOnly() throws Exception {
		ActivityController<DamnLolActivity> list = App.launch();
		DamnLolActivity activity = list.get();
		cache(list, 0, 3);

		// New was selected but not cached, so the list shows Random.
		assertEquals(1, activity.actionBar.getSelectedNavigationIndex());
		assertEquals(3, activity.lolList.size());
		// No loader row is added offline, so the adapter count equals the list size.
		assertEquals(activity.lolList.size(), activity.adapter.getCount());
		App.waitForBatch(activity);
		// Offline rows hide the comment button.
		assertEquals(View.GONE, RowTest.row(activity, 0).commentButton.getVisibility());
		activity.actionBar.setSelectedNavigationItem(0);
		assertEquals("The 'New' section is not cached.", ShadowToast.getTextOfLatestToast());
		// After the refusal, the selection is set back to Random once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.actionBar.getSelectedNavigationIndex());
		assertEquals(3, activity.lolList.size());

		// A later start is a new process, with no image in memory.
		MemoryCache.put("later start " + System.nanoTime(), Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
		DamnLolActivity later = App.launch().get();
		assertEquals(3, later.lolList.size());
		assertEquals(3, later.adapter.getCount());
		DamnLolActivity.LolViewHolder row = RowTest.row(later, 0);
		// The first row still loads, and offline its save button is hidden.
		assertTrue(row.isLoaded);
		assertEquals(View.GONE, row.saveButton.getVisibility());
	}

	@Test
	public void oldCacheCanBeReusedOrReset() throws Exception {
		ActivityController<DamnLolActivity> list = App.launch();
		DamnLolActivity activity = list.get();
		cache(list, 2, 0);
		// Pressing the item while offline goes back online and loads a batch, leaving the cache on
		// disk.
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		App.waitForBatch(activity);

		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to use your old cache? Clicking 'No' will reset your previous cache.",
				shadowOf(dialog).getMessage());
		// Choosing reuse switches straight to offline mode with the two cached posts and no loader
		// row.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Offline Mode activated.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.offlineMode);
		assertEquals(ListTest.FIRST_BATCH.subList(0, 2), ListTest.titles(activity.lolList));
		assertEquals(2, activity.adapter.getCount());

		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		App.waitForBatch(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		// Declining deletes the cache folder and the saved list, then opens GoOfflineActivity to
		// cache anew.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cacheDir.exists());
		assertFalse(new File(activity.getFilesDir(), "newLolList").exists());
		assertEquals(GoOfflineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineItemWhileOfflineGoesBackOnline() throws Exception {
		ActivityController<DamnLolActivity> list = App.launch();
		DamnLolActivity activity = list.get();
		cache(list, 2, 0);
		assertEquals(2, activity.lolList.size());

		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		assertEquals("Online Mode activated.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getSharedPreferences(DamnLolActivity.PREFS_NAME, 0).getBoolean("offlineMode", true));
		App.waitForBatch(activity);
		assertEquals(ListTest.FIRST_BATCH, ListTest.titles(activity.lolList));
		// The extra adapter item is the loader row that the online list appends.
		assertEquals(activity.lolList.size() + 1, activity.adapter.getCount());
	}
}
