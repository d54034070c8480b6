/*
 * Shows this month's message usage and the account's media storage use, with bar charts and
 * upgrade links. When the activity is created, it shows a spinner and starts two background tasks,
 * one for month counts and one for media info; each task posts an event that arrives in an
 * onEventMainThread handler. Each handler stores its result and calls display, which draws nothing
 * until both results are present. An error from either task hides the spinner and shows a message.
 * The fragment is subscribed to EventBus only between onStart and onStop, and onStart refetches
 * any result still missing after a stop.
 */
package com.pritevan.tablet.usage.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.media.data.UserMediaInfo;
import com.pritevan.tablet.media.events.UserMediaInfoRetrievedEvent;
import com.pritevan.tablet.media.tasks.GetUserMediaInfoAsyncTask;
import com.pritevan.tablet.usage.data.MonthCounts;
import com.pritevan.tablet.usage.events.CurrentMontCountsRetrievedEvent;
import com.pritevan.tablet.usage.tasks.GetCurrentMonthCountsAsyncTask;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UsageFragment extends AppFragment {

	public static final String TAG = "UsageFragment";
	
	/**
	 * Both results stay null until their event arrives, and display checks them to know when it
	 * may render.
	 */
	private MonthCounts mMonthCounts = null;
	private UserMediaInfo mUserMediaInfo = null;
	
	private UsageFragmentListener mUsageFragmentListener = null;
	
	/**
	 * Set in onStop so that onStart knows an event may have been posted while the fragment was
	 * unsubscribed.
	 */
	private boolean mWasStopped = false;
	
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast, so the ClickableSpans in display can call the listener without a type check.
		if (!(activity instanceof UsageFragmentListener)) {
			throw new ClassCastException(
					"Activity must implemente UsageFragmentListener");
		}
		mUsageFragmentListener = (UsageFragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing both here makes display wait for fresh results from the tasks started in
		// onActivityCreated.
		mUserMediaInfo = null;
		mMonthCounts = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(inflater, container, R.layout.fragment_usage);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The spinner is hidden by display once both results arrive, or by either event handler on
		// error.
		showProgressSpinner();
		new GetCurrentMonthCountsAsyncTask(getActivity()).execute();
		new GetUserMediaInfoAsyncTask(getActivity(), false, true).execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
		// The first start skips this block because onActivityCreated has already launched both
		// tasks.
		if (mWasStopped) {
			mWasStopped = false;
			if (mMonthCounts == null) {
				new GetCurrentMonthCountsAsyncTask(getActivity()).execute();
			}
			if (mUserMediaInfo == null) {
				new GetUserMediaInfoAsyncTask(getActivity(), false, true).execute();
			}
		}
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		mWasStopped = true;
		super.onStop();
	}

	public void onEventMainThread(UserMediaInfoRetrievedEvent event) {
		// An empty error string means the task succeeded. On failure mUserMediaInfo stays null, so
		// display will not render until a later fetch succeeds.
		if (TextUtils.isEmpty(event.getErrorString())) {
			mUserMediaInfo = event.getUserMediaInfo();
			display();
		} else {
			hideProgressSpinner();
			showMessage(getString(R.string.error), event.getErrorString());
		}
	}

	public void onEventMainThread(CurrentMontCountsRetrievedEvent event) {
		if (TextUtils.isEmpty(event.getErrorString())) {
			mMonthCounts = event.getCurrentMontCounts();
			display();
		} else {
			hideProgressSpinner();
			showMessage(getString(R.string.error), event.getErrorString());
		}
	}
	
	private void hideProgressSpinner() {
		View wrapper = mView.findViewById(R.id.progressWrapper);
		if (wrapper != null) {
			wrapper.setVisibility(View.GONE);
		}
	}
	
	private void showProgressSpinner() {
		View wrapper = mView.findViewById(R.id.progressWrapper);
		if (wrapper != null) {
			wrapper.setVisibility(View.VISIBLE);
		}
	}

	// Renders only once both the month counts and the media info have arrived
	private synchronized void display() {
		if (mMonthCounts == null || mUserMediaInfo == null) {
			return;
		}
		
		hideProgressSpinner();
		
		TextView messagesCurrentMonth = (TextView) mView.findViewById(R.id.usageMessagesCurrentMonth);
		TextView totalSent = (TextView) mView.findViewById(R.id.usageTotalSentText);
		TextView messageSent = (TextView) mView.findViewById(R.id.usageMessageSentText);

		int month = mMonthCounts.getMonth();
		int year = mMonthCounts.getYear();
		Calendar c = Calendar.getInstance(Locale.getDefault());
		// Calendar months count from zero, so a stored month of 3 becomes March. The day is fixed
		// at 1 because only the month and year are shown.
		c.set(year, month-1, 1);
		DateFormat df = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		String formattedDate = df.format(c.getTime());
		messagesCurrentMonth.setText(formattedDate);

		int total = mMonthCounts.getSmsSendCount() + mMonthCounts.getMmsSendCount();
		totalSent.setText(getString(R.string.usage_total_sent_text, total));
		messageSent.setText(getString(R.string.usage_sms_mms_sent_text, mMonthCounts.getSmsSendCount(), mMonthCounts.getMmsSendCount()));

		TextView nonProMessage = (TextView) mView.findViewById(R.id.nonProMessage);
		TextView proMessage = (TextView) mView.findViewById(R.id.proMessage);
		LinearLayout chart = (LinearLayout) mView.findViewById(R.id.usageMessageChart);

		UserInfo userInfo = UserInfoHelper.getUserInfo();
		// A missing UserInfo is treated as a non-premium user, so the send limit and chart are
		// shown.
		if (userInfo == null || !userInfo.isPremiumUser()) {

			int limit = mMonthCounts.getSendLimit();
			NumberFormat format = NumberFormat.getPercentInstance();
			format.setMinimumFractionDigits(0);
			// Example: 20 SMS plus 0 MMS against a limit of 25 gives pct 0.8, which the percent
			// format shows as 80%.
			Double pct = new Double(total) / new Double(limit);

			proMessage.setVisibility(View.GONE);
			nonProMessage.setVisibility(View.VISIBLE);

			ClickableSpan removeSendLimit = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					mUsageFragmentListener.onRemoveSendLimitClicked();
				}
			};

			// Builds the message from the total, percentage and limit, and attaches
			// removeSendLimit to the underlined part so a tap reaches the activity through the
			// listener.
			Util.addClickableSpanToUnderlinedArea(
					nonProMessage,
					Html.fromHtml(getString(R.string.usage_non_pro_message,
							total, format.format(pct), limit)),
					new ClickableSpan[] { removeSendLimit });
			nonProMessage.setVisibility(View.VISIBLE);
			chart.setVisibility(View.VISIBLE);

			TextView msgsUsed = (TextView) mView.findViewById(R.id.messagesUsed);
			TextView msgsUnused = (TextView) mView.findViewById(R.id.messagesUnused);
			// The two bars share the chart row by weight, with zero width. At pct 0.8 the weights
			// are 80 and 20, and the used bar takes the colour of the >= 80 branch. The int casts
			// truncate, so 80.6 and 19.4 become 80 and 19.
			double iPct = pct * 100.0;
			double iNonPct = 100 - iPct;

			int msgUsedColour = 0xff669900;
			if (iPct >= 90)
				msgUsedColour = 0xffdd514c;
			else if (iPct >= 80)
				msgUsedColour = 0xffdd514c;
			else if (iPct >= 50)
				msgUsedColour = 0xfffaa732;
			else
				msgUsedColour = 0xff669900;
			msgsUsed.setBackgroundColor(msgUsedColour);
			msgsUsed.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, (int)iPct));
			msgsUnused.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, (int)iNonPct));
		}
		else {
			proMessage.setVisibility(View.VISIBLE);
			nonProMessage.setVisibility(View.GONE);
			chart.setVisibility(View.GONE);
		}

		TextView mediaPhotos = (TextView) mView.findViewById(R.id.usageMediaPhotosText);
		int mediaCountPhotos = mUserMediaInfo.getMediaCountPhotos();
		mediaPhotos.setText(getString(R.string.usage_media_photos_text, mediaCountPhotos));

		TextView mediaVideos = (TextView) mView.findViewById(R.id.usageMediaVideosText);
		int mediaCountVideos = mUserMediaInfo.getMediaCountVideos();
		mediaVideos.setText(getString(R.string.usage_media_videos_text, mediaCountVideos));

		TextView mediaTotals = (TextView) mView.findViewById(R.id.usageMediaTotals);
		double quota = mUserMediaInfo.getQuotaSize();
		double used = mUserMediaInfo.getTotalMediaSize();
		// Example: a quota of 5000 with 1234 used gives dPct of about 0.247, shown as 25%, with
		// uiUsed 1.23GB and uiQuota 5GB. The int cast truncates a quota of 1500 to 1GB.
		double dPct = used / quota;

		NumberFormat format = NumberFormat.getPercentInstance();
		String uiPct = format.format(dPct);
		String uiQuota = (int) (quota / 1000) + "GB";
		DecimalFormat df2 = new DecimalFormat("#.##");
		String uiUsed = df2.format(used / 1000) + "GB";
		mediaTotals.setText(getString(R.string.usage_media_totals, uiUsed, uiPct, uiQuota));

		TextView mediaUsed = (TextView) mView.findViewById(R.id.mediaUsed);
		TextView mediaUnused = (TextView) mView.findViewById(R.id.mediaUnused);
		double iPct = dPct * 100.0;
		double iNonPct = 100 - iPct;

		int mediaUsedColour = 0xff669900;
		// Only at 90% or more does the totals text switch to the warning colour as well. Below
		// that, it keeps the theme's default text colour.
		int mediaTotalTextColour = ThemeUtils.getDefaultTextColor(getActivity(), ThemeUtils.Screen.USAGE);
		if (iPct >= 90)
			mediaUsedColour = mediaTotalTextColour = 0xffdd514c;
		else if (iPct >= 80)
			mediaUsedColour = 0xffdd514c;
		else if (iPct >= 50)
			mediaUsedColour = 0xfffaa732;
		else
			mediaUsedColour = 0xff669900;

		mediaTotals.setTextColor(mediaTotalTextColour);
		mediaUsed.setBackgroundColor(mediaUsedColour);
		mediaUsed.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, (int)iPct));
		mediaUnused.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, (int)iNonPct));

		// The get-more link appears only above half the quota, so at exactly 50% it is not made
		// visible.
		if (iPct > 50) {
			TextView tv = (TextView) mView.findViewById(R.id.usageMediaGetMore);
			ClickableSpan get = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					mUsageFragmentListener.onGetMoreClicked();
				}

			};

			Util.addClickableSpanToUnderlinedArea(
					tv,
					Html.fromHtml(getString(R.string.usage_get_more_space)),
					new ClickableSpan[] { get });
			tv.setVisibility(View.VISIBLE);

		}

	}

	/*****************************************
	 * UsageFragmentListener
	 * 
	 * Implement interface in parent activity
	 * to handle messaging
	 *****************************************/

	public interface UsageFragmentListener {
		public void onRemoveSendLimitClicked();
		public void onGetMoreClicked();
	}

}
