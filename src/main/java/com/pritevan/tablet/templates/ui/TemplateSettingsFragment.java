/*
 * Lets the user list, create, edit and delete templates while keeping signature templates out of
 * the shown list. Pull-to-refresh fetches the list with GetAllUserTemplatesAsyncTask;
 * processTemplateList filters a fetched list and renders it. Create, update and delete run async
 * tasks whose results return as events on the default EventBus, received only between onStart and
 * onStop. After a successful create, update or delete, the adapter's own list is edited in place
 * and passed back into updateTemplateList, so the screen changes without a refetch. A loading
 * dialog is shown before each task and dismissed by the matching handler or by showEventError.
 */
package com.pritevan.tablet.templates.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.ui.AppFragmentActivity;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.DeleteUserTemplateEvent;
import com.pritevan.tablet.templates.events.EditUserTemplateEvent;
import com.pritevan.tablet.templates.events.UserTemplateCreatedEvent;
import com.pritevan.tablet.templates.events.UserTemplateDeletedEvent;
import com.pritevan.tablet.templates.events.UserTemplateUpdatedEvent;
import com.pritevan.tablet.templates.tasks.CreateUserTemplateAsyncTask;
import com.pritevan.tablet.templates.tasks.DeleteUserTemplateAsyncTask;
import com.pritevan.tablet.templates.tasks.GetAllUserTemplatesAsyncTask;
import com.pritevan.tablet.templates.tasks.UpdateUserTemplateInfoAsyncTask;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TemplateSettingsFragment extends AppFragment {
    
    private SwipyRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mTemplateListView;
    private TextView mNoTemplateTextView;
    private LayoutInflater mLayoutInflater;
    /**
     * Last list handed to updateTemplateList, stored by reference; null or empty selects the
     * empty-state layout.
     */
    private List mTemplateList;
    /**
     * Host activity cast in onAttach; the edit dialog uses it for its loading dialog and
     * validation message.
     */
    private AppFragmentActivity mAppActivity;
    private RelativeLayout mTemplateListHeader;
    private TextView mTemplatHeaderDescription;
    /**
     * Read only by the body watcher that is attached when an existing template is edited.
     */
    private int MAX_BODY_LENGTH = 1000;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // One page view is recorded per fragment creation, and the session it opens is stopped in
        // onDestroy.
        Analytics.get().startGoogleAnalyticsSession().trackGoogleAnalyticsPageView("SchedulerList");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Analytics.get().stopGoogleAnalyticsSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.templates_list, container, false);

        mTemplateListView = (RecyclerView) view.findViewById(R.id.templateListView);
        mTemplateListHeader = (RelativeLayout) view.findViewById(R.id.header);
        mTemplatHeaderDescription = (TextView) view.findViewById(R.id.templateHeaderDescription);

        int dark = ThemeUtils.getDefaultTextColor(getActivity(), ThemeUtils.Screen.MESSAGES);
        Drawable icon = IconHelper.getIcon(getActivity(), MaterialIcons.md_description, dark, 36);
        // Sizes the icon to a square one text line high, so it sits inline with the description
        // text.
        icon.setBounds(0, 0, mTemplatHeaderDescription.getLineHeight(), mTemplatHeaderDescription.getLineHeight());
        ImageSpan imageSpan = new ImageSpan(icon);
        String header = getString(R.string.template_description);
        // The description string must contain "%1$s"; the icon span covers exactly those four
        // characters. For "Tap %1$s to add", startPos is 4 and the span covers 4 to 8.
        int startPos = header.indexOf("%1$s");
        SpannableString spannable = new SpannableString(header);
        spannable.setSpan(imageSpan, startPos, startPos + "%1$s".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTemplatHeaderDescription.setText(spannable);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mTemplateListView.setLayoutManager(linearLayoutManager);

        mNoTemplateTextView = (TextView) view.findViewById(R.id.noTemplatesTextView);
        // The empty-state text is HTML; its underlined part becomes clickable and opens the create
        // dialog, the same action as the create row below.
        String message = mNoTemplateTextView.getText().toString();
        Spanned messageSpanned = Html.fromHtml(message);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                addTemplate();
            }
        };
        Util.addClickableSpanToUnderlinedArea(mNoTemplateTextView, messageSpanned, new ClickableSpan[]{clickableSpan});

        LinearLayout templateListCreate = (LinearLayout) view.findViewById(R.id.templateListCreate);
        templateListCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTemplate();
            }
        });

        mSwipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setProgressBackgroundColor(ThemeUtils.getSwipeRefreshProgressBackgroundColor());
        mSwipeRefreshLayout.setColorSchemeResources(ThemeUtils.getSwipeRefreshColorSchemeResources());
        // A pull in either direction reloads the whole list at the current scroll position.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final SwipyRefreshLayoutDirection direction) {
                updateTemplateList();
            }
        });

        // A state list uses the first entry whose states match, so the pressed entry must come
        // before the empty default set, which matches everything.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        Icon[] icons = new Icon[]{
                MaterialIcons.md_add_circle,
                MaterialIcons.md_add_circle_outline
        };
        // Pressed is always white. Outside the dark theme the unpressed color switches to a fixed
        // non-white value; in the dark theme both states are white.
        int activeColor = 0xFFFFFFFF;
        int inactiveColor = activeColor;
        if (ThemeUtils.getColorTheme() != ThemeUtils.Theme.DARK) {
            inactiveColor = 0xFF1C758C;
        }

        int[] colors = new int[]{
                activeColor,
                inactiveColor,
        };

        // Icons, states and colors are matched by index: the filled icon is used when pressed, the
        // outline icon otherwise.
        StateListDrawable stateListIcon = IconHelper.getStateListIcon(getActivity(), icons, states, colors, 24);
        ImageView add = (ImageView) view.findViewById(R.id.createTemplateIcon);
        add.setImageDrawable(stateListIcon);

        return view;
    }

    @Override
    public void onAttach(
            Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that is not an AppFragmentActivity fails at attach time with a message naming
            // the activity.
            mAppActivity = (AppFragmentActivity) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AppFragmentActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Public entry for a fetched list. templateList must be non-null, since its size is logged and
     * it is iterated. Signatures are dropped via isSignature, and the rest go to renderList, which
     * also dismisses the loading dialog.
     */
    public void processTemplateList(final List templateList, final int firstVisiblePosition) {
        List<Template> displayList = new ArrayList<>();
        if (Log.shouldLogToDatabase()) {
            Log.db("TemplateSettingsFragment", "processTemplateList - eventList size: " + templateList.size() +
                    ", firstVisiblePosition: " + firstVisiblePosition);
        }

        // Remove signature
        for (Object object : templateList) {
            Template template = (Template) object;
            if (!template.isSignature()) {
                displayList.add(template);
            }
        }
        renderList(displayList, firstVisiblePosition);
    }

    /**
     * The scroll position is captured before the fetch so it can be passed to the task along with
     * the extra true flag.
     */
    private void updateTemplateList() {
        showLoadingDialog();
        int firstVisiblePosition = getFirstVisiblePosition();
        new GetAllUserTemplatesAsyncTask(getActivity(), firstVisiblePosition, true).execute();
    }

    /**
     * Returns 0 before the view exists. Otherwise LinearLayoutManager returns
     * RecyclerView.NO_POSITION (-1) when no row is visible, and updateTemplateList skips scrolling
     * for that value.
     */
    public int getFirstVisiblePosition() {
        if (mTemplateListView == null) {
            return 0;
        }
        return ((LinearLayoutManager) mTemplateListView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Dismisses the loading dialog only after the list has been drawn.
     */
    private void renderList(final List templateList, final int firstVisiblePosition) {
        updateTemplateList(templateList, firstVisiblePosition);
        dismissLoadingDialog();
    }

    /**
     * Shared by the fetch path and all three result handlers. It always builds a new adapter over
     * the given list rather than notifying the old one. Both branches end by stopping the refresh
     * spinner.
     */
    private void updateTemplateList(final List templateList, final int firstVisiblePosition) {
        if (Log.shouldLogToDatabase()) {
            Log.db("TemplateSettingsFragment", "updateTemplateList - templateList size: " +
                    (templateList != null ? templateList.size() : 0));
        }
        mTemplateList = templateList;
        if (mTemplateList == null || mTemplateList.size() <= 0) {
            mNoTemplateTextView.setVisibility(View.VISIBLE);
            mTemplateListHeader.setVisibility(View.GONE);
            mTemplateListView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        } else {
            mTemplateListHeader.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mNoTemplateTextView.setVisibility(View.GONE);

            UserTemplatesListArrayAdapter templatesArrayAdapter = new UserTemplatesListArrayAdapter(getActivity(), mTemplateList);
            mTemplateListView.setAdapter(templatesArrayAdapter);
            mTemplateListView.setVisibility(View.VISIBLE);
            // Skips the -1 NO_POSITION value.
            if (firstVisiblePosition >= 0) {
                mTemplateListView.scrollToPosition(firstVisiblePosition);
            }
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Deletion needs confirmation. Only "yes" shows the loading dialog and starts the task, whose
     * result arrives as UserTemplateDeletedEvent; "no" just closes the prompt.
     */
    public void onEventMainThread(final DeleteUserTemplateEvent event) {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                showLoadingDialog();
                new DeleteUserTemplateAsyncTask(getActivity(), event.getTemplate()).execute();
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        showConfirmMessage(null, getString(R.string.template_delete_confirm), getString(R.string.button_yes), yesListener, getString(R.string.button_no), noListener);
    }

    public void onEventMainThread(final EditUserTemplateEvent event) {
        Template template = event.getTemplate();
        if (Log.shouldLogToDatabase()) {
            Log.db("TemplateSettingsFragment", "onEventMainThread - is template null " + (template == null));
        }
        showEditTemplateDialog(template);
    }

    /**
     * Handles both insert and edit template
     *
     * @param template The template to edit, or a new one for create
     */
    private void showEditTemplateDialog(Template template) {
        // An empty template id means create; any other id means edit. The same object decides both
        // the pre-fill and the save path.
        final Template mPassedInTemplate = template;

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.user_template_input, null);

        final EditText nameInputField = (EditText) dialogView.findViewById(R.id.templateNameInput);
        final EditText bodyInputField = (EditText) dialogView.findViewById(R.id.templateBodyInput);

        // Pre-populate the fields
        if (!TextUtils.isEmpty(mPassedInTemplate.getTemplateId())) {
            nameInputField.setText(mPassedInTemplate.getName());
            nameInputField.setSelection(mPassedInTemplate.getName().length());
            bodyInputField.setText(mPassedInTemplate.getBody());
            bodyInputField.setSelection(mPassedInTemplate.getBody().length());
            bodyInputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    int charCount = s.length();
                    if (charCount > MAX_BODY_LENGTH) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button gets a null listener here, and its real listener is attached after
        // show(), because getButton returns null until the dialog is shown. Attaching it this way
        // also keeps the dialog open when validation fails.
        builder.setView(dialogView)
                .setPositiveButton(R.string.button_save, null)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        dlg.dismiss();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameInputField.getText().toString();
                boolean showError = false;
                // A name or body that is empty or only whitespace fails; for example "   " has
                // length 3 but trims to 0. The body is only checked if the name passed. On failure
                // a message is shown and the dialog stays open with the input kept.
                if (TextUtils.isEmpty(name) || (name.length() > 0 && name.trim().length() == 0)) {
                    showError = true;
                }
                String body = bodyInputField.getText().toString();
                if (!showError) {
                    if (TextUtils.isEmpty(body) || (body.length() > 0 && body.trim().length() == 0)) {
                        showError = true;
                    }
                }

                if (!showError) {
                    mAppActivity.showLoadingDialog();
                    // Create fills in and sends the passed object itself. Update instead builds a
                    // fresh Template copying id, email and updated, and sends the old object
                    // alongside it, so the result handler can find the old entry in the shown
                    // list.
                    if (TextUtils.isEmpty(mPassedInTemplate.getTemplateId())) {
                        mPassedInTemplate.setName(name);
                        mPassedInTemplate.setBody(body);
                        CreateUserTemplateAsyncTask task = new CreateUserTemplateAsyncTask(getActivity(), mPassedInTemplate);
                        task.execute();
                    } else {
                        Template update = new Template();
                        update.setTemplateId(mPassedInTemplate.getTemplateId());
                        update.setEmail(mPassedInTemplate.getEmail());
                        update.setUpdated(mPassedInTemplate.getUpdated());
                        update.setName(name);
                        update.setBody(body);
                        UpdateUserTemplateInfoAsyncTask task = new UpdateUserTemplateInfoAsyncTask(getActivity(), mPassedInTemplate, update);
                        task.execute();
                    }
                    // The dialog closes only after input passes validation and a task has started.
                    alertDialog.dismiss();
                } else {
                    mAppActivity.showMessage(getString(R.string.error), getString(R.string.template_validation_error));
                }
            }
        });
    }

    /**
     * The loading dialog is dismissed first on both success and error. A created signature leaves
     * the list unchanged; any other new template is put at the top and the list scrolls to
     * position 0.
     */
    public void onEventMainThread(final UserTemplateCreatedEvent event) {
        dismissLoadingDialog();
        if (TextUtils.isEmpty(event.getErrorString())) {
            Template template = event.getTemplate();
            if (Log.shouldLogToDatabase()) {
                Log.db("TemplateSettingsFragment", "onEventMainThread - new template is signature: " + template.isSignature());
            }
            if (!template.isSignature()) {
                Analytics.get()
                        .addData("location", "settings")
                        .recordKissMetricsEvent("template-saved");
                // Add the new item to the shown list right away
                UserTemplatesListArrayAdapter userTemplatesListArrayAdapter = (UserTemplatesListArrayAdapter) mTemplateListView.getAdapter();
                List currentList = null;
                if (userTemplatesListArrayAdapter != null) {
                    currentList = userTemplatesListArrayAdapter.getTemplateList();
                }
                // Before any list has been shown there is no adapter, so a new list is started.
                if (currentList == null) {
                    currentList = new ArrayList();
                }
                // Prepends in place, for example [A, B] becomes [New, A, B], which is then
                // rendered from position 0.
                currentList.add(0, template);

                Toast.makeText(getActivity(), R.string.template_created_success_message, Toast.LENGTH_SHORT).show();
                updateTemplateList(currentList, 0);
            }
        } else {
            showEventError(event.getErrorString());
        }
    }

    public void onEventMainThread(final UserTemplateDeletedEvent event) {
        // A positive delete count means success. The deleted template is found with indexOf, that
        // is through Template.equals; if it is not found the list is left as is, but it is still
        // re-rendered and the success toast still shows.
        if (event.getNumberDeleted() > 0) {
            Analytics.get()
                    .recordKissMetricsEvent("template-deleted");

            // Remove the deleted item from the shown list right away
            Template template = event.getDeletedTemplate();
            UserTemplatesListArrayAdapter adapter = (UserTemplatesListArrayAdapter) mTemplateListView.getAdapter();
            List currentList = adapter.getTemplateList();
            int removeIndex = currentList.indexOf(template);
            if (removeIndex >= 0) {
                currentList.remove(removeIndex);
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) mTemplateListView.getLayoutManager();
            // Re-renders at the current first visible row so the view does not jump back to the
            // top.
            updateTemplateList(currentList, layoutManager.findFirstVisibleItemPosition());
            dismissLoadingDialog();
            Toast.makeText(getActivity(), R.string.template_deleted_success_message, Toast.LENGTH_LONG).show();
        } else {
            showEventError(event.getErrorString());
        }
    }

    public void onEventMainThread(final UserTemplateUpdatedEvent event) {
        if (Log.shouldLogToDatabase()) {
            Log.db("TemplateSettingsFragment", "onEvent - updated: " + event.isUpdated());
        }
        // Removing and re-inserting at the same index keeps the list order, with the new template
        // taking the old one's place. The old template is found with indexOf, through
        // Template.equals.
        if (event.isUpdated()) {
            // Replace the updated item in the shown list right away
            Template newTemplate = event.getNewTemplate();
            if (!newTemplate.isSignature()) {
                Template oldTemplate = event.getOldTemplate();

                UserTemplatesListArrayAdapter adapter = (UserTemplatesListArrayAdapter) mTemplateListView.getAdapter();
                List currentList = adapter.getTemplateList();
                int indexOfUpdatedItem = currentList.indexOf(oldTemplate);
                currentList.remove(indexOfUpdatedItem);
                currentList.add(indexOfUpdatedItem, newTemplate);
                LinearLayoutManager layoutManager = (LinearLayoutManager) mTemplateListView.getLayoutManager();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                Toast.makeText(getActivity(), R.string.template_updated_success_message, Toast.LENGTH_LONG).show();
                updateTemplateList(currentList, firstVisiblePosition);
                dismissLoadingDialog();
            }
        } else {
            showEventError(event.getErrorString());
        }
    }

    /**
     * Dismisses the loading dialog before showing the error, so the message is not covered by the
     * dialog.
     */
    private void showEventError(final String errorMessage) {
        dismissLoadingDialog();
        showMessage(getString(R.string.error), errorMessage);
    }

    /**
     * A blank Template has an empty id, which routes the shared dialog to the create path.
     */
    private void addTemplate() {
        Analytics.get().recordKissMetricsEvent("create-template-click");
        Template newTemplate = new Template();
        showEditTemplateDialog(newTemplate);
    }

    /**
     * Returns a new list holding the adapter's items, so adding to or removing from it does not
     * change the shown list. It is empty before the view exists or while no adapter is set.
     */
    public List getCurrentList() {
        List currentList = new ArrayList();
        if (mTemplateListView == null) {
            return currentList;
        }
        UserTemplatesListArrayAdapter adapter = (UserTemplatesListArrayAdapter) mTemplateListView.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                currentList.add(adapter.getTemplate(i));
            }
        }
        return currentList;
    }

}
