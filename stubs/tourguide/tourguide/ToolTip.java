// Stand-in for TourGuide (com.github.worker8:tourguide) ToolTip: a box with a title and a description
// beside the target, on the side its gravity names.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;

public class ToolTip {
    String title, description;
    int textColor = Color.WHITE, backgroundColor = 0xFF3498DB, gravity = Gravity.CENTER;
    /**
     * Shadow and enter animation start off in this stub, unlike TourGuide, whose tool tip has a
     * shadow and a fade-in by default.
     */
    boolean shadow;
    Animation enterAnimation;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setTextColor(int color) {
        textColor = color;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setEnterAnimation(Animation animation) {
        enterAnimation = animation;
        return this;
    }
}
