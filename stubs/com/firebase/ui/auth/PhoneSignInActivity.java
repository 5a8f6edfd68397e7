// Stand-in for FirebaseUI auth's phone sign-in screen (com.firebaseui:firebase-ui-auth), plain: the
// user types a phone number and it is returned as signed in; no code is sent or checked. Back cancels.
// Declare it in the manifest.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PhoneSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in with phone");
        EditText number = new EditText(this);
        number.setHint("Phone number");
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        Button verify = new Button(this);
        verify.setText("Verify");
        verify.setOnClickListener(v -> {
            String phone = number.getText().toString().trim();
            if (!phone.matches("\\+?[0-9][0-9 ()-]{5,}")) {
                number.setError("Enter a phone number");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("phone", phone));
            finish();
        });
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        page.addView(number);
        page.addView(verify);
        setContentView(page);
    }
}
