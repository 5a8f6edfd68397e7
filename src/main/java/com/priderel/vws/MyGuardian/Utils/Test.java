/*
 * Activity that, on creation, forces its window out of fullscreen and immediately starts Guardian
 * in a new task.
 */
package com.priderel.vws.MyGuardian.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.priderel.vws.MyGuardian.Activity.Guardian;

import java.util.ArrayList;

public class Test extends AppCompatActivity {
    static final ArrayList<String> stringArrayList = new ArrayList<String>();

    static {
        Log.e("hello","j");
        String[] routeInfo = stringArrayList.toArray(new String[stringArrayList.size()]);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Get the window and force it out of fullscreen.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);


        // No layout is set, so this activity only hands off to Guardian.
        Intent i = new Intent(this, Guardian.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

}
