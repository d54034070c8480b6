/*
 * Maps names to CollectionInfo objects in one process-wide in-memory HashMap with no size limit or
 * eviction.
 */
package com.pritevan.tablet.common.cache;

import com.pritevan.tablet.messenger.data.CollectionInfo;

import java.util.HashMap;
import java.util.Map;

public class CollectionInfoCache
{
	private static CollectionInfoCache instance;
	
	private Map			collectionInfoMap;

	private CollectionInfoCache()
	{
		collectionInfoMap = new HashMap();
	}
	
	public static CollectionInfoCache getInstance() 
    {    
        if(instance == null) 
        {
            instance = new CollectionInfoCache();
        }
        return instance;
    }
	
	/**
	 * Replaces any earlier entry stored under the same name.
	 */
	public void add( String name, CollectionInfo info )
	{
		collectionInfoMap.put( name, info );
	}
	
	/**
	 * Returns null for a name never added.
	 */
	public CollectionInfo get( String name )
	{
		return (CollectionInfo) collectionInfoMap.get( name );
	}
	
}
