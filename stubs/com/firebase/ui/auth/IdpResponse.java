// Stand-in for FirebaseUI auth (com.firebaseui:firebase-ui-auth) IdpResponse: the phone number that
// PhoneSignInActivity returned; no result (a cancelled sign-in) gives null.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final String phoneNumber;

    private IdpResponse(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        return data == null || data.getStringExtra("phone") == null ? null : new IdpResponse(data.getStringExtra("phone"));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The plain sign-in has no failure of its own. */
    public int getErrorCode() {
        return 0;
    }
}
