// Stand-in for TourGuide (com.github.worker8:tourguide) Pointer: a dot of a colour on the target, at
// the target's edge or centre that its gravity names.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;

public class Pointer {
    int color = Color.WHITE, gravity = Gravity.CENTER;

    public Pointer setColor(int color) {
        this.color = color;
        return this;
    }

    public Pointer setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
