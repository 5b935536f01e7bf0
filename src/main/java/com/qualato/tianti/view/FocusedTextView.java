package com.qualato.tianti.view;

import android.support.v7.widget.AppCompatTextView;

/**
 * Always reports focus, so focus-dependent effects such as marquee scrolling run without real
 * focus.
 */
public class FocusedTextView extends AppCompatTextView
{
    @Override
    public boolean isFocused()
    {
        return true;
    }

    protected FocusedTextView()
    {
        super(null);
    }
}
