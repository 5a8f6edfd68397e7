/*
 * Intro slide that lets the user move on only after verifying a phone number through the
 * FirebaseUI sign-in flow. Tapping the button launches the sign-in activity, and onActivityResult
 * receives the outcome. On success it sets the label to "verified", disables the button and saves
 * a digits-only copy of the number to the default shared preferences. canMoveFurther reads that
 * label, so the slide lets the user advance only after a successful result has been handled in
 * this view.
 */
package com.priderel.vws.MyGuardian.Fragments

import agency.tango.materialintroscreen.SlideFragment
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.priderel.vws.R
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import java.util.Arrays
import mehdi.sakout.fancybuttons.FancyButton

class Verification : SlideFragment() {
    lateinit var phone: FancyButton
    var verifyLabel: TextView? = null
    /**
     * Request code that links the sign-in launch to the check in onActivityResult; both must use
     * this value or the result is ignored.
     */
    private val RC_SIGN_CODE = 100

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.custom_verify_number, container, false)
        phone = view.findViewById(R.id.phone_number)
        verifyLabel = view.findViewById(R.id.verify)
        // Each tap starts a new FirebaseUI sign-in limited to the phone provider, and its result
        // comes back through onActivityResult with RC_SIGN_CODE.
        phone.setOnClickListener {
            startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder()
                            .setProviders(Arrays.asList<AuthUI.IdpConfig>(AuthUI.IdpConfig.Builder("phone").build()))
                            .build(),
                    RC_SIGN_CODE
            )
        }

        return view
    }

    override fun backgroundColor(): Int {
        return R.color.android_back
    }

    override fun buttonsColor(): Int {
        return R.color.second
    }

    /**
     * Returns true only when verifyLabel holds exactly "verified", the text written after a
     * successful sign-in. A null label or empty text keeps the user on this slide, and
     * cantMoveFurtherErrorMessage supplies the message shown then.
     */
    override fun canMoveFurther(): Boolean {
        if (verifyLabel != null && verifyLabel!!.getText() != null && verifyLabel!!.getText().length != 0) {
            if (verifyLabel!!.getText() == "verified") {
                return true
            }
        }


        return false
    }

    override fun cantMoveFurtherErrorMessage(): String {
        return "Please verify your number first"
    }

    /**
     * Handles only results for RC_SIGN_CODE. A non-null response together with RESULT_OK counts as
     * success, and anything else goes to the error branch.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        try {
            if (requestCode == RC_SIGN_CODE) {
                val response = IdpResponse.fromResultIntent(data)
                if (response != null && resultCode == Activity.RESULT_OK) {


                    Toast.makeText(context, "Success", Toast.LENGTH_LONG).show()
                    // Setting this text is what makes canMoveFurther return true; the button is
                    // then disabled so the flow cannot be started again.
                    verifyLabel?.setText("verified")
                    phone.setText(" Verified")
                    phone.setEnabled(false);

                    Log.e("The phn number", response.phoneNumber)
                    // The country_enum preference is written only when the raw number is longer
                    // than 10 characters, counting any leading + or separators. Shorter numbers
                    // leave any earlier value in place.
                    if (response.phoneNumber!!.length > 10) {
                        val countryEnum = "100"
                        val settings = PreferenceManager.getDefaultSharedPreferences(context)
                        settings.edit()
                                .putString("country_enum", countryEnum)
                                .apply()
                    }

                    // Store the verified number with all non-digit characters removed
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    // For example, "+1 555-0100" is stored as "15550100".
                    prefs.edit()
                            .putString("validated_number", response.phoneNumber.toString().replace("[^0-9]".toRegex(), ""))
                            .apply()


                } else {
                    // Re-enables the button so the user can retry after a cancel or an error.
                    phone.setEnabled(true);
                    // Sign in failed. If response is null the user canceled the
                    // sign-in flow.
                    if (response == null) {
                        Log.e("Login", "Login canceled by User")
                        Toast.makeText(context, "Login canceled by User", Toast.LENGTH_LONG).show()
                        return
                    }

                    // Error codes 10 and 20 each get their own message, while any other code falls
                    // through with no toast.
                    if (response.errorCode == 10) {
                        Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show()
                        Log.e("Login", "No Internet Connection")
                        return
                    }

                    if (response.errorCode == 20) {
                        Toast.makeText(context, "Unknown Error! Try Again", Toast.LENGTH_LONG).show()
                        Log.e("Login", "Unknown Error")
                        return
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception thrown while reading the result or writing preferences ends here, with
            // a generic toast and a printed stack trace.
            Toast.makeText(context, "failure", Toast.LENGTH_LONG).show()
            ex.printStackTrace()
        }
    }
}
