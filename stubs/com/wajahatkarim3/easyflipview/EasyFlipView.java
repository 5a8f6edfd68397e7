// Stand-in for EasyFlipView (com.wajahatkarim3.easyflipview), served only in an AndroidX-era version:
// a frame holding a front face (first child) and a back face (second child), showing one at a time.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {
    private boolean showingBack;

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        show();
    }

    /** Turns the card to its other face. */
    public void flipTheView(boolean withAnimation) {
        showingBack = !showingBack;
        show();
    }

    private void show() {
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(showingBack ? View.GONE : View.VISIBLE);
            getChildAt(1).setVisibility(showingBack ? View.VISIBLE : View.GONE);
        }
    }
}
