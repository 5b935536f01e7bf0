/*
 * Lays children out left to right in rows and starts a new row when a child's width plus its left
 * and right margins would pass the width inside the padding. onMeasure measures every child and
 * adds up row heights and the widest row to size itself. onLayout repeats the same row split from
 * the measured sizes into rows and rowHeights, then places each child. Both passes cast child
 * params to MarginLayoutParams, so children must carry them.
 */
package com.qualato.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {


    //    每行图片view集合
    List<List<View>> rows = new ArrayList<>();
//    每行高度
    List<Integer> rowHeights = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated with this view as root get MarginLayoutParams from here, which both
        // passes cast to; margins set in XML are read through them.
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * ViewGroup本身只涉及到宽高，在onLayout方法中才会给子View摆放位置，所以才会有  l,t,r,b
     * 这个方法会在父容器大小与位置确定后调用，方法内部主要就是设定子view的位置，即子view的(l,t)到(r,b)的距离，宽高
     *
     * @param changed 是否发生了改变(除了setFrame之外 ，measure和layout调用时 l,t,r,b传入的参数如果满足我们重写的要求，这里也是要触发重新布局的)
     * @param l       左边距
     * @param t       顶边距
     * @param r       右边距
     * @param b       底部距离
     */

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both lists are rebuilt on each layout pass; without clearing, rows from earlier passes
        // would be placed again.
        rows.clear();
        rowHeights.clear();
        //        当前行的view集合
        List<View> lineViews = new ArrayList<>();
//        当前的行宽
        int lineWidth = 0;
//        当前行高
        int lineHeight = 0;
//        获取viewgroup的宽度
        int viewgroupWidth = getWidth();
//        有多少个子view
        int childCount = getChildCount();
//        遍历子view 将其容纳在对应layout这里就不用measurechild了，在onmeasure这个方法中已经给子view设置了大小
        for (int i = 0; i < childCount; i++) {

            View childView = getChildAt(i);
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            int childViewWidth = childView.getMeasuredWidth();
            int childViewHeight = childView.getMeasuredHeight();
//            当前行宽度超出了最拉宽度，则进行换行
            if (lineWidth + childViewWidth + layoutParams.leftMargin + layoutParams.rightMargin > viewgroupWidth - getPaddingLeft() - getPaddingRight()) {
//                把当前行的信息保存到集合中
                rowHeights.add(lineHeight);
                // If the first child is already too wide, an empty row of height 0 is stored here;
                // it places nothing and adds nothing to the top offset.
                rows.add(lineViews);
//                新建一个行的集合
                lineViews = new ArrayList<>();
                // The child that caused the break always opens the new row, even if it alone is
                // wider than the space.
                lineWidth = 0;
//                换行时行高重新从当前子view开始计算
                lineHeight = childViewHeight + layoutParams.topMargin + layoutParams.bottomMargin;
            }
//            计算当前行宽
            lineWidth += childViewWidth + layoutParams.leftMargin + layoutParams.rightMargin;
//            更新每一行的高度
            lineHeight = Math.max(lineHeight, childViewHeight + layoutParams.topMargin + layoutParams.bottomMargin);
//            放入当前行
            lineViews.add(childView);
        }
        //处理最后一行
        rowHeights.add(lineHeight);
        // The last row is stored unconditionally, so with no children there is one empty row of
        // height 0.
        rows.add(lineViews);
        int viewLeft = getPaddingLeft();
        int viewTop = getPaddingTop();

        int rowNum = rows.size();
        for (int i = 0; i < rowNum; i++) {
            List<View> lineViewList = rows.get(i);
            int rowheight = rowHeights.get(i);
            for (int j = 0; j < lineViewList.size(); j++) {
                View lineView = lineViewList.get(j);
                // GONE children get no layout call and do not move viewLeft.
                if (lineView.getVisibility() == View.GONE) {
                    continue;
                }
                MarginLayoutParams layoutParams = (MarginLayoutParams) lineView.getLayoutParams();
//                计算这个子view的(l,t)-(r,b)
                int left = viewLeft + layoutParams.leftMargin;
                int top = viewTop + layoutParams.topMargin;
                int right = left + lineView.getMeasuredWidth();
                int bottom = top + lineView.getMeasuredHeight();

                lineView.layout(left, top, right, bottom);
                // viewLeft moves by the same width plus margins that the row split used, so
                // placement matches the split.
                viewLeft += lineView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            }
            viewLeft = getPaddingLeft();
            // Row heights include vertical margins, so the next row starts below the tallest
            // child's bottom margin.
            viewTop += rowheight;
        }

    }


    /**
     * 决定了这个控件长宽
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
//        正常计算可以设定的宽高
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
//        controller层给与的wrap_content、matchparent
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
//        给与的数值
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
//        WRAP_CONTENT 模式下，需要做工作:控件的宽高由内容决定
        int specWidth = widthSize;
        int childCount = getChildCount();
        int viewgroupWidth = 0;
//        每一行的高度和
        int viewgroupHeight = 0;
//        一行的宽度和高度,宽度和仅仅用来在换行时做与给定宽度的比较
        int lineWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            // measureChild gives each child the parent's specs less this view's padding; margins
            // are added afterwards when widths and heights are summed.
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
//            margin一般都是由父容器这边给予对应类型的
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            int childViewWidth1 = childView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            int childViewHeight = childView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
//            加上当前子view后的当前行宽度
            int sumWidth = lineWidth + childViewWidth1;
//            如果当前行宽度超出了父容器，那么要换行
            if (sumWidth > specWidth - getPaddingLeft() - getPaddingRight()) {
//                换行时，将当前行高度累加到总高度
                viewgroupHeight += lineHeight;
//                计算总宽度
                viewgroupWidth = Math.max(viewgroupWidth, lineWidth);

                // For an inner width of 300 and three children 120 wide with no margins, the first
                // two sum to 240 and the third would make 360. The third child therefore opens a
                // row with lineWidth 120, and the widest row so far is 240.
                lineWidth = childViewWidth1;
                lineHeight = childViewHeight;
            }else {
//            未发生换行
                lineWidth = sumWidth;
                lineHeight = Math.max(lineHeight,childViewHeight);
            }
//            当走到最后一行的时候,还要考虑其与其他行的宽高之和情况
            if (i == childCount -1){
                // The last child's row is closed here; with no children the loop never runs and
                // both totals stay 0.
                viewgroupWidth = Math.max(viewgroupWidth, lineWidth);
                viewgroupHeight += lineHeight;
            }
        }
//        wrap_content时与最小值的比较结果
        viewgroupWidth = widthMode == MeasureSpec.AT_MOST?(viewgroupWidth + getPaddingLeft() + getPaddingRight()):widthSize;
        // Height uses the content unless the mode is EXACTLY. For example, two rows of 40 and 30
        // with 8 padding top and bottom give 86.
        viewgroupHeight = heightMode != MeasureSpec.EXACTLY?(viewgroupHeight + getPaddingTop() + getPaddingBottom()):heightSize;
        setMeasuredDimension(viewgroupWidth,viewgroupHeight);
    }
}
