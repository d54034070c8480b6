// Stand-in for PaymentKit's FieldHolder (a fork with cardNumberEntryOnly(); not served); only the members this app calls.
package me.brendanweinstein.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Holds the card-number field; expiry and CVC are entered elsewhere by this app. */
public class FieldHolder extends LinearLayout {
    private final CardNumHolder cardNumHolder;

    public FieldHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        cardNumHolder = new CardNumHolder(context);
        addView(cardNumHolder, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** Only the card number is shown: the field takes the whole row. */
    public void cardNumberEntryOnly() {
        cardNumHolder.getCardField().setHint("1234 5678 9012 3456");
    }

    public CardNumHolder getCardNumHolder() {
        return cardNumHolder;
    }

    public static class CardNumHolder extends FrameLayout {
        private final EditText cardField;

        public CardNumHolder(Context context) {
            super(context);
            cardField = new EditText(context);
            cardField.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardField.setSingleLine();
            addView(cardField);
        }

        public EditText getCardField() {
            return cardField;
        }
    }
}
