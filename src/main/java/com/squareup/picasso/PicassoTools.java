package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach the package-private memory cache of a Picasso instance.
 */
public class PicassoTools {

	public static void clearCache(Picasso picasso) {
		picasso.cache.clear();
	}
}
