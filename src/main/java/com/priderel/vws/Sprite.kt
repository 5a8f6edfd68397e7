/*
 * Splash screen that starts Register_Service and plays a slide-in animation on its image. Two
 * seconds later it reads FIRST_TIME from the "default" preferences and opens Slides when the flag
 * is false or unset, or DashboardMyShoolini when it is true, finishing itself either way.
 */
package com.priderel.vws

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.priderel.vws.Algorithum.Register_Service
import com.priderel.vws.Dashboard.DashboardMyShoolini
import org.jetbrains.anko.startActivity

class Sprite : AppCompatActivity() {
    /**
     * Kept as a field so onDestroy can cancel the delayed route posted on it.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aprite)
        startService(Intent(this, Register_Service::class.java))

        this.supportActionBar?.hide()

        val image = findViewById(R.id.sprite_imageView) as ImageView
        val anim = AnimationUtils.loadAnimation(this, R.anim.slide_in)

        image.startAnimation(anim)

        handler.postDelayed({

            val sharedPref = this@Sprite.getSharedPreferences("default", Context.MODE_PRIVATE)
            val first_time = sharedPref.getBoolean("FIRST_TIME", false)

            // A missing key reads as false, so a fresh install goes to the intro.
            if (!first_time) {

                this.startActivity<Slides>()
                this.finish()
            } else {

                image.clearAnimation()
                this.startActivity<DashboardMyShoolini>()
                this.finish()

            }

        }, 2000)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    // Closing the splash before its delay ends drops the pending route, so no screen opens after it.
    override fun onDestroy() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
