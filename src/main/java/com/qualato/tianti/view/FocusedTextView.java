package com.qualato.tianti.view;

import androidx.appcompat.widget.AppCompatTextView;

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
