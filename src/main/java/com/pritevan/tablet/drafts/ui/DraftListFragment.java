/*
 * Shows the drafts list in one of two modes. With no phone number in the intent it lists all
 * drafts with a recipient column; with a number it lists that number's drafts, and picking one
 * returns it to the caller. Pages load in RetrieveDraftItemsAsyncTask and come back as
 * DraftItemsRetrievedEvent, and renderList then appends the page or replaces the list depending on
 * mDeletingItem and mUpdatingItem. renderList also clears those flags and the mUpdatingList guard.
 * Deletes, checkbox marking and edits arrive as EventBus events between onStart and onStop, and an
 * app broadcast triggers reloads.
 */
package com.pritevan.tablet.drafts.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.ui.AppFragmentActivity;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.events.CreateNewMessageFromDraftEvent;
import com.pritevan.tablet.drafts.events.DeleteDraftEvent;
import com.pritevan.tablet.drafts.events.DisplayBulkDeleteDraftsEvent;
import com.pritevan.tablet.drafts.events.DraftDeletedEvent;
import com.pritevan.tablet.drafts.events.DraftItemsRetrievedEvent;
import com.pritevan.tablet.drafts.events.DraftListItemClickedEvent;
import com.pritevan.tablet.drafts.events.MultiDraftDeleteCompleteEvent;
import com.pritevan.tablet.drafts.events.RunBulkDeleteDraftsEvent;
import com.pritevan.tablet.drafts.tasks.DeleteDraftAsyncTask;
import com.pritevan.tablet.drafts.tasks.DeleteMultiDraftAsyncTask;
import com.pritevan.tablet.drafts.tasks.RetrieveDraftItemsAsyncTask;
import com.pritevan.tablet.messenger.helpers.MessageSendHelper;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DraftListFragment extends AppFragment {
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String RESULT_DRAFT = "result_draft";
    
    private TextView mDraftMessageHeader, mDraftRecipientHeader, mDraftListTitle;
    private TextView mNoDraftsTextView;
    private String mPhoneNumber;
    /**
     * Ids of drafts whose delete checkbox is checked, created on the first checkbox event and
     * handed as-is to the bulk delete task. A bulk delete before any box is checked passes null,
     * which deletes nothing but still reloads the list.
     */
    private List markedForDeleteDraftId;
    
    /**
     * Set in updateList and cleared only in renderList, so each fetch must end in a delivered
     * DraftItemsRetrievedEvent before another can start.
     */
    private boolean mUpdatingList; //enforce a single list update at a time
    /**
     * Set before the reload that follows a single or bulk delete, so renderList replaces the list
     * with the refetched page instead of appending it.
     */
    private boolean mDeletingItem;
    /**
     * Set when the user leaves to edit or send a draft, or when an update broadcast reloads the
     * list, so the next reload replaces the list instead of appending.
     */
    private boolean mUpdatingItem;
    /**
     * Set when the update broadcast arrives while the fragment is not resumed, so onResume reloads
     * the list.
     */
    private boolean mReloadOnResume;
    private boolean mShowRecipient;
    /**
     * Copied from the last page's more flag; the pull-to-refresh loads another page only while it
     * is true.
     */
    private boolean mHasMore;
    
	
    private SwipyRefreshLayout mDraftRefreshLayout;
    private RecyclerView mDraftListView;
     
    private AppFragmentActivity mAppActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start Google Analytics session
        Analytics.get().startGoogleAnalyticsSession().trackGoogleAnalyticsPageView("DraftList");

        // register broadcast receivers
    	MyApp.getBroadcastManager().registerReceiver(mUpdateContactListReceiver, new IntentFilter("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST"));
    }

    /**
     * Number of drafts currently shown, used as the offset of the next page; returns 0 before the
     * view or adapter exists.
     */
    private int getListCount() {
    	if (mDraftListView==null||mDraftListView.getAdapter()==null)
    		return 0;
    	else {
    		return mDraftListView.getAdapter().getItemCount();
    	}
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.draft_list, container, false);
        
        mDraftMessageHeader = (TextView) view.findViewById(R.id.draftMessageHeader);
        mDraftListTitle = (TextView) view.findViewById(R.id.draftListTitle);
        mDraftRecipientHeader = (TextView) view.findViewById(R.id.draftRecipientHeader);
        mNoDraftsTextView = (TextView) view.findViewById(R.id.noDraftsTextView);

        mDraftRefreshLayout = (SwipyRefreshLayout)view.findViewById(R.id.draftRefreshLayout);
        mDraftRefreshLayout.setProgressBackgroundColor(ThemeUtils.getSwipeRefreshProgressBackgroundColor());
        mDraftRefreshLayout.setColorSchemeResources(ThemeUtils.getSwipeRefreshColorSchemeResources());
        mDraftRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// Pulling loads the next page at the current item count, so with 50 drafts shown
				// it asks for rows from offset 50. With no more pages it only stops the spinner.
				if (mHasMore) {
					updateList(mPhoneNumber, getListCount(), mShowRecipient, false);
				} else
					mDraftRefreshLayout.setRefreshing(false);
			}
		});  
        
        RecyclerView.LayoutManager manager= new LinearLayoutManager(getActivity());
        mDraftListView= (RecyclerView)view.findViewById(R.id.draftListView);
        mDraftListView.setLayoutManager(manager);

        // An empty adapter is set up front so getListCount and renderList always find one;
        // renderList reads its list when appending.
        mDraftListView.setAdapter(new DraftsArrayAdapter(getActivity(), new ArrayList<Draft>(), true));
        
        // return view
        return view;
    }
    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mAppActivity stays null when the host is not an AppFragmentActivity.
        if(activity instanceof AppFragmentActivity) {
            mAppActivity = (AppFragmentActivity) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPhoneNumber= getActivity().getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        
        if (Log.shouldLogToDatabase()) Log.db("DraftListFragment",  "onResume - phoneNumber=" + mPhoneNumber);
		
        // An empty or absent phone number selects all-drafts mode with the recipient column.
        // Otherwise the title names the contact, falling back to the number when no display name
        // is given.
        mShowRecipient= TextUtils.isEmpty(mPhoneNumber);
        
        mHasMore= false;
        
        if (!mShowRecipient) {
        	String displayName= getActivity().getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
            if (TextUtils.isEmpty(displayName))
            	displayName= mPhoneNumber;
        	
        	String header= getResources().getString(R.string.draftsFor, displayName);
        	mDraftListTitle.setText(header);
        	mDraftListTitle.setVisibility(View.VISIBLE);
        	mDraftRecipientHeader.setVisibility(View.GONE);
        }

        // The first page loads from offset 0 with the loading dialog shown.
        updateList(mPhoneNumber, 0, mShowRecipient, true);

        if (!mShowRecipient) {
            mDraftMessageHeader.setText(R.string.select_a_draft);
        }

    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Events are only received between onStart and onStop, so the update broadcast starts no
        // fetch while the fragment is not resumed; onResume runs it instead.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the reload that the update broadcast deferred while the fragment was not resumed;
        // the flag is cleared first so the reload runs once.
        if (mReloadOnResume) {
            mReloadOnResume= false;
            updateList(mPhoneNumber, 0, mShowRecipient, true);
        }
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart; events posted while the fragment is stopped are
        // not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //store current list in state holder
        DraftListState state= new DraftListState();
        // Copies the adapter's drafts and the first visible position into a DraftListState held on
        // the application object, which onDestroy clears again.
        List draftList= new ArrayList();
        
        DraftsArrayAdapter adapter= (DraftsArrayAdapter) mDraftListView.getAdapter();
        if (adapter!=null)
	        for (int i=0;i<adapter.getItemCount();i++)
	        	draftList.add(adapter.getItem(i));	
        
        state.setRetainedDraftList(draftList);
        state.setRetainedPhoneNumber(mPhoneNumber);
        
        LinearLayoutManager linearLayoutManager= (LinearLayoutManager)mDraftListView.getLayoutManager();
        int firstVisiblePosition= linearLayoutManager.findFirstVisibleItemPosition();
        state.setRetainedFirstVisisblePosition(firstVisiblePosition);

        MyApp.getInstance().setDraftListState(state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Analytics.get().stopGoogleAnalyticsSession();
        
        MyApp.getInstance().setDraftListState(null); //global in memory context
        
        MyApp.getBroadcastManager().unregisterReceiver(mUpdateContactListReceiver);
        // Destroying the fragment also finishes its host activity.
        getActivity().finish();
    }
    
    public void onEvent(DraftDeleteCheckboxCheckedEvent draftDeleteCheckboxCheckedEvent) {
    	String draftId= draftDeleteCheckboxCheckedEvent.getDraft().getDraftId();
    	boolean add= draftDeleteCheckboxCheckedEvent.isAdd();
        // remove takes out only the first equal id, so an id added twice needs two removals. The
        // show flag is set only while at least one id is marked; otherwise the event is posted
        // without it.
        if (markedForDeleteDraftId==null)
        	markedForDeleteDraftId= new ArrayList();
        
        if (add)
        	markedForDeleteDraftId.add(draftId);
        else
        	markedForDeleteDraftId.remove(draftId);
        
        DisplayBulkDeleteDraftsEvent displayBulkDeleteDraftsEvent= new DisplayBulkDeleteDraftsEvent();
        if (markedForDeleteDraftId.size()>0)
        	displayBulkDeleteDraftsEvent.setShowDeleteIcon(true);
        
        EventBus.getDefault().post(displayBulkDeleteDraftsEvent);
    }
    
    public void onEvent(RunBulkDeleteDraftsEvent runBulkDeleteDraftsEvent) {
        // onEvent runs on the posting thread, and the activity posts this from its menu handler,
        // which runs on the main thread.
        runMultiDelete();
    }
    
    public void onEventMainThread(DraftDeletedEvent draftDeletedEvent) {
    	// A single delete has finished. Setting mDeletingItem makes the reload from offset 0
    	// replace the list, and renderList dismisses the loading dialog shown when the user
    	// confirmed.
    	mDeletingItem= true;
		Toast.makeText(getActivity(), R.string.draft_deleted, Toast.LENGTH_SHORT).show();
        updateList(mPhoneNumber, 0, mShowRecipient, false); 
    }

    public void onEvent(DeleteDraftEvent deleteDraftEvent) {
    	final Draft draft= deleteDraftEvent.getDraft();
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    	dialog.setMessage(R.string.draft_delete_confirm);
    	dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The loading dialog stays up until renderList handles the reload that
				// DraftDeletedEvent starts.
				showLoadingDialog();
				new DeleteDraftAsyncTask(getActivity(), draft).execute();
				dialog.dismiss();
			}
		});

    	dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	AlertDialog alert = dialog.create();
    	
    	alert.show();
    }   

    public void onEventMainThread(CreateNewMessageFromDraftEvent createNewMessageFromDraftEvent) {
		// Set before leaving for the compose screen so that the next reload replaces the list.
		mUpdatingItem= true;
	  	Draft draft= createNewMessageFromDraftEvent.getDraft(); 		
    	Intent intent = new Intent("com.pritevan.tablet.ui.COMPOSE_NEW_FROM_DRAFT");
    	intent.putExtra("DRAFT", draft);
        getActivity().startActivity(intent);    		
    }
    
    public void onEventMainThread(DraftListItemClickedEvent draftListItemClickedEvent) {
    	Draft draft= draftListItemClickedEvent.getDraft();
		// In all-drafts mode a click opens the draft editor. In single-number mode the draft is
		// returned as RESULT_DRAFT with RESULT_OK, and the screen closes.
		if (TextUtils.isEmpty(mPhoneNumber)) {
			mUpdatingItem= true;
        	Intent intent = new Intent("com.pritevan.tablet.ui.EDIT_DRAFT");
        	intent.putExtra("DRAFT", draft);
            getActivity().startActivity(intent);
        } else {
        	Analytics.get().recordKissMetricsEvent("select-draft-existing");
        	Intent data = new Intent();
        	data.putExtra(RESULT_DRAFT, draft);
        	getActivity().setResult(Activity.RESULT_OK, data);
        	getActivity().finish();
        }
    }

    
    public void onEventMainThread(DraftItemsRetrievedEvent draftItemsRetrievedEvent) {
    	// mHasMore is updated before rendering so the next pull-to-refresh sees this page's flag.
    	mHasMore= draftItemsRetrievedEvent.isMore();
    	renderList(draftItemsRetrievedEvent.getDraftList(), 
    				draftItemsRetrievedEvent.getFirstVisiblePosition(),
    				draftItemsRetrievedEvent.isShowRecipient());
    }
    
    public void onEventMainThread(MultiDraftDeleteCompleteEvent multiDraftDeleteCompleteEvent) {
        // The event is posted without its show flag, in the same way the checkbox handler signals
        // that no ids are marked.
        EventBus.getDefault().post(new DisplayBulkDeleteDraftsEvent());
        // Reloads from 0 with the replace flag set, as after deleting one draft, so the deleted
        // rows leave the list.
        mDeletingItem= true;
        updateList(mPhoneNumber, 0, mShowRecipient, false); 
    }
    
    
    private void runMultiDelete() {
    	showLoadingDialog();
		new DeleteMultiDraftAsyncTask(getActivity(), markedForDeleteDraftId).execute();
    }
    
    
    private void updateList(final String phoneNumber, int fromIndex,
    		final boolean showRecipient, boolean showLoadingIndicator) {  
    	// A call made while a fetch is running is dropped, not queued. The first visible position
    	// is captured now and comes back in the result so renderList can restore the scroll.
    	if (!isAdded())	return; //fragment not attached
   	
    	if (mUpdatingList) {
    		return;
    	} else
    		mUpdatingList= true;

    	if (showLoadingIndicator)
    		showLoadingDialog();
    	
    	LinearLayoutManager linearLayoutManager= (LinearLayoutManager)mDraftListView.getLayoutManager();
    	int firstVisiblePosition= linearLayoutManager.findFirstVisibleItemPosition();

    	if (Log.shouldLogToDatabase())
			Log.db("DraftListFragment", "updateList - phoneNumber: " + phoneNumber + ", fromIndex: " + fromIndex
					+", showRecipient: " + showRecipient + ", firstVisiblePosition: " + firstVisiblePosition);
		   	
    	new RetrieveDraftItemsAsyncTask(getActivity(), phoneNumber, fromIndex, showRecipient, firstVisiblePosition).execute();
    }
    
    private final BroadcastReceiver mUpdateContactListReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The receiver is registered in onCreate and unregistered in onDestroy, so it can fire
            // while the fragment is stopped; isResumed decides whether to reload now or defer the
            // reload to onResume. In both cases the broadcast is then passed to MessageSendHelper.
            if (DraftListFragment.this.isAdded()) {
            	mUpdatingItem= true;
            	if (isResumed())
            		updateList(mPhoneNumber, 0, mShowRecipient, true);
            	else
            		mReloadOnResume= true;
            	MessageSendHelper.processComposeNewResult(context, intent);
            }
        }
    };  
    
    private void renderList(List draftList, int firstVisiblePosition, boolean showRecipient) {
    	// A non-empty page is appended to the adapter's current list, which is extended in place
    	// and wrapped by the new adapter. When a delete or update reload is pending, the page
    	// starts a fresh list instead. For example, 50 shown drafts plus a 20-draft page gives 70
    	// rows.
    	if (draftList!=null&&draftList.size()>0) {
            mNoDraftsTextView.setVisibility(View.GONE);
        	DraftsArrayAdapter adapter= (DraftsArrayAdapter) mDraftListView.getAdapter();
            List items= new ArrayList();
        	if (!mDeletingItem&&!mUpdatingItem)
        		items= adapter.getItemList();
        	
        	items.addAll(draftList);
            updateArrayAdapter(items, showRecipient);
    		if (firstVisiblePosition>=0)
    			mDraftListView.scrollToPosition(firstVisiblePosition);

    		mDraftListView.setVisibility(View.VISIBLE);
    	} else {
    		// An empty result in single-number mode closes the screen; in all-drafts mode it shows
    		// the "no drafts" text and hides the list.
    		if (!TextUtils.isEmpty(mPhoneNumber)) {
    			getActivity().finish();
    		} else {
    			mNoDraftsTextView.setVisibility(View.VISIBLE);
    			mDraftRefreshLayout.setVisibility(View.GONE);
    		}
    	}
        // These resets run after both branches, so the update guard and the replace flags are
        // released whenever a result is rendered.
        dismissLoadingDialog();
        mUpdatingList= false;
        mDeletingItem= false;
        mUpdatingItem= false;       	
    	mDraftRefreshLayout.setRefreshing(false);

    	// Posted without the show flag after every render, just as the checkbox handler does when
    	// no ids are marked.
    	DisplayBulkDeleteDraftsEvent displayBulkDeleteDraftsEvent= new DisplayBulkDeleteDraftsEvent();
    	EventBus.getDefault().post(displayBulkDeleteDraftsEvent);
    }
    
    /**
     * Replaces the adapter instead of notifying the old one, so the RecyclerView rebinds every
     * row.
     */
    private void updateArrayAdapter(List items, boolean showRecipient) {
        DraftsArrayAdapter adapter = new DraftsArrayAdapter(getActivity(), items, showRecipient);
        mDraftListView.setAdapter(adapter);
    }

    /**
     * Adapter over a raw list of Draft objects; getItemList returns the live list, which
     * renderList extends when appending a page.
     */
    public class DraftsArrayAdapter extends RecyclerView.Adapter<DraftListItem> {
        private Context mContext;
        private List mDraftList;
        private boolean mShowRecipient;
        
        public DraftsArrayAdapter(Context context, List draftList, boolean showRecipient) {
            mContext = context;
            mDraftList = draftList;
            mShowRecipient = showRecipient;
        }
        
        @Override
        public int getItemCount() {
        	return mDraftList.size();
        }
        
        @Override
        public DraftListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        	View view = LayoutInflater.from(mContext).inflate(R.layout.draft_list_item, parent, false);
        	return new DraftListItem(mContext, getActivity().getSupportFragmentManager(), view);
        }
        
        @Override
        public void onBindViewHolder(DraftListItem viewHolder, int position) {
        	Draft draft= getItem(position);
        	// A null entry is skipped, and the holder keeps whatever it showed before.
        	if (draft != null) {
        		viewHolder.bind(draft, mShowRecipient);
        	}
        }
        
        @Override
        public void onViewRecycled(DraftListItem holder) {
        	super.onViewRecycled(holder);
        	// Each recycled holder is unbound before it can be bound to another draft.
        	holder.unbind();
        }
        

        public Draft getItem(int position) {
            return (Draft) mDraftList.get(position);
        }
        
        public List getItemList() {
        	return mDraftList;
        }

    }
}
