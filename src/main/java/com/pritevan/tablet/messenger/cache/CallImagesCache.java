/*
 * Maps call message types to drawable resource ids in a lazily built shared table.
 */
package com.pritevan.tablet.messenger.cache;

import android.util.SparseIntArray;

import com.pritevan.tablet.R;

public class CallImagesCache extends SparseIntArray{
	
	private static CallImagesCache instance = null;
	
	private CallImagesCache(){
		super();
		//80 incoming, 81 missed, 83 outgoing call
		put(80, R.drawable.incomingcall);
		put(81, R.drawable.missedcall);
		put(83, R.drawable.outgoingcall);
	}
	
	public static int getResourceId(int type){
		if(instance==null){
			instance = new CallImagesCache();
		}
		// Any type without an entry, such as 82, yields 0.
		return instance.get(type,0);			
	}
}
