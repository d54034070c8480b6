/*
 * Holds one row of the group edit list: the member's name, the number when it differs from the
 * name, and a delete icon. Tapping the icon posts a DeleteContactFromListEvent, and the edit
 * fragment asks for confirmation before removing the member.
 */
package com.pritevan.tablet.contacts.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.contacts.events.DeleteContactFromListEvent;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import de.greenrobot.event.EventBus;

public class ContactListEditItem extends RecyclerView.ViewHolder {
	private TextView mContactName;
	private TextView mContactPhoneNumber;
	private ImageView mContactDelete;
	
	public ContactListEditItem(Context context, View view) {
	    super(view);
	    
	    mContactName = (TextView) view.findViewById(R.id.contactListItemEditName);
	    mContactPhoneNumber = (TextView) view.findViewById(R.id.contactListItemEditNumber);
	    
	    mContactDelete = (ImageView) view.findViewById(R.id.contactListItemDelete);
	    mContactDelete.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_delete));
	}
	
	/**
	 * The click listener is replaced on every bind, so a recycled row always posts the item it
	 * currently shows.
	 */
	public void bind(final ContactGroupItem contactGroupItem) {
		mContactName.setText(contactGroupItem.getOriginalContactName());
		
		// The number is shown only when it differs from the name, ignoring case. A user-entered
		// item has the same name and number, so its number line is left empty.
		if (!contactGroupItem.getOriginalContactName().equalsIgnoreCase(contactGroupItem.getPhoneNumber()))
			mContactPhoneNumber.setText(contactGroupItem.getPhoneNumber());
		else
			mContactPhoneNumber.setText("");
		
		mContactDelete.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	DeleteContactFromListEvent evt = new DeleteContactFromListEvent();
		    	evt.setContactGroupItem(contactGroupItem);
		    	
		    	// Goes to the default bus, where the fragment's handler receives it only while
		    	// that fragment is started.
		    	EventBus.getDefault().post(evt);
		    }
		});
	}
}
