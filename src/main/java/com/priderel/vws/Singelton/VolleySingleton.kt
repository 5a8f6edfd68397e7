/*
 * Holds one Volley request queue and one image loader for the whole process. getInstance builds
 * the object on first use. Its init first stores the context in the companion, then creates the
 * queue from that context, then wraps the queue in an ImageLoader backed by a small in-memory
 * bitmap cache. addToRequestQueue sends requests through that same queue.
 */
package com.priderel.vws.Singelton

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley

class VolleySingleton(context: Context) {

    companion object
    {
        private var mInstance: VolleySingleton? = null
        // Set in init before getRequestQueue runs; reading it any earlier throws, because it is
        // lateinit.
        private lateinit var context: Context

        // Synchronized so that concurrent first calls build only one instance; only the first
        // call's context is used.
        @Synchronized
        fun getInstance(context: Context): VolleySingleton {

            if (mInstance == null) {
                mInstance = VolleySingleton(context)
            }

            return mInstance!!
        }
    }

    private var mRequestQueue:   RequestQueue? = null


    val imageLoader: ImageLoader

    init {
        VolleySingleton.context = context
        mRequestQueue = getRequestQueue()
        imageLoader = ImageLoader(mRequestQueue,object: ImageLoader.ImageCache {
            // LruCache's default size counts entries, so at most 20 bitmaps are kept and the least
            // recently used one is dropped first.
            private val cache = LruCache<String, Bitmap>(20)

            // Returns null on a cache miss so the loader fetches the image
            override fun getBitmap(url: String?): Bitmap? {
                return cache.get(url)
            }

            override fun putBitmap(url: String?, bitmap: Bitmap?) {
                cache.put(url, bitmap)
            }
        })    }

    /**
     * Creates the queue on the first call from the application context, so the queue does not keep
     * an Activity alive; later calls return the same queue.
     */
    fun getRequestQueue(): RequestQueue {

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.applicationContext)
        }

        return mRequestQueue!!
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        getRequestQueue().add(req)
    }
}
