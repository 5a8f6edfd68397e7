/*
 * Shows a full-screen dialog that pages through a list of DbObject images, starting at a given
 * index. Before the view is created, arguments must carry a serializable "images" list and an
 * optional int "position". The inner adapter inflates one preview layout per page and loads its
 * picture with Glide from a URL built from Helper.PRIDEREL_URL, the item's type and its image
 * name. While the user scrolls, a page-change listener rewrites the count, title and date labels.
 */
package com.priderel.vws.Dashboard

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.priderel.vws.DataObject.DbObject
import com.priderel.vws.R
import com.priderel.vws.Utils.Helper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class SliderFragment : DialogFragment() {

    private var viewPager: ViewPager? = null
    private var selectedPosition : Int = 0
    /**
     * Shared by the adapter and setMetaInfo; it stays empty until arguments are read, so by
     * default the pager has no pages.
     */
    private var images : MutableList<DbObject> = arrayListOf()
    private var lblCount: TextView? = null
    private var lblTitle: TextView? = null
    private var lblDate: TextView? = null

    companion object {
        fun newInstance(): SliderFragment {
            return SliderFragment()
        }
    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater?.inflate(R.layout.slider_fragment, container, false)
        viewPager = root?.findViewById(R.id.view_pager)
        lblCount = root?.findViewById(R.id.count)
        lblTitle = root?.findViewById(R.id.label)
        lblDate = root?.findViewById(R.id.date)


        val listArgs = arguments
        if(listArgs != null){
            try {
                // A missing or non-list "images" value throws here and skips the rest of setup, so
                // the pager is left without an adapter.
                images = listArgs.getSerializable("images") as MutableList<DbObject>
                // Defaults to 0 when "position" is absent.
                selectedPosition = listArgs.getInt("position")
                viewPager?.adapter = SlidePagerAdapter()
                viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(p0: Int) {

                    }

                    // The position here is the page at the left edge, so during a swipe from page
                    // 2 to 3 the labels stay on page 2 until the scroll settles.
                    override fun onPageScrolled(position: Int, p1: Float, p2: Int) {
                        setMetaInfo(position)
                    }

                    override fun onPageSelected(p0: Int) {

                    }

                })
                // Setting the start page also fires scroll callbacks, which fill in the labels for
                // the first page shown.
                viewPager?.currentItem = selectedPosition
            }catch (ex: Exception) {
                Log.e("Error in slider", "true")
                ex.printStackTrace()
            }
        }

        return root
    }

    private fun setMetaInfo(position: Int){
        val imgObj =images[position]
        // For example, position 0 in a list of 5 reads "1 of 5".
        lblCount?.text = "${position+1} of ${images.size}"
        lblTitle?.text = imgObj.title
        lblDate?.text = imgObj.created_at
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen, no-title theme, so the slider covers the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }


    private inner class SlidePagerAdapter : PagerAdapter(){

        private var inflater : LayoutInflater? = null
        override fun isViewFromObject(view: View?, obj: Any?): Boolean {
            // The page's own view is used as its key object, matching what instantiateItem
            // returns.
            return view == obj
        }

        override fun getCount(): Int {
            return  images.size
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
            var img: ImageView? = null
            inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater?.inflate(R.layout.image_preview_dialog, container, false)
            if(view != null){
                img = view.findViewById(R.id.image_preview)
            }

            val imgObj =images[position]
            // For example, type "news" and image "a.jpg" give PRIDEREL_URL + "news/a.jpg".
            val url = Helper.PRIDEREL_URL+imgObj.type+"/"+imgObj.image

            Glide.with(activity)
                    .load(url)
                    .thumbnail(0.5f)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(img)

            // The view has to be added to the container and returned, so that isViewFromObject and
            // destroyItem work on the same object.
            container?.addView(view)
            return view
        }


        override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
            container?.removeView(obj as View)
        }
    }
}
