package com.mellevia.bruel.damnlol.caching;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A single static cache shared by every ImageLoader.
 */
public class MemoryCache {

	final int MAX_ENTRIES = 10;
	
	/**
	 * The limit counts bitmap bytes, not entries.
	 */
	final static int cacheSize = 1024 * 1024 * 4; // 4Mb

	private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getByteCount();
			}
		};
	
	public MemoryCache() {
		
	}

	public static Bitmap get(String id){
		return mMemoryCache.get(id);
	}
	
	/**
	 * The first bitmap stored under a link is kept; later puts for the same link do nothing.
	 */
	public static void put(String id, Bitmap bitmap) {
		if(get(id) == null) {
			mMemoryCache.put(id, bitmap);
		}
	}
}
