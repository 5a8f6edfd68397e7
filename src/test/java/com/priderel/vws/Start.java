/*
 * Walks the app one screen at a time. start() builds the activity each intent names, lets Device
 * settle and records the screen through show. It then loops, granting any new permission request
 * or tapping Next or Done, until the activity starts another, which becomes the next screen. The
 * walk ends after eight screens, at an intent with no component, or when a screen has neither a
 * request nor a button to tap. show and collect render the decor view and gather its visible text.
 */
package com.priderel.vws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's host, run by the README's start command (not a test): starts the launcher Sprite as a
 * device would and follows each activity the app starts, printing each screen's text and saving it
 * as target/screens/N-Name.png. Where the app waits on a screen, its user taps "Next" or "Done" and
 * grants what is asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Intent next = new Intent(RuntimeEnvironment.getApplication(), Sprite.class);
        // Eight screens at most, so an app that keeps starting activities cannot run the walk
        // forever.
        for (int screen = 1; next != null && screen <= 8; screen++) {
            // An intent without a component is implicit, such as a view or settings action, and
            // has no activity class here to build.
            if (next.getComponent() == null) {
                System.out.println("== handed to another app: " + next);
                break;
            }
            // The intent is passed to the controller so the new activity sees the extras it was
            // started with.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Device.settle();
            show(activity, screen);
            // answered holds the request already granted; the shadow keeps returning that same
            // object until a new request is made, so comparing by identity keeps it from being
            // granted twice.
            ShadowActivity.PermissionsRequest answered = null;
            // Up to eight grants or taps per screen before moving on.
            for (int step = 0; step < 8; step++) {
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                if (asked != null && asked != answered) {
                    answered = asked;
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                    // The zero-filled array reads as PERMISSION_GRANTED for every permission.
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                } else if ((next = Device.started()) != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    break;
                } else if (next == null && !tap(activity.getWindow().getDecorView())) {
                    break;
                }
                // Clears a leftover permission intent, so that if the steps run out the outer loop
                // stops instead of trying to build it.
                next = null;
                Device.settle();
            }
        }
    }

    /** Taps the visible "Next" or "Done" button, if the screen has one. */
    private static boolean tap(View view) {
        // The first match ends the search; performClick returns false when the button has no click
        // listener, and then the search goes on through later siblings.
        if (view instanceof Button && view.isShown() && ("Next".contentEquals(((Button) view).getText()) || "Done".contentEquals(((Button) view).getText())))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /**
     * The class qualifiers give a 360×640 dp screen at xhdpi (2 px per dp), about 720×1280 pixels;
     * a decor view with zero width or height would make createBitmap throw.
     */
    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName() + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named screen number, dash, simple class name, such as 1-Sprite.png; PNG is
        // lossless, so the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder text) {
        // Buttons extend TextView, so their labels are collected too; hidden and empty views add
        // nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            text.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}
