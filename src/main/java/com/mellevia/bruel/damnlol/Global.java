/*
 * Static fields shared across activities: the image loader, a hardware-acceleration flag and the
 * main activity.
 */
package com.mellevia.bruel.damnlol;

import com.mellevia.bruel.damnlol.caching.ImageLoader;

public class Global {
	public static ImageLoader imageLoader;
	public static boolean hwAccelerated;

	public static DamnLolActivity activity;
}
