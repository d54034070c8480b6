/*
 * A dialog-themed activity with two tabs, templates and signature, from which the user picks one
 * item to hand back to the caller. Each tab's fragment reports through the listener interfaces
 * this class implements. A pick puts the template in the result intent under "result_template"
 * with RESULT_OK and finishes, while manage and empty-state clicks go to showTemplates or
 * showSignature. The caller passes the returned intent to the static processTemplateResult, which
 * merges the chosen body into an EditText.
 */
package com.pritevan.tablet.templates.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.templates.data.Template;

public class TemplateSelectorActivity extends AppFragmentActivityImpl implements
	TemplateSelectorFragment.TemplateSelectorFragmentListener,
	SignatureSelectorFragment.SignatureSelectorFragmentListener {
	private ViewPager mTemplateViewPager;
	private TabLayout mTemplateTabLayout;
	private int mCurrentTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the window and to every view
		// inflated after it.
		mCurrentTheme = ThemeUtils.getTheme(ThemeUtils.Screen.TEMPLATE_SELECTOR_DIALOG);
		setTheme(mCurrentTheme);
		setActionBarEnabled(false);
		
		super.onCreate(savedInstanceState);

    	Analytics.get()
    		.recordKissMetricsEvent("template-chooser-click");
		
		setContentView(R.layout.activity_template_options);
		
		mTemplateViewPager = (ViewPager) findViewById(R.id.templateViewPager);
        ActivityPagerAdapter mActivityPagerAdapter = new ActivityPagerAdapter(getSupportFragmentManager(), this);
        mTemplateViewPager.setAdapter(mActivityPagerAdapter);
        mTemplateTabLayout = findViewById(R.id.templateTabLayout);
        mTemplateTabLayout.setupWithViewPager(mTemplateViewPager);

		// Tapping activityWrapper finishes without calling setResult, so the caller receives
		// RESULT_CANCELED.
		findViewById(R.id.activityWrapper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("TemplateOptionsActivity", "onConfigurationChanged - newConfig");
		// Only portrait and landscape reapply the selector's dimension resources, which the
		// activity's resources then supply for the new configuration; any other orientation value
		// leaves the size as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout container = (LinearLayout) findViewById(R.id.container);
			if(container != null) {
				// Assumes the container's parent is a RelativeLayout; any other parent would make
				// this cast throw.
				RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
				containerParams.width = getResources().getDimensionPixelSize(R.dimen.selector_width);
				containerParams.height = getResources().getDimensionPixelSize(R.dimen.selector_height);
				container.setLayoutParams(containerParams);
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onTemplateClicked(Template template) {
		Log.v("TemplateOptionsActivity", "onTemplateClicked - called");
		if(Log.shouldLogToDatabase()) {
			Log.db("TemplateOptionsActivity", "onTemplateClicked - template: " +
					template.getTemplateId());
		}
		Analytics.get()
			.recordKissMetricsEvent("template-inserted")
			.logIntercomEvent("pro-template-inserted");
		Intent resultIntent = new Intent();
		// Same key that processTemplateResult reads back with getParcelableExtra, so Template
		// travels as a Parcelable.
		resultIntent.putExtra("result_template", template);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onManageTemplatesClicked() {
		Analytics.get()
			.recordKissMetricsEvent("template-chooser-edit-option");
		showTemplates(true);
	}

	@Override
	public void onSignatureClicked(Template signature) {
		Log.v("TemplateOptionsActivity", "onSignatureClicked - called");
		if(Log.shouldLogToDatabase()) {
			Log.db("TemplateOptionsActivity", "onSignatureClicked - template: " +
					signature.getTemplateId());
		}
		Analytics.get()
			.recordKissMetricsEvent("signature-inserted")
			.logIntercomEvent("pro-signature-inserted");
		Intent resultIntent = new Intent();
		resultIntent.putExtra("result_template", signature);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onManageSignaturesClicked() {
		showSignature();
	}

	@Override
	public void onNoTemplateMessageClicked() {
		showTemplates();
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns the templates or signature
	 * selector fragment for each tab.
	 */
	public class ActivityPagerAdapter extends FragmentPagerAdapter {
		private Context mContext;

		public ActivityPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Positions 0 and 1 match the fixed count of 2 below; any other position would return
			// null.
			if (position == 0) {
				fragment = new TemplateSelectorFragment();
			} else if (position == 1) {
				fragment = new SignatureSelectorFragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			int pageCount = 2;
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence pageTitle = null;
			switch (position) {
			case 0:
				pageTitle = mContext.getString(R.string.templates);
				break;
			case 1:
				pageTitle = mContext.getString(R.string.signature);
				break;
			default:
				pageTitle = null;
				break;
			}
			return pageTitle;
		}
	}
	
	/**
	 * Reads the picked template from an activity result and merges its body into inputField
	 * through handler.post, so the edit runs on the handler's thread. A missing extra does
	 * nothing. A signature is appended and a template prepended, joined by one space. Example:
	 * field "Hi" with signature "Bob" gives "Hi Bob"; field "Hi" with template "Thanks" gives
	 * "Thanks Hi"; an empty field with template "Thanks" gives "Thanks ".
	 */
	public static void processTemplateResult(
			final Context context,
			Intent data,
			Handler handler,
			final EditText inputField) {
		final Template signature = data.getParcelableExtra("result_template");
		Log.v("TemplateOptionsActivity", "processTemplateResult - template is null " +
				(signature == null));
		if(Log.shouldLogToDatabase()) {
			Log.db("TemplateOptionsActivity", "processTemplateResult - template is null " +
					(signature == null));
		}
		if(signature != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					StringBuilder builder = new StringBuilder();
					if(signature.isSignature()) {
						Analytics.get().recordKissMetricsEvent("signature-inserted");
						builder.append(inputField.getText())
						.append(" ").append(signature.getBody());
					} else {
						Analytics.get().recordKissMetricsEvent("template-inserted");
						builder.append(signature.getBody())
						.append(" ").append(inputField.getText());
						Toast.makeText(
								context,
								R.string.template_inserted,
								Toast.LENGTH_SHORT)
								.show();
					}
					inputField.setText(builder);
					// Places the cursor after the merged text.
					inputField.setSelection(inputField.length());
					// The signature toast is shown only after the text is set, whereas the
					// template toast above is shown before it.
					if(signature.isSignature()) {
						Toast.makeText(
								context,
								R.string.signature_inserted,
								Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
	}

	@Override
	protected int getActiveDrawerItem() {
		return -1;
	}
}
