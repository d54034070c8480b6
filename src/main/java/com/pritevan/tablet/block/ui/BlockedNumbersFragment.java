/*
 * Shows the blocked numbers and lets the user add one from a text field or delete one from a row.
 * All server work runs in async tasks whose results return as EventBus events, and the fragment
 * listens only between onStart and onStop. Events posted while it is stopped are dropped, and the
 * next onResume reload covers them. Each server action shows the loading dialog: a successful add
 * or delete starts a reload that renderList finishes by dismissing it, while a failure dismisses
 * it directly.
 */
package com.pritevan.tablet.block.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.block.data.BlockedNumber;
import com.pritevan.tablet.block.events.AllBlockedNumbersRetrievedEvent;
import com.pritevan.tablet.block.events.BlockedNumberAddedEvent;
import com.pritevan.tablet.block.events.BlockedNumberDeletedEvent;
import com.pritevan.tablet.block.events.DeleteBlockedNumberEvent;
import com.pritevan.tablet.block.tasks.AddBlockedNumberAsyncTask;
import com.pritevan.tablet.block.tasks.DeleteBlockedNumberAsyncTask;
import com.pritevan.tablet.block.tasks.GetAllBlockedNumbersAsyncTask;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BlockedNumbersFragment extends AppFragment {
	private SwipyRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mBlockedNumbersListView;
	private TextView mBlockedNumbersNone;
	private ImageView mBlockedNumberSave;
	private EditText mBlockedNumber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_blocked_numbers, container, false);
		mSwipeRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mBlockedNumbersListView = (RecyclerView) rootView.findViewById(R.id.blockedNumbersListView);
		mBlockedNumbersListView.setLayoutManager(mLayoutManager);
		// An empty adapter is attached at once so the RecyclerView has one before the first fetch
		// finishes; renderList swaps in a new adapter each time.
		mBlockedNumbersListView.setAdapter(new BlockedNumberListArrayAdapter(getActivity(), new ArrayList()));
		mBlockedNumbersNone = (TextView) rootView.findViewById(R.id.blockedNumbersEmpty);

		mBlockedNumber = (EditText) rootView.findViewById(R.id.blockedNumber);
		mBlockedNumberSave = (ImageView) rootView.findViewById(R.id.blockedNumberSave);
		mBlockedNumberSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phoneNumber = mBlockedNumber.getText().toString();
				// An empty field is rejected locally with a message; no format check is done, so
				// any non-empty text goes to the server.
				if (TextUtils.isEmpty(phoneNumber)) {
					showMessage(getString(R.string.error), getString(R.string.blocked_number_empty));
				} else {
					showLoadingDialog();
					new AddBlockedNumberAsyncTask(phoneNumber).execute();
				} 
			}
		});
		mBlockedNumberSave.setImageDrawable(IconHelper.getListItemActionIcon(getActivity(), MaterialIcons.md_save));

		return rootView;
	}

	public void onStart() {
		super.onStart();
		// Registering here, before onResume starts the fetch, ensures the subscriber is in place
		// when the result event arrives.
		EventBus.getDefault().register(this);
	}

	public void onResume() {
		super.onResume();
		// Reloads on every resume, so returning to the screen shows the server's current list.
		getListFromCloud();
	}

	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	private void getListFromCloud() {
		showLoadingDialog();
		// Both the list and the empty message are hidden while loading, so neither stale rows nor
		// a false "none" shows; renderList makes exactly one of them visible again.
		mSwipeRefreshLayout.setVisibility(View.GONE);
		mBlockedNumbersNone.setVisibility(View.GONE);
		new GetAllBlockedNumbersAsyncTask().execute();
	}

	private void renderList(List events) {
		// Null and empty are treated alike: the empty-state text shows, and an empty adapter
		// replaces the old one so stale rows disappear.
		if (events != null && events.size() > 0) {
			mBlockedNumbersNone.setVisibility(View.GONE);

			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			BlockedNumberListArrayAdapter listAdapter = new BlockedNumberListArrayAdapter(getActivity(), events);
			mBlockedNumbersListView.setAdapter(listAdapter);
		} else {
			mBlockedNumbersNone.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.GONE);
			mBlockedNumbersListView.setAdapter(new BlockedNumberListArrayAdapter(getActivity(), new ArrayList()));

		}
		// Runs on both branches, ending the loading state begun by getListFromCloud or by an add
		// or delete.
		dismissLoadingDialog();
	}

	public void onEventMainThread(AllBlockedNumbersRetrievedEvent event) {
		renderList(event.getBlockedNumberList());
	}

	public void onEventMainThread(DeleteBlockedNumberEvent event) {
		final BlockedNumber blockedNumber = event.getBlockedNumber();
		// Asks before deleting; only the yes button starts the task, and the loading dialog stays
		// up until BlockedNumberDeletedEvent arrives.
		showConfirmMessage(null, getString(R.string.blocked_number_delete_confirm),
				getString(R.string.button_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showLoadingDialog();
						new DeleteBlockedNumberAsyncTask(blockedNumber.getPhoneNumber()).execute();
						dialog.dismiss();
					}
				}, getString(R.string.button_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});		
	}

	public void onEventMainThread(BlockedNumberDeletedEvent event) {
		if (event.isDeleted()) {
			Analytics.get().recordKissMetricsEvent("blocked-num-deleted");
			Toast.makeText(getActivity(), R.string.blocked_number_deleted, Toast.LENGTH_SHORT).show();
			// The loading dialog stays open, because getListFromCloud shows it again and
			// renderList dismisses it once the refreshed list arrives.
			getListFromCloud();
		} else {
			dismissLoadingDialog();
			showMessage(getString(R.string.error), event.getErrorString());
		}
	}

	public void onEventMainThread(BlockedNumberAddedEvent event) {
		if (event.isAdded()) {
			Analytics.get().recordKissMetricsEvent("blocked-num-added").logIntercomEvent("pro-blocked-num-added");
			// Clearing the field only on success keeps the typed text for a retry after an error.
			mBlockedNumber.setText(null);
			getListFromCloud();
		} else {
			dismissLoadingDialog();
			showMessage(getString(R.string.error), event.getErrorString());
		}
	}

	/**
	 * Adapter over a raw list whose items must be BlockedNumber, since onBindViewHolder casts each
	 * one; the list reference is held, not copied.
	 */
	public class BlockedNumberListArrayAdapter extends
	RecyclerView.Adapter<BlockedNumberListArrayAdapter.BlockedNumberViewHolder> {
		private Context mContext;
		private List mBlockedNumberList;

		public BlockedNumberListArrayAdapter(Context context, List blockedNumberList) {
			mContext = context;
			mBlockedNumberList = blockedNumberList;
		}

		@Override
		public int getItemCount() {
			return mBlockedNumberList.size();
		}

		@Override
		public BlockedNumberViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			View v = LayoutInflater.from(mContext)
					.inflate(R.layout.blocked_number_list_item, parent, false);
			BlockedNumberViewHolder vh = new BlockedNumberViewHolder(v);
			return vh;
		}

		/**
		 * Non-static, so it can use the adapter's mContext to build the delete icon once per
		 * holder rather than on every bind.
		 */
		public class BlockedNumberViewHolder extends RecyclerView.ViewHolder {
			public TextView mBlockedNumber;
			public ImageView mBlockedNumberItemDelete;

			public BlockedNumberViewHolder(View v) {
				super(v);
				mBlockedNumber = (TextView) v.findViewById(R.id.blockedNumberTextView);
				mBlockedNumberItemDelete = (ImageView) 
						v.findViewById(R.id.blockedNumberItemDelete);
				mBlockedNumberItemDelete.setImageDrawable(IconHelper.getListItemActionIcon(mContext,
						MaterialIcons.md_delete));
			}
		}

		@Override
		public void onBindViewHolder(BlockedNumberViewHolder holder, final int position) {
			final BlockedNumber blockedNumber = (BlockedNumber) mBlockedNumberList.get(position);
			holder.mBlockedNumber.setText(blockedNumber.getPhoneNumber());
			// The listener is reset on every bind because holders are recycled; capturing the item
			// here makes a tap act on the row currently shown.
			holder.mBlockedNumberItemDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DeleteBlockedNumberEvent event = new DeleteBlockedNumberEvent();
					event.setBlockedNumber(blockedNumber);
					// Posting instead of deleting directly routes the tap through the fragment's
					// confirmation dialog.
					EventBus.getDefault().post(event);
				}
			});
		}
	}




}
