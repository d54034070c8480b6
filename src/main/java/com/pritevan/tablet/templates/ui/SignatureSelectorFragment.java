/*
 * Shows the stored signature as a one-item list on the signature tab of TemplateSelectorActivity,
 * or an empty-state panel when there is none. onAttach takes the host activity as the listener.
 * onCreateView wires the two manage controls and the list's layout manager. onResume reads the
 * signature from the application object and renders it into those views, so it relies on view
 * creation having run first. Between onStart and onStop the fragment is registered on the event
 * bus, and a signature-click event from the list is passed to the host as onSignatureClicked.
 */
package com.pritevan.tablet.templates.ui;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserSignatureOptionsClickEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SignatureSelectorFragment extends AppFragment {
	private RelativeLayout mItemsListWrapper;
	private RelativeLayout mProgressWrapper;
	private LinearLayout mNoItemsWrapper;
	private RecyclerView mTemplateListView;
	/**
	 * Set in onAttach. Both click listeners and the event handler call it without a null check, so
	 * they depend on onAttach having run.
	 */
	private SignatureSelectorFragmentListener mFragmentListener;

	public static interface SignatureSelectorFragmentListener {
		public void onSignatureClicked(Template template);
		public void onManageSignaturesClicked();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(inflater, container, R.layout.fragment_signature_selector);

		//Resolving the compose button color from the messages theme
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(
				ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES),
				new int[]{R.attr.composeNewButtonColor});
        // Gets the resource id of the colour from the messages-screen theme, or
        // R.color.default_compose_new when that theme does not define the attribute; the array is
        // recycled straight after, as TypedArray requires.
        int composeNewColorInt = typedArray.getResourceId(0, R.color.default_compose_new);
        typedArray.recycle();

		FloatingActionButton composeNewButton = (FloatingActionButton) mView.findViewById(R.id.composeNewButton);
		composeNewButton.setBackgroundTintList(getResources().getColorStateList(composeNewColorInt));
		composeNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the floating button and the manage control lead to the same host callback;
				// TemplateSelectorActivity answers it with showSignature.
				mFragmentListener.onManageSignaturesClicked();
			}
		});
		mItemsListWrapper = mView.findViewById(R.id.itemListWrapper);
		mNoItemsWrapper = mView.findViewById(R.id.noItemsWrapper);
		mProgressWrapper = mView.findViewById(R.id.progressWrapper);

		mView.findViewById(R.id.manageItems).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mFragmentListener.onManageSignaturesClicked();
			}
		});

		mTemplateListView = mView.findViewById(R.id.itemListView);
		mTemplateListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentListener = (SignatureSelectorFragmentListener) activity;
		} catch (Exception e) {
			// Any failure of the cast is rethrown as ClassCastException naming the activity, so a
			// host without the listener fails at attach time rather than on the first click.
			throw new ClassCastException(activity.toString() + " must be of type SignatureSelectorFragmentListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so the list shows the signature current at that moment rather
		// than the one seen at creation.
		renderSignature(MyApp.getInstance().getSignatureTemplate());
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	private void renderSignature(Template signatureTemplate) {
		List<Template> signatureList = new ArrayList<Template>();
		// A null signature or one with an empty body counts as none, so the list holds zero or one
		// item.
		if(signatureTemplate != null && !TextUtils.isEmpty(signatureTemplate.getBody())) {
			signatureList.add(signatureTemplate);
		}
        if(signatureList.size() > 0) {
			mNoItemsWrapper.setVisibility(View.GONE);
			// The progress panel is hidden in both branches; only the list or the empty state is
			// ever left visible.
			mProgressWrapper.setVisibility(View.GONE);
			mItemsListWrapper.setVisibility(View.VISIBLE);
        	// A new adapter is built on every render, which replaces whatever list the previous
        	// resume showed.
        	UserSignatureOptionsArrayAdapter adapter = new UserSignatureOptionsArrayAdapter(getActivity(), signatureList);
			mTemplateListView.setAdapter(adapter);
			mTemplateListView.scrollToPosition(0);
        } else {
			mItemsListWrapper.setVisibility(View.GONE);
			mProgressWrapper.setVisibility(View.GONE);
			mNoItemsWrapper.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * EventBus calls methods with this name on the main thread. The signature goes to the host,
	 * which in TemplateSelectorActivity returns it as the activity result and finishes.
	 */
	public void onEventMainThread(UserSignatureOptionsClickEvent event) {
		mFragmentListener.onSignatureClicked(event.getSignature());
	}
}
