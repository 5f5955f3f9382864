/*
 * AppRater's count and first-launch time persist in its preferences across all launches in the
 * test, and the test relies on each App.launch counting as one start. The first launch records the
 * time, and moving it back three days opens the time gate. Launches two to six stay below the
 * count of seven, and the seventh shows the dialog. Rating sets the flag, so an eighth launch adds
 * no dialog.
 */
package com.mellevia.bruel.damnlol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rate prompt, as the launcher's starts of the list reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class RaterTest {

	@Test
	public void promptComesOnTheSeventhStartAfterThreeDaysAndRateOpensTheStore() throws Exception {
		App.launch();
		// Three days pass after the first start.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		// Exactly 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms earlier, the least AppRater waits.
		prefs.edit().putLong("date_firstlaunch", prefs.getLong("date_firstlaunch", 0) - 3 * 24 * 60 * 60 * 1000L).commit();
		for (int i = 2; i < 7; i++) {
			App.launch();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		DamnLolActivity activity = App.launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.mellevia.bruel.damnlol", store.getDataString());

		App.launch();
		// The latest dialog is still the one from the seventh launch.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
