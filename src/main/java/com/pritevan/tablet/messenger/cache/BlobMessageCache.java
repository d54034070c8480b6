/*
 * A process-wide store of BlobMessage objects keyed by message id, reached through a lazily
 * created shared instance over a synchronized map.
 */
package com.pritevan.tablet.messenger.cache;

import com.pritevan.tablet.messenger.data.BlobMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BlobMessageCache {
	
	private static BlobMessageCache instance;
	private Map messageMap;
	
	public BlobMessageCache(){
		messageMap = Collections.synchronizedMap(new HashMap());
	}
	
	public static BlobMessageCache getInstance(){
		if(instance==null){
			instance = new BlobMessageCache();
		}
		return instance;
	}
	
	public BlobMessage getMessage(final String messageId){
		BlobMessage msg = (BlobMessage) messageMap.get(messageId);
		return msg;
	}
	
	public void setMessage(String messageId, BlobMessage msg){
		// An existing entry is never overwritten, so replacing a message needs removeMessage
		// first.
		if(!messageMap.containsKey(messageId)){
			messageMap.put(messageId, msg);
		}
	}
	
	public void removeMessage(String messageId){
		messageMap.remove(messageId);
	}
}
