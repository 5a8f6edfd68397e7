/*
 * Downloads the file at the URL given in the launching intent into memory while a progress dialog
 * is shown, and lets the user save those bytes under a Vws folder on external storage or pick a
 * local PDF. onCreate starts DownloadTask, whose background work reads an HTTP 200 body into a
 * buffer kept in os. The bottom navigation's save action writes that buffer out, so saving only
 * does something once a download has finished. Dialog id 0 is built in onCreateDialog, shown in
 * onPreExecute and dismissed in onPostExecute, and cancelling it cancels the task. Saving needs
 * the storage write permission, which is requested with code 0 and answered in
 * onRequestPermissionsResult.
 */
package com.priderel.vws

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.nbsp.materialfilepicker.MaterialFilePicker

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_atry.*

import org.jetbrains.anko.toast

class ATry : AppCompatActivity() {
    /**
     * Built in onCreateDialog for id 0; onProgressUpdate writes progress into it only when it is
     * non-null.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * Stays null when the intent has no URL, and is set back to null when the progress dialog is
     * cancelled; both cancelTasks and the dialog's cancel listener act on it.
     */
    private var asyncTask: AsyncTask<String, String, ByteArray?>? = null  // Download task

    private var pagesList : MutableList<Int> = mutableListOf()  // The elements spinner elements
    private var pageAdapter : ArrayAdapter<Int>? = null  // Page spinner adaptr
    /**
     * Set only after a complete HTTP 200 body has been read, so it stays null after an IOException
     * or any other status, and the save action then only logs.
     */
    private var os : ByteArrayOutputStream? = null  // This Stream containing the total file content
    private var url : String?= null // This is the url of the incoming file
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_atry)
        val toolbar: Toolbar = findViewById(R.id.joker)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }


        // The extra may be absent; then no task is started and asyncTask stays null.
        val url = intent.getStringExtra("URL")
        this.url = url


        asyncTask = url?.let {
            DownloadTask().execute(it)
        }  // Downloads the file into memory

        val navigation  = findViewById<BottomNavigationView>(R.id.custom_nav_pdf)
        // The item at index 1 of the bottom menu is disabled from the start.
        val pg_tool =  (navigation.getMenu().getItem(1))
        pg_tool.setEnabled(false)  // Starts as disabled

        // Each Int in pagesList is shown as text in spinner_text_view, both in the closed spinner
        // and in its drop-down.
        pageAdapter = ArrayAdapter(this, R.layout.spinner_layout, R.id.spinner_text_view, pagesList)  // Populating the arrayList of pages
        pageAdapter?.setDropDownViewResource(R.layout.spinner_layout)
        //Setting the ArrayAdapter data on the Spinner
        page_selector.setAdapter(pageAdapter)

        page_selector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                if(pagesList.size > 0){
                }

            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        val mOnNavigationItemSelectedListener = object : NavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when(item.getItemId()){
                    R.id.action_search_pdf -> {
                        // Opens the picker with request code 1 and lists only names ending in
                        // .pdf; its result arrives in onActivityResult.
                        MaterialFilePicker().withActivity(this@ATry).withRequestCode(1).withFilter(Pattern.compile(".*\\.pdf$")) // Filtering files and directories by file name using regexp
                                .withFilterDirectories(false) // Set directories filterable
                                .withHiddenFiles(true) // Show hidden files and folders
                                .start()
                    }
                    R.id.ic_download_pdf -> {

                        // Without the permission, only the system prompt is shown and the save is
                        // skipped; after granting, the user must tap the item again, because
                        // onRequestPermissionsResult does not repeat the save.
                        if (!hasWritePermissions()){
                            requestWritePermissionsBeforeStart()
                            return true
                        }

                        try{
                            // A non-null os means a download has completed.
                            if(os!=null){
                                val filesource = Environment.getExternalStorageDirectory()
                                Log.e("The directory is =>", filesource.absolutePath)  // Get the filedirectory
                                val dir = File(filesource,"Vws")
                                if(!dir.exists()){
                                    // Creates the Vws folder in the external storage root when it
                                    // is missing.
                                    dir.mkdir()
                                }

                                var fileName = "document.pdf"
                                if(url != null){
                                    val array = url!!.split("/")   // Getting the fileName from the files url
                                    if(array.isNotEmpty()){
                                        fileName = array[array.size - 1]
                                    }

                                }
                                // use closes the stream even when write throws; the whole buffer
                                // is written in one call.
                                FileOutputStream(File(dir, fileName ) ).use { fos -> fos.write(os?.toByteArray()) }
                                Toast.makeText(this@ATry,"File saved successfully to "+ filesource.path +"/Vws",Toast.LENGTH_LONG).show()
                            }else{
                                Log.e("The Os Null","True")
                            }
                        }catch (e:Exception){
                            // Any failure while creating the folder or writing the file ends here
                            // and is shown as a toast.
                            Log.e("The saving error","Occurred")
                            toast("Unable to save file")
                        }



                    }
                }
                // Returns true for every item, so any tapped item is shown as selected.
                return true
            }
        }
        findViewById<BottomNavigationView>(R.id.custom_nav_pdf).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

    }


    /**
     * Code 0 matches requestWritePermissionsBeforeStart. An empty result array (an interrupted
     * request) is treated as a denial, and a denial only shows a message.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            0 -> {
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permissions not granted", "Error")
                    Toast.makeText(this,"Can't save file without user permissions",Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // A download goes on while the screen is left for a while; it is cancelled only when the screen goes.
    override fun onDestroy() {
        super.onDestroy()
        cancelTasks()
    }

    private fun cancelTasks() {
        // Only a pending or running task is cancelled; a finished task is left as it is.
        if(asyncTask?.status == AsyncTask.Status.RUNNING || asyncTask?.status == AsyncTask.Status.PENDING){
            Log.d("Cancelling Task","Yes")
            // With true, the background thread may be interrupted; a cancelled AsyncTask does not
            // call onPostExecute.
            asyncTask?.cancel(true)
        }
    }

    private fun hasWritePermissions(): Boolean =
            (ContextCompat.checkSelfPermission(this ,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)

    /**
     * Code 0 routes the answer to the first branch of onRequestPermissionsResult.
     */
    private fun requestWritePermissionsBeforeStart() {
        ActivityCompat
                .requestPermissions(this,
                        Array(1){Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0)  // No constant is initialized here for this permission

    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The activity calls this through showDialog(0) the first time that id is shown, and manages
     * the dialog it returns.
     */
    override fun onCreateDialog(id :Int): Dialog? {
        when (id) {
            0 -> {  // Download progress dialog
                pDialog = ProgressDialog(this)
                pDialog!!.setMessage(resources.getString(R.string.loading_string))
                pDialog!!.isIndeterminate = false
                // A maximum of 100 matches the percentage that doInBackground publishes.
                pDialog!!.max = 100
                pDialog!!.setCancelable(true)
                pDialog!!.setCanceledOnTouchOutside(false)
                pDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                // Only the back key cancels, because outside touches are disabled. Nulling
                // asyncTask afterwards leaves cancelTasks nothing to do in onDestroy.
                pDialog!!.setOnCancelListener{
                    if(asyncTask != null){
                        asyncTask?.cancel(true)
                        toast("Downloading cancelled")
                        asyncTask = null
                    }
                }
                pDialog!!.show()
                return pDialog
            }
            else -> return null
        }
    }




    /**
     * Runs one download: onPreExecute shows dialog 0, doInBackground fills a buffer and reports
     * percent strings, onProgressUpdate moves the bar, and onPostExecute hides the dialog and
     * reports a null result.
     */
    inner class DownloadTask : AsyncTask<String, String, ByteArray?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showDialog(0)

        }

        override fun doInBackground(vararg params: String?): ByteArray? {
            var count = 0
            try {
                // params[0] is the intent URL passed in onCreate; a malformed URL throws
                // MalformedURLException, an IOException, which is caught below.
                val url = URL(params[0])
                val conn = url.openConnection() as HttpURLConnection
                conn.useCaches = false
                conn.doInput = true
                conn.doOutput = false  // Output would turn the download into a POST
                // Sends a fixed User-Agent header with the request.
                conn.setRequestProperty("User-Agent", "Wget/5.0")

                val res=conn.contentType
                Log.e("THE Content type => " , "" + res)

                // Any status other than 200 skips the read and falls through to return null, so
                // onPostExecute shows the failure toast.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {

                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // for the whole download.
                    val lengthOfFile = conn.contentLength
                    Log.e("THE Content Length => " , lengthOfFile.toString())
                    val input = BufferedInputStream(conn.inputStream)
                    val bos = ByteArrayOutputStream()

                    val data = ByteArray(1024)
                    var total: Long = 0

                    // The lambda assigns count and yields it, so the loop reads up to 1024 bytes
                    // per pass and stops at -1, the end of the stream.
                    while ({ count = input.read(data); count }() != -1) {
                        bos.write(data, 0, count)
                        total += count
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        val progress = if (lengthOfFile > 0) (total * 100 / lengthOfFile).toInt() else 0
                        // total is a Long, so total * 100 cannot overflow for large files.
                        // Example: 51200 of 204800 bytes gives 51200 * 100 / 204800 = 25,
                        // published as "25".
                        publishProgress(""+ progress)
                    }
                    input.close()
                    conn.disconnect()
                    // os is set here on the background thread, before the result goes to
                    // onPostExecute.
                    os = bos
                    return bos.toByteArray()
                }

            } catch (ex: IOException) {
                Log.e("Eroorr big error yes ","yes")
                dismissDialog(0)
                ex.printStackTrace()
            }
            return null
        }

        override fun onProgressUpdate(vararg values: String?) {
            if(pDialog != null)
                // values[0] is always a string of digits built by publishProgress above, so it
                // parses back to an Int from 0 to 100.
                pDialog!!.progress = Integer.parseInt(values[0]!!)
        }

        override fun onPostExecute(result: ByteArray?) {
            // After completing the downloading the dialog will be disappeared
            dismissDialog(0)
            Log.e("THE POST CALLED => ", ""+ "YES")

            // A null result comes from a non-200 status or a caught IOException.
            if(result == null) {
                Log.e("THIS IS NULL","Null")
                toast("Unable to download/open file")
            }
        }

    }
}
