/*
 * Runs a two-slide intro: a MyFirst slide, then a built slide that carries a list of needed
 * location, storage, wifi, phone-state and camera permissions. When the intro is finished it
 * stores FIRST_TIME as true in the "default" preferences that Sprite reads, opens
 * DashboardMyShoolini and closes itself.
 */
package com.priderel.vws

import agency.tango.materialintroscreen.MaterialIntroActivity
import agency.tango.materialintroscreen.SlideFragmentBuilder
import agency.tango.materialintroscreen.animations.IViewTranslation
import android.content.Context
import android.os.Bundle
import android.view.View
import com.priderel.vws.Dashboard.DashboardMyShoolini
import com.priderel.vws.Utils.MyFirst
import org.jetbrains.anko.startActivity

class Slides : MaterialIntroActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableLastSlideAlphaExitTransition(true)

        // The back button fades in as the pager scrolls, because alpha takes the scroll percentage
        // directly; at 0.5 it is half visible.
        backButtonTranslationWrapper
                .setEnterTranslation(object : IViewTranslation {
                    override fun translate(view: View, percentage: Float) {
                        view.alpha = percentage
                    }
                })

        // Adding slides in this order puts MyFirst before the permission slide.
        this.addSlide(MyFirst())

        this@Slides.addSlide(SlideFragmentBuilder()
                .backgroundColor(R.color.red)
                .buttonsColor(R.color.semiwhite)
                .neededPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.ACCESS_WIFI_STATE,
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.CAMERA))
                .image(R.drawable.mysecond)
                .title(this@Slides.getResources().getString(R.string.main_title))
                .description(" Instant notifications, events and many more...")
                .build())

    }

    override fun onFinish() {
        super.onFinish()

        //get sharedPreferences
        val sharedPref = this@Slides.getSharedPreferences("default", Context.MODE_PRIVATE)

        //mark that the intro has already been shown
        val editor = sharedPref.edit()
        // True means the intro has been shown, so later launches of Sprite go straight to the
        // dashboard.
        editor?.putBoolean("FIRST_TIME", true)
        editor?.apply()

        this@Slides.startActivity<DashboardMyShoolini>()
        // Finishing here drops the intro from the back stack, so Back from the dashboard does not
        // return to it.
        this@Slides.finish()
    }
}
