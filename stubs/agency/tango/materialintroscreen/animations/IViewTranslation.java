// Stand-in for material-intro-screen (agency.tango.android:material-intro-screen) IViewTranslation:
// moves a view as its slide comes in, by a percentage from 0 to 1.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
