// Stand-in for TourGuide (com.github.worker8:tourguide) TourGuide: playOn lays the overlay, pointer and
// tool tip over the activity around a target view; touches pass through to the screen (the user clicks
// the target itself); cleanUp takes them away.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {
    public enum Technique { Click }

    private final Activity activity;
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;
    private View target;
    private FrameLayout layer;
    private final Runnable show = this::show;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * This stub ignores the technique and changes nothing, unlike TourGuide, which stores it on
     * the guide.
     */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /** Shown once the target has been laid out. */
    public TourGuide playOn(View target) {
        cleanUp();
        this.target = target;
        target.post(show);
        return this;
    }

    public void cleanUp() {
        if (target != null) target.removeCallbacks(show);
        if (layer != null) ((ViewGroup) layer.getParent()).removeView(layer);
        layer = null;
    }

    /** The point of r that gravity names: an edge or the centre on each axis. */
    private static float[] at(int gravity, Rect r) {
        int h = Gravity.getAbsoluteGravity(gravity, View.LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int v = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        return new float[]{h == Gravity.LEFT ? r.left : h == Gravity.RIGHT ? r.right : r.exactCenterX(),
                v == Gravity.TOP ? r.top : v == Gravity.BOTTOM ? r.bottom : r.exactCenterY()};
    }

    private void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] xy = new int[2];
        target.getLocationInWindow(xy);
        Rect r = new Rect(xy[0], xy[1], xy[0] + target.getWidth(), xy[1] + target.getHeight());
        float density = activity.getResources().getDisplayMetrics().density;
        layer = new FrameLayout(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void dispatchDraw(Canvas canvas) {
                if (overlay != null) {
                    Path hole = new Path();
                    hole.addCircle(r.exactCenterX(), r.exactCenterY(), Math.max(r.width(), r.height()) / 2f + 8 * density, Path.Direction.CW);
                    hole.setFillType(Path.FillType.INVERSE_WINDING);
                    paint.setColor(overlay.backgroundColor);
                    canvas.drawPath(hole, paint);
                }
                if (pointer != null) {
                    float[] p = at(pointer.gravity, r);
                    paint.setColor(pointer.color);
                    canvas.drawCircle(p[0], p[1], 8 * density, paint);
                }
                super.dispatchDraw(canvas);
            }
        };
        if (toolTip != null) layer.addView(tip(activity, r, decor.getWidth(), density));
        decor.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (toolTip != null && toolTip.enterAnimation != null) layer.getChildAt(0).startAnimation(toolTip.enterAnimation);
    }

    private View tip(Context context, Rect r, int screenWidth, float density) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * density);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(toolTip.backgroundColor);
        if (toolTip.shadow) box.setElevation(6 * density);
        for (String s : new String[]{toolTip.title, toolTip.description}) {
            TextView text = new TextView(context);
            text.setText(s);
            text.setTextColor(toolTip.textColor);
            box.addView(text);
        }
        box.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        int w = box.getMeasuredWidth(), h = box.getMeasuredHeight();
        float[] p = at(toolTip.gravity, r);
        int hg = Gravity.getAbsoluteGravity(toolTip.gravity, View.LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vg = toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = Math.max(0, Math.min(screenWidth - w, (int) (hg == Gravity.LEFT ? p[0] - w : hg == Gravity.RIGHT ? p[0] : p[0] - w / 2f)));
        lp.topMargin = Math.max(0, (int) (vg == Gravity.TOP ? p[1] - h : vg == Gravity.BOTTOM ? p[1] : p[1] - h / 2f));
        box.setLayoutParams(lp);
        return box;
    }
}
