/*
 * Pairs a progress bar with a marker image and slides the marker along the bar as progress
 * changes. setMax stores the scale that setProgress uses for positioning, so it must be called
 * first.
 */
package com.qualato.tianti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.AppResources;

public class CustomProgressBar extends RelativeLayout
{
    private Logger logger = LogManager.getLogger(CustomProgressBar.class);
    private ProgressBar progressBar;
    private ImageView airportView;
    /**
     * Stored as a float so that width/max is float division, not integer division.
     */
    private float max;
    private boolean firstLayout = true;
    private float airportWidth;

    public CustomProgressBar(Context context)
    {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        View content = inflate(context, AppResources.LayoutRes.custom_pb_layout, this);
        progressBar = (ProgressBar) content.findViewById(AppResources.IdRes.progressbar);
        airportView = (ImageView) content.findViewById(AppResources.IdRes.airport);
        // The marker stays hidden until setProgress receives a value below max.
        airportView.setVisibility(View.INVISIBLE);
    }

    public void setMax(int max)
    {
        this.max = max;
        progressBar.setMax(max);
    }

    public void setProgress(int progress)
    {
        if (progress < max)
        {
            airportView.setVisibility(View.VISIBLE);
            if (firstLayout)
            {
                // Measured only on the first visible update, which relies on the marker having
                // been laid out by then.
                airportWidth = airportView.getWidth();
                firstLayout = false;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) airportView.getLayoutParams();
            // The marker sits one step past the current progress. For example, with width 300, max
            // 10 and progress 8, left is 30*9 = 270 plus the bar's left offset.
            float left = progressBar.getWidth() / max * (progress + 1) + progressBar.getLeft();
            float remain = progressBar.getWidth() - progressBar.getWidth()/max*(progress +1);
            // In that example remain is 300-270 = 30. With a marker 40 wide, rightMargin becomes
            // -10 so that the marker can overflow the right edge.
            if(remain < airportWidth)
            {
                layoutParams.rightMargin = (int) (remain - airportWidth);
            }
            layoutParams.leftMargin = (int) Math.ceil(left);
            airportView.setLayoutParams(layoutParams);

            progressBar.setProgress(progress);
        }
        else
        {
            // At or above max the marker is hidden and the bar's progress is left unchanged.
            airportView.setVisibility(View.INVISIBLE);
        }
    }
}
