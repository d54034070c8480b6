/*
 * Shows the user's templates in a RecyclerView, each row with name, body, and edit and delete
 * icons. Tapping edit posts an EditUserTemplateEvent and tapping delete posts a
 * DeleteUserTemplateEvent on the default EventBus, each carrying the row's template, and
 * subscribers handle the action. The caller's list is held by reference and returned by
 * getTemplateList, so changes made to it show once the adapter is notified.
 */
package com.pritevan.tablet.templates.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.DeleteUserTemplateEvent;
import com.pritevan.tablet.templates.events.EditUserTemplateEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UserTemplatesListArrayAdapter extends RecyclerView.Adapter<UserTemplatesListArrayAdapter.TemplateListItemViewHolder> {

    /**
     * Kept for the holders, which need it to build the action icons.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Template> mTemplateList;

    public UserTemplatesListArrayAdapter(Context context, List<Template> templateList) {

        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTemplateList = templateList;
    }

    @Override
    public TemplateListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mInflater.inflate(R.layout.templates_list_item, viewGroup, false);
        return new TemplateListItemViewHolder(mContext, v);
    }

    @Override
    public void onBindViewHolder(TemplateListItemViewHolder templateListItemViewHolder, final int position) {

        // Name and body are set on every bind because rows are recycled between positions. The
        // captured template ties both listeners to the row's current item.
        final Template template = getTemplate(position);

        templateListItemViewHolder.mTemplateItemName.setText(template.getName());
        templateListItemViewHolder.mTemplateItemBody.setText(template.getBody());

        templateListItemViewHolder.mTemplateItemEditImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                EditUserTemplateEvent event = new EditUserTemplateEvent();
                event.setTemplate(template);

                EventBus.getDefault().post(event);
            }
        });

        templateListItemViewHolder.mTemplateItemDeleteImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                DeleteUserTemplateEvent event = new DeleteUserTemplateEvent();
                event.setTemplate(template);

                EventBus.getDefault().post(event);
            }
        });
    }

    public int getItemCount() {
        return mTemplateList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public Template getTemplate(int position) {
        return mTemplateList.get(position);
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it affect what the adapter
     * shows.
     */
    public List<Template> getTemplateList() {

        return mTemplateList;
    }

    public static class TemplateListItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mTemplateItemName;
        private TextView mTemplateItemBody;
        private ImageView mTemplateItemEditImageView;
        private ImageView mTemplateItemDeleteImageView;

        public TemplateListItemViewHolder(Context context, View v) {

            super(v);

            mTemplateItemName = (TextView)v.findViewById(R.id.templateItemName);
            mTemplateItemBody = (TextView)v.findViewById(R.id.templateItemBody);
            mTemplateItemDeleteImageView = (ImageView)v.findViewById(R.id.templateItemDelete);
            mTemplateItemEditImageView = (ImageView)v.findViewById(R.id.templateItemEdit);

            // Icons are built once per inflated row here rather than on every bind, since they are
            // the same for every template.
            mTemplateItemDeleteImageView.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_delete));
            mTemplateItemEditImageView.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_create));
        }
    }




}
