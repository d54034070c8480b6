// Stand-in for the Stripe Android SDK's TokenCallback (not served in usable form); only the members this app calls.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
