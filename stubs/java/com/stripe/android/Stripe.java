// Stand-in for the Stripe Android SDK's Stripe client (not served in usable form); only the members this app calls.
// No network and no key check: createToken fails with an error unless a test has set tokenHook.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.function.Function;

public class Stripe {
    /** Set by a test to answer createToken; a null result (or no hook) is an error. */
    public static volatile Function<Card, Token> tokenHook;

    public Stripe(Context context, String publishableKey) {}

    /** Answers on the main thread, as the SDK does. */
    public void createToken(Card card, TokenCallback callback) {
        Function<Card, Token> hook = tokenHook;
        Token token = hook != null ? hook.apply(card) : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != null) callback.onSuccess(token);
            else callback.onError(new Exception("Card payments are not available."));
        });
    }
}
