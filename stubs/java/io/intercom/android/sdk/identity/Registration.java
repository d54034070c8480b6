// Stand-in for the Intercom Android SDK's Registration (not served); only the members this app calls.
package io.intercom.android.sdk.identity;

public class Registration {
    private String email;

    public static Registration create() {
        return new Registration();
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() {
        return email;
    }
}
