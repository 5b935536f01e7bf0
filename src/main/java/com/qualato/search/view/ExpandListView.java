/*
 * Extends ListView so it measures its full height. The height spec is AT_MOST with
 * Integer.MAX_VALUE>>2, the largest size that fits beside the mode held in a MeasureSpec's top two
 * bits, so the list reports the height of every row instead of a scrolling window.
 */
package com.qualato.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ExpandListView extends ListView {

    public ExpandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public ExpandListView(Context context,AttributeSet attrs){
        super(context,attrs);
    }
    public ExpandListView(Context context){
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以最大可用高度的AT_MOST测量，使列表完全展开
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>> 2,MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
