/*
 * Turns a list of Contact threads into ThreadListItem rows for a ListView. The constructor makes
 * this adapter both the list's adapter and its recycler listener. getView binds each row to its
 * contact and the shared Handler, and onMovedToScrapHeap unbinds the row when the list recycles
 * it. A map from clean phone number to list position is rebuilt after every notifyDataSetChanged,
 * or on the first lookup, so that getContactPosition can find a thread's row.
 */
package com.pritevan.tablet.messenger.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.contacts.model.Contact;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ThreadListArrayAdapter extends ArrayAdapter implements AbsListView.RecyclerListener {

	private String TAG = "ThreadListArrayAdapter";
	
	private LayoutInflater mInflater;
	private Handler mHandler;
	/**
	 * Holds clean phone number to list position; null until the first notifyDataSetChanged or
	 * getContactPosition call builds it.
	 */
	private Map contactPositionMap;

	public ThreadListArrayAdapter(Context context, LayoutInflater inflater,
			Handler handler, ListView lv, List contacts) {
		super(context, R.layout.thread_list_item, contacts);
		this.mHandler = handler;
		this.mInflater = inflater;
		
		// Registering as recycler listener makes the list call onMovedToScrapHeap, which unbinds
		// rows before they are reused.
		lv.setRecyclerListener(this);
		lv.setAdapter(this);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact thread = (Contact) getItem(position);
		ThreadListItem threadListItem = null;
		// A null convertView means no row is available for reuse, so a new one is inflated;
		// otherwise the recycled row is bound again to the contact at this position.
		if (convertView == null) {
			threadListItem = (ThreadListItem) mInflater.inflate(R.layout.thread_list_item, parent, false);
		} else {
			threadListItem = (ThreadListItem) convertView;
		}
		threadListItem.bind(thread, mHandler);
		return threadListItem;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		buildContactPositionMap();
	}

	/**
	 * Maps each contact's clean phone number to its position in the list.
	 */
	private void buildContactPositionMap() {
		// A new map replaces the old one, so positions of removed contacts do not linger.
		contactPositionMap = Collections.synchronizedMap(new HashMap());
		for( int i = 0 ; i<getCount(); i++ )
		{
			Contact contact = (Contact)getItem(i);
			String phoneNumberClean = contact.getContactPhoneNumberClean();
			// If two contacts share a clean number, the later position overwrites the earlier one.
			contactPositionMap.put(phoneNumberClean, i);
		}
	}

	@Override
	public void clear() {
		super.clear();
	}

	@Override
	public void addAll(Collection collection) {
		super.addAll(collection);
	}

	public Integer getContactPosition(String phoneNumberClean)
	{
		// -1 is the result for a number that has no row in the current list.
		Integer position = -1;
		if( contactPositionMap == null )
		{
			buildContactPositionMap();
		}
		
		if( contactPositionMap.containsKey(phoneNumberClean) )
		{
			position = (Integer)contactPositionMap.get(phoneNumberClean);
		}
		
		return position;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		((ThreadListItem)view).unbind();
	}
}
