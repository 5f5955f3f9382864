/*
 * Lets the user pick how many LOLs from the new and random sections to store for offline use,
 * downloads them in the background, then switches offline mode on. startCaching reads the
 * checkboxes and seek bars, opens a progress dialog and runs a LoadImagesTask. When both sections
 * are picked, the new-section task starts the random one from its onPostExecute, so the two never
 * run at once. Each task walks pages by building Lol objects from a link, adds them to newLolList
 * or randomLolList, writes each image as a PNG under DamnLOL/Cache on external storage and ticks
 * the dialog. saveData then serializes the lists into app-private files and sets offlineMode; a
 * cancel or failure calls clearBitmaps, which removes the cached images and both list files.
 */
package com.mellevia.bruel.damnlol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mellevia.bruel.damnlol.model.Lol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GoOfflineActivity extends SherlockActivity {

	/**
	 * Preferences file in which saveData sets the offlineMode flag.
	 */
	public final static String PREFS_NAME = "DamnLOLPrefs";

	LinearLayout newCell;
	LinearLayout randomCell;
	CheckBox newCheckbox;
	CheckBox randomCheckbox;
	TextView currentNew;
	TextView currentRandom;
	TextView maxNew;
	TextView maxRandom;
	SeekBar newSeekbar;
	SeekBar randomSeekbar;
	ProgressDialog dialog;
	LoadImagesTask newTask;
	LoadImagesTask randomTask;

	/**
	 * Filled by the running task on its background thread, then read by saveData and cleared by
	 * onCancelled; each task starts its own list afresh.
	 */
	List<Lol> newLolList;
	List<Lol> randomLolList;

	/**
	 * Counts chosen in startCaching, zero for an unchecked section; onPostExecute reads
	 * randomToCache to decide whether to chain the random task.
	 */
	int newToCache;
	int randomToCache;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.animation_enter2,
				R.animator.animation_leave2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bg));
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle("Offline Mode");

		newCell = (LinearLayout) findViewById(R.id.newCell);
		randomCell = (LinearLayout) findViewById(R.id.randomCell);
		newCheckbox = (CheckBox) findViewById(R.id.newCheckbox);
		randomCheckbox = (CheckBox) findViewById(R.id.randomCheckbox);
		currentNew = (TextView) findViewById(R.id.currentNew);
		currentRandom = (TextView) findViewById(R.id.currentRandom);
		maxNew = (TextView) findViewById(R.id.maxNew);
		maxRandom = (TextView) findViewById(R.id.maxRandom);
		newSeekbar = (SeekBar) findViewById(R.id.newSeekbar);
		randomSeekbar = (SeekBar) findViewById(R.id.randomSeekbar);

		// Checking a section shows its cell with the seek bar and unchecking hides it;
		// startCaching then counts an unchecked section as zero.
		newCheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							newCell.setVisibility(LinearLayout.VISIBLE);
						} else {
							newCell.setVisibility(LinearLayout.GONE);
						}
					}
				});

		randomCheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							randomCell.setVisibility(LinearLayout.VISIBLE);
						} else {
							randomCell.setVisibility(LinearLayout.GONE);
						}
					}
				});

		newSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// At least one LOL must be cached
				if (progress == 0) {
					// Setting the progress to 1 fires this listener again with 1, which takes the
					// else branch, so the label ends at "1" either way.
					seekBar.setProgress(1);
					currentNew.setText("1");
				} else {
					currentNew.setText("" + progress);
				}
			}
		});

		randomSeekbar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Same lower bound of one as the new-section seek bar.
						if (progress == 0) {
							seekBar.setProgress(1);
							currentRandom.setText("1");
						} else {
							currentRandom.setText("" + progress);
						}
					}
				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.offline, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The cache action needs at least one section checked; otherwise a toast is shown and
		// nothing starts.
		if (item.getItemId() == R.id.menu_offline) {
			if (!newCheckbox.isChecked() && !randomCheckbox.isChecked()) {
				Toast toast = Toast
						.makeText(
								this,
								"You must select at least one section to be cached.",
								Toast.LENGTH_LONG);
				toast.show();
				return true;
			} else {
				startCaching();
				return true;
			}
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.animator.animation_enter2,
					R.animator.animation_leave2);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the chosen counts, then shows a cancelable horizontal dialog whose max is their sum,
	 * since each saved image advances it by one: 5 new and 3 random give a max of 8.
	 */
	public void startCaching() {
		if (newCheckbox.isChecked()) {
			newToCache = newSeekbar.getProgress();
		} else {
			newToCache = 0;
		}
		if (randomCheckbox.isChecked()) {
			randomToCache = randomSeekbar.getProgress();
		} else {
			randomToCache = 0;
		}

		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.setTitle("Caching LOLs");
		dialog.setMessage("This might take a few minutes\u2026");
		dialog.setMax(newToCache + randomToCache);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// The random task is chained from the new task's onPostExecute when both are selected
		if (newToCache != 0) {
			newTask = (LoadImagesTask) new LoadImagesTask()
					.execute(0, newToCache);
		} else if (randomToCache != 0) {
			randomTask = (LoadImagesTask) new LoadImagesTask().execute(
					1, randomToCache);
		}

		// Cancels whichever task field is set, interrupting its thread, and deletes everything
		// cached so far. A cancelled task gets onCancelled instead of onPostExecute, so saveData
		// is never reached.
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				if (newTask != null) {
					newTask.cancel(true);
				}
				if (randomTask != null) {
					randomTask.cancel(true);
				}
				Toast.makeText(getBaseContext(), "Caching cancelled.",
						Toast.LENGTH_LONG).show();
				clearBitmaps();

			}
		});
	}

	public class LoadImagesTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * Taken from the first parameter: 0 means the new section, any other value the random
		 * section.
		 */
		boolean isRandomTask;
		/**
		 * Set when a page could not be read or an image could not be written.
		 */
		boolean failed;

		@Override
		protected Void doInBackground(Integer... params) {
			isRandomTask = params[0] != 0;

			// The random task adds one pass for the home-page hop, which only yields a random
			// link. Asking for 3 runs four passes when the first Lol reports the home URL, and
			// that first pass saves nothing.
			int numberOfImages = params[1];
			if (isRandomTask) {
				numberOfImages++;
				randomLolList = new ArrayList<Lol>();
			} else {
				newLolList = new ArrayList<Lol>();
			}

			// Every walk starts from the home page; each pass builds the Lol at previousLink and
			// then moves previousLink on.
			String previousLink = "http://m.damnlol.com/";

			for (int i = 0; i < numberOfImages; i++) {

				// Checked at the top of every pass, so a cancel stops the walk before the next
				// page is fetched.
				if (this.isCancelled()) {
					return null;
				}

				Lol thisLol;
				// Any error while building the Lol ends the task with failed set, which
				// onPostExecute turns into a full cleanup.
				try {
					thisLol = new Lol(previousLink, getBaseContext());
				} catch (Exception e) {
					failed = true;
					return null;
				}
				System.out.println(i + " " + thisLol);

				// A Lol whose URL is the home page is handled apart. The random task only takes
				// its random link from it, while the new task saves it like any other page.
				if (thisLol.getUrl().compareTo("http://m.damnlol.com/") == 0) {
					if (isRandomTask) {
						// The walk wrapped round to the home page: this hop gets its own extra pass.
						if (i > 0) {
							numberOfImages++;
						}
						if (!this.isCancelled()) {
							previousLink = thisLol.getRandomLink();
						}
					} else {
						// GIFs are skipped and replaced by another LOL
						if (thisLol.getImageLink().endsWith(".gif")) {
							System.out.println("gif alert");
							// Raising the bound keeps the saved count at the request: with 3 asked
							// and one GIF met, the loop runs four passes.
							numberOfImages++;
						} else {
							if (!this.isCancelled()) {
								if (isRandomTask) {
									randomLolList.add(thisLol);
								} else {
									newLolList.add(thisLol);
								}
								// The loader is tried twice, and if both calls give null the app
								// logo is saved instead, so every Lol added to a list gets a file.
								Bitmap image = Global.imageLoader.getBitmap(
										thisLol.getImageLink(), thisLol);
								if (image == null) {
									image = Global.imageLoader.getBitmap(thisLol.getImageLink(), thisLol);
								}
								if (image == null) {
									image = ((BitmapDrawable) getResources().getDrawable(R.drawable.logo)).getBitmap();
								}
								// A write failure stops the task with failed set, and saveData is
								// never reached for this run.
								if (!saveBitmap(image, thisLol)) {
									failed = true;
									return null;
								}
								// One tick per saved image; AsyncTask runs onProgressUpdate on the
								// UI thread.
								publishProgress();
							}
						}
						// The next pass loads the page at the link returned by getPreviousLink.
						if (!this.isCancelled()) {
							previousLink = thisLol.getPreviousLink();
						}
					}
				} else {
					// Ordinary pages go through the same GIF skip, image fallback and save steps
					// as the home-page branch above.
					if (thisLol.getImageLink().endsWith(".gif")) {
						System.out.println("gif alert");
						numberOfImages++;
					} else {
						if (!this.isCancelled()) {
							if (isRandomTask) {
								randomLolList.add(thisLol);
							} else {
								newLolList.add(thisLol);
							}
							Bitmap image = Global.imageLoader.getBitmap(
									thisLol.getImageLink(), thisLol);
							if (image == null) {
								image = Global.imageLoader.getBitmap(
										thisLol.getImageLink(), thisLol);
							}
							if (image == null) {
								image = ((BitmapDrawable) getResources()
										.getDrawable(R.drawable.logo))
										.getBitmap();
							}
							if (!saveBitmap(image, thisLol)) {
								failed = true;
								return null;
							}
							publishProgress();
						}
					}
					if (!this.isCancelled()) {
						previousLink = thisLol.getPreviousLink();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Adds one per call instead of setting a value, so the random task goes on counting
			// from where the new task stopped.
			dialog.setProgress(dialog.getProgress() + 1);
		}

		@Override
		protected void onCancelled() {
			// Only this task's list is cleared. The files are removed by clearBitmaps in the
			// cancel listener, and again here for an image that was being saved then.
			if (isRandomTask) {
				randomLolList.clear();
			} else {
				newLolList.clear();
			}
			clearBitmaps();
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed run keeps nothing and leaves offline mode off.
			if (failed) {
				dialog.dismiss();
				clearBitmaps();
				Toast.makeText(getBaseContext(), "Could not cache LOLs.", Toast.LENGTH_LONG).show();
				return;
			}
			// On success the new task either starts the random task, so the dialog keeps one
			// continuous run, or saves directly when random was not chosen. The random task always
			// ends in saveData.
			if (!isRandomTask) {
				if (randomToCache != 0) {
					randomTask = (LoadImagesTask) new LoadImagesTask().execute(
							1, randomToCache);
				} else {
					saveData();
				}
			} else {
				saveData();
			}
		}

	}

	/**
	 * Returns false when the image could not be written.
	 */
	public boolean saveBitmap(Bitmap bitmap, Lol thisLol) {
		String baseName = thisLol.getImageLink().replace("http://m.damnlol.com/pics/", "")
				.replace("/", "").replace(".jpg", "").replace(".png", "");
		String filename = baseName.substring(0, Math.min(baseName.length() - 1, 150))
				+ ".png";

		// mkdir makes a single level, so DamnLOL is created before DamnLOL/Cache.
		String parentDirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/DamnLOL";
		File parent = new File(parentDirectory);
		if (!parent.exists()) {
			parent.mkdir();
		}

		String damnlolDirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/DamnLOL/Cache";
		File dir = new File(damnlolDirectory);
		if (!dir.exists()) {
			dir.mkdir();
		}

		File dest = new File(dir, filename);
		FileOutputStream out = null;
		try {
			// The stream is closed on both paths; a partly written file stays in place until
			// clearBitmaps removes it.
			out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			System.out.println("Saved " + dest.getAbsolutePath());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) out.close();
			} catch (Exception e2) {}
			return false;
		}
	}

	/**
	 * Removes the external cache directory and both list files, under the same names saveData
	 * writes, so no half-finished offline data is kept.
	 */
	public void clearBitmaps() {
		String damnlolDirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/DamnLOL/Cache";
		File dir = new File(damnlolDirectory);
		DeleteRecursive(dir);
		File filesDir = getFilesDir();
		File file = new File(filesDir, "newLolList");
		file.delete();
		file = new File(filesDir, "randomLolList");
		file.delete();
	}

	/**
	 * Children go first because File.delete removes only an empty directory; a plain file is
	 * deleted at once.
	 */
	public void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * Writes each non-empty list into app-private storage with Java serialization, so a section
	 * that was not chosen leaves no file.
	 */
	public void saveData() {
		try {
			if (newLolList != null && newLolList.size() > 0) {
				FileOutputStream fos = getBaseContext().openFileOutput(
						"newLolList", Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(newLolList);
				os.flush();
				os.close();
			}

			if (randomLolList != null && randomLolList.size() > 0) {
				FileOutputStream fos = getBaseContext().openFileOutput(
						"randomLolList", Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(randomLolList);
				os.flush();
				os.close();
			}
			// offlineMode is committed only after the list files are written. An exception before
			// this point shows the failure toast, leaves the flag unchanged and keeps the activity
			// open.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("offlineMode", true);
			editor.commit();
			dialog.dismiss();
			Toast.makeText(getBaseContext(), "Offline Mode activated.",
					Toast.LENGTH_LONG).show();
			finish();
			overridePendingTransition(R.animator.animation_enter2,
					R.animator.animation_leave2);
		} catch (Exception e) {
			dialog.dismiss();
			Toast.makeText(getBaseContext(), "Could not cache LOLs.",
					Toast.LENGTH_LONG).show();
		}

	}

}
