/*
 * Binds a list of templates to a RecyclerView as pickable rows showing name and body. Tapping a
 * row posts a UserTemplateOptionClickEvent with that template on the default EventBus. The adapter
 * keeps the caller's list by reference, so getItemCount and getTemplate read whatever that list
 * holds now. Subclasses reuse its view holder and getTemplate.
 */
package com.pritevan.tablet.templates.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserTemplateOptionClickEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UserTemplateOptionsArrayAdapter extends RecyclerView.Adapter<UserTemplateOptionsArrayAdapter.TemplateOptionListItemViewHolder> {

    private LayoutInflater mInflater;
    private List<Template> mTemplateList;

    public UserTemplateOptionsArrayAdapter(Context context, List<Template> templateList) {

        mInflater = LayoutInflater.from(context);
        mTemplateList = templateList;
    }

    @Override
    public TemplateOptionListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mInflater.inflate(R.layout.template_options_list_item, viewGroup, false);
        return new TemplateOptionListItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TemplateOptionListItemViewHolder templateOptionListItemViewHolder, int position) {

        // The template is captured per bind, so a recycled row's listener is replaced and posts
        // the template now shown in it.
        final Template template = getTemplate(position);

        templateOptionListItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                UserTemplateOptionClickEvent event = new UserTemplateOptionClickEvent();
                event.setTemplate(template);

                EventBus.getDefault().post(event);
            }
        });

        templateOptionListItemViewHolder.mNameTextView.setText(template.getName());
        templateOptionListItemViewHolder.mBodyTextView.setText(template.getBody());
    }

    public int getItemCount() {
        return mTemplateList.size();
    }

    /**
     * Package-private so subclasses such as UserSignatureOptionsArrayAdapter read rows the same
     * way. Throws IndexOutOfBoundsException for a position outside the list.
     */
    Template getTemplate(int position) {
        return mTemplateList.get(position);
    }


    /**
     * Looks up each row's views once, when the row is inflated. The fields are public and read
     * directly by binding code, including UserSignatureOptionsArrayAdapter.
     */
    public static class TemplateOptionListItemViewHolder extends RecyclerView.ViewHolder {

        public TextView mNameTextView;
        public TextView mBodyTextView;
        public TextView mDivider;

        public TemplateOptionListItemViewHolder(View v) {

            super(v);

            mNameTextView = (TextView)v.findViewById(R.id.name);
            mBodyTextView = (TextView)v.findViewById(R.id.body);
            mDivider = (TextView)v.findViewById(R.id.divider);
        }
    }
}
