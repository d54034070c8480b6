/*
 * A list row that shows one contact thread: its name, the last-message time, the message count, an
 * avatar and a draft-count badge. The constructor reads highlight colors and text-color resource
 * ids from the messages-screen theme, and onFinishInflate finds the child views and saves the
 * original background. bind fills the row from a Contact and stores the Handler that the event
 * callbacks post view work to. The row is registered on the default EventBus from attach to
 * detach, and each event handler returns early until bind has set a thread. An AnimateViewEvent
 * flashes the row's colors for one second, a ContactUpdatedEvent swaps in the new contact and
 * reloads the avatar, and an UpdateDraftCountEvent refreshes the badge.
 */
package com.pritevan.tablet.messenger.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.BitmapCache;
import com.pritevan.tablet.common.util.CircleTransform;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.events.ContactUpdatedEvent;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.events.UpdateDraftCountEvent;
import com.pritevan.tablet.messenger.events.AnimateViewEvent;

import de.greenrobot.event.EventBus;

public class ThreadListItem extends RelativeLayout {
    	private TextView mContactNameTextView;
    	private TextView mContactLastMessageReceivedTextView;
    	private TextView mContactMessageCountTextView;
    	private TextView mContactDraftCountTextView;
    	private ImageView mImageView;
	    
	    /**
	     * Null until the first bind; every onEvent handler checks this before using it.
	     */
	    private Contact mThread;
	    
	    /**
	     * Supplied by the adapter. The onEvent methods run on whatever thread posted the event, so
	     * they hand view updates to this handler.
	     */
	    private Handler mHandler;
	    
	    /**
	     * Restored when the highlight animation ends, because animating backgroundColor replaces
	     * the background drawable.
	     */
	    private Drawable mDefaultBackgroundDrawable;
	    private int mConversationReadColor;
	    private int mConversationSelectedColor;
	    /**
	     * These three fields hold resource ids of color state list XML (read with getResourceId),
	     * not color values; onAnimationEnd parses them to restore the text colors.
	     */
	    private int mConversationNameTextColor;
	    private int mConversationDateTextColor;
	    private int mConversationCountTextColor;
	    
	    /**
	     * Left null if getInstance throws in onFinishInflate.
	     */
	    private PicassoHelper mPicassoHelper;

	    public ThreadListItem(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        
	        // Read with the messages-screen theme style; the indexes 0 to 4 below follow the order
	        // of this attribute array.
	        final TypedArray a = context.getTheme().obtainStyledAttributes(
			       ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES),
			       new int[] {
				        R.attr.conversationReadColor,
				        R.attr.conversationSelectedColor,
				        R.attr.threadListContactRowNameTextColor,
				        R.attr.threadListContactRowDateTextColor,
				        R.attr.threadListContactRowCountTextColor,
	    		});
	        // These fallback values apply only when the theme does not define the attribute.
	        mConversationReadColor       = a.getColor(0, 0xFFD9ECF1);
	        mConversationSelectedColor   = a.getColor(1, 0xFF419AB1);
	        mConversationNameTextColor = a.getResourceId(2, R.drawable.default_contactrow_name);
	        mConversationDateTextColor	 = a.getResourceId(3, R.drawable.default_contactrow_date);
	        mConversationCountTextColor	 = a.getResourceId(4, R.drawable.default_contactrow_count);
	        // The TypedArray is recycled after all five reads and must not be touched afterwards.
	        a.recycle();
	    }
	    
	    @Override
	    protected void onFinishInflate() {
	        super.onFinishInflate();
	        
	        mContactNameTextView                = (TextView) findViewById(R.id.contactname);
	        mContactLastMessageReceivedTextView = (TextView) findViewById(R.id.contactlastmessagereceived);
	        mContactMessageCountTextView       	= (TextView) findViewById(R.id.messageCount);
	        mImageView 							= (ImageView) findViewById(R.id.contactimage);
	        mContactDraftCountTextView			= (TextView) findViewById(R.id.contactDraftCount);
	        		
	        // Captured right after inflation, before any animation has changed the background.
	        mDefaultBackgroundDrawable = getBackground();
	        
	        try {
	        	mPicassoHelper = PicassoHelper.getInstance();
	        }
	        catch (Exception e) {
	        	
	        }
	    }
	    
	    @Override
	    protected void onAttachedToWindow() {
	        super.onAttachedToWindow();
	        // Rows receive events only while attached to a window.
	        EventBus.getDefault().register(this);
	    }
	    
	    @Override
	    protected void onDetachedFromWindow() {
	        EventBus.getDefault().unregister(this);
	        super.onDetachedFromWindow();
	    }
	    
	    public void bind(Contact thread, Handler handler) {
	        setContentDescription(thread.getContactPhoneNumberClean());
	        mThread = thread;
	        mHandler = handler;
	        
	        mContactNameTextView.setText(thread.getDisplayName());
	        
	        // The timestamp string is computed relative to the current time, so it is fixed at
	        // bind time until the row is bound again.
	        String timestampString = Util.getTimestampString(getContext(), thread.getServerTimeStamp().getTime(), System.currentTimeMillis() );
	        mContactLastMessageReceivedTextView.setText( timestampString );
	        mContactMessageCountTextView.setText(String.format("%d",thread.getMessagesThreadCount()));
	        // Group threads have several numbers separated by "|"
	        if( mThread.getContactPhoneNumber().contains("|") )
	        {
	        	updateGroupAvatar();
	        }else {
		        updateSingleRecipientAvatar();
	        }
	        
	        updateDraftCountView();
	    }
	    
	    /**
	     * Only single-recipient rows start a Picasso load, so only they have a pending request to
	     * cancel. Group rows set a cached bitmap directly. bind must have run before this, because
	     * mThread is read here.
	     */
	    public void unbind() {
	    	if( !mThread.getContactPhoneNumber().contains("|") )
	        {
	    		PicassoHelper.getInstance().cancelSetContactImageToView(mImageView);
	        }
	    }

	    public void onEvent( final AnimateViewEvent event )
	    {
	    	if( mThread == null )
	    	{
	    		return;
	    	}
	    	if( mThread.getContactPhoneNumberClean().equalsIgnoreCase(event.getPhoneNumberClean()) )
			{
	    		// The animation is started through the handler rather than on the thread that
	    		// delivered the event.
	    		mHandler.post(new Runnable()
	            {
	                public void run() {
	                	animateView(event.getPhoneNumberClean());
	                }
	            });
	    	}
	    }
	    
	    /**
	     * Briefly highlights this item if it belongs to the given number.
	     * @param phoneNumberClean
	     */
	    public void animateView( String phoneNumberClean )
	    {
			// Checked again because the row may have been rebound to another thread between
			// posting and running.
			if( !mThread.getContactPhoneNumberClean().equalsIgnoreCase(phoneNumberClean) )
			{
				return;
			}
			
			// The background goes from read color to selected color and back to read color over
			// 1000 ms through setBackgroundColor.
			ObjectAnimator anim = ObjectAnimator.ofObject(this, "backgroundColor",
					new ArgbEvaluator(), mConversationReadColor, mConversationSelectedColor, mConversationReadColor);
			anim.setDuration(1000);
			
			int nameColor = mContactNameTextView.getCurrentTextColor();
			// Each text color fades from its current value to white and back to that same value.
			ObjectAnimator nameAnim = ObjectAnimator.ofObject(mContactNameTextView, "textColor",
					new ArgbEvaluator(), nameColor, 0xFFFFFFFF, nameColor);
			nameAnim.setDuration(1000);
			
			int dateColor = mContactLastMessageReceivedTextView.getCurrentTextColor();
			ObjectAnimator dateAnim = ObjectAnimator.ofObject(mContactLastMessageReceivedTextView, "textColor",
					new ArgbEvaluator(), dateColor, 0xFFFFFFFF, dateColor);
			dateAnim.setDuration(1000);
			
			int countColor = mContactMessageCountTextView.getCurrentTextColor();
			ObjectAnimator countAnim = ObjectAnimator.ofObject(mContactMessageCountTextView, "textColor",
					new ArgbEvaluator(), countColor, 0xFFFFFFFF, countColor);
			countAnim.setDuration(1000);
			
			AnimatorSet animSet = new AnimatorSet();
			// Each play(anim).with call ties one text animation to the background animation, so
			// all four start together.
			animSet.play(anim).with(nameAnim);
			animSet.play(anim).with(dateAnim);
			animSet.play(anim).with(countAnim);
			
			animSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator arg0) {
				}
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				@Override
				public void onAnimationEnd(Animator arg0) {
					//Reset drawable
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
					{
						setBackground(mDefaultBackgroundDrawable);
					}else {
						//noinspection deprecation
						setBackgroundDrawable(mDefaultBackgroundDrawable);
					}

					//Reset text colors from the theme's color state list resources
					XmlResourceParser parser = getResources().getXml(mConversationNameTextColor);
					try{
						ColorStateList csl = ColorStateList.createFromXml(getResources(), parser);
						mContactNameTextView.setTextColor(csl);
					}catch (Exception e){}

					parser = getResources().getXml(mConversationDateTextColor);
					try{
						ColorStateList csl = ColorStateList.createFromXml(getResources(), parser);
						mContactLastMessageReceivedTextView.setTextColor(csl);
					}catch (Exception e){}

					parser = getResources().getXml(mConversationCountTextColor);
					try{
						ColorStateList csl = ColorStateList.createFromXml(getResources(), parser);
						mContactMessageCountTextView.setTextColor(csl);
					}catch (Exception e){}
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
				}
			});
			
			animSet.start();
	    }
		
	    /**
	     * Show the cached group placeholder as the avatar
	     */
	    private void updateGroupAvatar() {
	    	mImageView.setImageBitmap( BitmapCache.getInstance().getBitmapFromCache("group_placeholder"));
	    }
	    
	    private void updateSingleRecipientAvatar() {
	    	String phoneNumber = mThread.getContactPhoneNumber();
	    	String phoneNumberClean = mThread.getContactPhoneNumberClean();
	    	// A cached bitmap is shown at once. Otherwise Picasso loads the image with a circle
	    	// crop and no fade, and shows the placeholder while loading and on error.
	    	String cacheKey = mPicassoHelper.getContactImageCacheKey(phoneNumber, phoneNumberClean);
	    	Bitmap b = mPicassoHelper.getContactImageFromCache(cacheKey);
	        if( b != null )
	        {
	        	mImageView.setImageBitmap(b);
	        }else {
		        PicassoHelper.getInstance().getContactImageRequestCreator(phoneNumber, phoneNumberClean)
		        		.transform(new CircleTransform())
		        		.noFade()
		        		.placeholder(R.drawable.mt_placeholder)
		        		.error(R.drawable.mt_placeholder)
		        		.into(mImageView);
	        }
	    }

	    private void updateDraftCountView() {
	    	if( mThread == null )
	    	{
	    		return;
	    	}
	    	// The key is the raw phone number, not the clean one, which matches the comparison in
	    	// the UpdateDraftCountEvent handler.
	    	Integer count = DraftCache.getInstance().get(mThread.getContactPhoneNumber());
			// A missing entry counts as zero, which hides the badge.
			count = ( count == null ) ? 0 : count;
			
			if( count > 0 )
			{
				String str = "";
				
				// For example, a count of 3 gives the draftCount plural for 3, while 12 gives the
				// fixed more-than-nine string.
				if( count > 9 )
				{
					str = getResources().getString(R.string.more_than_nine_drafts);
				}else {
					str = getResources().getQuantityString(R.plurals.draftCount, count, count);
				}
				mContactDraftCountTextView.setText(str);
				// Visibility is set only when it differs from the current value.
				if( mContactDraftCountTextView.getVisibility() != View.VISIBLE )
				{
					mContactDraftCountTextView.setVisibility(View.VISIBLE);
				}
			}else {
				if( mContactDraftCountTextView.getVisibility() != View.GONE )
				{
					mContactDraftCountTextView.setVisibility(View.GONE);
				}
			}
	    }
	    
	    /**
	     * If this item's contact has been updated, take the new contact and refresh its avatar.
	     * @param event
	     */
	    public void onEvent( ContactUpdatedEvent event )
	    {
	    	if( mThread == null )
	    	{
	    		return;
	    	}
	    	Contact contact = event.getContact();
	    	// Matched by clean number, ignoring case.
	    	if( contact.getContactPhoneNumberClean().equalsIgnoreCase(mThread.getContactPhoneNumberClean()) )
	    	{
	    		// The contact is replaced at once on the delivering thread, and only the avatar
	    		// reload is posted. Name, timestamp and counts stay as they were until the next
	    		// bind.
	    		mThread = contact;
	    		mHandler.post(new Runnable()
	            {
	                public void run() {
	                	updateSingleRecipientAvatar();
	                }
	            });
	    	}
	    }

	    public void onEvent( UpdateDraftCountEvent event )
	    {
	    	if( mThread == null )
	    	{
	    		return;
	    	}
	    	String phoneNumber = event.getPhoneNumber();
	    	// Events with a null or empty number are ignored.
	    	if( TextUtils.isEmpty(phoneNumber) )
	    	{
	    		return;
	    	}
	    	if( phoneNumber.equalsIgnoreCase(mThread.getContactPhoneNumber()) )
	    	{
	    		mHandler.post(new Runnable()
	            {
	                public void run() {
                    	updateDraftCountView();
                    }
	            });
	    	}
	    }

}
