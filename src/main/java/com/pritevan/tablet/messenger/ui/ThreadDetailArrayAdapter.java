/*
 * Turns a list of Message objects into conversation rows for a ListView, picking one of three row
 * layouts per message and filling each row through ThreadDetailItem. The constructor makes the
 * adapter both the list's adapter and its recycler listener, so rows are bound in getView and
 * unbound once they are scrapped. While binding, it records the position of each message id and of
 * each in-progress pending id in two synchronized maps, which callers can query and which remove
 * clears before deleting the message. A flag saying whether older messages are being fetched is
 * handed to every row it binds.
 */
package com.pritevan.tablet.messenger.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.messenger.data.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadDetailArrayAdapter extends ArrayAdapter<Message> implements AbsListView.RecyclerListener {

    private String TAG = "ThreadDetailArrayAdapter";

    private FragmentManager fragmentManager;

    private LayoutInflater mInflater;
    /**
     * Maps message id to the position at which that message was first bound; an entry is only
     * added when absent and stays until remove drops it.
     */
    private Map messagePositionMap;
    /**
     * Same as messagePositionMap but keyed by the pending id of messages still in progress.
     */
    private Map pendingMessagePositionMap;
    private boolean hasMoreMessages;
    private boolean alreadyFetchingMore;
    private ThreadDetailFragment threadDetailFragment;
    private boolean isGroupThread;

    public ThreadDetailArrayAdapter(Fragment fragment, FragmentActivity activity, LayoutInflater inflater, ListView listView,
                          List<Message> messages, boolean hasMoreMessages, boolean isGroupThread) {
        // getView inflates its own row layouts, so this layout id is not what the rows are built
        // from.
        super(activity, R.layout.thread_detail_item_send, messages);
        
        this.threadDetailFragment = (ThreadDetailFragment)fragment;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.isGroupThread = isGroupThread;
        this.hasMoreMessages = hasMoreMessages;
        this.mInflater = inflater;
        this.alreadyFetchingMore = false;
        messagePositionMap = Collections.synchronizedMap(new HashMap<String, Integer>());
        pendingMessagePositionMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
        // The recycler listener lets onMovedToScrapHeap unbind rows; setAdapter then lets the list
        // start requesting rows.
        listView.setRecyclerListener(this);
        listView.setAdapter(this);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of values getItemViewType returns (0, 1, 2) so ListView keeps one
        // scrap pool per layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        return getItemViewType(message);
    }
    
    // 0 = received, 1 = sent, 2 = sent with status icon (failed or event)
    private int getItemViewType(Message m) {
        if (m.getInboxOutbox() == ApplicationConstants.MESSAGE_INDICATOR_INCOMING) {
            return 0;
        } else {
            // Outgoing messages with a status route at or below -90 get the icon layout, e.g. -90
            // gives 2, while -89 with no event id gives 1.
            if (m.getStatusRoute() <= -90) {
                return 2;
            } else {
                // Otherwise a non-empty event id alone selects the icon layout.
                if (TextUtils.isEmpty(m.getEventId())) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ThreadDetailItem item = null;
        Message m = getItem(position);

        // A recycled view comes from the pool of this position's view type, so it already has the
        // matching layout.
        if (convertView != null) {
            item = (ThreadDetailItem) convertView;
        } else {
            int viewType = getItemViewType(m);
            if (viewType == 0) {
                item = (ThreadDetailItem) mInflater.inflate(R.layout.thread_detail_item_recv, parent, false);
            } else if (viewType == 1) {
                item = (ThreadDetailItem) mInflater.inflate(R.layout.thread_detail_item_send, parent, false);
            } else {
                item = (ThreadDetailItem) mInflater.inflate(R.layout.thread_detail_item_send_icon, parent, false);
            }
        }

        // Clears the listener left from the row's earlier binding before it is bound again.
        item.setOnMessageFinishedListener(null, position);

        // The load-more control shows only on the top row and only while more messages exist, e.g.
        // position 0 with hasMoreMessages true gives true, position 3 gives false.
        boolean showLoadMore = !hasMoreMessages ? false : position == 0;
        item.bind(threadDetailFragment, fragmentManager, m, isGroupThread, showLoadMore, alreadyFetchingMore);

        // Later bindings of the same id keep the first recorded position, since the lookup returns
        // -1 only for ids not yet seen.
        if (!TextUtils.isEmpty(m.getMessageID()) && getMessagePosition(m.getMessageID()) < 0) {
            setMessagePosition(m.getMessageID(), position);
        }
        
        if (m.getInProgress() && (getPendingMessagePosition(m.getPendingID()) < 0)) {
            setPendingMessagePosition(m.getPendingID(), position);
        }

        return item;
    }

    /**
     * Returns -1 when the id has no recorded position.
     */
    public Integer getMessagePosition(String id) {
        Integer position = -1;
        
        if ((messagePositionMap != null) && messagePositionMap.containsKey(id)) {
            position = (Integer)messagePositionMap.get(id);
        }
        
        return position;
    }
    
    private void setMessagePosition(String id, Integer position) {
        if (messagePositionMap != null) {
            messagePositionMap.put(id, position);
        }
    }

    private void setPendingMessagePosition(Long pendingId, Integer position) {
        if (pendingMessagePositionMap != null) {
            pendingMessagePositionMap.put(pendingId, position);
        }
    }
    
    public Integer getPendingMessagePosition(Long pendingId) {
        Integer position = -1;
        
        if ((pendingMessagePositionMap != null) && pendingMessagePositionMap.containsKey(pendingId)) {
            position = (Integer)pendingMessagePositionMap.get(pendingId);
        }
        
        return position;
    }
    
    @Override
    public synchronized void remove(Message message) {
        String messageID = message.getMessageID();
        Long pendingID = message.getPendingID();

        if ((messagePositionMap != null) && messagePositionMap.containsKey(messageID)) {
            messagePositionMap.remove(messageID);
        }

        // Only positive pending ids are looked up and removed.
        if ((pendingID > 0) && (pendingMessagePositionMap != null) && pendingMessagePositionMap.containsKey(pendingID)) {
            pendingMessagePositionMap.remove(pendingID);
        }

        // Map entries are dropped first; positions recorded for other messages are left as they
        // were.
        super.remove(message);
    }

    // release the row's bindings when it moves to the recycler pool
    @Override
    public void onMovedToScrapHeap(View view) {
        // Every row comes from getView, which always returns a ThreadDetailItem.
        ThreadDetailItem messageView = (ThreadDetailItem)view;
        messageView.unbind();
    }

    /**
     * Rows see the new value only when they are next bound in getView.
     */
    public void setAlreadyFetchingMore(boolean alreadyFetchingMore) {
        this.alreadyFetchingMore = alreadyFetchingMore;
    }

    public boolean getAlreadyFetchingMore() { return alreadyFetchingMore; }

}
