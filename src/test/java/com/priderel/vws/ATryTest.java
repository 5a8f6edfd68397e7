/*
 * Robolectric checks of the file screen ATry: it is launched on a server file named in its "URL"
 * extra, and the download item of its bottom navigation saves that file. The saved bytes are
 * compared with a fresh fetch of the same address, and the toasts for success, a missing file and
 * a denied storage permission are checked. One check holds the screen's AsyncTask work back so the
 * download finishes while the screen is stopped.
 */
package com.priderel.vws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import com.priderel.vws.Utils.Helper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ATryTest {

    /** Opens ATry on a file of the server and waits until its download has ended. */
    private static ATry open(String path) throws InterruptedException {
        // SERVER is a companion property, so Java reads it through its getter; setup() takes the
        // screen through create, start and resume.
        ATry a = Robolectric.buildActivity(ATry.class, new Intent().putExtra("URL", Helper.Companion.getSERVER() + path)).setup().get();
        // The load has ended once a toast appeared or the latest dialog is no longer shown.
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static void download(ATry a) {
        ((BottomNavigationView) a.findViewById(R.id.custom_nav_pdf)).setSelectedItemId(R.id.ic_download_pdf);
    }

    @Test
    public void savesTheFileItsIntentNamesInTheAppsFolderAndSaysWhere() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saved files land in the Vws folder on external storage under the last path segment:
        // "/images/5/campus.png" becomes campus.png.
        File folder = new File(Environment.getExternalStorageDirectory(), "Vws");
        for (String path : new String[]{"/images/5/campus.png", "/web/timetable.pdf"}) {
            download(open(path));
            // The same address fetched directly with OkHttp gives the expected bytes.
            byte[] served = new OkHttpClient().newCall(new Request.Builder().url(Helper.Companion.getSERVER() + path).build()).execute().body().bytes();
            assertArrayEquals(served, Files.readAllBytes(new File(folder, path.substring(path.lastIndexOf('/') + 1)).toPath()));
            assertEquals("File saved successfully to " + folder.getPath(), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aDownloadGoesOnWhileTheScreenIsLeftAndIsSavedOnReturn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Runnable> downloads = new ArrayList<>();
        // AsyncTasks now only queue their work in this list, so nothing downloads until the test
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ActivityController<ATry> screen = Robolectric.buildActivity(ATry.class, new Intent().putExtra("URL", Helper.Companion.getSERVER() + "/web/notes.pdf")).setup();
        screen.pause().stop();
        // The queued download runs while the screen is stopped, before it comes back.
        downloads.forEach(Runnable::run);
        screen.restart().start().resume();
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        download(screen.get());
        assertEquals("File saved successfully to " + new File(Environment.getExternalStorageDirectory(), "Vws").getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingFileOrARefusedPermissionIsToldAndNothingIsSaved() throws Exception {
        // A path the server does not have ends in a toast rather than a saved file.
        open("/docs/nothing.pdf");
        assertEquals("Unable to download/open file", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ATry a = open("/web/notes.pdf");
        download(a);
        // No permission was granted in this check, so pressing download asks for external-storage
        // write alone.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Can't save file without user permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Vws/notes.pdf").exists());
    }
}
