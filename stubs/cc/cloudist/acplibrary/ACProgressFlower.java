// Stand-in for ACProgress (cc.cloudist.acplibrary) ACProgressFlower: a dialog with a spinner in the
// theme colour, turning in the given direction, and a text, on a box of the fade colour.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Unlike the library, which draws its own petal spinner, this stub shows a platform ProgressBar
 * and mirrors it for any direction other than clockwise.
 */
public class ACProgressFlower extends Dialog {
    private ACProgressFlower(Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(b.context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (20 * b.context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.fadeColor);
        background.setCornerRadius(pad / 2f);
        box.setBackground(background);
        ProgressBar spinner = new ProgressBar(b.context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(b.themeColor));
        if (b.direction != ACProgressConstant.DIRECT_CLOCKWISE) spinner.setScaleX(-1);
        box.addView(spinner);
        if (b.text != null) {
            TextView label = new TextView(b.context);
            label.setText(b.text);
            label.setTextColor(b.themeColor);
            box.addView(label);
        }
        setContentView(box);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static class Builder {
        private final Context context;
        private int direction = ACProgressConstant.DIRECT_CLOCKWISE, themeColor = Color.WHITE, fadeColor = Color.DKGRAY;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder themeColor(int color) {
            themeColor = color;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder fadeColor(int color) {
            fadeColor = color;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
