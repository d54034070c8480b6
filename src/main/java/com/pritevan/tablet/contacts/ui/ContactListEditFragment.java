/*
 * Lets the user view and edit one contact group: rename it, delete it, remove members, and add
 * members typed into a recipient field with autocomplete from the local contacts table. Each
 * change runs in an async task, and results come back as EventBus events handled on the main
 * thread. Those handlers dismiss the loading dialog, update the in-memory mContactGroup member
 * list, rebuild the RecyclerView adapter and clear the app-wide contact list state held by MyApp.
 * The bus subscription exists only between onStart and onStop, so results posted while the
 * fragment is stopped are not handled here. onCreate must run before onCreateView, because the
 * SQLite helper and inflater it creates are used to build the autocomplete list.
 */
package com.pritevan.tablet.contacts.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.db.ContactSQLiteOpenHelper;
import com.pritevan.tablet.contacts.db.ContactTableColumns;
import com.pritevan.tablet.contacts.events.ContactDeletedFromListEvent;
import com.pritevan.tablet.contacts.events.ContactGroupDeletedEvent;
import com.pritevan.tablet.contacts.events.ContactGroupUpdatedEvent;
import com.pritevan.tablet.contacts.events.DeleteContactFromListEvent;
import com.pritevan.tablet.contacts.events.NumberAddedToContactGroupEvent;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;
import com.pritevan.tablet.contacts.tasks.AddNumberToContactGroupAsyncTask;
import com.pritevan.tablet.contacts.tasks.DeleteContactGroupAsyncTask;
import com.pritevan.tablet.contacts.tasks.RemoveContactFromContactGroupAsyncTask;
import com.pritevan.tablet.contacts.tasks.UpdateContactGroupAsyncTask;
import com.pritevan.tablet.ex.chips.RecipientEditTextView;
import com.pritevan.tablet.ex.chips.RecipientEntry;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ContactListEditFragment extends AppFragment {
	/**
	 * The group being edited. It is read from the arguments and replaced by loadView after a
	 * successful rename. Its member list is changed in place when add and remove results arrive.
	 */
	private ContactGroup mContactGroup;
	
	private ContactSQLiteOpenHelper mContactsSQLHelper;
	private LayoutInflater mInflater;
  
	private TextView mContactListEditNameLabel;
	private ImageView mContactListEditName;
	private ImageView mContactListEditDelete;
	private RecyclerView mContactListView;
	
    private RecipientEditTextView mContactListNewContact;
    /**
     * One RecipientEntry per row of the contacts table, built once in onCreateView and handed to
     * the autocomplete adapter.
     */
    private List mFullContactList;
    
	public static final String EXTRA_CONTACTGROUP = "extra_contactgroup";
	public static final String TAG = "ContactListEditFragment";
	    
    /**
     * Every completed text change calls addNewEnteredContact. That method does nothing unless the
     * trimmed text ends with a comma, so the focus and editor-action listeners below exist to
     * supply that comma.
     */
    private RecipientEditTextView.TextWatcherListener mTextWatcherListener = new RecipientEditTextView.TextWatcherListener() {
  	
		@Override
		public void onTextChangedComplete() {
			addNewEnteredContact();
		}
		
		@Override
		public void beforeTextChangedComplete() {
		}
		
		@Override
		public void afterTextChangedComplete() {
		}
	};
	
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// Losing focus with real text appends the trailing ", " that addNewEnteredContact
			// waits for. Empty or whitespace-only text gets nothing, so a blank entry is never
			// submitted.
			if (!hasFocus) {
				// if it loses focus, add a comma on the end of the current value
				if (!TextUtils.isEmpty(mContactListNewContact.getText().toString().trim()))
					mContactListNewContact.append(", ");
			}
		}
	};
	
    private TextView.OnEditorActionListener mOnnEditorActionListener = new TextView.OnEditorActionListener() {
		
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// if the user pressed the 'done' button, assume they are done adding contacts and add a comma
				if (!TextUtils.isEmpty(mContactListNewContact.getText().toString().trim()))
					mContactListNewContact.append(", ");
			}
			// Returning false leaves the action unconsumed, so the default handling of the done
			// action still runs after the comma is appended.
			return false;
		}
	};
		
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	
		// getArguments() must be non-null here. Without the key, mContactGroup stays null and
		// loadView shows an empty list with no name.
		if (getArguments().containsKey(EXTRA_CONTACTGROUP)) {
			mContactGroup = getArguments().getParcelable(EXTRA_CONTACTGROUP);
		}
		
		// if this is a new empty list, clear the contact list state
		if (mContactGroup != null && mContactGroup.getContactGroupList().size() == 0)
			clearContactListState();
		
		mContactsSQLHelper = new ContactSQLiteOpenHelper(getActivity());
		mInflater = LayoutInflater.from(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   View rootView = inflater.inflate(R.layout.fragment_contact_list_edit, container, false);     
	   
	   mContactListEditNameLabel = (TextView) rootView.findViewById(R.id.contactListEditNameLabel);
	   
	   mContactListEditName = (ImageView) rootView.findViewById(R.id.contactListEditName);
	   mContactListEditName.setOnClickListener(new View.OnClickListener() {
		   @Override
		public void onClick(View v) {
			   editContactListName();
		}
	   });
	   mContactListEditName.setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_create, IconHelper.COLOR_TEAL, 36));
	   
	   mContactListEditDelete = (ImageView) rootView.findViewById(R.id.contactListEditDelete);
	   mContactListEditDelete.setOnClickListener(new View.OnClickListener() {
		   @Override
		public void onClick(View v) {
			   deleteContactList();
		}
	   });
	   mContactListEditDelete.setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_delete, IconHelper.COLOR_TEAL, 36));
	   
	   mContactListView = (RecyclerView) rootView.findViewById(R.id.contactListView);
	   LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
	   mContactListView.setLayoutManager(mLayoutManager);
	   
	   // Built before the adapter below is created, since the adapter receives this list. It needs
	   // mContactsSQLHelper from onCreate.
	   mFullContactList = getContactList();
	   
	   mContactListNewContact = (RecipientEditTextView) rootView.findViewById(R.id.contactListNewContact);
	   // The tokenizer separates entries at commas, which matches the trailing-comma rule used to
	   // detect a finished entry.
	   mContactListNewContact.setTokenizer(new Rfc822Tokenizer());
	   mContactListNewContact.setAdapter(new ContactAutoCompleteAdapter(mInflater, mFullContactList));
	   mContactListNewContact.setOnFocusChangeListener(mOnFocusChangeListener);
	   mContactListNewContact.setOnEditorActionListener(mOnnEditorActionListener);
	   mContactListNewContact.setTextWatcherListener(mTextWatcherListener);

	   // Fills the name label and sets the first adapter from the group passed in the arguments.
	   loadView(mContactGroup);
	   
	   return rootView;
	 }

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so the onEventMainThread handlers only run
		// while the fragment is visible.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
		
	 /**
	  * Reads every row of the contacts table, sorted by name ascending, and turns each into a
	  * RecipientEntry for autocomplete. Any exception is logged and the entries built so far are
	  * returned, possibly none. The cursor and database are closed in finally on both paths.
	  */
	 private List getContactList() {
		 SQLiteDatabase db = mContactsSQLHelper.getReadableDatabase();
		 List returnList = new ArrayList();
		 Cursor cursor = null;
			
		 try {
			 
			 // get list of contacts
			 String[] projection = new String[] 
					 { 
					  ContactTableColumns.CONTACTID.toString(),
					  ContactTableColumns.PHONENUMBER.toString(),
					  ContactTableColumns.PHONENUMBERCLEAN.toString(),
					  ContactTableColumns.CONTACTNAME.toString(),
					  ContactTableColumns.PHOTOURL.toString(),
					  ContactTableColumns.PHONENUMTYPE.toString()  
					 };
				
				String sortOrder = ContactTableColumns.CONTACTNAME + " ASC";	
				cursor = db.query("contacts", projection, null, null, null, null, sortOrder);
							
				if (Log.shouldLogToDatabase()) Log.db(TAG, "getContactList - cursor size: " + cursor.getCount());
				
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// The column indexes 0 to 5 follow the projection order above. Reordering
						// the projection means changing these indexes too.
						String contactId     = cursor.getString(0);
						String contactNumber = cursor.getString(1);
						String contactCleanNumber = cursor.getString(2);
						String contactName = cursor.getString(3);
						String photoUri = cursor.getString(4);
						String phoneNumType = cursor.getString(5);
							
						Contact newContact = new Contact();
						newContact.setContactId(contactId);
						newContact.setContactPhoneNumber(contactNumber);
						newContact.setContactPhoneNumberClean(contactCleanNumber);
						newContact.setDisplayName(contactName);
						newContact.setPhotoBase64String(photoUri);
						newContact.setType(phoneNumType);
						
						RecipientEntry recip = RecipientEntry.constructEntryFromContact(newContact);
						returnList.add(recip);
					}
				}
		 } catch (Exception ex) {
			 Log.e(TAG, "getContactList - error" , ex);
		 } finally {
			 if (cursor != null)
				 cursor.close();
			 
			 if (db != null)
				 db.close();
		 }
		 
		 if (Log.shouldLogToDatabase()) Log.db(TAG, "getContactList - size=" + returnList.size());
		 return returnList;
	 }
	 
	 /**
	  * Posted by the delete icon of a row. The message is filled with the member's name and the
	  * group's name. Only the positive button starts the removal; the negative one just closes the
	  * dialog.
	  */
	 public void onEventMainThread(final DeleteContactFromListEvent evt) {
		 final ContactGroupItem contactGroupItem = evt.getContactGroupItem();
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	     builder.setMessage(getString(R.string.contact_list_edit_delete_contact, new Object[]{contactGroupItem.getOriginalContactName(), mContactGroup.getName()}));
	     builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	     		dialog.dismiss();
	     	}
	     });
	     
	     builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	     		deleteContactFromList(contactGroupItem);
	     	}
	     });
	     
	     builder.create().show(); 
	 }
	 
	 /**
	  * The loading dialog shown here is dismissed by the ContactDeletedFromListEvent handler.
	  */
	 private void deleteContactFromList(ContactGroupItem contactItem) {
		 showLoadingDialog();
		 
		 RemoveContactFromContactGroupAsyncTask deleteContact = new RemoveContactFromContactGroupAsyncTask(getActivity(), mContactGroup, contactItem);
		 deleteContact.execute();
	 }
	 
	 private void clearContactListState() {
		 // Called after every successful change to the group, so the state held by MyApp cannot
		 // outlive the change.
		 MyApp.getInstance().setContactListState(null);
	 }
	 
	 public void onEventMainThread(ContactDeletedFromListEvent evt) {
	   	 dismissLoadingDialog();
	   	 // An empty error string means success. If there is no error but the event is not marked
	   	 // deleted or has no item, the dialog closes and nothing else happens.
	   	 if (TextUtils.isEmpty((evt.getErrorString()))) {
	   		 if (evt.isDeleted() && evt.getContactGroupItem() != null) {
	   			 Analytics.get().recordKissMetricsEvent("contacts-delete-list");
	   		 
		   		 // The item is removed from the in-memory list and the adapter rebuilt, so the row
		   		 // disappears without re-reading the group.
		   		 mContactGroup.getContactGroupList().remove(evt.getContactGroupItem());
		   	     loadListView(mContactGroup.getContactGroupList());
		   		
		   	     clearContactListState();
	   		 }	   		 	   		 
	   	 }
	   	 else {
	   		 showMessage(getString(R.string.error), evt.getErrorString());
	   	 }
	}
	 
	 /**
	  * A null group or an empty member list gives the adapter a fresh empty list. Otherwise the
	  * adapter gets the group's own list object, which the add and remove handlers later change
	  * before calling loadListView again.
	  */
	 private void loadView(ContactGroup cg) {
		 mContactGroup = cg;
		 List tempList = new ArrayList();
		 
		 if (mContactGroup != null) {
			 mContactListEditNameLabel.setText(mContactGroup.getName());
			 
			 if (mContactGroup.getContactGroupList().size() > 0)
				 tempList = mContactGroup.getContactGroupList();
		 }
		 
		 loadListView(tempList);
	 }
	 
	 /**
	  * Each call creates a new adapter instead of notifying the existing one, so the whole list is
	  * rebound after every change.
	  */
	 private void loadListView(List list) {
	     ContactListEditArrayAdapter mContactListEditArrayAdapter = new ContactListEditArrayAdapter(getActivity(), list);
	     mContactListView.setAdapter(mContactListEditArrayAdapter);
	 }
	 
	 /**
	  * Shows a dialog pre-filled with the current name, with the cursor placed at the end of the
	  * text.
	  */
	 private void editContactListName() {
		 View body = LayoutInflater.from(getActivity()).inflate(R.layout.contact_list_edit_name, null);
		 final EditText edtName = (EditText) body.findViewById(R.id.contactListEditName);
		 edtName.setText(mContactGroup.getName());
		 edtName.setSelection(mContactGroup.getName().length());
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	     builder.setView(body);
	     builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	     		dialog.dismiss();
	     	}
	     });
	     
	     builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	     	   String editedListName = edtName.getText().toString();
	     		
	     	   // The comparison ignores case, so changing "Team" to "team" sends no update. A real
	     	   // change is written into mContactGroup before the task runs.
	     	   if (!mContactGroup.getName().equalsIgnoreCase(editedListName)) {  
	     		   mContactGroup.setName(editedListName);
	     		   UpdateContactGroupAsyncTask updateTask = new UpdateContactGroupAsyncTask(getActivity(), mContactGroup);
	     		   showLoadingDialog();
	     		   updateTask.execute();
	     		   
	     		   dialog.dismiss();
	     	   }
	     	}
	     });
	     
	     builder.create().show();
	 }
	 
	 /**
	  * A non-empty error string takes precedence. On success, the event's group replaces
	  * mContactGroup through loadView; if the event is not marked updated, a generic error is
	  * shown.
	  */
	 public void onEventMainThread(ContactGroupUpdatedEvent evt) {
	   	 dismissLoadingDialog();
		 if (TextUtils.isEmpty(evt.getErrorString())) {
			 if (evt.isUpdated()) {
				  // clear contact list state then reload view
				  clearContactListState();
				  loadView(evt.getNewContactGroup());
			 }
			 else {
				 showMessage(getString(R.string.error), getString(R.string.contact_list_edit_error));
			 }
       	 }
        else {
           	showMessage(getString(R.string.error), evt.getErrorString());
        }
	 }
	 
	 /**
	  * Asks for confirmation using the group name. Only the positive button starts the delete task
	  * and shows the loading dialog.
	  */
	 private void deleteContactList() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	     builder.setMessage(getString(R.string.contact_list_delete, mContactGroup.getName()));
	     builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	     		dialog.dismiss();
	     	}
	     });
	     
	     builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	     		DeleteContactGroupAsyncTask deleteTask = new DeleteContactGroupAsyncTask(getActivity(), mContactGroup);
	     		showLoadingDialog();
	     		deleteTask.execute();
	     	}
	     });
	     
	     builder.create().show();
	 }
	 
	 /**
	  * Once the group is deleted, this screen has nothing left to show. The state is cleared, the
	  * activity is asked to finish, and a toast reports the success.
	  */
	 public void onEventMainThread(ContactGroupDeletedEvent evt) {
	   	 dismissLoadingDialog();
		 if (TextUtils.isEmpty(evt.getErrorString())) {
	       	 if (evt.isDeleted()) {
	       		 // clear the contactGroup state since it's now deleted
	       		 clearContactListState();
	       		 
	       		 Analytics.get().recordKissMetricsEvent("contacts-delete-list");	       		 
	       		 // close the activity
  				 getActivity().finish();
  				 
  				 Toast.makeText(getActivity(), R.string.contact_list_deleted_success, Toast.LENGTH_SHORT).show();
	       	 }
	       	 else {
	       		showMessage(getString(R.string.error), getString(R.string.contact_list_delete_error));
	       	 }
		 }
	     else {
	       	showMessage(getString(R.string.error), evt.getErrorString());
		 }
	}
	 
	/**
	 * Success needs both an empty error string and a non-null new group. This path has no
	 * dismissLoadingDialog, matching addNewEnteredContact, which shows no loading dialog.
	 */
	public void onEventMainThread(NumberAddedToContactGroupEvent evt) {
		if (TextUtils.isEmpty(evt.getErrorString())) {
       	 if (evt.getNewContactGroup() != null) {
       		 Analytics.get().recordKissMetricsEvent("contacts-add-contact-to-list");
       		 
       		 ContactGroupItem newContactItem = evt.getContactGroupItem();
       		 if (Log.shouldLogToDatabase()) Log.db(TAG, "onEventMainThread[NumberAddedToContactGroupEvent] - name: " + newContactItem.getOriginalContactName());
       		 
       		 // The item is inserted at index 0, so the newest member appears at the top of the
       		 // list.
       		 mContactGroup.getContactGroupList().add(0, newContactItem);
       		 loadListView(mContactGroup.getContactGroupList());
       		
       		 clearContactListState();
       	 }
       	 else {
       		 showMessage(getString(R.string.error), getString(R.string.contact_list_new_contact_error));
       	 }
		}
		else {   			
  			showMessage(getString(R.string.error), evt.getErrorString());
		}
	}
	
	/**
	 * Submits the typed entry once it ends with a comma. For example, "555-1234, " trims to
	 * "555-1234,", and the raw entry becomes "555-1234". A match in the contacts database gives a
	 * "cloudcontact" item with the stored name and numbers. Otherwise it becomes a "userentered"
	 * item whose name and number are both the typed text. A duplicate shows an error instead of
	 * starting the task.
	 */
	private void addNewEnteredContact() {
		String currentValue = mContactListNewContact.getText().toString();
		if (Log.shouldLogToDatabase()) Log.db(TAG, "addNewEnteredContact - currentValue: " + currentValue);
		
		// if the value ends with a comma, take the previous value and add it as a new contact
		if (currentValue.trim().endsWith(",")) {
			// replace removes every comma, not only the last one. For example, "a, b," becomes "a
			// b".
			String newContact = currentValue.trim().replace(",", "");
			String clean = ContactHelper.getContactLookupKey(ContactHelper.cleanPhoneNumber(newContact));
			
			Contact tempContact = ContactHelper.getInstance().getContactFromDB(clean);
			ContactGroupItem newContactItem = new ContactGroupItem();
			
			// A database hit without a clean number is treated like an unknown entry.
			if (tempContact != null && !TextUtils.isEmpty(tempContact.getContactPhoneNumberClean())) {
				if (Log.shouldLogToDatabase()) Log.db(TAG, "onTextChangedComplete - contact name: " + tempContact.getDisplayName() + ", contact number: " + tempContact.getContactPhoneNumber());
				
				newContactItem.setSource("cloudcontact");
				newContactItem.setOriginalContactName(tempContact.getDisplayName());
				newContactItem.setPhoneNumber(tempContact.getContactPhoneNumber());
				newContactItem.setPhoneNumberClean(tempContact.getContactPhoneNumberClean());
			}
			else {
				newContactItem.setSource("userentered");
				newContactItem.setOriginalContactName(newContact);
				newContactItem.setPhoneNumber(newContact);
				newContactItem.setPhoneNumberClean(clean);
			}
			
			// first check to see if it's already in the list
			boolean alreadyInList = false;
			for (ContactGroupItem c : mContactGroup.getContactGroupList()) {
				// if the number is already in the list, break and don't add it
				if (c.equals(newContactItem)) {
					showMessage(getString(R.string.error), getString(R.string.contact_list_add_error));
					alreadyInList = true;
					break;
				}
			}

			if (!alreadyInList) {
				AddNumberToContactGroupAsyncTask addNumAsyncTask = new AddNumberToContactGroupAsyncTask(getActivity(), mContactGroup, newContactItem);
				addNumAsyncTask.execute();
			}
			
			// The field is cleared whether or not the entry was added, so the next entry starts
			// empty.
			mContactListNewContact.setText("");
		}
	}
}
