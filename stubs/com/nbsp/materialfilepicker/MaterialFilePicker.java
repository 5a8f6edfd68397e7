// Stand-in for MaterialFilePicker (com.nbsp:library) MaterialFilePicker: a dialog that browses external
// storage, shows the files whose names match the filter, and hands the chosen file's path to the
// activity's onActivityResult under the request code, in the extra "result_file_path".
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private Pattern filter;
    private boolean filterDirectories, hiddenFiles;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
        return this;
    }

    public void start() {
        // With no activity set, this fails with a null-pointer error from the dialog builder, not
        // with the library's own exception asking for withActivity.
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File dir) {
        List<File> shown = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (!dir.equals(Environment.getExternalStorageDirectory()) && dir.getParentFile() != null) {
            shown.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                boolean matches = filter == null || filter.matcher(f.getName()).matches();
                if ((hiddenFiles || !f.isHidden()) && (matches || f.isDirectory() && !filterDirectories)) {
                    shown.add(f);
                    names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        // Cancelling or dismissing this dialog sends no result, whereas the library's picker
        // activity, when closed, reaches onActivityResult with RESULT_CANCELED.
        new AlertDialog.Builder(activity).setTitle(dir.getPath())
                .setItems(names.toArray(new String[0]), (d, i) -> {
                    File chosen = shown.get(i);
                    if (chosen.isDirectory()) open(chosen);
                    else deliver(chosen);
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void deliver(File file) {
        try {
            activity.createPendingResult(requestCode, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE)
                    .send(activity, Activity.RESULT_OK, new Intent().putExtra("result_file_path", file.getPath()));
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
