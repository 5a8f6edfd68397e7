// Stand-in for Taurus (com.yalantis:taurus) PullToRefreshView: a pull down on its content, when the
// content is at its top, calls the OnRefreshListener and shows a spinner until setRefreshing(false).
package com.yalantis.taurus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullToRefreshView extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar spinner;
    private final float distance = 64 * getResources().getDisplayMetrics().density;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        spinner.bringToFront();
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner && child.canScrollVertically(-1)) return false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) startY = e.getY();
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                && e.getY() - startY > distance / 4 && contentAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) startY = e.getY();
        // The content does not move with the finger here, whereas the library drags it down and
        // back with the pull.
        if (e.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && e.getY() - startY >= distance) {
            setRefreshing(true);
            if (listener != null) listener.onRefresh();
        }
        return true;
    }
}
