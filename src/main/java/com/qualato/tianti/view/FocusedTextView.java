/*
 * Always reports itself as focused, so focus-dependent TextView behaviour, such as marquee
 * scrolling, runs without real focus.
 */
package com.qualato.tianti.view;

import androidx.appcompat.widget.AppCompatTextView;
import android.content.Context;
import android.util.AttributeSet;

public class FocusedTextView extends AppCompatTextView
{
    @Override
    public boolean isFocused()
    {
        return true;
    }

    public FocusedTextView(Context context)
    {
        super(context);
    }

    public FocusedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
