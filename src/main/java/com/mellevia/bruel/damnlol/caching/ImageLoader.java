/*
 * Loads feed images in the background, keeps them in the shared memory cache and binds them into
 * list rows together with their share, comment and save buttons. A row request first checks the
 * cache and, on a miss, shows a placeholder and queues a PhotosLoader on a three-thread pool. The
 * loader fetches or reads the bitmap, caches it, and posts a BitmapDisplayer to the UI thread. The
 * imageViews map records the last link asked for on each view, so results for a recycled view are
 * dropped before download and again before display. The static offline flag, set by each public
 * call, decides whether images come from the network or from files on external storage.
 */
package com.mellevia.bruel.damnlol.caching;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.mellevia.bruel.damnlol.CommentActivity;
import com.mellevia.bruel.damnlol.DamnLolActivity;
import com.mellevia.bruel.damnlol.Global;
import com.mellevia.bruel.damnlol.R;
import com.mellevia.bruel.damnlol.TouchImageView;
import com.mellevia.bruel.damnlol.model.Lol;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ImageLoader {

	/**
	 * Maps each view to the last image link requested for it; weak keys let views be collected,
	 * and the synchronized wrapper lets pool threads read it while the UI thread writes.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Three worker threads, so at most three images load at once; further tasks wait in the queue.
	 */
	ExecutorService executorService;
	final int stub_id = R.drawable.logo;
	Context context;
	/**
	 * Width that images are scaled to fit, taken as the shorter display side in the constructor.
	 */
	int screenWidth;
	/**
	 * Static, so it is shared by every instance, and background tasks see whichever value the
	 * latest DisplayImage or CacheImage call set.
	 */
	private static boolean offlineMode = false;
	
	public ImageLoader(Context context) {
		this.context = context;
		executorService = Executors.newFixedThreadPool(3);
		
		WindowManager mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Taking the smaller of width and height gives the same value in portrait and landscape,
		// e.g. min(1280, 720) = 720.
		screenWidth = Math.min(
				mWinMgr.getDefaultDisplay().getWidth(),
				mWinMgr.getDefaultDisplay().getHeight());
	}
	
	/**
	 * Binds a row: a cache hit is shown right away with its buttons wired; a miss queues a
	 * download and shows the placeholder with buttons hidden until BitmapDisplayer fills the row.
	 */
	public void DisplayImage(Lol thisLol, DamnLolActivity.LolViewHolder holder, boolean oMode) {

		offlineMode = oMode;
		// Registered before any lookup so that a task still running for this view's previous item
		// sees a different link and gives up.
		imageViews.put(holder.image, thisLol.getImageLink());
		Bitmap bitmap=MemoryCache.get(thisLol.getImageLink());
		if(bitmap!=null) {
			holder.image.setImageBitmap(bitmap);
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			// Both branches scale height by screenWidth / bitmap width to keep the aspect ratio,
			// e.g. 360x500 on a 720 screen gives scale 2 and height 1000; an equal width keeps the
			// bitmap height.
			if(bitmap.getWidth() < screenWidth) {
				double scale = (screenWidth * 1.0) / bitmap.getWidth(); 
				params.height = (int) (Math.round(bitmap.getHeight() * scale));
			} else if (bitmap.getWidth() > screenWidth) {
				double scale = (screenWidth * 1.0) / bitmap.getWidth();
				params.height = (int) (Math.round(bitmap.getHeight() * scale));
			} else {				
				params.height = bitmap.getHeight();
			}
			holder.image.setLayoutParams(params);
			// The share tag carries "title - url" as plain text; the share listener reads it back
			// from the view.
			holder.shareButton.setTag(thisLol.getTitle() + " - " + thisLol.getUrl());
			
			// Offline rows hide every action button, since sharing and comments link to the site.
			if(!offlineMode) {
				holder.shareButton.setVisibility(View.VISIBLE);
				holder.commentButton.setVisibility(View.VISIBLE);
				holder.saveButton.setVisibility(View.VISIBLE);
			} else {
				holder.shareButton.setVisibility(View.GONE);
				holder.commentButton.setVisibility(View.GONE);
				holder.saveButton.setVisibility(View.GONE);
			}
			
			holder.commentButton.setTag(thisLol);
			
			holder.saveButton.setTag(thisLol);
			
			// The listener reads the Lol from the view tag, so it follows whatever item the
			// recycled row shows now.
			holder.saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Lol tag = (Lol) v.getTag();
					
					String filename = ""; 
					
					try {
						// Strips the site prefix and the .html suffix to leave the page slug as
						// the file base name.
						String baseName = tag.getUrl().replace("http://m.damnlol.com/", "").replace(".html", "");
						// Keeps at most 150 characters and drops the final one, e.g. a
						// 20-character slug gives its first 19 plus .png; an empty slug makes
						// substring throw and falls to the random name.
						filename = baseName.substring(0, Math.min(baseName.length() - 1, 150)) + ".png";
						
					} catch (Exception e) {
						// Random names fall in IMG0 to IMG100, so a new save can overwrite an
						// earlier file of the same name.
						filename = "IMG" + Math.round(Math.random() * 100)	+ ".png";
					}
					
					// Files go to a DamnLOL folder at the external storage root; mkdir creates
					// only that last level.
					String damnlolDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DamnLOL";
					File dir = new File(damnlolDirectory);
					if(!dir.exists()) {
						dir.mkdir();
					}
					File dest = new File(dir, filename);
					// The pixels come from the memory cache, not the network, so saving depends on
					// the entry still being cached.
					Bitmap bitmap = MemoryCache.get(tag.getImageLink());
					FileOutputStream out = null;
					try {
				        out = new FileOutputStream(dest);
				        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				        out.flush();
				        out.close();
				        Toast.makeText(context, "Image was saved to \n" + damnlolDirectory + "/" + filename +"!", Toast.LENGTH_LONG).show();
				     } catch (Exception e) {
				        e.printStackTrace();
				        try {
				        	if (out != null) out.close();
				        } catch (Exception e2) {}
				        Toast.makeText(context, "Image could not be saved! Image saving requires an SD Card with free space.", Toast.LENGTH_LONG).show();
				     }
				}
			});
			
			
			// Opens the comment screen with the item's comment link and title; the cast for the
			// transition requires context to be an Activity.
			holder.commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Lol tag = (Lol) v.getTag();
					Intent intent = new Intent(context, CommentActivity.class);
					intent.putExtra("commentLink", tag.getCommentLink());
					intent.putExtra("title", tag.getTitle());

					 context.startActivity(intent);
					    ((Activity)context).overridePendingTransition( R.animator.animation_enter, R.animator.animation_leave);
					
				}
			});

			holder.shareButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String sharingURL = (String)v.getTag();
					// Rewrites the mobile host prefix to the www form inside the shared text.
					sharingURL = sharingURL.replace("http://m.", "http://www.");
					System.out.println(sharingURL);
					
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, sharingURL);
					context.startActivity(Intent.createChooser(sendIntent, "Share via"));
				}
			});
			
			// Marks the row as showing a real image rather than the placeholder.
			holder.isLoaded = true;
			
		} else {
			// Queued before the placeholder is set; the placeholder still appears first because
			// the result can only be posted to the UI thread after this method returns.
			queuePhoto(thisLol, holder);
			holder.image.setImageResource(R.drawable.logo);
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			
			// Placeholder height is 110 dp in pixels, e.g. 220 px at density 2.0.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, context.getResources().getDisplayMetrics());
			params.height = Math.round(px);
			holder.image.setLayoutParams(params);
			
			holder.commentButton.setVisibility(View.GONE);
			holder.shareButton.setVisibility(View.GONE);
			holder.saveButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Prefetches an image into the cache without any view, so its task skips all display steps.
	 */
	public void CacheImage(Lol thisLol, boolean oMode) {
		offlineMode = oMode;
		Bitmap bitmap=MemoryCache.get(thisLol.getImageLink());
		if(bitmap == null) {
			queuePhoto(thisLol);
		}
	}
	
	/**
	 * Shows only an already cached bitmap for the full-size view; a miss is logged and nothing is
	 * loaded.
	 */
	public void DisplayImage(String imageLink, TouchImageView imageView) {
		imageViews.put(imageView, imageLink);
		Bitmap bitmap=MemoryCache.get(imageLink);
		if(bitmap!=null) {
			imageView.setImageBitmap(bitmap);
		} else {
			System.out.println("ERROR LOADING IMAGE");
		}
	}
	
	private void queuePhoto(Lol thisLol, DamnLolActivity.LolViewHolder holder)  
	{  
		PhotoToLoad p=new PhotoToLoad(thisLol, holder);  
		executorService.submit(new PhotosLoader(p));  
	} 
	
	private void queuePhoto(Lol thisLol) {
		PhotoToLoad p=new PhotoToLoad(thisLol, null);  
		executorService.submit(new PhotosLoader(p)); 
	}
	
	/**
	 * One request: the item plus its row, or a null row for cache-only prefetches.
	 */
	private class PhotoToLoad   
	{  
		public Lol thisLol;
		public DamnLolActivity.LolViewHolder holder;  
		public PhotoToLoad(Lol thisLol, DamnLolActivity.LolViewHolder holder) {  
			this.thisLol = thisLol;  
			this.holder = holder;  
		}  
	}

	/**
	 * Runs on a pool thread: download or file read, cache store, then hand-off to the UI thread.
	 */
	class PhotosLoader implements Runnable {  
		PhotoToLoad photoToLoad;  
		PhotosLoader(PhotoToLoad photoToLoad)  
		{  
			this.photoToLoad = photoToLoad;  
		}  

		@Override    
		public void run()   
		{  
			// Skips the load when the view already shows another item.
			if(imageViewReused(photoToLoad)) {
				return;
			}
			Bitmap bmp = getBitmap(photoToLoad.thisLol.getImageLink(), photoToLoad.thisLol);
			// Stored before the view check so the work is kept even if the row moved on.
			MemoryCache.put(photoToLoad.thisLol.getImageLink(), bmp);
			
			if(photoToLoad.holder == null) {
				return;
			}
			
			// Checked again because the view may have been rebound during the download.
			if(imageViewReused(photoToLoad)) {
				return;
			}
			
			BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
			// The row's view context is cast to Activity to reach the UI thread, since views may
			// only be changed there.
			Activity a = (Activity)photoToLoad.holder.image.getContext();
			a.runOnUiThread(bd);
		}  
	}

	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;
		public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
		public void run()
		{
			// A third check, since the view can be rebound between posting and running.
			if(imageViewReused(photoToLoad)) {
				return;
			}
				
			// A null bitmap means loading failed, so the row falls back to the placeholder layout.
			if(bitmap!=null) {
				photoToLoad.holder.image.setImageBitmap(bitmap);
				
				ViewGroup.LayoutParams params = photoToLoad.holder.image.getLayoutParams();
				
				if(bitmap.getWidth() < screenWidth) {
					double scale = (screenWidth * 1.0) / bitmap.getWidth();
					params.height = (int) (Math.round(bitmap.getHeight() * scale));
				} else if (bitmap.getWidth() > screenWidth) {
					double scale = (screenWidth * 1.0) / bitmap.getWidth();
					params.height = (int) (Math.round(bitmap.getHeight() * scale));
				} else {				
					params.height = bitmap.getHeight();
				}
				photoToLoad.holder.image.setLayoutParams(params);
				
				if(!offlineMode) {
					photoToLoad.holder.shareButton.setVisibility(View.VISIBLE);
					photoToLoad.holder.saveButton.setVisibility(View.VISIBLE);
					photoToLoad.holder.commentButton.setVisibility(View.VISIBLE);
				} else {
					photoToLoad.holder.shareButton.setVisibility(View.GONE);
					photoToLoad.holder.saveButton.setVisibility(View.GONE);
					photoToLoad.holder.commentButton.setVisibility(View.GONE);
				}
				
				photoToLoad.holder.shareButton.setTag(photoToLoad.thisLol.getTitle() + " - "
													+ photoToLoad.thisLol.getUrl());
				
				photoToLoad.holder.commentButton.setTag(photoToLoad.thisLol);
				
				photoToLoad.holder.saveButton.setTag(photoToLoad.thisLol);
				// Same save flow as the cached-hit path, but this listener takes the item from the
				// captured request, not the view tag.
				photoToLoad.holder.saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Lol tag = (Lol) v.getTag();
						
						String filename = "";
						try {
							// Same fallback name as the other save button.
							String baseName = photoToLoad.thisLol.getUrl().replace("http://m.damnlol.com/", "").replace(".html", "");
							filename = baseName.substring(0, Math.min(baseName.length() - 1, 150)) + ".png";
						} catch (Exception e) {
							filename = "IMG" + Math.round(Math.random() * 100) + ".png";
						}
					    String damnlolDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DamnLOL";
						File dir = new File(damnlolDirectory);
						if(!dir.exists()) {
							dir.mkdir();
						}
						File dest = new File(dir, filename);
						Bitmap bitmap = MemoryCache.get(photoToLoad.thisLol.getImageLink());
						FileOutputStream out = null;
						try {
					        out = new FileOutputStream(dest);
					        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					        out.flush();
					        out.close();
					        Toast.makeText(context, "Image was saved to \n" + damnlolDirectory + "/" + filename +"!", Toast.LENGTH_LONG).show();
					     } catch (Exception e) {
					        e.printStackTrace();
					        try {
					        	if (out != null) out.close();
					        } catch (Exception e2) {}
					        Toast.makeText(context, "Image could not be saved! Image saving requires an SD Card with free space.", Toast.LENGTH_LONG).show();
					     }
					}
				});
				
				photoToLoad.holder.commentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Lol tag = (Lol) v.getTag();
						Intent intent = new Intent(context, CommentActivity.class);
						intent.putExtra("commentLink", tag.getCommentLink());
						intent.putExtra("title", tag.getTitle());
						
						context.startActivity(intent);
						((Activity)context).overridePendingTransition( R.animator.animation_enter, R.animator.animation_leave);
					}
				});

				photoToLoad.holder.shareButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String sharingURL = (String)v.getTag();
						sharingURL = sharingURL.replace("http://m.", "http://www.");
						System.out.println(sharingURL);
						
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, sharingURL);
						context.startActivity(Intent.createChooser(sendIntent, "Share via"));
					}
				});
				// Only set on success; the failure branch leaves the flag unchanged.
				photoToLoad.holder.isLoaded = true;
			}
			else {
				photoToLoad.holder.image.setImageResource(R.drawable.logo);

				ViewGroup.LayoutParams params = photoToLoad.holder.image.getLayoutParams();
				
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, context.getResources().getDisplayMetrics());
				params.height = Math.round(px);
				photoToLoad.holder.image.setLayoutParams(params);
				
				photoToLoad.holder.commentButton.setVisibility(View.GONE);
				photoToLoad.holder.shareButton.setVisibility(View.GONE);
				photoToLoad.holder.saveButton.setVisibility(View.GONE);
			}
				
		}
	}

	/**
	 * Returns the decoded bitmap, or null on a network or decode failure; the url argument is used
	 * only online, while the offline path derives its file name from the item's image link.
	 */
	public Bitmap getBitmap( String url, Lol thisLol) {   
		Bitmap bmp;

		if(offlineMode) {
			try {
				// Turns the image link into a file name by removing the pictures prefix, all
				// slashes and the jpg or png extension, then trims it like the save names.
				String baseName = thisLol.getImageLink().replace("http://m.damnlol.com/pics/", "").replace("/","").replace(".jpg", "").replace(".png","");
				String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DamnLOL/Cache/" + baseName.substring(0, Math.min(baseName.length() - 1, 150)) + ".png";
				
				System.out.println("Loading from sd " + filename);
				
				// decodeFile returns null when the file is missing or unreadable, which leads to
				// the placeholder layout.
				bmp = BitmapFactory.decodeFile(filename);
			} catch (Exception e) {
				// Exceptions while building the path give the logo bitmap instead, taken through
				// Global.activity.
				bmp = ((BitmapDrawable)Global.activity.getResources().getDrawable(R.drawable.logo)).getBitmap();
			}
			
		} else {
			
			// A new client per image; it is closed once the bytes are read, or in the catch block.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			try {  
				HttpGet httpRequest = new HttpGet(url);


				HttpResponse response = client.execute(httpRequest);
				byte[] imageBytes = EntityUtils.toByteArray(response.getEntity());
				client.close();
				response.getEntity().consumeContent();


				// First pass only reads the dimensions to pick a sample size
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds=true;

				BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,options);
				// Height is limited to 2048 px rounding up, width to screenWidth rounding down,
				// e.g. a 1080x4000 image on a 720 screen gives hReq 2 and wReq 1.
				int hReq = (int) Math.ceil((float)options.outHeight/2048);
				int wReq = (int) Math.floor((float)options.outWidth/screenWidth);
				// The larger factor becomes the sample size, so the example decodes at half size,
				// 540x2000; when neither factor exceeds 1 the full image is decoded.
				if(hReq > 1 || wReq > 1){
					if(hReq>wReq){
						options.inSampleSize = hReq;
					}else{
						options.inSampleSize = wReq;
					}
				}
				options.inJustDecodeBounds=false;
				options.inDither=false;
				// Purgeable, input-shareable bitmaps let older Android versions free the pixel
				// memory and decode it again from the byte array.
				options.inPurgeable=true;
				options.inInputShareable=true;
				
				bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,options);
				imageBytes = null;
				
			} catch (Exception e) {  
				e.printStackTrace();   
				client.close();
				return null;  
			}
		}
		
		return bmp;  


	}  

	/**
	 * Returns true when the row's view is now mapped to a different link or to none, telling
	 * callers to drop the result.
	 */
	public boolean imageViewReused(PhotoToLoad photoToLoad) {  
		// Cache-only requests have no view that could have been reused
		if(photoToLoad.holder == null) {
			return false;
		}
		String tag=imageViews.get(photoToLoad.holder.image);  
		if(tag==null || !tag.equals(photoToLoad.thisLol.getImageLink())) {
			return true;
		}
		return false;
	}  
}
