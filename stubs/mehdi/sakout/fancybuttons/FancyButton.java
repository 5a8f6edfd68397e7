// Stand-in for FancyButtons (com.github.medyo:fancybuttons) FancyButton: an icon and a text in a
// rounded, bordered box, from framework views. In a layout it reads android:text and android:textColor.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    private final ImageView icon;
    private final TextView label;
    private int color = Color.TRANSPARENT, focusColor, borderColor, radius;
    private boolean focus, border;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        // Without android:textColor, the label keeps the theme's text color, whereas the library's
        // default text color is white.
        label = new TextView(context);
        addView(icon);
        addView(label);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
        if (a.hasValue(0)) label.setTextColor(a.getColor(0, Color.BLACK));
        if (a.hasValue(1)) label.setText(a.getText(1));
        a.recycle();
    }

    public CharSequence getText() {
        return label.getText();
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }

    public void setIconResource(int resId) {
        setIconResource(getContext().getDrawable(resId));
    }

    public void setIconResource(Drawable drawable) {
        icon.setImageDrawable(drawable);
        icon.setVisibility(VISIBLE);
    }

    public void setIconPadding(int left, int top, int right, int bottom) {
        icon.setPadding(left, top, right, bottom);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        paint();
    }

    public void setFocusBackgroundColor(int color) {
        focusColor = color;
        focus = true;
        paint();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        border = true;
        paint();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        paint();
    }

    private GradientDrawable box(int fill) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        // Any border color gives a stroke one density unit wide (rounded), whereas the library
        // draws no border until a border width is set.
        if (border) d.setStroke(Math.round(getResources().getDisplayMetrics().density), borderColor);
        return d;
    }

    private void paint() {
        StateListDrawable states = new StateListDrawable();
        if (focus) states.addState(new int[]{android.R.attr.state_pressed}, box(focusColor));
        states.addState(new int[0], box(color));
        setBackground(states);
    }
}
