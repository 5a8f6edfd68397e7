// Stand-in for EasyImage (com.github.jkwiecien:EasyImage) DefaultCallback: what EasyImage reports a
// picked picture, or a failure, to.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback {
    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);

    public abstract void onImagePickerError(Exception e, EasyImage.ImageSource source, int type);
}
