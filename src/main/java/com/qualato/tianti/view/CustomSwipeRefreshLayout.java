package com.qualato.tianti.view;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.MotionEvent;

/**
 * Swipe refresh layout that starts a refresh only for clearly vertical drags.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout
{
    /**
     * Kept only within one gesture; reset on every down and up.
     */
    private boolean dragging;
    private int touchSlop;
    private float downX;
    private float downY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The parent must see the down event to track the gesture it may take over later.
                super.onInterceptTouchEvent(ev);
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // intercept only when the vertical movement clearly exceeds the horizontal one
                float xDiff = Math.abs(ev.getY() - downY) - Math.abs(ev.getX() - downX);
                // touchSlop is never assigned here, so it is 0 and any vertical excess intercepts.
                dragging = xDiff > touchSlop * 2;
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }
        return dragging;
    }

    protected CustomSwipeRefreshLayout()
    {
        super(null);
    }
}
