// Stand-in for FirebaseUI auth (com.firebaseui:firebase-ui-auth) AuthUI, plain: its sign-in intent
// opens PhoneSignInActivity. No sign-in service is reached here.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private IdpConfig() {
        }

        public static class Builder {
            /** The one provider here is "phone". */
            public Builder(String provider) {
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        /**
         * The provider list is ignored here, unlike FirebaseUI, which offers only the listed
         * providers. This stub always opens its phone screen.
         */
        public SignInIntentBuilder setProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                return new Intent(app, PhoneSignInActivity.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
