// Stand-in for EasyImage (com.github.jkwiecien:EasyImage): a chooser between the gallery and the
// camera; the picked picture is copied to a file in the app's cache and handed to the callback.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {
    public enum ImageSource { GALLERY, CAMERA }

    private static final int REQUEST = 0x1e1;
    private static int type;

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        EasyImage.type = type;
        // The camera intent carries no EXTRA_OUTPUT, so the camera hands back only a small
        // thumbnail bitmap in the "data" extra. EasyImage instead has the camera write the
        // full-size photo to a file.
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), chooserTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        fragment.startActivityForResult(chooser, REQUEST);
    }

    /** Handles only the chooser's result; a cancelled pick reports nothing. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != REQUEST || resultCode != Activity.RESULT_OK || data == null) return;
        ImageSource source = data.getData() != null ? ImageSource.GALLERY : ImageSource.CAMERA;
        File file = new File(activity.getCacheDir(), "EasyImage_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (source == ImageSource.GALLERY) {
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            } else {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            callback.onImagePickerError(e, source, type);
            return;
        }
        callback.onImagePicked(file, source, type);
    }
}
