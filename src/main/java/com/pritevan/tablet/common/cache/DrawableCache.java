/*
 * Holds one process-wide map wrapped by Collections.synchronizedMap, so each single call on it is
 * serialized; the instance is created on the first getInstance call.
 */
package com.pritevan.tablet.common.cache;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Silences the lint check that suggests SparseArray instead of a HashMap.
 */
@SuppressLint("UseSparseArrays") 
public class DrawableCache 
{
	private static DrawableCache instance;
	 
    private Map resourceIdToDrawableMap;
     
    private DrawableCache() 
    { 
        resourceIdToDrawableMap = Collections.synchronizedMap( new HashMap() );  
    } 
     
    public static DrawableCache getInstance() 
    {    
        if(instance == null) 
        {
            instance = new DrawableCache();
        }
        return instance;
    }

}
