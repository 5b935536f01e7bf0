/*
 * Makes the pull-to-refresh gesture start only on a clearly vertical, downward drag, so sideways
 * swipes reach the children.
 */
package com.qualato.tianti.view;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout
{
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
                // Lets the base class record the start of the gesture, while the decision to
                // intercept stays here.
                super.onInterceptTouchEvent(ev);
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // intercept only when the downward movement clearly exceeds the horizontal one
                // and the child cannot scroll up any further
                float verticalExcess = (ev.getY() - downY) - Math.abs(ev.getX() - downX);
                dragging = verticalExcess > touchSlop * 2 && !canChildScrollUp();
                break;
            case MotionEvent.ACTION_UP:
                // Resets on release so that the next gesture starts without interception.
                dragging = false;
                break;
        }
        return dragging;
    }

    public CustomSwipeRefreshLayout(Context context)
    {
        this(context, null);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Scaled touch slop makes the threshold independent of screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }
}
