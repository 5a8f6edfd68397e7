/*
 * Collects a sign-up profile on an intro slide and keeps the user from moving on until a reply
 * accepts them. onCreateView binds the form views and wires the gender group, both picture views
 * and the submit button. A picked picture comes back through onActivityResult, which stores a
 * scaled copy in bitmap. Submitting runs validateAndUpload, which encodes that bitmap, reads
 * stored preference values and passes everything to shareInfo. An accepting reply stores
 * identifiers, swaps the form for the done view and sets ver, which canMoveFurther checks.
 */
package com.priderel.vws.MyGuardian.Fragments

import agency.tango.materialintroscreen.SlideFragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import com.priderel.vws.MyGuardian.Utils.AsyncCallback
import com.priderel.vws.MyGuardian.Utils.Guardian
import com.priderel.vws.MyGuardian.Utils.TaskManager
import com.priderel.vws.R

import java.io.ByteArrayOutputStream
import java.io.File

import mehdi.sakout.fancybuttons.FancyButton

import org.json.JSONObject

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * Every listener and callback here uses the lateinit views, so they only work after onCreateView
 * has bound them.
 */
class Signup : SlideFragment() {

    lateinit var img : ImageView
    lateinit var userName : EditText
    lateinit var email : EditText
    lateinit var address : EditText
    lateinit var radioGenGroup : RadioGroup
    lateinit var radioGenButton : RadioButton
    lateinit var uploadIcon : ImageView
    lateinit var submit : FancyButton
    lateinit var signupForm : ConstraintLayout
    lateinit var signupDone : ConstraintLayout
    /**
     * Stays null until a picture is picked; while null, sign-up sends an empty image string.
     */
    var bitmap : Bitmap? = null
    /**
     * Only the two accepting branches in shareInfo set this to "verified"; any other reply leaves
     * it unchanged.
     */
    var ver  : String? = null
    /**
     * Starts as "M", so a user who never touches the gender group is sent as "M".
     */
    var selectedGender : String = "M"

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! throws if the inflater is null, so no view is built in that case.
        val view : View = inflater!!.inflate(R.layout.activity_signup, container, false)

        img = view.findViewById(R.id.circleImageView)
        userName = view.findViewById(R.id.username)
        email = view.findViewById(R.id.email)
        address = view.findViewById(R.id.address)
        uploadIcon = view.findViewById(R.id.upload)
        submit = view.findViewById(R.id.submit)
        signupForm = view.findViewById(R.id.signupForm)
        signupDone = view.findViewById(R.id.signupdone)
        radioGenGroup = view.findViewById<RadioGroup>(R.id.gender)
        // A checked id other than the three listed leaves the previous gender in place.
        radioGenGroup.setOnCheckedChangeListener( object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                if(checkedId == R.id.male){
                    selectedGender = "M"
                }else if(checkedId == R.id.female){
                    selectedGender = "F"
                }else if(checkedId == R.id.trans){
                    selectedGender = "TG"
                }
            }
        })

        // The picture and the upload icon open the same chooser with type 0; the result arrives in
        // onActivityResult.
        img.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                EasyImage.openChooserWithGallery(this@Signup,"Profile pic",0)
            }
        })

        uploadIcon.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                EasyImage.openChooserWithGallery(this@Signup,"Profile pic",0)
            }
        })

        submit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
               validateAndUpload()
            }
        })

        // The number is read here only for logging; validateAndUpload reads it again at submit
        // time.
        val phn = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("validated_number","")
        Log.e("The phn number",phn)

        return view
    }

    private fun validateAndUpload(){

        // The name is trimmed before the check, so a name of only spaces trims to "" and takes the
        // else branch.
        if ( userName.text.toString().trim().isNotEmpty() && !userName.text.toString().trim().isBlank() ) {
            val img_string = if( bitmap == null ) {
                ""
            } else {
                getBase64String(bitmap)
            }

            // Both reads fall back to "" when the key is absent.
            val preferences : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val fcm = preferences.getString("push_token", "")
            val number = preferences.getString("validated_number", "")


            // Arguments must follow shareInfo's parameter order; email and address are trimmed,
            // and blank ones become "".
            shareInfo(
                img_string,
                userName.text.toString().trim(),
                number,
                if(email.text.toString().trim().isEmpty()) "" else email.text.toString().trim(),
                if( address.text.toString().trim().isEmpty() ) "" else address.text.toString().trim(),
                fcm,
                selectedGender

            )

        } else {
            Toast.makeText(context,"Username is required",Toast.LENGTH_LONG)
                .show()
            // Focus returns to the name field so the user can correct it straight away.
            userName.requestFocus()
        }
    }

    private fun shareInfo(img : String,username:String,number:String,email:String,address:String,fcm:String,gender:String){

        // The last argument is false, so the user cannot dismiss the dialog while waiting.
        val progressDialog = ProgressDialog.show(context,"My Guardian","Uploading...",false,false)
        progressDialog.show()
        // TaskManager receives the execute values in this order: image, name, number, email,
        // address, push token, gender and a fixed last string. Its reply reaches onTaskCompleted
        // as a string.
        TaskManager("","signUp",object : AsyncCallback{
            override fun onTaskCompleted(response: String?) {
                // The dialog is dismissed before parsing, so it closes even when the response is
                // not valid JSON. In that case the error is logged and shown, the form stays shown
                // and ver is unchanged.
                progressDialog.cancel()
                try {
                    val jObj = JSONObject(response)
                    // getBoolean throws when "error" is missing, and that case ends in the catch
                    // block.
                    if (!jObj.getBoolean("error")) {
                        val user_id = jObj.getString("user_id")
                        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                        prefs.edit().putString("user_id", user_id).putBoolean("is_signup", true)
                            .putString("username", username).apply()

                        val app = context.applicationContext as Guardian
                        app.sendTokenToServer()

                        // Here csrf_token is written in a second edit after sendTokenToServer; the
                        // branch below writes it in the same edit as the other keys.
                        val tokenPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                        tokenPrefs.edit().putString("csrf_token", jObj.getString("csrf_token")).apply()
                        ver  = "verified"
                        signupForm.visibility = View.GONE
                        signupDone.visibility = View.VISIBLE
                    }else if(jObj.getBoolean("error") && jObj.getString("reason").equals("You are already in our family")){
                        ver  = "verified"
                        val user_id = jObj.getString("user_id")
                        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                        prefs.edit().putString("user_id", user_id).putBoolean("is_signup", true)
                            .putString("username", username).putString("csrf_token",jObj.getString("csrf_token")).apply()

                        val app = context.applicationContext as Guardian
                        app.sendTokenToServer()
                        signupForm.visibility = View.GONE
                        signupDone.visibility = View.VISIBLE
                        Toast.makeText(context,"Great Lets Go", Toast.LENGTH_LONG).show()
                        Log.d("The Log","Already a member")
                    }else{
                        signupForm.visibility = View.VISIBLE
                        signupDone.visibility = View.GONE
                        Toast.makeText(context,"Uploading error try again", Toast.LENGTH_LONG).show()
                        Log.d("The error","Signup blog")

                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Log.e("The error in ","signup page true")
                    Toast.makeText(context,"Uploading error try again", Toast.LENGTH_LONG).show()

                }

            }

        }).execute(img,username,number,email,address,fcm,gender,"shoolini_guardian")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The cast requires the fragment's context to be an Activity.
        EasyImage.handleActivityResult(requestCode,resultCode,data,context as Activity,object : DefaultCallback() {
            override fun onImagePicked(image_file: File?, source: EasyImage.ImageSource?, type: Int) {
                val bmp = BitmapFactory.decodeFile(image_file?.absolutePath)
                // The scale ignores the aspect ratio: a 4000x3000 photo becomes 200x180, so its
                // 4:3 shape turns into 10:9.
                bitmap = Bitmap.createScaledBitmap(bmp, 200, 180, true)

                img.setImageBitmap(bitmap)
                Log.e("The images size","the size is ${image_file?.length()} and $type")
            }

            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                Toast.makeText(this@Signup.context,"Error while picking image" +
                        " Please select from other location",Toast.LENGTH_LONG)
                    .show()
                Log.e("Error","While picking image")
            }
        })
    }

    /**
     * Compresses to JPEG at quality 90, then Base64-encodes it. The DEFAULT flag inserts line
     * breaks every 76 characters.
     */
    private fun getBase64String(bitmap: Bitmap?) : String{
        return if (bitmap == null) {
            Toast.makeText(context,"Error processing request",Toast.LENGTH_LONG)
                .show()
            ""
        } else {
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
            val byteArray = bos.toByteArray()
            Base64.encodeToString(byteArray, Base64.DEFAULT)
        }
    }



    override fun backgroundColor(): Int {
        return R.color.android_back_gray
    }
    override fun buttonsColor(): Int {
        return R.color.second
    }

    /**
     * If ver is null, isNullOrEmpty is true and this returns false. If ver is "verified", it
     * returns true.
     */
    override fun canMoveFurther(): Boolean {
        return !ver.isNullOrEmpty() && ver == "verified"
    }

    /**
     * This text goes with a false result from canMoveFurther, so it shows until a reply sets ver.
     */
    override fun cantMoveFurtherErrorMessage(): String {
        return "Please provide your information"
    }



}
