/*
 * Keeps decoded bitmaps in one process-wide LRU memory cache, keyed by string and sized in
 * kilobytes. Callers store bitmaps with addBitmapToCache and read them with getBitmapFromCache. A
 * miss on either placeholder key decodes the matching drawable resource, stores it and returns it,
 * so placeholders are built lazily on first request.
 */
package com.pritevan.tablet.common.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.pritevan.library.util.LibraryUtils;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;

public class BitmapCache 
{  
	public static final String SINGLE_PLACEHOLDER = "single_placeholder";
	public static final String GROUP_PLACEHOLDER = "group_placeholder";
	
	private static BitmapCache instance; 
    /**
     * Static and assigned in the constructor, so it exists only after getInstance has run once; it
     * has a raw type, so reads are cast to Bitmap.
     */
    private static LruCache bitmapCache;
    
    private final String TAG = "BitmapCache";

    // make the constructor private to prevent others from instantiating this class
    private BitmapCache()
    {
        //get max available VM memory, exceeding this amount will throw OutOfMemory exception
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

        //use 1/16th of available memory for caching
        final int cacheSize = maxMemory/16;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize)
        {
        	@Override
        	protected int sizeOf(String key, Bitmap bitmap) 
        	{
        		// The cache size will be measured in kilobytes rather than number of items.
        		if ( LibraryUtils.hasKitKat() )
        			return bitmap.getAllocationByteCount() / 1024;
        		else
        			return bitmap.getByteCount() / 1024;
        	}
        };
        

    }
    
    /**
     * Lazily creates the one instance on the first call.
     */
    public static BitmapCache getInstance() 
    {
        if(instance == null) 
        {
            instance = new BitmapCache();
        }
        return instance;
    }
    
    /**
     * Ignores a null key or bitmap and never replaces an existing entry, so the first bitmap
     * stored under a key stays until evicted; locks both this instance and the cache object.
     */
    public synchronized void addBitmapToCache( String key, Bitmap bitmap )
	{
		synchronized( bitmapCache )
		{
			if( key != null && bitmap != null )
			{
				if( bitmapCache.get( key ) == null )
				{
					bitmapCache.put( key, bitmap );
				}
			}
		}
	}
	
	public Bitmap getBitmapFromCache( String key )
	{		
		// Null and empty keys return null without touching the cache.
		if( TextUtils.isEmpty( key ) )
		{
			return null;
		}
			
		Bitmap bitmap = (Bitmap) bitmapCache.get( key );
		
	    if ( bitmap == null )
	    {
	    	// Placeholder keys match case-insensitively here, but the decoded bitmap is stored
	    	// under the exact constant.
	    	if( key.equalsIgnoreCase( SINGLE_PLACEHOLDER ) )
			{
				bitmap = createAndAddSinglePlaceholderToCache();
			}
	    	else if( key.equalsIgnoreCase( GROUP_PLACEHOLDER ) )
	    	{
	    		bitmap = createAndAddGroupPlaceholderToCache();
	    	}
	    }
	    		
		return bitmap;
	}

	
	/**
	 * Rechecks the cache under this instance's lock so a second caller finds the first one's
	 * bitmap; a failed decode, including out-of-memory, is swallowed and yields null.
	 */
	private synchronized Bitmap createAndAddSinglePlaceholderToCache()
	{
		Bitmap bitmap = (Bitmap) bitmapCache.get( SINGLE_PLACEHOLDER );
		if ( bitmap == null )
		{
			// create bitmap cache for placeholder
			try
			{
				bitmap = BitmapFactory.decodeResource( MyApp.getInstance().getResources(), R.drawable.mt_placeholder );
				addBitmapToCache( SINGLE_PLACEHOLDER, bitmap );
			}
			catch( Exception ex )
			{
			}
			catch( OutOfMemoryError error )
			{
			}
		}
		return bitmap;
	}
	
	/**
	 * Same as the single-placeholder path, using the group drawable and key.
	 */
	private synchronized Bitmap createAndAddGroupPlaceholderToCache()
	{
		Bitmap bitmap = (Bitmap) bitmapCache.get( GROUP_PLACEHOLDER );
		if ( bitmap == null )
		{
			// create bitmap cache for placeholder
			try
			{
				bitmap = BitmapFactory.decodeResource( MyApp.getInstance().getResources(), R.drawable.group_placeholder );
				addBitmapToCache( GROUP_PLACEHOLDER, bitmap );
			}
			catch( Exception ex )
			{
			}
			catch( OutOfMemoryError error )
			{
			}
		}
		return bitmap;
	}	


}
