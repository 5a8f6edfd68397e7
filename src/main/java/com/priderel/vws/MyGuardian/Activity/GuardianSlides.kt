/*
 * Shows the Guardian intro slides: Verification, then a permission slide on Lollipop and later,
 * then Signup. Finishing the slides sets FIRST_TIME_GUARDIAN in the "default" preferences, opens
 * Guardian and closes the intro. Any other way of destroying the intro, except a configuration
 * change, opens WebViewActivity instead. isFinish tells onDestroy which of the two paths was
 * taken.
 */
package com.priderel.vws.MyGuardian.Activity

import agency.tango.materialintroscreen.MaterialIntroActivity
import agency.tango.materialintroscreen.SlideFragmentBuilder

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.priderel.vws.R
import com.priderel.vws.WebViewActivity

class GuardianSlides : MaterialIntroActivity() {
    /**
     * Set only in onFinish and read only in onDestroy.
     */
    private var isFinish : Boolean = false
    private  val RC_SIGN_CODE: Int = 100
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableLastSlideAlphaExitTransition(true)
        backButtonTranslationWrapper.setEnterTranslation { view, percentage -> view.alpha = percentage }
           addSlide(com.priderel.vws.MyGuardian.Fragments.Verification())
        // Below Lollipop this slide is left out, so only Verification and Signup appear. On newer
        // versions it asks for READ_CONTACTS and CALL_PHONE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            addSlide(
                    SlideFragmentBuilder()
                            .backgroundColor(R.color.red)
                            .buttonsColor(R.color.semiwhite)
                            .neededPermissions(arrayOf(Manifest.permission.READ_CONTACTS,Manifest.permission.CALL_PHONE))
                            .image(R.drawable.trans)
                            .title("Allow us some permissions")
                            .description("So that app can use your location and \n  contact to find your guardian ")
                            .build())
           addSlide(com.priderel.vws.MyGuardian.Fragments.Signup())
    }

    override fun onFinish() {
        super.onFinish()
        Log.e("OnDestroyCalled","no")
        val sharedPref = getSharedPreferences("default",0)
        val editor = sharedPref.edit()
        editor?.putBoolean("FIRST_TIME_GUARDIAN",true)
        editor?.apply()
        startActivity(Intent(this, Guardian::class.java))
        // Must be set before finish(), because finish leads to onDestroy, which checks it to avoid
        // also opening the web view.
        isFinish = true
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("OnDestroyCalled","yes")
        // Leaving the intro without finishing it goes back to the web view; a configuration change
        // only recreates the intro.
        if(!isFinish && !isChangingConfigurations) {
            val intent = Intent(this, WebViewActivity::class.java)
            // Marks this launch with the fromGuardian extra for WebViewActivity.
            intent.putExtra("fromGuardian","fromGuardian")
            startActivity(intent)
        }

    }
}
