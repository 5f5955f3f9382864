/*
 * Shows a scrolling list of Lol entries in two sections, New and Random, chosen from the action
 * bar drop-down. Online, LoadImagesTask fetches at most nine entries per batch by walking from the
 * start page along each entry's links, and publishes them one at a time into lolList. The adapter
 * adds a trailing loader row, and binding that row while showLoader is set starts the next batch.
 * A section switch or refresh during a running task cancels it, and onCancelled clears the list
 * and restarts from the start page. Offline, two serialized lists are read back from app storage
 * and shown with no loader row.
 */
package com.mellevia.bruel.damnlol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mellevia.bruel.damnlol.caching.ImageLoader;
import com.mellevia.bruel.damnlol.model.Lol;
import com.mellevia.bruel.damnlol.rater.AppRater;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class DamnLolActivity extends SherlockActivity {
	
	/**
	 * URL the next Lol is built from. The task moves it forward after each entry, and every
	 * restart of the list resets it to the start page.
	 */
	public String previousLink;
	public ListView newLolsListView;
	public LolAdapter adapter;
	/**
	 * Rows the adapter shows. Online, the task fills it. Offline, it is assigned newLolList or
	 * randomLolList itself, not a copy.
	 */
	public List<Lol> lolList;
	public List<Lol> newLolList;
	public List<Lol> randomLolList;
	public LoadImagesTask loadImagesTask;
	/**
	 * Set by a batch that ends without being cancelled. The adapter clears it when it binds the
	 * loader row, so each finished batch starts one next batch.
	 */
	public boolean showLoader;
	/**
	 * Pages requested per batch. Gif entries and the start page in Random are fetched but not
	 * shown, so a batch can add fewer rows.
	 */
	public static final int NUMBER_OF_IMAGES = 9;
	public ProgressDialog dialog;
	public AdView adView;
	private GoogleAnalyticsTracker mGATracker;
	
	public ActionBar actionBar;
	public Spinner spinner;
	public SpinnerAdapter spinnerAdapter;
	public List<String> dropDownList;
	
	/**
	 * isRandom is the section used for online loading and is not changed by offline navigation.
	 * offlineMode mirrors the stored "offlineMode" preference.
	 */
	public boolean isRandom, offlineMode;
	
	public Context context;
	
	public static final String PREFS_NAME = "DamnLOLPrefs";
	
	/**
	 * Kept from onCreateOptionsMenu and read by position: item 0 is the offline toggle and item 1
	 * is refresh.
	 */
	public Menu menu;
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The preference is re-read on every resume, so a value saved while another activity was
		// in front is picked up here.
		boolean offlineModeTemp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("offlineMode", false);
		// menu stays null until onCreateOptionsMenu has run, so the icons are only updated once it
		// exists.
		if (menu != null) {
			MenuItem offline = menu.getItem(0);
			MenuItem refresh = menu.getItem(1);
			
			if (offlineModeTemp) {
	    		offline.setIcon(getResources().getDrawable(R.drawable.offline_mode));
	    		refresh.setVisible(false);
	    	} else {
	    		offline.setIcon(getResources().getDrawable(R.drawable.offline));
	    		refresh.setVisible(true);
	    	}
		}
		
		// Acts only on a change from online to offline. A change back to online only updates the
		// flag at the end.
		if (offlineMode != offlineModeTemp && offlineModeTemp) {
			// Set before a section switch below, whose listener reads it at once.
			offlineMode = true;
			// A missing or unreadable file is ignored and leaves the list as it was, which is null
			// if it was never loaded.
			try{
				FileInputStream fis = context.openFileInput("newLolList");
		        ObjectInputStream is = new ObjectInputStream(fis);
		        newLolList = (List<Lol>) is.readObject();
		        is.close();
			} catch (Exception e) {}
	        
			try{
	        	FileInputStream fis = context.openFileInput("randomLolList");
	        	ObjectInputStream is = new ObjectInputStream(fis);
	        	randomLolList = (List<Lol>) is.readObject();
	        	is.close();
			} catch (Exception e) {}
			
			// If the selected section has no cached entries, selecting the other index hands the
			// choice to the navigation listener's offline branch.
			int selectedItem = actionBar.getSelectedNavigationIndex();
			if (selectedItem == 0) {
				if (newLolList != null && newLolList.size() > 0) {
					lolList = newLolList;
					showLoader = false;
					adapter.notifyDataSetChanged();
					newLolsListView.setSelectionAfterHeaderView();
				} else {
					actionBar.setSelectedNavigationItem(1);
				}
			} else {
				if (randomLolList != null && randomLolList.size() > 0) {
					lolList = randomLolList;
					showLoader = false;
					adapter.notifyDataSetChanged();
					newLolsListView.setSelectionAfterHeaderView();
				} else {
					actionBar.setSelectedNavigationItem(0);
				}
			}
		}
		offlineMode = offlineModeTemp;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        AppRater.app_launched(this);
	    
        // Any failure while setting up analytics is printed and ignored, so the activity still
        // starts.
        try {
	    	mGATracker = GoogleAnalyticsTracker.getInstance();

			// starts a tracking session with the account id
			mGATracker.startNewSession("UA-00000000-0", this);

			mGATracker.trackPageView("/DamnLOL");
			mGATracker.dispatch();
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
        Global.activity = this;
        
        overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
        
        // Created before any row is bound, since getView hands every entry to this loader.
        Global.imageLoader = new ImageLoader(this); 
        
        setContentView(R.layout.main);
           
        PackageManager pm = getPackageManager();
        ComponentName cn = getComponentName();
        ActivityInfo ai;
		// True only on Honeycomb or later when this activity is hardware accelerated. Any lookup
		// failure leaves it false.
		try {
		    ai = pm.getActivityInfo(cn, PackageManager.GET_DISABLED_COMPONENTS);
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			    if ((ai.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0) {
			    	Global.hwAccelerated = true;
			    } else {
			    	Global.hwAccelerated = false;
			    }
			} else {
				Global.hwAccelerated = false;
			}
		} catch (Exception e) {
			Global.hwAccelerated = false;
		}
		
		System.out.println("HW ACCEL = "+Global.hwAccelerated);
		
		newLolsListView = (ListView) findViewById(R.id.newLolsListView);
		adView = (AdView) findViewById(R.id.adView);
		// Must exist before LolAdapter is constructed, because its constructor reads lolList.
		lolList = new ArrayList<Lol>();
        adapter = new LolAdapter(this);
        newLolsListView.setAdapter(adapter);
        // Only rows whose holder reports isLoaded open the full image. getView resets the flag on
        // each bind and on the loader row, and holder.index maps the row back to lolList.
        newLolsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LolViewHolder holder = (LolViewHolder) view.getTag();
				if (holder.isLoaded) {
					Intent intent = new Intent(context, ImageActivity.class);
					intent.putExtra("imageLink", lolList.get(holder.index).getImageLink());
					intent.putExtra("title", lolList.get(holder.index).getTitle());
					context.startActivity(intent);
				}
			}
		});
        previousLink = "http://m.damnlol.com/";
        showLoader = false;
        // Assigned before the first task is executed below and before any click can arrive, both
        // of which use context.
        context = this;
        
        dropDownList = new ArrayList<String>();
        dropDownList.add("New");
        dropDownList.add("Random");
        
        // Entries come from R.array.action_list. The listener treats position 0 as New and
        // position 1 as Random.
        spinnerAdapter = ArrayAdapter.createFromResource(this,
    	        R.array.action_list, R.layout.sherlock_spinner_dropdown_item);
        actionBar = getSupportActionBar();
        
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bg));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);
        
        // Create an OnNavigationListener to listen for navigation events
        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
            // Get the same strings provided for the drop-down's ArrayAdapter
            String[] strings = getResources().getStringArray(R.array.action_list);

            // Online, picking the section that is not current flips isRandom. If the task has
            // finished, the list is reset and a new batch starts at once. Otherwise the task is
            // cancelled, a dialog waits, and onCancelled restarts loading with the new isRandom.
            // Picking the current section again does nothing.
            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
            	if (!offlineMode) {
	            	if (position == 0) {
	            		if (isRandom) {
	            			isRandom = false;
	            			AsyncTask.Status status = loadImagesTask.getStatus();
	            			if (status == AsyncTask.Status.FINISHED) {
	            				lolList.clear();
	            				showLoader = false;
	            				adapter.notifyDataSetChanged();
	            				previousLink = "http://m.damnlol.com/";
	            				loadImagesTask = new LoadImagesTask();
	            				loadImagesTask.execute(context);
	    	    			} else {
	    	    				loadImagesTask.cancel(true);
	    	    				dialog = ProgressDialog.show(DamnLolActivity.this, "", "Loading 'New' Section. Please wait...", false);
	    	    			}
	            		}
	            	} else if (position == 1) {
	            		if (!isRandom) {
	            			isRandom = true;
	            			AsyncTask.Status status = loadImagesTask.getStatus();
	    	    			if (status == AsyncTask.Status.FINISHED) {
	    	    				lolList.clear();
	    	    				showLoader = false;
	    	    				adapter.notifyDataSetChanged();
	    	    				previousLink = "http://m.damnlol.com/";
	    	    				loadImagesTask = new LoadImagesTask();
	            				loadImagesTask.execute(context);
	    	    			} else {
	    	    				loadImagesTask.cancel(true);
	    	    				dialog = ProgressDialog.show(DamnLolActivity.this, "", "Loading 'Random' Section. Please wait...", false);
	    	    			}
	            		}
	            	}
            	} else {
            		if (position == 0) {
	            		if (newLolList != null && newLolList.size() > 0) {
	            			lolList = newLolList;
	            			adapter.notifyDataSetChanged();
	            			newLolsListView.setSelectionAfterHeaderView();
	            			showLoader = false;
	            		} else {
	            			Toast.makeText(getBaseContext(), "The 'New' section is not cached.", Toast.LENGTH_LONG).show();
	            			actionBar.setSelectedNavigationItem(1);
	            		}
	            	} else {
	            		if (randomLolList != null && randomLolList.size() > 0) {
	            			lolList = randomLolList;
	            			adapter.notifyDataSetChanged();
	            			newLolsListView.setSelectionAfterHeaderView();
	            			showLoader = false;
	            		} else {
	            			Toast.makeText(getBaseContext(), "The 'Random' section is not cached.", Toast.LENGTH_LONG).show();
	            			actionBar.setSelectedNavigationItem(0);
	            		}
	            	}
            	}
                return true;
            }
        };
        // Online, position 0 with isRandom still false does nothing, so an initial selection at
        // this point does not touch the not-yet-created task.
        actionBar.setListNavigationCallbacks(spinnerAdapter, mOnNavigationListener);
        
        // At startup online, the first batch is started from the start page. Offline, both cached
        // lists are loaded and the selected section is shown without starting any task.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		offlineMode = settings.getBoolean("offlineMode", false);
		if (!offlineMode) {
			loadImagesTask = new LoadImagesTask();
			loadImagesTask.execute(context);
		} else {
			try{
				FileInputStream fis = context.openFileInput("newLolList");
		        ObjectInputStream is = new ObjectInputStream(fis);
		        newLolList = (List<Lol>) is.readObject();
		        is.close();
			} catch (Exception e) {}
	        
			try{
	        	FileInputStream fis = context.openFileInput("randomLolList");
	        	ObjectInputStream is = new ObjectInputStream(fis);
	        	randomLolList = (List<Lol>) is.readObject();
	        	is.close();
			} catch (Exception e) {}
			
			int selectedItem = actionBar.getSelectedNavigationIndex();
			if (selectedItem == 0) {
				if (newLolList != null && newLolList.size() > 0) {
					lolList = newLolList;
					showLoader = false;
					adapter.notifyDataSetChanged();
				} else {
					actionBar.setSelectedNavigationItem(1);
				}
			} else {
				if (randomLolList != null && randomLolList.size() > 0) {
					lolList = randomLolList;
					showLoader = false;
					adapter.notifyDataSetChanged();
				} else {
					actionBar.setSelectedNavigationItem(0);
				}
			}
		}
        
    }
    
    /**
     * Drops both in-memory cached lists, removes the image cache folder on external storage, and
     * deletes both serialized list files from app storage. Deleting a file that does not exist
     * just returns false, and the result is not checked.
     */
    public void clearBitmaps() {
    	newLolList = null;
    	randomLolList = null;
    	
    	File dir;
    	
    	String damnlolDirectory = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/DamnLOL/Cache").toString();
	    dir = new File(damnlolDirectory);
	    DeleteRecursive(dir);
	    
	    dir = getFilesDir();
	    File file = new File(dir, "newLolList");
	    file.delete();
	    file = new File(dir, "randomLolList");
	    file.delete();
	    
    }
    
    /**
     * Works depth first: children are removed before their parent, because File.delete cannot
     * remove a directory that still has entries. A plain file gets a single delete attempt.
     */
    public void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }
    
    /**
     * Items are looked up by position, so R.menu.main must keep the offline toggle first and
     * refresh second. Refresh is hidden in offline mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        
        MenuItem offline = menu.getItem(0);
		MenuItem refresh = menu.getItem(1);
        
        if (offlineMode) {
    		offline.setIcon(getResources().getDrawable(R.drawable.offline_mode));
    		refresh.setVisible(false);
    	} else {
    		offline.setIcon(getResources().getDrawable(R.drawable.offline));
    		refresh.setVisible(true);
    	}

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.menu_refresh) {
    		// A finished task lets the list be reset and reloaded right here. A running task is
    		// cancelled instead, and its onCancelled does the reset and restart.
    		AsyncTask.Status status = loadImagesTask.getStatus();
			if (status == AsyncTask.Status.FINISHED) {
				lolList.clear();
				showLoader = false;
				adapter.notifyDataSetChanged();
				previousLink = "http://m.damnlol.com/";
				loadImagesTask = new LoadImagesTask();
				loadImagesTask.execute(context);
			} else {
				if (isRandom) {
					dialog = ProgressDialog.show(DamnLolActivity.this, "", "Refreshing 'Random' Section. Please wait...", false);
				} else {
					dialog = ProgressDialog.show(DamnLolActivity.this, "", "Refreshing 'New' Section. Please wait...", false);
				}
				loadImagesTask.cancel(true);
			}
			return true;
    	} else if (item.getItemId() == R.id.menu_offline) {
    		// pass becomes true if at least one serialized list file can be read back. The objects
    		// read here are discarded.
    		boolean pass = false;
    		try{
    			FileInputStream fis = context.openFileInput("newLolList");
    	        ObjectInputStream is = new ObjectInputStream(fis);
    	        is.readObject();
    	        is.close();
    	        pass = true;
    		} catch (Exception e) {}
    		
    		try{
    			FileInputStream fis = context.openFileInput("randomLolList");
    			ObjectInputStream is = new ObjectInputStream(fis);
    			is.readObject();
    			is.close();
    			pass = true;
    		} catch (Exception e) {}
    		
    		// Three cases. Online with a readable cache asks whether to reuse it. The middle
    		// branch is reached only when offlineMode is already true, since the first branch
    		// takes every online case that has a cache. Online with no cache checks storage and
    		// then opens GoOfflineActivity.
    		if (!offlineMode && pass) {
    			AlertDialog dial = new AlertDialog.Builder(this).create();
    			dial.setTitle("Offline Mode");
    			dial.setMessage("Do you want to use your old cache? Clicking 'No' will reset your previous cache.");
    			
    			dial.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// onCancelled can only run after this handler returns, by which time
    					// offlineMode is true. It then neither clears the list nor restarts
    					// loading.
    					loadImagesTask.cancel(true);
    		    		
    		    		MenuItem offline = menu.getItem(0);
    		    		MenuItem refresh = menu.getItem(1);
    		    		
    		    		offline.setIcon(getResources().getDrawable(R.drawable.offline_mode));
    		    		refresh.setVisible(false);
    		            
    		    		// Persisted so that onResume and onCreate restore offline mode later.
    		    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    		    		SharedPreferences.Editor editor = settings.edit();
    		    		editor.putBoolean("offlineMode", true);

    		    		// Commit the edits!
    		    		editor.commit();
    		    		offlineMode = true;
    		            
    		    		try{
    		    			FileInputStream fis = context.openFileInput("newLolList");
    		    	        ObjectInputStream is = new ObjectInputStream(fis);
    		    	        newLolList = (List<Lol>) is.readObject();
    		    	        is.close();
    		    		} catch (Exception e) {}
    		    		
    		    		try{
    		    			FileInputStream fis = context.openFileInput("randomLolList");
    		    			ObjectInputStream is = new ObjectInputStream(fis);
    		    			randomLolList = (List<Lol>) is.readObject();
    		    			is.close();
    		    		} catch (Exception e) {}
    		            
    		            Toast.makeText(getBaseContext(), "Offline Mode activated.", Toast.LENGTH_LONG).show();
    		            
    		            // Same choice as in onResume: show the selected section's cache, or switch
    		            // to the other section when it is empty.
    		            int selectedItem = actionBar.getSelectedNavigationIndex();
    		            if (selectedItem == 0) {
    		            	if (newLolList != null && newLolList.size() > 0) {
    		            		lolList = newLolList;
    		            		showLoader = false;
    		            		adapter.notifyDataSetChanged();
    		            		newLolsListView.setSelectionAfterHeaderView();
    		            	} else {
    		            		actionBar.setSelectedNavigationItem(1);
    		            	}
    		            } else {
    		            	if (randomLolList != null && randomLolList.size() > 0) {
    		            		lolList = randomLolList;
    		            		showLoader = false;
    		            		adapter.notifyDataSetChanged();
    		            		newLolsListView.setSelectionAfterHeaderView();
    		            	} else {
    		            		actionBar.setSelectedNavigationItem(0);
    		            	}
    		            }
    				}
    			});
    			
    			// Choosing No wipes the cache with clearBitmaps and opens GoOfflineActivity.
    			dial.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					clearBitmaps();
    		    		Intent intent = new Intent(context, GoOfflineActivity.class);
    					context.startActivity(intent);
    					overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
    				}
    			});
    			
    			dial.show();
    		} else if (pass || offlineMode) {
    			// Leaving offline mode saves the flag, restores the menu, and starts a fresh
    			// online load.
    			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("offlineMode", false);

	    		// Commit the edits!
	    		editor.commit();
	    		offlineMode = false;
	            
	    		MenuItem offline = menu.getItem(0);
	    		MenuItem refresh = menu.getItem(1);
	    		offline.setIcon(getResources().getDrawable(R.drawable.offline));
	    		refresh.setVisible(true);
	    		
	    		Toast.makeText(getBaseContext(), "Online Mode activated.", Toast.LENGTH_LONG).show();
	    		
	            lolList.clear();
	    		showLoader = false;
	    		adapter.notifyDataSetChanged();
	    		newLolsListView.setSelectionAfterHeaderView();
	    		// isRandom is taken from the drop-down here because offline navigation never
	    		// updates it.
	    		isRandom = actionBar.getSelectedNavigationIndex() != 0;
	    		previousLink = "http://m.damnlol.com/";
	    		loadImagesTask = new LoadImagesTask();
				loadImagesTask.execute(context);
    		} else {
    			// With no readable cache, going offline needs mounted external storage and at
    			// least 60 MB free. Only then is the old cache wiped and GoOfflineActivity opened.
    			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    				Toast.makeText(getBaseContext(), "Offline Mode requires external storage for caching the images. Please insert an SD Card into your device.", Toast.LENGTH_LONG).show();
    			} else {
    				// Free space in MB, computed in double so the block product cannot overflow. For
    				// example, 15360 blocks of 4096 bytes gives 60 MB. StatFs needs mounted storage.
    				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    				double mbAvailable = (((double) stat.getAvailableBlocks()) * ((double) stat.getBlockSize())) / (1024 * 1024);
    				if (mbAvailable < 60) {
    					Toast.makeText(getBaseContext(), "Offline Mode requires up to 60MB of available space. Please make sure your SD Card meets that requirement.", Toast.LENGTH_LONG).show();
    				} else {
    					clearBitmaps();
    					Intent intent = new Intent(context, GoOfflineActivity.class);
    					context.startActivity(intent);
    					overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
    				}
    			}
    		}
    		return true;
    	}
    	
        return false;
    }
    
    /**
     * Fetches one batch on a worker thread. Each step builds a Lol from previousLink and then
     * moves previousLink on, so the next batch continues where this one stopped. New rows reach
     * lolList only through publishProgress on the UI thread.
     */
    public class LoadImagesTask extends AsyncTask<Object, Lol, Void> {
		
		@Override
		protected Void doInBackground(Object... param) {
			System.out.println("STARTING THREAD ################");
			boolean nextIsFirst = false;
			// The section is copied once, so a switch during the batch does not change how this
			// batch handles entries. The switch itself takes effect through cancellation.
			boolean isRandomTask = isRandom;
			for (int i = 0; i < NUMBER_OF_IMAGES; i++) {
				// Cancellation is checked before each page is fetched, so a cancelled batch stops
				// at the next step.
				if (isCancelled()) return null;
				Lol thisLol;
				try {
					thisLol = new Lol(previousLink, context);
				} catch (Exception e) {
					// The page could not be read: the batch ends, and the loader row tries it again.
					break;
				}
				System.out.println(i+" "+thisLol);
				
				// Once this batch has passed the start page, in New, lolList's first item takes
				// its URL and comment link from the current entry's random link. Any failure,
				// including an empty list, is ignored.
				if (nextIsFirst && !isRandomTask) {
					try {
						if (!isCancelled()) {
							lolList.get(0).setUrl(thisLol.getRandomLink());
							lolList.get(0).parseCommentLink(thisLol.getRandomLink());
						}
					} catch (Exception e) {}
				}
				
				// In Random, the start page is not shown and the walk continues from its random
				// link. Every other entry, in either section, is shown unless its image is a gif,
				// and the walk continues from its previous link.
				if (thisLol.getUrl().compareTo("http://m.damnlol.com/") == 0) {
					// back at the start page
					nextIsFirst = true;
					if (isRandomTask) {
						if (!isCancelled()) previousLink = thisLol.getRandomLink();
					} else {
						if (!thisLol.getImageLink().endsWith(".gif")) {
							if (!isCancelled()) publishProgress(thisLol);
						} else {
							System.out.println("gif alert");
						}
						if (!isCancelled()) previousLink = thisLol.getPreviousLink();
					}
				} else {
					if (!thisLol.getImageLink().endsWith(".gif")) {
						if (!isCancelled()) publishProgress(thisLol);
					} else {
						System.out.println("gif alert");
					}
					if (!isCancelled()) previousLink = thisLol.getPreviousLink();
				}
			}
			// Only an uncancelled batch arms the next one, including a batch that stopped on a
			// fetch error. The flag takes effect the next time the loader row is bound.
			if (!isCancelled()) showLoader = true;
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Lol... values) {
			// Runs on the UI thread, so lolList is only added to there, and the list is refreshed
			// after each entry.
			lolList.add(values[0]);
			adapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onCancelled() {
			if (dialog != null) dialog.dismiss();
			
			if (!offlineMode) lolList.clear();
			showLoader = false;
			adapter.notifyDataSetChanged();
			previousLink = "http://m.damnlol.com/";
			if (!offlineMode) {
				loadImagesTask = new LoadImagesTask();
				loadImagesTask.execute(context);
			}
			System.out.println("Canceled");
		}
	}
    
    /**
     * getCount and getView read the outer lolList directly, so the array snapshot passed to super
     * is not what is displayed.
     */
    class LolAdapter extends ArrayAdapter {
		Activity context;
		
		LolAdapter(Activity context) {
			super(context, R.layout.main, lolList.toArray());
			this.context = context;
		}		
	
		@Override
		public int getCount() {
			// Online, one extra position past the last entry is the loader row. For example, 9
			// entries give 10 rows, and position 9 is the loader.
			return !offlineMode ? lolList.size() + 1 : lolList.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LolViewHolder holder = null;
			
			// A new row builds its holder once and stores it as the tag. Recycled rows reuse that
			// holder, so orientation is only recorded when the row is inflated.
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.lol_row, null);
				holder = new LolViewHolder();
				
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.commentButton = (ImageView) convertView.findViewById(R.id.commentButton);
				holder.cell =  (LinearLayout) convertView.findViewById(R.id.cell);
				holder.loaderCell =  (LinearLayout) convertView.findViewById(R.id.loaderCell);
				holder.shareButton =  (ImageView) convertView.findViewById(R.id.shareButton);
				holder.saveButton =  (ImageView) convertView.findViewById(R.id.saveButton);
				holder.isLoaded = false;
				convertView.setTag(holder);
				// -1 marks a holder that is not yet bound to any entry.
				holder.index = -1;
				
				holder.orientation = getResources().getConfiguration().orientation;
			} else {
				holder = (LolViewHolder)convertView.getTag();
			}
			
			if (position == lolList.size()) {
				holder.loaderCell.setVisibility(View.VISIBLE);
				// A recycled row may have shown an image, and the loader row opens none.
				holder.isLoaded = false;
    			// The flag is cleared before the task starts, so binding this row again does not
    			// start a second batch. An ad request is sent with each new batch.
    			if (showLoader) {
    				showLoader = false;
    				loadImagesTask = new LoadImagesTask();
    				loadImagesTask.execute(context);
    				
    				adView.loadAd(new AdRequest());
    			}
    			
    			holder.cell.setVisibility(View.GONE);
			} else {
				holder.loaderCell.setVisibility(View.GONE);
			
				holder.cell.setVisibility(View.VISIBLE);
				// Comment, share and save are hidden offline, and shown again on rows rebound
				// online.
				if (!offlineMode) {
					holder.commentButton.setVisibility(View.VISIBLE);
					holder.shareButton.setVisibility(View.VISIBLE);
					holder.saveButton.setVisibility(View.VISIBLE);
				} else {
					holder.commentButton.setVisibility(View.GONE);
					holder.shareButton.setVisibility(View.GONE);
					holder.saveButton.setVisibility(View.GONE);
				}
				
				// Any exception while binding hides the row's content instead of breaking the
				// list.
				try {
					Object thisLol = lolList.get(position);
					
					if (thisLol.getClass().getName().contains("Lol")) {
						holder.index = position;
						Lol l = (Lol) thisLol;
						holder.title.setText(l.getTitle());
						
						// Reset so a recycled row does not keep the clickable state of the entry
						// it showed before.
						holder.isLoaded = false;
						Global.imageLoader.DisplayImage(l, holder, offlineMode);
					}
				} catch (Exception e) {
					holder.cell.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
	}
    
    /**
     * Per-row view cache kept as the row's tag. index is the lolList position shown, isLoaded
     * gates clicks, and the holder is passed to the image loader.
     */
    public static class LolViewHolder {
    	public TextView title;
    	public ImageView commentButton;
    	public ImageView image;
    	public LinearLayout cell, loaderCell;
    	public ImageView shareButton;
    	public ImageView saveButton;
    	public int orientation;
        public boolean isLoaded;
        public int index;
    }
}
