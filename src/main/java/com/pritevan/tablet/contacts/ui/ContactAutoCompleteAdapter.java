/*
 * Supplies contact suggestions for an autocomplete popup. The filter scans the full contact list
 * given at construction and matches the lowercased typed text against the start of any
 * space-separated word of the display name, or against the start of the destination. It then
 * publishes the matches as the list the adapter shows. getCount, getItem and getPosition all read
 * that filtered list, so the popup shows nothing until a filter has run. getView fills recycled
 * rows through a ViewHolder and loads each contact picture asynchronously, and onMovedToScrapHeap
 * cancels the pending image request for a row's image view when the list recycles that row.
 */
package com.pritevan.tablet.contacts.ui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.BitmapCache;
import com.pritevan.tablet.common.util.CircleTransform;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.ex.chips.RecipientEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactAutoCompleteAdapter extends ArrayAdapter implements Filterable,
        AbsListView.RecyclerListener {

    private final String TAG = "ContactAutoCompleteAdapter";

    /**
     * Created on the first getFilter call and reused by every later call.
     */
    private Filter filter;

    // Full list of contacts that the filter searches through
    private List fullContactList;

    // This is the list which is shown in the autocomplete popup
    private List filteredList;

    private LayoutInflater mInflater;

    private PicassoHelper mPicassoHelper;

    /**
     * The base adapter gets the application context and row layout but not the list; data is
     * served through the overridden getCount and getItem. The list is kept by reference, so later
     * changes to it are seen by the next filtering pass.
     */
    public ContactAutoCompleteAdapter(LayoutInflater inflater, List contactList) {
        super(MyApp.getInstance().getApplicationContext(), R.layout.contact_auto_complete_item);
        this.fullContactList = contactList;
        mPicassoHelper = PicassoHelper.getInstance();
        mInflater = inflater;
    }

    /**
     * Called when the list moves a row into its recycle pool; rows that carry no holder tag are
     * skipped.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        if (view.getTag() != null) {
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh.contactImageView != null)
                PicassoHelper.getInstance().cancelSetContactImageToView(
                        vh.contactImageView);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Inflated with attachToRoot false so the parent's layout params apply while the list
        // itself attaches the row; the holder caches the four child lookups so reused rows skip
        // findViewById.
        if (convertView == null) {
                convertView = mInflater.inflate(R.layout.contact_auto_complete_item,
                        parent, false);
                holder = new ViewHolder();
                holder.contactNameView = (TextView) convertView.findViewById(R.id.searchcontactname);
                holder.contactPhoneNumberView = (TextView) convertView
                        .findViewById(R.id.searchcontactphonenumber);
                holder.contactImageView = (ImageView) convertView
                        .findViewById(R.id.searchcontactimage);
                holder.contactPhoneType = (TextView) convertView.findViewById(R.id.searchcontactphonetype);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecipientEntry recipient = getItem(position);

        if (recipient != null) {
            // Records which position the holder currently shows.
            holder.position = position;
            holder.contactNameView.setText(recipient.getDisplayName());
            holder.contactPhoneNumberView.setText(recipient.getDestination());
            holder.contactPhoneType.setText(recipient.getDestinationLabel());

            // if a group, set the group image programmatically,
            // otherwise use the async method using picasso lib

            if (recipient.getEntryType() == -3) {
                // A group entry gets a cached bitmap set directly, with no asynchronous request.
                Bitmap groupImageBitmap = BitmapCache.getInstance().getBitmapFromCache("group_placeholder");
                holder.contactImageView.setImageBitmap(groupImageBitmap);
            } else {
                String address = recipient.getDestination();
                String lookupKey = recipient.getLookupKey();



                // The picture is keyed by destination and lookup key and cropped to a circle, with
                // fading turned off. The placeholder is shown while the request runs and on error,
                // so a recycled row does not keep showing the previous contact's image.
                mPicassoHelper.getContactImageRequestCreator(address, lookupKey)
                        .transform(new CircleTransform())
                        .noFade()
                        .placeholder(R.drawable.mt_placeholder)
                        .error(R.drawable.mt_placeholder)
                        .into(holder.contactImageView);
            }

        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Zero until the first filter result is published.
        return (filteredList != null) ? filteredList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so the same contact can get a different id after
        // each filtering.
        return position;
    }

    @Override
    public RecipientEntry getItem(int position) {
        return (RecipientEntry) filteredList.get(position);
    }

    @Override
    public int getPosition(Object item) {
        // Casts and delegates; indexOf returns -1 when the item is not in the current filtered
        // list.
        return getPosition((RecipientEntry) item);
    }

    public int getPosition(RecipientEntry item) {
        return filteredList.indexOf(item);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // The Filter framework runs performFiltering off the UI thread and publishResults on
            // the UI thread.
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    List suggestion = new ArrayList();

                    // A null or empty constraint yields an empty suggestion list, which clears the
                    // popup.
                    if (constraint != null && constraint.length() > 0) {
                        // Lowercased with Locale.US so name matching ignores case whatever the
                        // device locale; numbers are compared as they are.
                        constraint = constraint.toString().toLowerCase(Locale.US);

                        for (int i= 0; i<fullContactList.size(); i++) {

                            RecipientEntry r = (RecipientEntry) fullContactList.get(i);
                            String name =  r.getDisplayName().toLowerCase(Locale.US);
                            String number =  r.getDestination();

                            // Multi-word names match on any word. For example, typing "jo" matches
                            // "Mary Jones" through "jones", and typing "555" matches any
                            // destination starting with 555. The break adds a contact at most
                            // once.
                            if (name.contains(" ")) {
                                String[] splitName = name.split(" ");

                                for (int j= 0; j<splitName.length; j++) {
                                    if (splitName[j].startsWith((String) constraint)
                                            || number.startsWith((String)constraint)) {
                                        suggestion.add(r);
                                        break;
                                    }
                                }

                            } // ends if the name contains a space


                            else {
                                // Single-word names must start with the typed text, unless the
                                // number does.
                                if (name.startsWith((String) constraint) || number.startsWith((String)constraint)) {
                                    suggestion.add(r);
                                }
                            }
                        }
                    }
                    filterResults.values = suggestion;
                    filterResults.count = suggestion.size();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // Replaces the shown list reference with the new result.
                    filteredList = (ArrayList) results.values;
                    // An empty result invalidates the data set instead of just reporting a change.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return filter;
    }

    /**
     * Caches a row's child views so binding a recycled row needs no view lookups.
     */
    static class ViewHolder {
        int position;
        TextView contactNameView;
        TextView contactPhoneNumberView;
        ImageView contactImageView;
        TextView contactPhoneType;
    }
}
