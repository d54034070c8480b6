/*
 * Reuses the template options list and its row layout to offer signatures. Each row shows the
 * template's body in the name view and hides the body view and the divider. Tapping a row posts a
 * UserSignatureOptionsClickEvent carrying that template on the default EventBus.
 */
package com.pritevan.tablet.templates.ui;

import android.content.Context;
import android.view.View;

import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserSignatureOptionsClickEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UserSignatureOptionsArrayAdapter extends UserTemplateOptionsArrayAdapter {

    public UserSignatureOptionsArrayAdapter(Context context, List<Template> templateList) {

        super(context, templateList);
    }

    @Override
    public void onBindViewHolder(final TemplateOptionListItemViewHolder templateOptionListItemViewHolder, int position) {

        final Template template = getTemplate(position);

        templateOptionListItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                UserSignatureOptionsClickEvent event = new UserSignatureOptionsClickEvent();
                event.setSignature(template);

                EventBus.getDefault().post(event);
            }
        });

        // The body is the signature text, so it goes in the name slot and the second line is
        // hidden.
        templateOptionListItemViewHolder.mNameTextView.setText(template.getBody());
        templateOptionListItemViewHolder.mBodyTextView.setVisibility(View.GONE);
        templateOptionListItemViewHolder.mDivider.setVisibility(View.GONE);
    }
}
