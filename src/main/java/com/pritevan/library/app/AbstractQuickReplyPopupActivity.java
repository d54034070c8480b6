/*
 * Hosts a popup of quick-reply pages in a fragment pager with a circle page indicator, and sizes
 * the pager to the screen and to the soft keyboard. onCreate builds the views and then passes the
 * saved state, or the launch extras, to the subclass's initializeMessagesAndWake before resizing.
 * onNewIntent passes the new extras with forceUpdate set to true. A global layout listener infers
 * whether the keyboard is showing and posts resizeLayout when that state flips; configuration
 * changes also resize. Subclasses supply each page's fragment, back handling, the log tag, the
 * debug flag and the share of screen height the pager may use.
 */
package com.pritevan.library.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pritevan.library.R;
import com.pritevan.library.util.LibraryLog;
import com.pritevan.library.util.LibraryUtils;
import com.pritevan.library.view.AbstractQuickReplyPopupPager;
import com.pritevan.library.view.QuickReplyPopupLinearLayout;
import com.viewpagerindicator.CirclePageIndicator;

public abstract class AbstractQuickReplyPopupActivity extends FragmentActivity implements
		AbstractQuickReplyPopupFragment.QuickReplyButtonsListener {

	/**
	 * Passed as the secondary tag to LibraryLog, after the subclass's app tag.
	 */
	public static final String TAG = "AbstractQuickReplyPopupActivity";

    public static final int REQUEST_CODE_VOICE_RECOGNITION = 110;

    protected AbstractQuickReplyPopupPager quickReplyPopupPager;
	private CirclePageIndicator pagerIndicator;

    /**
     * Created in onCreate before setupViews registers the layout listener that posts to it.
     */
    protected Handler mHandler;
	private static Handler mToastHandler = new Handler();

	protected QuickReplyPopupPagerAdapter quickReplyPopupPagerAdapter;

    protected QuickReplyPopupLinearLayout rootLayout;

    private LruCache mBitmapCache = null;

    /**
     * Both flags start false, so the first layout pass always counts as a change and triggers a
     * resize; after that, exactly one of them is true.
     */
    protected boolean softKeyboardOpen = false;
    protected boolean softKeyboardClosed = false;

    /**
     * Infers keyboard visibility from how much shorter the root layout is than the display.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardDisplayedListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Display display = getWindowManager().getDefaultDisplay();

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            int screenHeight;
            int screenWidth;
            // Display.getSize is used from API 13 on; older devices fall back to the separate
            // height and width getters.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenHeight = size.y;
                screenWidth = size.x;
            } else {
                screenHeight = display.getHeight();
                screenWidth = display.getWidth();
            }

            final int rootLayoutHeight = AbstractQuickReplyPopupActivity.this.rootLayout.getHeight();
            // For example, a 1920 px screen with an 1100 px root gives 820, read as keyboard open;
            // a 1900 px root gives 20, read as closed.
            int heightDiff = screenHeight - rootLayoutHeight;

            if (getDebugFlag()) {
                LibraryLog.v(getAppTag(), TAG, "onGlobalLayout - heightDiff=" + heightDiff + ", screenHeight=" + screenHeight + ", screenWidth=" + screenWidth + ", rootLayoutHeight=" + rootLayoutHeight);
            }

            boolean oldSoftKeyboardOpen = softKeyboardOpen;
            boolean oldSoftKeyboardClosed = softKeyboardClosed;

            softKeyboardOpen = heightDiff > 100;
            softKeyboardClosed = heightDiff <= 100;

            if (getDebugFlag()) {
                LibraryLog.v(getAppTag(), TAG, "onGlobalLayout - heightDiff=" + heightDiff + ", screenHeight=" + screenHeight + ", screenWidth=" + screenWidth + ", rootLayoutHeight=" + rootLayoutHeight + ", softKeyboardOpen=" + softKeyboardOpen + ", softKeyboardClosed=" + softKeyboardClosed + ", oldSoftKeyboardOpen=" + oldSoftKeyboardOpen + ", oldSoftKeyboardClosed=" + oldSoftKeyboardClosed);
            }

            // Resizes only when the inferred state changes, not on every layout pass; posting runs
            // resizeLayout after this callback returns rather than inside the layout dispatch.
            if ((softKeyboardClosed && !oldSoftKeyboardClosed) || (softKeyboardOpen && !oldSoftKeyboardOpen)) {
                mHandler.post(new Runnable() { public void run() { resizeLayout(); } });
            }
        }
    };

    /**
     * Relays size changes of the root layout to the subclass hook.
     */
    private QuickReplyPopupLinearLayout.QuickReplyOnSizeChangedListener quickReplyOnSizeChangedListener = new QuickReplyPopupLinearLayout.QuickReplyOnSizeChangedListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            AbstractQuickReplyPopupActivity.this.doOnQuickReplySizeChanged(w, h, oldw, oldh);
        }
    };

    protected abstract void doOnQuickReplySizeChanged(int w, int h, int oldw, int oldh);

    /**
     * Called by the adapter's getItem for every page request, including each pass of
     * resizeFragments.
     */
    protected abstract AbstractQuickReplyPopupFragment getQuickReplyPopupFragment(int position);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onCreate - called");
        }

		super.onCreate(savedInstanceState);
        mHandler = new Handler();

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.quick_reply_popup);
		setupViews();

		// Handle messages depending on how popup was launched
		if (savedInstanceState == null) {
			// Launch extras may be null if the intent carried none; the value is passed on
			// unchanged.
			final Bundle extras = getIntent().getExtras();
            initializeMessagesAndWake(extras);
		} else {
			// On recreation the saved state is used in place of the intent extras.
			initializeMessagesAndWake(savedInstanceState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onNewIntent - called");
        }

		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this one; forceUpdate
		// true tells the subclass that it is a new launch.
		setIntent(intent);
        initializeMessagesAndWake(intent.getExtras(), true);
	}

	@Override
	protected void onStart() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onStart - called");
        }

		super.onStart();
	}

	@Override
	protected void onPostResume() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onPostResume - called");
        }

		super.onPostResume();
	}

	@Override
	protected void onResume() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onResume - called");
        }

        super.onResume();
	}

	@Override
	protected void onPause() {
        if (getDebugFlag()) {
            log("onPause - called");
        }

		super.onPause();
	}

	@Override
	protected void onStop() {
        if (getDebugFlag()) {
            log("onStop - called");
        }

		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onTouchEvent - called");
        }

		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onDestroy - called");
        }

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onBackPressed - called");
        }

        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onBackPressed - 1");
        }

        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "LaunchOnKeyguardExitSuccess - on back pressed success");
        }

        // The framework's default back handling is not called, so the subclass alone decides
        // whether the popup closes.
        doBackPressed();
	}

    protected abstract void doBackPressed();

    protected abstract String getAppTag();

    protected abstract boolean getDebugFlag();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "onConfigurationChanged - called");
        }

		super.onConfigurationChanged(newConfig);

		// Recomputes the pager height for the new orientation or screen size.
		resizeLayout();
	}

	private void refreshViews() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "refreshViews - called");
        }
	}

	private void setupViews() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "setupViews - called");
        }

        // Add keyboard listeners to resize views for keyboards
        rootLayout = (QuickReplyPopupLinearLayout) findViewById(R.id.rootLayout);
        // Keyboard detection depends on this listener measuring rootLayout, so the layout must
        // contain that id.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardDisplayedListener);

		quickReplyPopupPager = (AbstractQuickReplyPopupPager) findViewById(R.id.QuickReplyPopupPager);
        // The page count comes from the pager itself, so the pager must be assigned before the
        // adapter is used.
        quickReplyPopupPagerAdapter = new QuickReplyPopupPagerAdapter(getAppTag(), getSupportFragmentManager());
		quickReplyPopupPager.setAdapter(quickReplyPopupPagerAdapter);

		pagerIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The indicator and pager are linked both ways so the dots follow page changes.
		pagerIndicator.setViewPager(quickReplyPopupPager);
		quickReplyPopupPager.setIndicator(pagerIndicator);

		// A long press opens the context menu registered for the pager below.
		quickReplyPopupPager.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
			public void onLongPress(MotionEvent e) {
				quickReplyPopupPager.showContextMenu();
			}
		});

		registerForContextMenu(quickReplyPopupPager);

		// Set message count listener
		quickReplyPopupPager.setOnMessageCountChanged(new AbstractQuickReplyPopupPager.MessageCountChanged() {
		});

		refreshViews();
	}

    protected abstract float getWindowHeightPercentageOfScreen();

	protected void resizeLayout() {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "resizeLayout - called");
        }

		// Resource dimensions are the defaults; outside portrait they are used as they are.
		int width = (int) getResources().getDimension(R.dimen.smspopup_pager_width);
		int height = (int) getResources().getDimension(R.dimen.smspopup_pager_height);
		final int orientation = LibraryUtils.getScreenOrientation(this);

		if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {

			Display display = getWindowManager().getDefaultDisplay();

			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			int screenHeight;
			int screenWidth;
			if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				screenHeight = size.y;
				screenWidth = size.x;
			} else {
				screenHeight = display.getHeight();
				screenWidth = display.getWidth();
			}

            if (getDebugFlag()) {
                LibraryLog.v(getAppTag(), TAG, "resizeLayout - height=" + height + ", screenWidth=" + screenWidth + ", screenHeight=" + screenHeight);
            }

            // For example, 1920 px × 0.6 = 1152, minus 20 dp (60 px at density 3) gives a 1092 px
            // pager height.
            height = (int) (screenHeight * getWindowHeightPercentageOfScreen()) - LibraryUtils.dpToPixels(getResources(), 20);
		}

        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "resizeLayout - height=" + height);
        }

		// Each page the adapter reports receives the resource width.
		quickReplyPopupPagerAdapter.resizeFragments(width, 0);

		// The cast requires the pager's parent to be a LinearLayout, otherwise it throws
		// ClassCastException.
		LinearLayout.LayoutParams viewPagerParams = (LinearLayout.LayoutParams) quickReplyPopupPager.getLayoutParams();
		viewPagerParams.height = height;
		quickReplyPopupPager.setLayoutParams(viewPagerParams);
		quickReplyPopupPager.invalidate();
	}

    /**
     * Receives forceUpdate false from onCreate and true from onNewIntent.
     */
    protected abstract void initializeMessagesAndWake(Bundle bundle, boolean forceUpdate);

	/**
	 * Used only on creation: initializes without forcing an update, then sizes the pager.
	 */
	private void initializeMessagesAndWake(Bundle savedInstanceState) {
        if (getDebugFlag()) {
            LibraryLog.v(getAppTag(), TAG, "initializeMessagesAndWake - called");
        }

		initializeMessagesAndWake(savedInstanceState, false);

		resizeLayout();
	}

	/**
	 * Prefixes the message with the thread id and the method name of every stack frame, so its
	 * cost grows with the call depth.
	 */
	private void log(String msg) {
		Thread thread = Thread.currentThread();
		long threadId = thread.getId();
		StackTraceElement[] trace = thread.getStackTrace();
		String callers = "";
		for (StackTraceElement element : trace) {
			callers += " > " + element.getMethodName();
		}
		String threadStr = "[" + threadId + "] [" + callers + "] ";

		msg = threadStr + msg;

        LibraryLog.v(getAppTag(), TAG, msg);
	}

	/**
	 * Pages come from the subclass through getQuickReplyPopupFragment, and the pager supplies the
	 * count and the message list.
	 */
	protected class QuickReplyPopupPagerAdapter extends FragmentStatePagerAdapter {

		private String appTag;

        private String INNER_TAG = "QuickReplyPopupPagerAdapter";

		public QuickReplyPopupPagerAdapter(String appTag, FragmentManager fm) {
			super(fm);
			this.appTag = appTag;
		}

		@Override
		public int getCount() {
			// The count is read from the pager each time, so it tracks its current messages.
			int count = quickReplyPopupPager.getPageCount();

            if (getDebugFlag()) {
                LibraryLog.v(getAppTag(), INNER_TAG, "getCount - count=" + count);
            }

			return count;
		}

		@Override
		public Fragment getItem(int position) {
            if (getDebugFlag()) {
                LibraryLog.v(getAppTag(), INNER_TAG, "getItem - position=" + position);
            }

			Fragment fragment = getQuickReplyPopupFragment(position);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
            if (getDebugFlag()) {
                LibraryLog.v(getAppTag(), INNER_TAG, "getItemPosition - called");
            }

			// The pager's message list is searched by equals; an object found at index 2 keeps
			// page 2.
			int pos = quickReplyPopupPager.getMessages().indexOf(object);
			// Unknown items are reported as removed so the pager recreates them
			if (pos == -1)
				pos = POSITION_NONE;
			return pos;
		}

		/**
		 * Each result is cast to AbstractQuickReplyPopupFragment, so getQuickReplyPopupFragment
		 * must return that type; null pages are skipped.
		 */
		public void resizeFragments(int width, int height) {
            if (getDebugFlag()) {
                LibraryLog.v(getAppTag(), INNER_TAG, "resizeFragments - called");
            }

			// getCount is evaluated on each iteration, so it reads the pager's count anew each
			// time.
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i) != null) {
					((AbstractQuickReplyPopupFragment) getItem(i)).resizeLayout(width, height);
				}
			}
		}

        protected String getAppTag() {
            return appTag;
        }
    }

    @Override
    public void showInputMethod(final EditText view) {
        // The handler is bound to the calling thread's looper, which is the main thread when
        // called from the UI.
        Handler handler = new Handler();
        // The keyboard is requested 200 ms after this call, through the application context's
        // input method service with no flags.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        }, 200);
    }
}
