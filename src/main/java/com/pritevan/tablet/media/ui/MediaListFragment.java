/*
 * Shows the user's server-stored photos and videos in a paged grid, with a context menu and an
 * image viewer dialog that let the user share, unshare, copy a link to, download, delete, forward
 * or edit an item. Pages come from the /media endpoint in AsyncTasks, and renderMediaList appends
 * each page to the MediaListAdapter while tracking whether another page exists. The grid, the
 * paging fields and the help banner are snapshotted into a MediaListState held by MyApp, not in
 * the Bundle, and onResume rebuilds from that snapshot instead of asking the server again. Local
 * broadcasts registered in onCreate push newly arrived media to the top of the grid, force a full
 * reload, or refresh message headers. Edits go through an external editor or the editor SDK, and
 * onActivityResult uploads the edited image and inserts the result.
 */
package com.pritevan.tablet.media.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.CollectionInfoCache;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.tasks.AsyncTaskCompletedCallback;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.ui.ViewImageDialogFragment;
import com.pritevan.tablet.common.ui.ViewVideoActivity;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PermissionUtils;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.media.data.MediaListState;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.helpers.MediaHelper;
import com.pritevan.tablet.messenger.cache.BlobMessageCache;
import com.pritevan.tablet.messenger.data.CollectionInfo;
import com.pritevan.tablet.messenger.tasks.GetDistinctMessageHeadersAsyncTask;
import com.pritevan.tablet.messenger.ui.NewMessageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the grid and also serves as the listener of the image viewer dialog it opens, so the
 * delete, share, unshare and not-found callbacks overridden below act on the item the user last
 * tapped.
 */
public class MediaListFragment extends AppFragment implements
		ViewImageDialogFragment.ViewImageDialogListener {

	public static final String TAG = "MediaListFragment";

	private LayoutInflater mInflater;
	private MediaHelper mediaHelper;
	private CollectionInfoCache collectionInfoCache;
	
	/**
	 * Page size. Each page request asks for two more than this, and getting back more than this
	 * many items is how the code learns that a further page exists; page start offsets are
	 * multiples of it.
	 */
	private final Integer MEDIA_FETCH_COUNT = 12;
	
	/**
	 * Index of the most recently requested page, 0 for the first; onSaveInstanceState stores it so
	 * a restore can hand it back to renderMediaList.
	 */
	private int mFetchIteration;
	private GridView mediaGridView;
	/**
	 * Grid cell the user last tapped. The dialog's share and unshare callbacks rebind this cell,
	 * so it must be set before the viewer opens.
	 */
	private View mClickedView;
	/**
	 * Set by renderMediaList when the last page response held more than MEDIA_FETCH_COUNT items;
	 * the scroll listener asks for another page only while this is true.
	 */
	private boolean hasMoreItems;
	/**
	 * Chooses which help text displayTopMessage shows; it is set from the first page, from the
	 * one-item origin query, from the retained state, or when new media arrives by broadcast.
	 */
	private boolean hasSyncedMedia;
	/**
	 * Created in onCreate on the main thread, so work posted to it from background threads, such
	 * as connectivity errors or the delayed cloud pushes, runs on the UI thread.
	 */
	private Handler handler;
	/**
	 * True from the start of a page request until renderMediaList finishes adding the items, which
	 * keeps the scroll listener from firing a second request for the same page.
	 */
	private boolean isLoading;
	
    /**
     * Request code for the editor activity; onActivityResult ignores every result that does not
     * carry it.
     */
    private final int ACTION_REQUEST_FEATHER = 1;
    /**
     * Server id of the item sent to the editor, captured when the editor is launched and copied
     * onto the upload object in onActivityResult.
     */
    private String editedMediaId;
    /**
     * Cell and position of a download or edit that is waiting on a storage permission request;
     * onRequestPermissionsResult resumes the action with them and then resets both.
     */
    private View targetViewForPermissionResult;
    private int positionForPermissionResult;
    
	// try now elements
	private LinearLayout tryNowWrapper;
	private TextView tryNowDescription;
	private Button tryNowButton;
	private TextView tryNowSmallText;
	
	// help message elements
	private RelativeLayout helpMessageWrapper;
	private TextView helpMessage;
	private ImageButton closeHelpMessage;

	public static MediaListFragment newInstance() {
		return new MediaListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Bound to the thread running onCreate, the main thread, which is what lets
		// getExistingCollectionInfo post UI work from a background thread.
		handler = new Handler();

		// No page has loaded yet, so scrolling cannot trigger a fetch until the first response
		// arrives.
		hasMoreItems = false;
		
		mediaHelper = MediaHelper.getInstance();
		collectionInfoCache = CollectionInfoCache.getInstance();
		
		Analytics.get().startGoogleAnalyticsSession();
		
		// The three receivers are registered here and unregistered in onDestroy, so they outlive
		// the view; the new-media and forward receivers therefore check getActivity before acting.
		MyApp.getBroadcastManager().registerReceiver(processNewMediaReceiver, 
				new IntentFilter("com.pritevan.tablet.receivers.NEW_MEDIA_ARRIVED"));
		
		MyApp.getBroadcastManager().registerReceiver(mRefreshUi, 
				new IntentFilter("com.pritevan.tablet.receivers.REFRESH_UI"));
		
		MyApp.getBroadcastManager().registerReceiver(processMessageForwardReceiver, 
				new IntentFilter("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater is cloned with the photos/videos theme; the same inflater is handed to the
		// adapter, so the layout and every grid cell share that theme.
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), 
				ThemeUtils.getTheme(ThemeUtils.Screen.PHOTOS_VIDEOS));
		mInflater = inflater.cloneInContext(ctw);
		final View root = mInflater.inflate(R.layout.media_list, container, false);

		// search views and buttons
		tryNowWrapper = (LinearLayout) root.findViewById(R.id.tryNowWrapper);
		tryNowDescription = (TextView) root.findViewById(R.id.tryNowDescription);		
		tryNowButton = (Button) root.findViewById(R.id.tryNowButton);
		// On the empty-list promo, the button turns on device media syncing on the server and then
		// starts pushing local photos and videos.
		tryNowButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Analytics.get().trackGoogleAnalyticsEvent("TabletApp", " Media-List-Empty-Page", "Click-Start", 1);				
				activateMediaSyncing();
			}
		});
		tryNowSmallText = (TextView) root.findViewById(R.id.tryNowSmallText);
		
		helpMessageWrapper = (RelativeLayout) root.findViewById(R.id.helpMessageWrapper);
		helpMessage = (TextView) root.findViewById(R.id.helpMessage);
		closeHelpMessage = (ImageButton) root.findViewById(R.id.closeHelpMessage);
		// Hides the banner only for the life of this view; onSaveInstanceState records the hidden
		// state so a restore keeps it hidden.
		closeHelpMessage.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				helpMessageWrapper.setVisibility(View.GONE);				
			}
		});
		
		mediaGridView = (GridView) root.findViewById(R.id.medialist);	
		// The tapped cell is stored before the viewer opens so the dialog's callbacks can refresh
		// it. Videos open a separate activity, images open the dialog, and other mime types do
		// nothing.
		mediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {							

				Analytics.get().recordKissMetricsEvent("media-expand-photo");
	
				mClickedView = v;
				
				MediaListAdapter adapter = ((MediaListAdapter) mediaGridView.getAdapter());	 
				MediaObject media = adapter.getItem(position);	
			
				if (media.isVideoMimeType()) {
					launchVideoViewer(media);				
				} else if (media.isImageMimeType()) {
					launchImageViewer(media);
				}	
			}			
		});
		
		// Loads the next page when the last cell becomes visible during a user scroll.
		mediaGridView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any non-idle state, touch scroll or fling, counts as the user scrolling.
				userScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// getLastVisiblePosition is zero-based, so adding one turns it into the number of
				// cells up to the last visible one; 0 or INVALID_POSITION (-1) skips loading
				// entirely.
				int lastVisiblePosition = mediaGridView.getLastVisiblePosition();
				if (lastVisiblePosition > 0) {
					lastVisiblePosition++;
					// Example: with 12 items and the last visible index 11, 11 + 1 = 12 >= 12, so
					// the bottom has been reached.
					if (lastVisiblePosition >= mediaGridView.getCount()) {
						if (hasMoreItems && !isLoading) {
							MediaListAdapter adapter = (MediaListAdapter) mediaGridView.getAdapter();
							int itemCount = adapter.getCount();
							// The next page index comes from the items already shown: 24 items
							// gives 24 / 12 = 2, and populateFragmentUI(2) requests from offset
							// 24.
							int fetchIteration = adapter.getCount() / MEDIA_FETCH_COUNT;
							// onScroll also fires on layout passes without a gesture; requiring
							// userScrolling keeps those from starting page loads.
							if (userScrolling) {
								// For 24 items, 24 % 12 == 0 passes; a count such as 25 passes the
								// second test because 25 > 12 * 2, and the request then starts at
								// offset 24.
								if (itemCount % MEDIA_FETCH_COUNT == 0 || itemCount > MEDIA_FETCH_COUNT * fetchIteration) {
									Analytics.get().recordKissMetricsEvent("media-load-more-items");
									populateFragmentUI(fetchIteration);
								}
							}
						}
					}
				}				
			}			
		});
			
		final Context ctx = getActivity();
		// The adapter starts empty and is filled page by page; it is also the recycler listener,
		// so cells moved to the scrap heap are unbound.
		MediaListAdapter adapter = new MediaListAdapter(ctx, mInflater, new ArrayList<MediaObject>());
		mediaGridView.setAdapter(adapter);
		mediaGridView.setRecyclerListener(adapter);


		
		// Long-press on a cell opens the menu built in onCreateContextMenu.
		registerForContextMenu(mediaGridView);

		return root;
	}
	
	/**
	 * Written by the scroll listener's state callback and read in onScroll.
	 */
	private boolean userScrolling;
	
	@Override
	public void onResume() {
		// A MediaListState left in MyApp by onSaveInstanceState, and kept current by
		// processNewMedia, is used in place of a server request when it holds items; it is cleared
		// either way.
		super.onResume();
		
		// Restore the retained list if there is one.
		MediaListState mediaListState = MyApp.getInstance().getMediaListState();
		if (mediaListState != null) {
			
			List<MediaObject> mediaList = mediaListState.getRetainedMediaList();
			if (mediaList != null && mediaList.size() > 0) {
				boolean showHelpMessage = mediaListState.isRetainedShowHelpMessage();
				// The banner comes back only if it was visible when saved, which is also the value
				// saved when the banner view did not exist.
				helpMessageWrapper.setVisibility(showHelpMessage ? View.VISIBLE : View.GONE);
				
				hasSyncedMedia = mediaListState.isRetainedHasSyncMedia();
				
				// Passed to renderMediaList; a saved value of 0 makes it also run its synced-media
				// check again.
				int fetchIteration = mediaListState.getRetainedFetchIteration();
				// The adapter may still hold the list when only the activity on top was left.
				if (mediaGridView.getAdapter().getCount() == 0) {
					// Example: 30 retained items with fetchIteration 2. renderMediaList sets
					// hasMoreItems and adds items 0 to 11, the loop below adds 12 to 29, and then
					// the saved flag replaces the one renderMediaList computed.
					showMediaListArea(mediaList, fetchIteration);
					// renderMediaList shows one page of a longer list; the rest of the retained
					// list follows, and the paging flag is the one that was saved.
					for (int i = MEDIA_FETCH_COUNT; i < mediaList.size(); i++) {
						((MediaListAdapter) mediaGridView.getAdapter()).add(mediaList.get(i));
					}
					// The recomputed flag only reflects the retained list's length, so the saved
					// value is the one that matches the server's paging.
					hasMoreItems = mediaListState.isRetainedHasMoreItems();
				}
	
				int firstVisiblePosition = mediaListState.getRetainedFirstVisiblePosition();
				// Brings back the scroll position recorded when the state was saved.
				mediaGridView.smoothScrollToPosition(firstVisiblePosition);
	
				// clear retained items in global app
				MyApp.getInstance().setMediaListState(null);
	
				// Skips the server load below; the grid already shows the restored items.
				return;
			}
			
			// clear the retained state
			MyApp.getInstance().setMediaListState(null);
		}

		// otherwise load from the server
		populateFragmentUI(0);		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The snapshot goes to MyApp rather than outState, so it survives only while the process
		// does; onResume reads and clears it.
		super.onSaveInstanceState(outState);
		
		// retain media list for when fragment is recreated.
		MediaListState mediaListState = new MediaListState();
		
		// Copies the adapter's items in display order, including any that arrived by broadcast
		// after the last page load.
		ArrayList<MediaObject> mediaObjectList = new ArrayList<>();		
		MediaListAdapter adapter = (MediaListAdapter) mediaGridView.getAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				MediaObject mediaObject = adapter.getItem(i);
				mediaObjectList.add(mediaObject);
			}			
		}
		
		mediaListState.setRetainedMediaList(mediaObjectList);	
		mediaListState.setRetainedFetchIteration(mFetchIteration);		
		// Position 0 is saved when the grid view does not exist yet.
		mediaListState.setRetainedFirstVisiblePosition(mediaGridView != null ? mediaGridView.getFirstVisiblePosition() : 0);
		mediaListState.setRetainedHasSyncMedia(hasSyncedMedia);
		mediaListState.setRetainedHasMoreItems(hasMoreItems);
		// A missing banner view is saved as visible, so a restore shows the banner.
		mediaListState.setRetainedShowHelpMessage(helpMessageWrapper == null || helpMessageWrapper.getVisibility() == View.VISIBLE);
		
		MyApp.getInstance().setMediaListState(mediaListState);
	}
	
	@Override
	public void onDestroy() {
		// Stops the analytics session started in onCreate and unregisters the receivers registered
		// there.
		super.onDestroy();
		
		Analytics.get().stopGoogleAnalyticsSession();
		
		if (processNewMediaReceiver != null) {			
			   MyApp.getBroadcastManager().unregisterReceiver(processNewMediaReceiver);
		}
		
		if (mRefreshUi != null) {			
			MyApp.getBroadcastManager().unregisterReceiver(mRefreshUi);
		}
		
		if (processMessageForwardReceiver != null) {			
			MyApp.getBroadcastManager().unregisterReceiver(processMessageForwardReceiver);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
			// Menu titles depend on whether the item is shared, meaning it has a non-empty
			// collection id, and on its media type.
			super.onCreateContextMenu(menu, v, menuInfo);
			
			MenuInflater inflater = getActivity().getMenuInflater();
			if (v.getId() == R.id.medialist) {				
				menu.setHeaderTitle("Action");
				inflater.inflate(R.menu.media_list_item_menu, menu);
				
				AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;			
				if (contextMenuInfo != null) {
					
					int position = contextMenuInfo.position;						
					MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();		
					// A position past the adapter's end leaves the menu with its default items and
					// titles.
					if (position >= adapter.getCount()) {
						// position is outside the current list
						return;
					}					
					MediaObject mediaObject = adapter.getItem(position);
					// The lowercased type fills the link titles; the delete and download titles
					// use the type string as returned.
					String mediaType = mediaObject.getMediaTypeString().toLowerCase(Locale.US);
					// Shared items get an unshare entry plus share-link and copy-link entries;
					// unshared items get a share entry and lose both link entries.
					if (mediaObject.getCollectionId() != null && mediaObject.getCollectionId().length() > 0) {
						menu.findItem(R.id.mediaCellShare).setTitle(R.string.mediaUnshare);							
						menu.findItem(R.id.mediaCellShareLink).setTitle(getString(R.string.mediaShareLink, mediaType));
						menu.findItem(R.id.mediaCellCopyLink).setTitle(getString(R.string.mediaCopyLink, mediaType));
					} else {
						menu.findItem(R.id.mediaCellShare).setTitle(R.string.share);
						menu.removeItem(R.id.mediaCellShareLink);
						menu.removeItem(R.id.mediaCellCopyLink);
					}					
					menu.findItem(R.id.mediaCellDelete).setTitle(getString(R.string.mediaDelete, mediaObject.getMediaTypeString()));
					menu.findItem(R.id.mediaCellDownload).setTitle(getString(R.string.mediaDownload, mediaObject.getMediaTypeString()));					
					
					// Edit is not offered from this menu
					menu.removeItem(R.id.mediaEdit);							
					// Video items also lose the forward entry, so forwardMedia only ever receives
					// images from this menu.
					if (mediaObject.isVideoMimeType()) {
						// no forwarding of videos, remove it
						menu.removeItem(R.id.mediaCellForward);
					}
				}												
			}			
		}
	
	@Override	
	public boolean onContextItemSelected(MenuItem item) {

		// Every handled id returns true; ids not listed fall through to the base class.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		
		if (itemId == R.id.mediaCellForward) {
			forwardMedia(info.targetView, info.position);
			return true;
		} else if (itemId == R.id.mediaCellDownload) {
			// Without storage permissions the download is parked: request code 2 and the cell are
			// remembered, and onRequestPermissionsResult resumes it if everything is granted.
			if (!PermissionUtils.appHasStoragePermissions(getActivity())) {
				final String[] permissions = PermissionUtils.getNeededStoragePermissions();
				requestPermissions(permissions, 2);
				targetViewForPermissionResult = info.targetView;
				positionForPermissionResult = info.position;				
				return true;
			}			
			// Saves to the permanent location with no completion callback.
			saveMediaToLocal(info.targetView, info.position, false, null);				
			return true;
		} else if (itemId == R.id.mediaCellDelete) {
			deleteMediaFile(info.targetView, info.position);
			return true;
		} else if (itemId == R.id.mediaCellShare) {
			runShareMediaLogic(info.targetView, info.position);
			return true;
		} else if (itemId == R.id.mediaCellShareLink) {
			shareMedia(info.targetView, info.position);
			return true;
		} else if (itemId == R.id.mediaCellCopyLink) {
			copyShareLinkToClipboard(info.targetView, info.position);
			return true;
		} else if (itemId == R.id.mediaEdit) {
			// Same pattern as the download, with request code 1 and runEdit as the resumed action.
			if (!PermissionUtils.appHasStoragePermissions(getActivity())) {
				final String[] permissions = PermissionUtils.getNeededStoragePermissions();
				requestPermissions(permissions, 1);
				targetViewForPermissionResult = info.targetView;
				positionForPermissionResult = info.position;				
				return true;
			}			
			runEdit(info.targetView, info.position);
			return true;			
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageData) {
        
        // Handles the editor started by runEditNoSdk or runEditSdk. Nothing happens unless the
        // result is OK, the request code matches, the editor reports "bitmap-changed" and an
        // output URI is present.
        if (resultCode == Activity.RESULT_OK &&
        	requestCode == ACTION_REQUEST_FEATHER) {

            // Get the returned data
            Bundle extras = imageData.getExtras();
            
            if (extras != null && extras.getBoolean("bitmap-changed")) {
           		Uri outputUri = (Uri) imageData.getParcelableExtra("extra-output-uri");
            	
            	if (outputUri != null) {
    				Analytics.get().addData("view", "thumbnail").recordKissMetricsEvent("media-edit-photo");
    				Analytics.get().logIntercomEvent("media-edit-photo");
        	
    				File tmpFile = null;
    				try {
						// A content: URI is resolved to a file path through the DATA column, and
						// its bitmap is loaded through MediaStore; any other URI string is used
						// directly as a file path.
						String filePath = outputUri.toString();
						Bitmap bmpOut = null;
						
						if (filePath.startsWith("content:")) { 
						    String[] filePathColumn = {MediaStore.Images.Media.DATA};

						    Cursor cursor = getActivity().getContentResolver().query(
						    		outputUri, filePathColumn, null, null, null);
						    
						    // Any failure here, such as a null cursor or a missing row, lands in
						    // the catch below and shows the upload error toast.
						    cursor.moveToFirst();

						    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						    filePath = cursor.getString(columnIndex);
						    cursor.close();	
						    
						    bmpOut = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), outputUri);
							
						} else {
							bmpOut = BitmapFactory.decodeFile(filePath);
						}
				    	
						// The file at the resolved path is deleted in the finally block whether
						// the upload succeeds or fails.
						tmpFile = new File(filePath);  	
				        
				        String outputUriString = outputUri.toString();
				        MediaObject mediaObjectToUpload  = new MediaObject();	        
						mediaObjectToUpload.setFile(tmpFile);
						mediaObjectToUpload.setFilePath(filePath);
						mediaObjectToUpload.setType(ApplicationConstants.MEDIA_TYPE_IMAGE);
						// This overwrites the path set two lines above, so the object carries the
						// output URI string as its file path.
						mediaObjectToUpload.setFilePath(outputUriString);
						mediaObjectToUpload.setBitmap(bmpOut);
						// The id captured when the editor was launched links the upload to the
						// item that was edited.
						mediaObjectToUpload.setId(editedMediaId);
						
						// uploadNewMedia runs within this callback and returns the server's
						// object, or null on failure; a success goes to the top of the grid
						// through the adapter's insert.
						MediaObject uploadedMediaObject = mediaHelper.uploadNewMedia(mediaObjectToUpload);
						if (uploadedMediaObject != null) {			
							// insert media
							insertNewMedia(uploadedMediaObject);	
						} else {
							Toast.makeText(getActivity(), getString(R.string.mediaUploadError), Toast.LENGTH_SHORT).show();									
						}
					} catch (Exception e) {
						com.pritevan.tablet.common.util.Log.e(TAG, "error", e);				
						Toast.makeText(getActivity(), getString(R.string.mediaUploadError), Toast.LENGTH_SHORT).show();				
					} finally {
						 if (tmpFile != null && tmpFile.exists()) { 							 
				        	com.pritevan.tablet.common.util.Log.v(TAG, "***** deleting temp file " + tmpFile.getAbsolutePath());
				        	tmpFile.delete();				        	
						 }
					}
    			}
    		}
        }
    }

	/**
	 * Dialog callback for the viewer's delete action; it goes through the same confirmation dialog
	 * as the context menu.
	 */
	@Override
	public void runDeleteImage(Object passObject) {
		if (passObject instanceof MediaObject) {
			deleteMediaFile((MediaObject) passObject);
		}		
	}

	/**
	 * Dialog callback; mClickedView is the cell rebound once the share is created.
	 */
	@Override
	public void shareImage(Object passObject, ViewImageDialogFragment dialog) {
		if (passObject instanceof MediaObject) {
			shareMedia(mClickedView, (MediaObject) passObject, dialog);
		}
	}
	
	/**
	 * Dialog callback; mClickedView is the cell rebound once the share is removed.
	 */
	@Override
	public void deleteImageShare(Object passObject, ViewImageDialogFragment dialog) {
		if (passObject instanceof MediaObject) {
			deleteMediaShare(mClickedView, (MediaObject) passObject, dialog);
		}
	}
	
	/**
	 * Runs on a background thread, from withCollectionInfo. It checks the cache, then asks the
	 * server; response code 0 means success, and the parsed "collections" object is cached under
	 * the given id. It returns null on a failed request, a null body or a JSON error.
	 */
	private CollectionInfo getExistingCollectionInfo(String collectionId) {
		 
		CollectionInfo collectionInfo = collectionInfoCache.get(collectionId);
		if (collectionInfo == null) {
			List<NameValuePair> postSharePairs = new ArrayList<>();
			postSharePairs.add(new BasicNameValuePair("function", "getCollectionInfo"));
			postSharePairs.add(new BasicNameValuePair("id", collectionId));

			ServerResponse serverResponse = ServerRequestCallable.sendGetRequest("/collections", postSharePairs);
			if (serverResponse.getResponseCode() == 0) {
				String json = serverResponse.getJsonString();
				if (json != null) {					
					try {
						final JSONObject obj = new JSONObject(json).getJSONObject("collections");						
						collectionInfo = mediaHelper.getCollectionInfoFromJSONObject(new JSONHelper(obj));							
						collectionInfoCache.add(collectionId, collectionInfo);
					} catch (JSONException e) {
						com.pritevan.tablet.common.util.Log.e(TAG, "error", e);
					}
				}							
			} else {
				final int responseCode = serverResponse.getResponseCode();
				// This method runs off the UI thread, so the connectivity error is posted to the
				// main-thread handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						mAppActivity.showConnectivityError(responseCode);
					}
				});
			}
		}
		return collectionInfo;
	}
	
	/**
	 * Runs the action on the main thread with the item's collection info set. If the info is
	 * already present the action runs at once; otherwise it is fetched behind a loading dialog,
	 * stored on the item so the next call skips the fetch, and a null result shows an error and
	 * drops the action.
	 */
	private void withCollectionInfo(final MediaObject mediaObject, final Runnable action) {
		if (mediaObject.getCollectionInfo() != null) {
			action.run();
			return;
		}
		mAppActivity.showLoadingDialog();
		(new AsyncTask<Void, Void, CollectionInfo>() {
			@Override
			protected CollectionInfo doInBackground(Void... unused) {
				return getExistingCollectionInfo(mediaObject.getCollectionId());
			}
			@Override
			protected void onPostExecute(CollectionInfo collectionInfo) {
				mAppActivity.dismissLoadingDialog();
				if (getActivity() == null) {
					return; // Our fragment lifecycle has ended, no point to continue.
				}
				if (collectionInfo == null) {
					showMessage(getString(R.string.error), getString(R.string.no_collection_info));
					return;
				}
				mediaObject.setCollectionInfo(collectionInfo);
				action.run();
			}
		}).execute();
	}
	
	/**
	 * Reached only from the menu of a shared item. The link is the share URL built from the
	 * collection's share id, and a toast names the lowercased media type.
	 */
	private void copyShareLinkToClipboard(final View listItem, int position) {
		final MediaObject mediaObject = (MediaObject) ((MediaListAdapter)mediaGridView.getAdapter()).getItem(position);
		withCollectionInfo(mediaObject, new Runnable() {
			@Override
			public void run() {
				String link = getMediaShareUrl(mediaObject.getCollectionInfo().getShareId());
				copyTextToClipboard(link);
				
				String mediaTypeString = mediaObject.getMediaTypeString().toLowerCase(Locale.US);
				String linkCopiedText = String.format(getString(R.string.mediaPostCopyLinkClick), mediaTypeString);
				Toast.makeText(getActivity(), linkCopiedText, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Shows the media FAQ page in a WebView inside a dialog; it needs a live activity and a
	 * network connection.
	 */
	private void showPhotoVideoHelp() {

		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		if (!isNetworkConnected()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		WebView webView = new WebView(getActivity());

		// The default locale's language, lowercased, picks the FAQ language; "en" is kept when the
		// locale has none, and any exception is reported to Crashlytics with the fallback kept.
		String language = "en";
		try {
			if (Locale.getDefault() != null && !TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
				language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);				
			}			
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		
		
		String mediaFaqUrl = getString(R.string.mediaFaqUrl, language);
		webView.loadUrl(mediaFaqUrl);

		// Returning true after loading the URL keeps followed links inside this WebView rather
		// than in an external browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		LinearLayout wrapper = new LinearLayout(getActivity());
		wrapper.setPadding(10, 0, 10, 0);
		wrapper.addView(webView);
		builder.setView(wrapper);

		// The listener is empty because an AlertDialog button dismisses the dialog on its own.
		builder.setNegativeButton(getString(R.string.button_close).toUpperCase(Locale.US), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}
	
	/**
	 * Toggles the share state of the item at the position: a collection id that is not blank after
	 * trimming means unshare, anything else means share.
	 */
	private void runShareMediaLogic(View currentView, int position) {
		
		if (!isNetworkConnected()) {
			return;
		}	
		
		MediaObject mediaObject = ((MediaListAdapter)mediaGridView.getAdapter()).getItem(position);
		if (mediaObject == null) {
			return;
		}
		
		if  (mediaObject.getCollectionId() != null && mediaObject.getCollectionId().trim().length() != 0) {
			deleteMediaShare(currentView, mediaObject, null);
		} else {
			shareMedia(currentView, mediaObject, null);
		}
	}
	
	/**
	 * Removes the item's share collection on the server. viewImageDialogFragment is null when this
	 * comes from the context menu.
	 */
	private void deleteMediaShare(final View listItem, final MediaObject mediaObject, 
			final ViewImageDialogFragment viewImageDialogFragment) {

		if (!isNetworkConnected()) {
			return;
		}	
	
		final String mediaType = mediaObject.getMediaTypeString().toLowerCase(Locale.US);
		Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "UnShare-Media", mediaType, 1);					
    	mAppActivity.showLoadingDialog();

    	(new AsyncTask<Void, Void, ServerResponse>() {
			@Override
			protected ServerResponse doInBackground(Void... unused) {
				
				List<NameValuePair> deleteSharePairs = new ArrayList<>();
				deleteSharePairs.add(new BasicNameValuePair("id",mediaObject.getCollectionId()));
				
				return ServerRequestCallable.sendPostRequest("/collections?function=deleteMediaCollection", 
						deleteSharePairs);	
			}			
			@Override
			protected void onPostExecute(ServerResponse serverResponse) {				
				mAppActivity.dismissLoadingDialog();
				
				if (getActivity() == null) {
					return; // Our fragment lifecycle has ended, no point to continue.
				}

				// The share counts as removed only when the JSON's "collections" value equals
				// "success"; otherwise the item keeps its collection id, but the dialog indicator
				// and the cell are still refreshed.
				if (serverResponse.getResponseCode() == 0) {
					boolean response = false;
					if (serverResponse.getJsonString() != null) {
						try {
							final JSONObject obj = new JSONObject(serverResponse.getJsonString());
							response = obj.getString("collections").equals("success");								
						} catch (JSONException e) {
							com.pritevan.tablet.common.util.Log.e(TAG, "error", e);
						}					
					}
					
					if (response) {
						Analytics.get().addData("view", "thumbnail").recordKissMetricsEvent("media-unshare");															
						// Clear data from cell, deletion from server was OK.
						mediaObject.setCollectionId("");		
						mediaObject.setCollectionInfo(null);
					}
					
					// Lets an open viewer dialog update its shared marker from the item's new
					// state.
					if (viewImageDialogFragment != null) {
						viewImageDialogFragment.runSharedIndicatorLogic();
					}

					MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();
					// listItem is the long-pressed cell or mClickedView; rebinding the item makes
					// the cell show its new share state.
					MediaListItem medialistItem = ((MediaListItem)listItem);
					medialistItem.setMediaObject(mediaObject);
				} else {
					mAppActivity.showConnectivityError(serverResponse.getResponseCode());
				}
			}
    	}).execute();
	}
		
	/**
	 * Resolves the position through the adapter and shares that item with no dialog to update.
	 */
	private void shareMedia(View currentView, int position) {
		
		if (!isNetworkConnected()) {
			return;
		}	
		
		MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();
		MediaObject mediaObject = adapter.getItem(position);
			
		shareMedia(currentView, mediaObject, null);
	}
	
	/**
	 * Unshared items get a new server collection before the share chooser opens; already shared
	 * items only need their collection info before it opens.
	 */
	private void shareMedia(final View listItem, final MediaObject mediaObject, 
			final ViewImageDialogFragment viewImageDialogFragment) {		
	
		if (!isNetworkConnected()) {
			return;
		}	
	
		final String mediaType = mediaObject.getMediaTypeString().toLowerCase(Locale.US);			
		Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "Share-Media", mediaType, 1);
			
		// A null, empty or whitespace-only collection id means the item is not shared yet.
		if  (mediaObject.getCollectionId() == null || mediaObject.getCollectionId().trim().length() <= 0) {
			
			mAppActivity.showLoadingDialog();			
			(new AsyncTask<Void, Void, ServerResponse>() {
				@Override
				protected ServerResponse doInBackground(Void... unused) {
					
					// Builds {"media_ids":[id]}; if that fails, an empty string is sent as
					// media_id.
					String mediaIdsString = "";			
					try {
						JSONArray arr = new JSONArray();
						arr.put(mediaObject.getId());
						JSONObject mediaObj = new JSONObject();						
						mediaObj.put("media_ids", arr);
						mediaIdsString = mediaObj.toString();
					} catch (Exception e) {
						com.pritevan.tablet.common.util.Log.e(TAG, "error", e);  
					}
					
					List<NameValuePair> mediaCollectionPairs = new ArrayList<>();
					mediaCollectionPairs.add(new BasicNameValuePair("media_id", mediaIdsString));
					mediaCollectionPairs.add(new BasicNameValuePair("name", "Shared Media"));
					mediaCollectionPairs.add(new BasicNameValuePair("desc", "Media Description"));
					// Fixed name, description and contact values are sent with every new share
					// collection.
					mediaCollectionPairs.add(new BasicNameValuePair("contact_info", "{\"contact_name\":\"NA\",\"contact_photo\":\"NA\",\"show_contact_info\":\"NO SHOW\"}"));
					return ServerRequestCallable.sendPostRequest("/collections?function=createMediaCollection&type=1&permission_level=0", 
							mediaCollectionPairs);
				}			
				@Override
				protected void onPostExecute(ServerResponse serverResponse) {
					mAppActivity.dismissLoadingDialog();
		
					if (getActivity() == null) {
						return; // Our fragment lifecycle has ended, no point to continue.
					}
		
					// With response code 0, a null body shows the share-creation error, and a body
					// whose "collections" object cannot be parsed shows the missing-collection
					// error.
					if (serverResponse.getResponseCode() == 0) {
					
						Analytics.get().addData("view", "thumbnail").recordKissMetricsEvent("media-share");		
						Analytics.get().logIntercomEvent("media-share");
					
						String json = serverResponse.getJsonString();
					
						if (json != null) {
							CollectionInfo collectionInfo = null;
							try {
								final JSONObject obj = new JSONObject(json).getJSONObject("collections");						
								collectionInfo = mediaHelper.getCollectionInfoFromJSONObject(new JSONHelper(obj));	
								// Cached under the new collection's id so later
								// getExistingCollectionInfo calls for this item hit the cache.
								collectionInfoCache.add(collectionInfo.getId(), collectionInfo);
							} catch (JSONException e) {
								com.pritevan.tablet.common.util.Log.e(TAG, "error", e);
							}
								
							if (collectionInfo != null) {
								// set media object collection info
								mediaObject.setCollectionId(collectionInfo.getId());		
								mediaObject.setCollectionInfo(collectionInfo);
								
								MediaListItem medialistItem = ((MediaListItem)listItem);
								medialistItem.setMediaObject(mediaObject);
								
								if (viewImageDialogFragment != null) {
									viewImageDialogFragment.runSharedIndicatorLogic();
								}
								
								displayShareActivity(mediaObject);
							} else {
								showMessage(getString(R.string.error), getString(R.string.no_collection_info));		
							}
						} else {
							showMessage(getString(R.string.error), getString(R.string.error_creating_share));						
						}	
					} else {

						mAppActivity.showConnectivityError(serverResponse.getResponseCode());
					}
				}
			}).execute();	
		} else {	
			// Already shared: fetch the info if needed, then open the chooser.
			withCollectionInfo(mediaObject, new Runnable() {
				@Override
				public void run() {
					displayShareActivity(mediaObject);
				}
			});
		}
	}
	
	/**
	 * Expects the item's collection info to be set; both callers make sure of it. The subject and
	 * body come from format strings holding the lowercased media type and the share URL, sent as
	 * plain text through a chooser.
	 */
	private void displayShareActivity(MediaObject mediaObject) {
	
		CollectionInfo collectionInfo = mediaObject.getCollectionInfo();
		
		String mediaTypeString = mediaObject.getMediaTypeString().toLowerCase(Locale.US);
		String shareId = collectionInfo.getShareId();
		String subject = String.format(getString(R.string.mediaShareSubject),  mediaTypeString);
		String urlLink = getMediaShareUrl(shareId);
		String dataBody = String.format(getString(R.string.mediaShareBody), mediaObject.getMediaTypeString().toLowerCase(Locale.US), urlLink);
	
		Intent sendIntent = new Intent(); 
		sendIntent.setAction(android.content.Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, dataBody);
		sendIntent.putExtra("com.pritevan.tablet.ui.FROM_PRITEVAN", true);			
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.mediaShareChooserTitle)));
	}
	
	/**
	 * Inserts the share id into the share URL format string.
	 */
	private String getMediaShareUrl(String shareId) {
		return String.format(getString(R.string.mediaShareUrl), shareId);		
	}
	
	/**
	 * Opens the compose screen with the item's JSON as the forwarded object, in a new task.
	 */
	private void forwardMedia(View currentView, int position) {
		
		Analytics.get().addData("view", "thumbnail").recordKissMetricsEvent("media-send-as-mms");	
		Analytics.get().logIntercomEvent("media-send-as-mms");
		
		MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();
		MediaObject mediaObject = adapter.getItem(position);
		
		Intent resultsIntent = new Intent(getActivity(), NewMessageActivity.class);
		resultsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		resultsIntent.setAction("com.pritevan.tablet.ui.COMPOSE_NEW_FORWARD");
		resultsIntent.putExtra("com.pritevan.tablet.ui.FORWARDED_OBJECT", mediaObject.getJSONString());
		startActivity(resultsIntent);	
	}

	/**
	 * Save the media of the given list item on the local file system off the UI thread.
	 * @param currentView current media list item that has the media to save as a local file.
	 * @param done if not null, gets the path of the saved media, or null if the download failed;
	 * it is not called if there is no network or no list item.
	 */
	private void saveMediaToLocal(View currentView, int position, boolean useTemp, AsyncTaskCompletedCallback done) {
		
		// Does nothing without a network connection or without a cell view.
		if (!isNetworkConnected()) {
			return;
		}
		
		// Only the cell can save its media; the position is not used for the save itself.
		Analytics.get().addData("view", "thumbnail").recordKissMetricsEvent("media-download");				
	
		MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();
		MediaListItem medialistItem = ((MediaListItem)currentView);
		if (medialistItem != null) {
			medialistItem.saveMediaToLocal(useTemp, done);
		}
	}

	/**
	 * Takes the item from the cell itself rather than from the adapter position, then asks for
	 * confirmation.
	 */
	private void deleteMediaFile(View currentView, int position) {
		
		if (!isNetworkConnected()) {
			return;
		}
		
		MediaListItem medialistItem = ((MediaListItem)currentView);
		MediaObject mediaObject = medialistItem.getMediaObject();
		
		deleteMediaFile(mediaObject);
	}
	
	/**
	 * Shows a confirmation dialog; the server delete runs only from the positive button.
	 */
	private void deleteMediaFile(final MediaObject mediaObject) {
		
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		if (!isNetworkConnected()) {
			return;
		}
		
		Analytics.get().addData("view", "thumbnail").recordKissMetricsEvent("media-delete-single");
		
		AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(getActivity());

		String proc = mediaObject.getMediaTypeString().toLowerCase(Locale.US);
		// Shared means a collection id that is not blank after trimming.
		boolean isShared = mediaObject.getCollectionId() != null && mediaObject.getCollectionId().trim().length() > 0;	
    
		String message;
		String yesButton;
		String noButton;
		
		// Four cases: shared and synced from the device shows a message naming the type twice;
		// shared from MMS and unshared from MMS each have their own message with OK/Cancel; every
		// other item, including a shared one from neither origin, gets the generic yes/no message.
		if (isShared && mediaObject.isFromPhotosVideosSync()) {
			message = getString(R.string.mediaFileDeleteSharedConfirm, proc, proc);
			yesButton = getString(R.string.button_yes);
			noButton = getString(R.string.button_no);
		} else if (isShared && mediaObject.isFromMms()) {
			message = getString(R.string.mediaFileDeleteSharedMmsConfirm);
			yesButton = getString(android.R.string.ok);
			noButton = getString(android.R.string.cancel);
		} else if (!isShared && mediaObject.isFromMms()) {
			message = getString(R.string.mediaFileDeleteMmsConfirm);
			yesButton = getString(android.R.string.ok);
			noButton = getString(android.R.string.cancel);
		} else {
			message = getString(R.string.mediaFileDeleteConfirm, proc);
			yesButton = getString(R.string.button_yes);
			noButton = getString(R.string.button_no);
		}
		
		confirmationDialog.setMessage(message);
				
		confirmationDialog.setPositiveButton(yesButton,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runDeleteMediaFile(mediaObject);
				}
			}
		);
		
		confirmationDialog.setNegativeButton(noButton,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	dialog.dismiss();
		    }
		});
		
		AlertDialog dialog = confirmationDialog.create();		
		dialog.show();
	}

	/**
	 * Deletes the item on the server; a response body of exactly "ERROR" is treated as a failure
	 * even though the response code is 0.
	 */
	private void runDeleteMediaFile(MediaObject mediaObject) {
		
		if (!isNetworkConnected()) {
			return;
		}
		
		final String mediaId = mediaObject.getId();
	
		mAppActivity.showLoadingDialog();
		
		(new AsyncTask<String, Void, ServerResponse>() {
			@Override
			protected ServerResponse doInBackground(String... unused) {
				
				List<NameValuePair> deleteMediaPairs = new ArrayList<>();	
				deleteMediaPairs.add(new BasicNameValuePair("id", mediaId));
				
				return ServerRequestCallable.sendPostRequest("/media?function=deleteMedia", 
						deleteMediaPairs);	
			}			
			@Override
			protected void onPostExecute(ServerResponse serverResponse) {				
				mAppActivity.dismissLoadingDialog();
				
				if (getActivity() == null) {
					return; // Our fragment lifecycle has ended, no point to continue.
				}
				
				if (serverResponse.getResponseCode() == 0) {
					
					String json = serverResponse.getJsonString();
					if (json.equals("ERROR")) {
						showMessage(getString(R.string.mediaDeleteErrorTitle), getString(R.string.mediaDeleteErrorMessage));
					} else {
						Analytics.get().addData("num", "1").recordKissMetricsEvent("media-delete-multiple");
						
						// On success the item leaves the message blob cache and the grid, and a
						// broadcast closes any open viewer that might still show it.
						BlobMessageCache.getInstance().removeMessage(mediaObject.getBlobId());
						((MediaListAdapter)mediaGridView.getAdapter()).remove(mediaObject);				
						
						// close the viewer image if it is opened
						Intent closeIntent = new Intent("com.pritevan.tablet.receivers.CLOSE_VIEW_IMAGE");
						MyApp.getBroadcastManager().sendBroadcast(closeIntent);
					}
					
					// show the try now area when the list is empty
					MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();
					// Runs after failures too, so an already empty grid switches to the promo
					// area.
					if (adapter == null || adapter.getCount() == 0) {					
						showTryNowArea();
					}
				} else {
					mAppActivity.showConnectivityError(serverResponse.getResponseCode());
				}
			}
		}).execute(mediaId);
	}
	
	/**
	 * Builds the GET /media request for a range. media_origin is sent only when positive:
	 * populateFragmentUI passes -1, so it is left out, while the synced-media check passes 250,
	 * which is sent.
	 */
	private ServerResponse getMediaCallResponse(int start, int numberToGet, int media_origin) {

		List<NameValuePair> getMediaPairs = new ArrayList<>();
		getMediaPairs.add(new BasicNameValuePair("function", "getMedia"));
		getMediaPairs.add(new BasicNameValuePair("start_range", start + ""));
		getMediaPairs.add(new BasicNameValuePair("num", numberToGet + ""));	
		if (media_origin > 0) {
			getMediaPairs.add(new BasicNameValuePair("media_origin", media_origin + ""));
		}
		return ServerRequestCallable.sendGetRequest("/media", getMediaPairs);	
	}
	
	/**
	 * Requests page fetchIteration from the server and hands the response to displayMediaItems on
	 * the main thread. Example: fetchIteration 2 gives start 24 and asks for 14 items.
	 */
	private void populateFragmentUI(final int fetchIteration) {

		if (!isNetworkConnected()) {
			return;
		}
		
		final int startPosition = fetchIteration == 0 ? 0 : MEDIA_FETCH_COUNT * fetchIteration;		
		
		// Only the first page blocks the screen; later pages load while the grid stays usable.
		if (fetchIteration == 0) {
			mAppActivity.showLoadingDialog();
		}

		// Recorded before the request returns, so onSaveInstanceState saves the page just
		// requested.
		mFetchIteration = fetchIteration;
		
		isLoading = true;
		
		(new AsyncTask<Void, Void, ServerResponse>() {
			@Override
			protected ServerResponse doInBackground(Void... unused) {				
				// Two extra items are requested so that receiving more than MEDIA_FETCH_COUNT
				// shows another page exists, without a separate count request.
				return getMediaCallResponse(startPosition, MEDIA_FETCH_COUNT + 2, -1);				
			}			
			@Override
			protected void onPostExecute(ServerResponse serverResponse) {	
				displayMediaItems(fetchIteration, serverResponse);
			}
		}).execute();
	}

	/**
	 * Runs on the main thread after a page request. An empty first or later page switches to the
	 * promo area, and a non-zero response code shows the connectivity error.
	 */
	private void displayMediaItems(int fetchIteration, ServerResponse serverResponse) {
		
		mAppActivity.dismissLoadingDialog();
		
		if (getActivity() == null) {
			return; // Our fragment lifecycle has ended, no point to continue.
		}
		
		if (serverResponse.getResponseCode() == 0) {
			
			List<MediaObject> medialist = new ArrayList<>();
			String json = serverResponse.getJsonString();
			medialist = mediaHelper.getMediaObjectListFromJSON(json);	
			
			if (medialist.size() > 0) {	
				showMediaListArea(medialist, fetchIteration);
			} else {
				showTryNowArea();
			}
		} else {
			mAppActivity.showConnectivityError(serverResponse.getResponseCode());
		}
	}
	
	private void showMediaListArea(List<MediaObject> medialist, int fetchIteration) {
		hideTryNowArea();
		renderMediaList(medialist, fetchIteration);	
	}
	
	/**
	 * Appends up to one page of items to the adapter without clearing it, and sets hasMoreItems.
	 * For the first page it also decides hasSyncedMedia and updates the banner text.
	 */
	private void renderMediaList(List<MediaObject> medialist, int fetchIteration) {
		
		int listCount = medialist.size();
		if (listCount > 0) {
			Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "MediaListDisplay", "Loaded", 1);

			// Example: 14 items returned means true and 12 rendered; 7 returned means false and
			// all 7 rendered.
			hasMoreItems = listCount > MEDIA_FETCH_COUNT ? true : false;
			
			if (fetchIteration == 0) {
				// When the whole list fits in one page, the loaded items are scanned for
				// device-synced media; otherwise a one-item server query with origin 250 decides,
				// and any item returned counts as synced.
				if (!hasMoreItems) {
					for (MediaObject media : medialist) {
						if (media.isFromPhotosVideosSync()) {
							hasSyncedMedia = true;
							break;
						}						
					}					
					displayTopMessage();
				} else {				
					(new AsyncTask<Void, Void, ServerResponse>() {
						@Override
						protected ServerResponse doInBackground(Void... unused) {
							// we need just one item to verify if we have any synced media
							return getMediaCallResponse(0, 1, 250);
						}			
						@Override
						protected void onPostExecute(ServerResponse serverResponse) {				
							if (getActivity() == null) {
								return; // Our fragment lifecycle has ended, no point to continue.
							}
							
							if (serverResponse.getResponseCode() == 0) {							
								List<MediaObject> medialist = mediaHelper.getMediaObjectListFromJSON(serverResponse.getJsonString());	
								hasSyncedMedia = medialist.size() > 0;
								displayTopMessage();								
							} else {
								mAppActivity.showConnectivityError(serverResponse.getResponseCode());
							}
						}
					}).execute();
				}
			}
	
			// The extra items beyond one page are not shown; the next page request starts at that
			// page's offset and returns them again.
			int renderCount = hasMoreItems ? MEDIA_FETCH_COUNT : listCount;
			MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();
			for (int i = 0; i < renderCount; i++) {
				MediaObject media = medialist.get(i);
				adapter.add(media);	
			}
		}
		// Reached only when a page is rendered, either here or from the restore in onResume.
		isLoading = false;		
	}
		
	/**
	 * Sets the banner text and its click action but not its visibility. With synced media, a tap
	 * opens the FAQ dialog; without, a tap shows the promo area.
	 */
	private void displayTopMessage() {
		
		if (getActivity() == null) {
			return;
		}
		
		if (hasSyncedMedia) {
			helpMessage.setText(Html.fromHtml(getString(R.string.mediaHelpMessage1)));
			helpMessage.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {						
					showPhotoVideoHelp();
				}
			});
		} else {
			helpMessage.setText(Html.fromHtml(getString(R.string.mediaHelpMessage2)));
			helpMessage.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {						
					showTryNowArea();
				}
			});
		}	
	}
	
	/**
	 * Replaces the grid and the banner with the promo, which offers to turn on syncing.
	 */
	private void showTryNowArea() {
		Analytics.get().trackGoogleAnalyticsEvent("TabletApp", " Media-List-Empty-Page", "Show-Promo", 1);			
		helpMessageWrapper.setVisibility(View.GONE);
		mediaGridView.setVisibility(View.GONE);
		tryNowWrapper.setVisibility(View.VISIBLE);		
		tryNowDescription.setText(Html.fromHtml(getString(R.string.tryNowDescription)));
		tryNowSmallText.setText(Html.fromHtml(getString(R.string.tryNowSmallText)));		
	}
	
	/**
	 * Leaves the banner's visibility as it is.
	 */
	private void hideTryNowArea() {
		tryNowWrapper.setVisibility(View.GONE);
		mediaGridView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Receives new or uploaded media from the app's local broadcasts; the JSON payload is in the
	 * "MSG_JSON" extra.
	 */
	private final BroadcastReceiver processNewMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {	
			
			if (getActivity() == null) {
				return; // Our fragment lifecycle has ended, no point to continue.
			}
			
			if (intent.getAction().equals("com.pritevan.tablet.receivers.NEW_MEDIA_ARRIVED")) {
	
				String mediaObjectJson = intent.getStringExtra("MSG_JSON");
				processNewMedia(mediaObjectJson);	
			}			
		}
	};
	
	/**
	 * Any broadcast on the refresh action clears the grid and reloads the first page.
	 */
	private final BroadcastReceiver mRefreshUi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};
	
	/**
	 * Starts the message-headers task for the update-message-list action; the grid itself is not
	 * changed.
	 */
	private final BroadcastReceiver processMessageForwardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (getActivity() == null) {
				return; // Our fragment lifecycle has ended, no point to continue.
			}
			
			(new GetDistinctMessageHeadersAsyncTask()).execute();
		}
	};

	private boolean mHelperMessageVisible = false;
	
	/**
	 * Inserts one media item from a broadcast JSON payload and then refreshes the list in the
	 * retained state. A JSON error is logged, and the retained list is still updated.
	 */
	private synchronized void processNewMedia(String mediaObjectJson) {
		
		if (getActivity() == null) {
			return;
		}
		
		hideTryNowArea();
		try {
		
			JSONObject obj = new JSONObject(mediaObjectJson);				

			String parentKey = null;				
			// The item sits under "new_media" or under "media_uploaded", e.g. {"new_media":{...}}.
			if (obj.has("new_media")) {
				parentKey = "new_media";
			} else if (obj.has("media_uploaded")) {
				parentKey = "media_uploaded";
			}
			JSONObject _obj = obj.getJSONObject(parentKey);
			
			JSONHelper mediaObjectJsonHelper = new JSONHelper(_obj);
			MediaObject mediaObject = mediaHelper.createMediaObjectFromJSONObject(mediaObjectJsonHelper);
								
			// The first arrival switches the banner text to the synced version.
			if (!hasSyncedMedia) {				
				hasSyncedMedia = true;
				displayTopMessage();
			}
			insertNewMedia(mediaObject);
		} catch (JSONException e) {
			com.pritevan.tablet.common.util.Log.e(TAG, "error", e);
		}	
		
		// Update the retained media state with the current list as well.
		MediaListState mediaListState = MyApp.getInstance().getMediaListState();
		// If a retained state exists, its list is replaced with the current grid so a restore
		// shows the new item.
		if (mediaListState != null) {
			ArrayList<MediaObject> mediaObjectList = new ArrayList<>();		
			MediaListAdapter adapter = (MediaListAdapter) mediaGridView.getAdapter();
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					MediaObject mediaObject = adapter.getItem(i);
					mediaObjectList.add(mediaObject);
				}			
			}
			mediaListState.setRetainedMediaList(mediaObjectList);
		}					
		MyApp.getInstance().setMediaListState(mediaListState);
	}

	/**
	 * Clearing through the adapter also resets its pending-insert map before the first page is
	 * loaded again.
	 */
	private void refresh() {
		MediaListAdapter adapter = (MediaListAdapter)mediaGridView.getAdapter();
		if (adapter != null) {
			adapter.clear();
		}
		populateFragmentUI(0);
	}
	
	/**
	 * Asks the server to turn on device media syncing; the parameters are in the URL and the body
	 * is empty. A reply starting with "OK" counts as success.
	 */
	private void activateMediaSyncing() {	
		
		if (!isNetworkConnected()) {
			return;
		}
		
		mAppActivity.showLoadingDialog();
		
		(new AsyncTask<Void, Void, ServerResponse>() {
			@Override
			protected ServerResponse doInBackground(Void... unused) {				
				
				List<NameValuePair> activateMediaSyncPairs = new ArrayList<>();
				return ServerRequestCallable.sendPostRequest("/client?function=send&action=device_setting_media_sync&action_data=1", 
						activateMediaSyncPairs);	
			}			
			@Override
			protected void onPostExecute(ServerResponse serverResponse) {					
				mAppActivity.dismissLoadingDialog();
				
				if (getActivity() == null) {
					return; // Our fragment lifecycle has ended, no point to continue.
				}					
	
				if (serverResponse.getResponseCode() == 0) {
					boolean response = false;
					String json = serverResponse.getJsonString();
					response = json.startsWith("OK");
					if (response) {
						// The photo push is queued after 2 seconds and the video push after 7
						// seconds, both on the main-thread handler.
						pushDevicePhotosToCloud();
						pushDeviceVideosToCloud();	
						helpMessageWrapper.setVisibility(View.VISIBLE);
						// Shows an empty grid with the banner saying syncing started; items then
						// arrive through the new-media broadcast.
						showMediaListArea(new ArrayList<MediaObject>(), 0);
						helpMessage.setText(R.string.startPhotoVideoSync);
					}					
				} else {
					mAppActivity.showConnectivityError(serverResponse.getResponseCode());
				}
			}
		}).execute();		
	}

	private void pushDevicePhotosToCloud() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {						
				mediaHelper.pushDevicePhotosToCloud();
			}			
		}, 2000);		
	}
	
	private void pushDeviceVideosToCloud() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {						
				mediaHelper.pushDeviceVideosToCloud();
			}			
		}, 7000);		
	}

	/**
	 * Opens the viewer dialog with this fragment as its listener; any exception from show is
	 * swallowed, so the tap then does nothing.
	 */
	private void launchImageViewer(MediaObject mediaObject) {		
		ViewImageDialogFragment frag = new ViewImageDialogFragment();		
		frag.setImageType(ImageHelper.IMAGE_TYPES.MEDIA);
		frag.setMediaObject(mediaObject);
		frag.setListener(this);
		try {
			frag.show(getFragmentManager(), "image_viewer");
		} catch (Exception e) {}
	}

	/**
	 * Sends the item as JSON to the video activity in a new task.
	 */
	private void launchVideoViewer(MediaObject mediaObject) {				
		if (mediaObject == null) {
			return;
		}		
		Intent imageViewerIntent = new Intent(getActivity(), ViewVideoActivity.class);
		imageViewerIntent.putExtra("mediaObjectJson", mediaObject.getJSONString());				
		imageViewerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(imageViewerIntent);				
	}
	
	/**
	 * Always at the top; the adapter may move a second insert of the same device media id into the
	 * first one's place.
	 */
	private void insertNewMedia(MediaObject mediaObject) {
		MediaListAdapter adapter = ((MediaListAdapter)mediaGridView.getAdapter());
		adapter.insert(mediaObject, 0);
	}
		
	/**
	 * Dialog callback: with a live activity, tells the user the image could not be found.
	 */
	@Override
	public void imageNotFound() {
		
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		builder.setMessage(getString(R.string.imageNotFound));				
		builder.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {		    	  
		    @Override
			public void onClick(DialogInterface dialog, int which) {		    	  
		    	dialog.dismiss();
		    }
		});		
		AlertDialog dialog = builder.create();		
		dialog.show();
	}

	/**
	 * Inner adapter whose cells are MediaListItem views bound to MediaObjects. insert pairs
	 * objects that share a device media id, so a second arrival replaces the first in place.
	 */
	public class MediaListAdapter 
		extends ArrayAdapter<MediaObject>
		implements AbsListView.RecyclerListener {
		
		private final String TAG = "MediaListAdapter";
				
		private LayoutInflater inflater;
		/**
		 * Keyed by device media id; it holds an object inserted once and waiting for a second
		 * insert with the same id. Only insert and clear touch it.
		 */
		private Map insertedMediaObjectMap;
		
		public MediaListAdapter(Context context, 
								LayoutInflater inflater, 
								List<MediaObject> medialist) {
			
			super(context, R.layout.media_list_item, medialist);
			this.inflater = inflater;	
			insertedMediaObjectMap = Collections.synchronizedMap(new HashMap());
		}
		

		/**
		 * Reuses the recycled cell when there is one and binds it to the item at the position.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			MediaListItem medialistItem;
			if (convertView == null) {
				medialistItem = (MediaListItem)inflater.inflate(R.layout.media_list_item, parent, false);
			} else {
				medialistItem = (MediaListItem) convertView;
			}

			MediaObject mo = getItem(pos);
			medialistItem.bind(mo);

			return medialistItem;
		}
		
		/**
		 * Example: A with device id X is inserted at 0 and recorded. When B with X arrives, B
		 * takes A's position, A is removed and the entry is dropped. A third object with X starts
		 * a new pair at the given position.
		 */
		public void insert(MediaObject mediaObject, int position) {
			if (insertedMediaObjectMap.containsKey(mediaObject.getDeviceMediaId())) {
				MediaObject pending = (MediaObject)insertedMediaObjectMap.get(mediaObject.getDeviceMediaId());
				// The position is read before the old object is removed, so the new object lands
				// where the old one was.
				position = getPosition(pending);
				insertedMediaObjectMap.remove(mediaObject.getDeviceMediaId());
				remove(pending);
			} else {
				insertedMediaObjectMap.put(mediaObject.getDeviceMediaId(), mediaObject);
			}
			super.insert(mediaObject, position);
			super.notifyDataSetChanged();
		}
		
		/**
		 * Resetting the map keeps entries from the old list from steering later inserts.
		 */
		public void clear() {
			super.clear();
			insertedMediaObjectMap = new HashMap();
		}

		/**
		 * Cells moved to the scrap heap are unbound before they are reused for another item.
		 */
		@Override
		public void onMovedToScrapHeap(View view) {
		    if (view instanceof MediaListItem) {
		      final MediaListItem itemView = (MediaListItem)view;
		      itemView.unbind();
		    }
		}
	}
	
	/**
	 * True when at least one activity resolves the external editor action for images.
	 */
	private boolean isAviaryInstalled() {
        Intent intent = new Intent("aviary.intent.action.EDIT");
        intent.setType("image/*");
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
	/**
	 * A boolean resource picks the editor SDK or the external editor app.
	 */
	private void runEdit(final View currentView, final int position) {
    	boolean useAviarySdk = getActivity().getResources().getBoolean(R.bool.useAviarySdk);   	
    	if (useAviarySdk) {
    		runEditSdk(currentView, position);
    	} else {
    		runEditNoSdk(currentView, position);
    	}
	}
	
	/**
	 * When no app handles the editor action, nothing happens. Otherwise the media is saved to its
	 * permanent location and that path is sent to the editor.
	 */
	private void runEditNoSdk(final View currentView, final int position) {

        if (isAviaryInstalled()) {
            saveMediaToLocal(currentView, position, false, new AsyncTaskCompletedCallback() {
                @Override
                public void runWhenDone(Object result) {
                    if (getActivity() == null) {
                        return; // Our fragment lifecycle has ended, no point to continue.
                    }
                    // A null path means the download failed, and the user sees an error, as in
                    // runEditSdk.
                    String fileLocation = (String) result;
                    com.pritevan.tablet.common.util.Log.v(TAG, "runEditNoSdk - fileLocation=" + fileLocation);
                    if (fileLocation == null) {
                        showMessage(getString(R.string.mediaEditErrorTitle), getString(R.string.mediaEditErrorMessage));
                        return;
                    }
            
                    // The input and the output use the same location, so the editor writes its
                    // result over the downloaded file.
                    Intent newIntent = new Intent("aviary.intent.action.EDIT");
                    newIntent.setDataAndType(Uri.parse(fileLocation), "image/*");
                    newIntent.putExtra("extra-api-key-secret", getString(R.string.aviarySecret));
            
                    // extras
                    newIntent.putExtra("save-on-no-changes", true);
                    newIntent.putExtra("tools-vibration-disabled", true);
                    newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                    newIntent.putExtra("app-id", getActivity().getPackageName());        
                    // end of extras
            
                    newIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(fileLocation));

                    MediaListAdapter adapter = ((MediaListAdapter)mediaGridView.getAdapter());
                    MediaObject mediaObjectToEdit = adapter.getItem(position);
                    // Captured at launch, so the upload in onActivityResult uses the edited item's
                    // id.
                    editedMediaId = mediaObjectToEdit.getId();
            
                    // The result arrives in onActivityResult with this request code.
                    startActivityForResult( newIntent, ACTION_REQUEST_FEATHER );
                }
            });
        }
    }
	
	private void runEditSdk(final View currentView, final int position) {
   		// Saves to a temporary file. A null path means the download failed, and the user sees an
   		// error.
   		saveMediaToLocal(currentView, position, true, new AsyncTaskCompletedCallback() {
   			// Here the media is saved to a temporary location, and the SDK's editor is opened on
   			// it.
   			@Override
   			public void runWhenDone(Object result) {
   				if (getActivity() == null) {
   					return; // Our fragment lifecycle has ended, no point to continue.
   				}
   				String fileLocation = (String) result;
		    	if (fileLocation != null) {
			    	// JPEG output, vibration on, and saving even without changes.
			    	Intent newIntent = new AdobeImageIntent.Builder(getActivity())
			    	    .setData(Uri.parse(fileLocation))
			    	    .withOutputFormat(Bitmap.CompressFormat.JPEG)            
			    	    .withVibrationEnabled(true)
			    	    .saveWithNoChanges(true)
			    	    .build();
	    	
			    	MediaListAdapter adapter = ((MediaListAdapter)mediaGridView.getAdapter());
			    	MediaObject mediaObjectToEdit = adapter.getItem(position);
			    	editedMediaId = mediaObjectToEdit.getId();
	    	
			    	startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);   
	    	
		    	} else {
		    		showMessage(getString(R.string.mediaEditErrorTitle), getString(R.string.mediaEditErrorMessage));
		    	}
        
   			}
   		});
    }
	
	/**
	 * Request code 2 resumes a parked download and code 1 a parked edit; other codes go to the
	 * base class. When any permission is denied, a toast explains what failed, and the parked cell
	 * and position are reset after every call.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		boolean grantedAll = PermissionUtils.verifyPermissions(grantResults);
		switch (requestCode) {
			
			case 2:
				if (grantedAll) {
					saveMediaToLocal(targetViewForPermissionResult, positionForPermissionResult, false, null);
				} else {
					Toast.makeText(getActivity(), R.string.download_failed_title, Toast.LENGTH_SHORT).show();
				}
				break;

			case 1:
				if (grantedAll) {
					runEdit(targetViewForPermissionResult, positionForPermissionResult);
				} else {
					Toast.makeText(getActivity(), R.string.edit_failed_title, Toast.LENGTH_SHORT).show();
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		targetViewForPermissionResult = null;
		positionForPermissionResult = -1;
	}

}
