/*
 * Shows the user's templates so one can be picked, leaving out any template named "MTSignature".
 * Each resume starts GetAllUserTemplatesAsyncTask. Its result comes back on the main thread as a
 * GetUserTemplatesEvent through the default EventBus, which the fragment only receives between
 * onStart and onStop. renderList then shows either the list panel or the empty panel. Taps on the
 * compose button, the manage button and list rows (delivered as UserTemplateOptionClickEvent) are
 * forwarded to the host activity, which onAttach requires to implement
 * TemplateSelectorFragmentListener.
 */
package com.pritevan.tablet.templates.ui;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.GetUserTemplatesEvent;
import com.pritevan.tablet.templates.events.UserTemplateOptionClickEvent;
import com.pritevan.tablet.templates.tasks.GetAllUserTemplatesAsyncTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TemplateSelectorFragment extends AppFragment {

    /**
     * Host activity cast in onAttach; all three forwarding paths (compose, manage, row tap) call
     * through it.
     */
    private TemplateSelectorFragmentListener mFragmentListener;
    private RecyclerView mTemplateListView;
    private RelativeLayout mItemsListWrapper;
    private LinearLayout mNoItemsWrapper;
    private RelativeLayout mProgressWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views looked up below are read from mView after this call.
        inflateView(inflater, container, R.layout.fragment_template_selector);

        // Reads the compose button tint from the messages-screen theme attribute. It falls back to
        // R.color.default_compose_new when the theme does not define the attribute. The TypedArray
        // is recycled once the id is read.
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES),
                new int[]{R.attr.composeNewButtonColor});
        int composeButtonColorId = typedArray.getResourceId(0, R.color.default_compose_new);
        typedArray.recycle();

        FloatingActionButton compose = (FloatingActionButton) mView.findViewById(R.id.composeNewButton);
        compose.setBackgroundTintList(getResources().getColorStateList(composeButtonColorId));
        compose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentListener.onNoTemplateMessageClicked();
            }
        });

        mItemsListWrapper = (RelativeLayout) mView.findViewById(R.id.itemListWrapper);
        mNoItemsWrapper = (LinearLayout) mView.findViewById(R.id.noItemsWrapper);
        mProgressWrapper = (RelativeLayout) mView.findViewById(R.id.progressWrapper);

        View manageButton = mView.findViewById(R.id.manageTemplates);
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentListener.onManageTemplatesClicked();
            }
        });

        mTemplateListView = (RecyclerView) mView.findViewById(R.id.itemListView);
        // The RecyclerView draws no rows until it has a layout manager, so this is set before any
        // adapter arrives in renderList.
        mTemplateListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the listener fails here at attach time with a message
            // naming the activity, instead of at the first click.
            mFragmentListener = (TemplateSelectorFragmentListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must be of type TemplateSelectorFragmentListener");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop bounds delivery to the started period.
        // Because onResume runs after onStart, the fetch it starts always has a registered
        // receiver.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again on every return to the foreground, not only on first creation.
        updateList();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void updateList() {
        // Runs off the main thread; the list comes back through
        // onEventMainThread(GetUserTemplatesEvent).
        new GetAllUserTemplatesAsyncTask(getActivity(), 0).execute();
    }

    /**
     * The raw list's elements are each cast to Template, so a non-Template element throws
     * ClassCastException. The name match ignores case: [A, "mtsignature"] shows only A, and
     * ["MTSignature"] alone leaves nothing, so the empty panel is shown.
     */
    private void renderList(final List templateList) {
        List<Template> displayList = new ArrayList<>();
        // Remove signature
        for (Object object : templateList) {
            Template template = (Template) object;
            if (!"MTSignature".equalsIgnoreCase(template.getName())) {
                displayList.add(template);
            }
        }

        if (displayList.size() > 0) {
            mNoItemsWrapper.setVisibility(View.GONE);
            mProgressWrapper.setVisibility(View.GONE);
            mItemsListWrapper.setVisibility(View.VISIBLE);

            // A new adapter replaces the previous one on every render, and the list is scrolled
            // back to the top.
            UserTemplateOptionsArrayAdapter userTemplateOptionsArrayAdapter = new UserTemplateOptionsArrayAdapter(getActivity(), displayList);
            mTemplateListView.setAdapter(userTemplateOptionsArrayAdapter);
            mTemplateListView.scrollToPosition(0);
        } else {
            mItemsListWrapper.setVisibility(View.GONE);
            mProgressWrapper.setVisibility(View.GONE);
            mNoItemsWrapper.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Row taps reach the fragment as bus events rather than through a listener on the adapter.
     */
    public void onEventMainThread(final UserTemplateOptionClickEvent event) {
        mFragmentListener.onTemplateClicked(event.getTemplate());
    }

    public void onEventMainThread(final GetUserTemplatesEvent event) {
        renderList(event.getTemplateList());
    }

    /**
     * This is the interface that activities hosting the fragment must implement.
     */
    public interface TemplateSelectorFragmentListener {
        void onNoTemplateMessageClicked();

        void onTemplateClicked(Template template);

        void onManageTemplatesClicked();
    }
}
