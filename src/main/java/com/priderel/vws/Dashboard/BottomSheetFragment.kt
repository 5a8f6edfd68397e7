/*
 * Presents a bottom-sheet form for applying to a course and posts the entries to
 * Helper.WEB_APPLY_URL. The click listener checks that name and email are filled and that a real
 * course is chosen, then calls applyNow. applyNow builds a form POST, shows a blocking progress
 * dialog and queues the request through VolleySingleton. The progress dialog is created before the
 * request is queued, and both the success and error listeners dismiss it.
 */
package com.priderel.vws.Dashboard

import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import com.priderel.vws.R
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Utils.Helper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.support.v4.toast

class BottomSheetFragment:BottomSheetDialogFragment(){

    /**
     * Set in applyNow just before queuing. The response listeners rely on that order, since
     * reading it while unassigned would throw.
     */
    lateinit var progressDialog: ProgressDialog

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.dashboard_bottom_sheet,container,false)

        val name = v.findViewById<EditText>(R.id.fullName_apply)
        val email = v.findViewById<EditText>(R.id.email_apply)
        val phone = v.findViewById<EditText>(R.id.phone_apply)
        val course = v.findViewById<Spinner>(R.id.course_apply)
        val msg = v.findViewById<EditText>(R.id.msg_apply)
        val apply_btn = v.findViewById<FancyButton>(R.id.apply_now)

        // Index 0 is a placeholder. A Spinner starts on its first item, so until the user picks a
        // course, selectedItem is this string and the check below rejects it.
        val list_of_courses = listOf("Select Course","B Tech CSE", "M Tech CSE",  "Ph D CSE",
            "B Tech ECE","B Tech EE",
            "M Tech ECE",  "M Tech EE",
            "Ph D ECE",
            "B Tech Mechanical +LE","B Tech Civil",
            "B Tech Automotive Technology","M Tech ME",
            "M Tech Civil",  "M Tech Env.Sc.", "Ph D ME","Ph D Civil","Ph D Environment Sc",
            "B Tech Biotechnology","B Tech Biotechnology with Summit Research Program","B Tech Food Technology","BSc (Hons) Food Technology","M Tech Food Tech","MSc FT",
            "Ph D FT",
            "Bsc (Hons) Agriculture",
            "M Tech Biotechnology",
            "B Pharmacy","M Pharmacy Pharmaceutics",
            "M Pharmacy Pharmacology","M Pharmacy Pharma Chemistry","M Pharmacy DRA","MSc Pharmaceutical Chemistry",
            "Ph D Pharmacy",
            "BSc (H) Biotechnology",
            "BSc (H) Microbiology",
            "MSc Biotechnology",
            "MSc Microbiology",
            "M Phil Biotechnology",
            "M Phil Microbiology",
            "Ph D Microbiology",

            "Ph D Biotechnology",
            "BSc (Hons) Nanotechnology",
            "BSc (H) Chemistry",
            "MSc Chemistry",
            "M Phil Chemistry",
            "Ph D Chemistry",
            "Ph D Physics",
            "Ph D Botany",
            "BSc (H) Physics",
            "MSc Physics",
            "M Phil Physics",
            "MSc Environmental Sciences",
            "BSc (H) Botany",
            "BSc (H) Zoology",
            "MSc Botany",
            "MSc Zoology",
            "M Phil Botany",
            "M Phil Zoology",

            "Management (UG) B Com (H)",
            "Management (UG) BBA",
            "Management (UG) BA (H) Economics",
            "BA (Hons) English",
            "BA Journalism and Mass Communication",
            "MA English Literature",
            "B.Des. Fashion Design",
            "MBA General",
            "Ph D Management",
            "Ph D Economics",

            "B.I.D  Bachelor of Interior Design",
            "MBA Executive",
            "PGBDM",
            "BSc Hospitality and Hotel Administration",

            "MSc Maths",
            "MSc Statistics",
            "BSc (Hons) Mathematics",
            "BSc (Hons) Statistics")
        val course_adapter  = ArrayAdapter(context,android.R.layout.simple_spinner_item,list_of_courses)
        course_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        course.adapter = course_adapter

        apply_btn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                // Only name and email are required, so phone and message may go out as empty
                // strings. Whitespace-only text also passes this check.
                if(!name.text.isNullOrEmpty() && !email.text.isNullOrEmpty()){
                    // selectedItem is Any, so == compares it with the placeholder by equals. A
                    // match, or no selection, shows a toast and sends nothing.
                    if (course.selectedItem == null || course.selectedItem == "Select Course"){
                        Toast.makeText(requireActivity().applicationContext,"Please select course",Toast.LENGTH_LONG).show()
                    }
                    else {
                        applyNow(name.text.toString(),
                            email.text.toString(),
                            phone.text.toString(),
                            course.selectedItem.toString(),
                            msg.text.toString())

                    }

                }
                else{
                    Toast.makeText(requireActivity().applicationContext,"Name and Email is required!",Toast.LENGTH_LONG).show()
                }
            }

        })
        return v
    }
    private fun applyNow(name: String, email: String, phone: String, course:String, msg: String){

        Log.e("Inside uploading","yes")

        // An anonymous subclass is used so that getParams can be overridden. On POST, Volley sends
        // those pairs as a URL-encoded form body.
        val stringRequest = object : StringRequest(Request.Method.POST, Helper.WEB_APPLY_URL,
            Response.Listener {response ->

                progressDialog.dismiss()
                Log.e("Inside uploading","yes")
                // Volley's default delivery runs this listener on the main thread, so the dismiss
                // above and this toast touch the UI safely from here.
                Toast.makeText(context,"Your Query is submitted successfully!",Toast.LENGTH_LONG).show()

            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                // Dismissed here too, so a failed request does not leave the non-cancelable dialog
                // on screen.
                progressDialog.dismiss()
                toast("We are experiencing some problem right now! Please try again")
                // networkResponse exists only when the server answered. A timeout or a lost
                // connection leaves it null, so the status code is logged only in this branch. The
                // same toast shows in both branches, after the toast above.
                if (error.networkResponse != null) {
                    Toast.makeText(context,"We are experiencing some problem right now! Please try again.!",Toast.LENGTH_LONG).show()
                    Log.e("the error code is =>", "" + error.networkResponse.statusCode)
                }
                else{
                    Toast.makeText(context,"We are experiencing some problem right now! Please try again.!",Toast.LENGTH_LONG).show()

                }


            }


        ){
            override fun getParams(): MutableMap<String, String> {
                // the POST parameters
                val params = HashMap<String, String>()

                // The server's field names differ from the parameter names: phone is sent as
                // mobile and msg as any_query.
                params["name"] = name
                params["email"] = email
                params["mobile"] = phone
                params["course"] = course
                params["any_query"] = msg


                return params
            }
        }

        // The final false makes the dialog non-cancelable, so Back cannot close it. Only the
        // response listeners do.
        progressDialog = ProgressDialog.show(
            context,
            resources.getString(R.string.title_string),
            resources.getString(R.string.loading_string), false, false
        )
        val socketTimeout = 45000 //45 seconds
        // Zero retries means one attempt. If no response arrives within 45 seconds, Volley gives
        // up and calls the error listener, and the backoff multiplier has no effect.
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        stringRequest.retryPolicy = policy


        // Every submission goes to the app's one shared request queue.
        VolleySingleton.getInstance(requireContext()).addToRequestQueue(stringRequest)


    }

}
