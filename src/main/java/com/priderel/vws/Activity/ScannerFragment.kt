/*
 * Shows the result of a scan in a bottom sheet. It reads a WebViewActivity.Library from the
 * "LIBRARY" argument. Each non-empty field (reason, name, issue date, due date, photo, issued-to)
 * is written into its view, and that view and its label are made visible. A null or empty field
 * leaves its views at their layout visibility, except issued-to, which is hidden. The header text
 * is coloured green or red depending on the library's error flag.
 */
package com.priderel.vws.Activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.priderel.vws.R
import com.priderel.vws.WebViewActivity
import org.jetbrains.anko.textColor

/*
FRAGMENT THAT GET IN USE WHILE SCANNING SUCCESSFULLY.
 */
class ScannerFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflater can be null in this signature. Then view is null, every lookup below gives null
        // through ?., and the method returns null.
        val view = inflater?.inflate(R.layout.scanner_fragment,container,false)
        //find all views
        val HeaderLabel: TextView? = view?.findViewById<TextView>(R.id.book_issued_header)
        val BookName: TextView? = view?.findViewById<TextView>(R.id.book_issued_name)
        val BookIssueDate: TextView? = view?.findViewById<TextView>(R.id.book_issued_date)
        val BookDueDate : TextView? = view?.findViewById<TextView>(R.id.book_due_date)
        val BookImage: ImageView? = view?.findViewById<ImageView>(R.id.book_issued_image)
        val BookIssuedTo: TextView? = view?.findViewById<TextView>(R.id.book_issued_to)
        val BookIssuedLabel: TextView? = view?.findViewById<TextView>(R.id.book_issued_label)
        val BookLabel : TextView? = view?.findViewById<TextView>(R.id.book_label)
        val BookIssueLabel : TextView? = view?.findViewById<TextView>(R.id.issue_label)
        val BookDueLabel : TextView? = view?.findViewById<TextView>(R.id.book_due_label)
        var bundleArgs : Bundle? = arguments
        // With no arguments or no "LIBRARY" entry, nothing is filled in and the layout is returned
        // exactly as inflated.
        if(bundleArgs != null && bundleArgs.getSerializable("LIBRARY") != null){
            //fetch library from bundle
            val library = bundleArgs.getSerializable("LIBRARY") as WebViewActivity.Library
            //get library parameters and put into views
            //check if reason is not null or empty
            if(library.reason != null && library.reason!!.isNotEmpty()) {
                if (HeaderLabel != null) {
                    HeaderLabel.text = library.reason
                }
                HeaderLabel?.visibility = View.VISIBLE
            }

            //check if name is empty or not
            if(library.name != null && library.name!!.isNotEmpty()){
                if (BookName != null) {
                    BookName.text = library.name
                }
                BookName?.visibility = View.VISIBLE
                BookLabel?.visibility = View.VISIBLE
            }

            //check if issue date is present then put it
            if(library.issueDate != null && library.issueDate!!.isNotEmpty()){
                if (BookIssueDate != null) {
                    BookIssueDate.text = library.issueDate
                }
                BookIssueDate?.visibility = View.VISIBLE
                BookIssueLabel?.visibility = View.VISIBLE
            }

            if(library.dueDate != null && library.dueDate!!.isNotEmpty()){
                if (BookDueDate != null) {
                    BookDueDate.text = library.dueDate
                }
                BookDueDate?.visibility = View.VISIBLE
                BookDueLabel?.visibility = View.VISIBLE
            }

            //check if user photo is present or not
            if(library.userPhoto != null && library.userPhoto!!.isNotEmpty()){
                // Base64.decode throws IllegalArgumentException on malformed input.
                // decodeByteArray returns null when the bytes are not an image, and the ImageView
                // is then still made visible with no bitmap.
                val photoBytes = Base64.decode(library.userPhoto, Base64.DEFAULT)
                val decodedImage = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size)
                BookImage?.visibility = View.VISIBLE
                BookImage?.setImageBitmap(decodedImage)
            }

            // This is the only field with an else branch. GONE removes both views from the layout
            // instead of only hiding them.
            if(library.issuedTo != null && library.issuedTo!!.isNotEmpty()){
                BookIssuedTo?.visibility = View.VISIBLE
                BookIssuedLabel?.visibility = View.VISIBLE
                BookIssuedTo?.text = library.issuedTo
            }else{
                BookIssuedLabel?.visibility = View.GONE
                BookIssuedTo?.visibility = View.GONE
            }

            // The colour is set even when the header was not filled in above, using R.color.Green
            // for success and R.color.red when error is true.
            if(!library.error){
                HeaderLabel?.textColor = resources.getColor(R.color.Green)
            }else{
                HeaderLabel?.textColor = resources.getColor(R.color.red)
            }

        }
        return view
    }
}
