package com.pritevan.library.app;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Page fragment of AbstractQuickReplyPopupActivity's pager; the activity resizes each page and
 * shows the soft keyboard for it.
 */
public abstract class AbstractQuickReplyPopupFragment extends Fragment {

	public abstract void resizeLayout(int width, int height);

	public interface QuickReplyButtonsListener {
		void showInputMethod(EditText view);
	}
}
