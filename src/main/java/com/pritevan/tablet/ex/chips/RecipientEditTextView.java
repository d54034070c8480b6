package com.pritevan.tablet.ex.chips;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.pritevan.tablet.R;

/**
 * Recipient field over the local contacts. A picked suggestion becomes a chip whose text is its
 * number ("number, ", as the chips library writes a phone recipient), so Rfc822Tokenizer reads the
 * numbers back and the contact list editor takes the text as the number; a contact list becomes one
 * chip per member. A chip edited by the user (e.g. by backspace) is removed whole.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

    /**
     * Told about every text change, after the view has dealt with the chips.
     */
    public interface TextWatcherListener {
        void beforeTextChangedComplete();

        void onTextChangedComplete();

        void afterTextChangedComplete();
    }

    private final Drawable mChipBackground;
    private final Drawable mChipBackgroundPressed;
    private final int mChipPadding;
    private Tokenizer mTokenizer;
    private TextWatcherListener mTextWatcherListener;
    private boolean mShouldShrink = true;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecipientEditTextView, 0, R.style.RecipientEditTextView);
        mChipBackground = a.getDrawable(R.styleable.RecipientEditTextView_chipBackground);
        mChipBackgroundPressed = a.getDrawable(R.styleable.RecipientEditTextView_chipBackgroundPressed);
        mChipPadding = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipPadding, 0);
        a.recycle();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mTextWatcherListener != null) {
                    mTextWatcherListener.beforeTextChangedComplete();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mTextWatcherListener != null) {
                    mTextWatcherListener.onTextChangedComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (ChipSpan chip : s.getSpans(0, s.length(), ChipSpan.class)) {
                    int start = s.getSpanStart(chip);
                    if (start < 0) {
                        continue;
                    }
                    int end = s.getSpanEnd(chip);
                    if (!s.subSequence(start, end).toString().equals(chip.mText)) {
                        s.removeSpan(chip);
                        s.delete(start, end);
                    }
                }
                if (mTextWatcherListener != null) {
                    mTextWatcherListener.afterTextChangedComplete();
                }
            }
        });
    }

    public void setTextWatcherListener(TextWatcherListener textWatcherListener) {
        mTextWatcherListener = textWatcherListener;
    }

    /**
     * When on (the default), the field collapses to chips_max_lines lines while it has no focus.
     */
    public void setOnFocusListShrinkRecipients(boolean shrink) {
        mShouldShrink = shrink;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mShouldShrink) {
            setMaxLines(focused ? Integer.MAX_VALUE : getResources().getInteger(R.integer.chips_max_lines));
        }
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        mTokenizer = tokenizer;
        super.setTokenizer(tokenizer);
    }

    /**
     * Returns the chip text ("number, ") with the contact's name drawn over it; a contact list gives
     * one chip per member.
     */
    public CharSequence createChip(RecipientEntry entry, boolean pressed) {
        if (entry.getGroupMembers() != null) {
            SpannableStringBuilder chips = new SpannableStringBuilder();
            for (RecipientEntry member : entry.getGroupMembers()) {
                chips.append(createChip(member, pressed));
            }
            return chips;
        }

        String text = entry.getDestination().trim() + ",";
        SpannableString chip = new SpannableString(text + " ");
        chip.setSpan(new ChipSpan(text, entry.getDisplayName(), pressed ? mChipBackgroundPressed : mChipBackground),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chip;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return createChip((RecipientEntry) selectedItem, false);
    }

    /**
     * Puts the chip in place of the token being typed, keeping its span (the tokenizer's own
     * terminateToken would turn it into plain text).
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        editable.replace(mTokenizer.findTokenStart(editable, end), end, text);
    }

    /**
     * Draws a recipient as its name on the chip background in place of its address text.
     */
    private class ChipSpan extends ReplacementSpan {
        private final String mText;
        private final String mLabel;
        private final Drawable mBackground;

        ChipSpan(String text, String label, Drawable background) {
            mText = text;
            mLabel = label;
            mBackground = background;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return (int) paint.measureText(mLabel) + 2 * mChipPadding;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            mBackground.setBounds((int) x, top, (int) x + getSize(paint, text, start, end, null), bottom);
            mBackground.draw(canvas);
            canvas.drawText(mLabel, x + mChipPadding, y, paint);
        }
    }
}
