/*
 * Provides one lazily created shared instance holding a map whose individual operations are
 * synchronized.
 */
package com.pritevan.tablet.media.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaObjectCache
{
	private static MediaObjectCache instance;
	
	@SuppressWarnings("rawtypes")
	private Map mediaObjectCache = Collections.synchronizedMap(new HashMap());
	
    private MediaObjectCache()
    {
    }

    public static MediaObjectCache getInstance()
    {
        // Created on the first call; later calls return that same object.
        if (instance == null)
        {
            instance = new MediaObjectCache();
        }
        return instance;
    }
}
