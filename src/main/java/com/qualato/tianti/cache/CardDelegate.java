/*
 * Abstracts how a card-style view gets its rounded background, corner radius, elevation and
 * padding. The delegate does the work and reaches the view through the nested CardItem. Every
 * per-view method takes the CardItem to act on, so one delegate can serve many views.
 */
package com.qualato.tianti.cache;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public interface CardDelegate {

    /**
     * The view side of the contract: the delegate reads and replaces the background, and pushes
     * minimum size and shadow padding into the view.
     */
    interface CardItem {
        // 获取卡片背景属性值
        Drawable getCardBackground();
        // 设置最小宽高
        void setMinWidthHeight(int minWidth, int minHeight);
        // 设置背景边界
        void setShadowPadding(int shadowLeft, int shadowTop, int shadowRight, int shadowBottom);
        // 设置卡片背景
        void setCardBackground(Drawable drawable);
        // 是否使用兼容填充
        boolean getUseCompatPadding();
    }

    ColorStateList getBackgroundColor(CardItem cardItem);

    void setRadius(CardItem cardItem, float radius);

    float getRadius(CardItem cardItem);

    void setBackgroundColor(CardItem cardItem, ColorStateList color);
    /**
     * initStatic takes no CardItem, so whatever it sets up is not tied to one view.
     */
    void initStatic();

    float getMinWidth(CardItem cardItem);

    float getMinHeight(CardItem cardItem);

    void updatePadding(CardItem cardItem);

    void onCornerOverlapPrevented(CardItem cardItem);

    void setElevation(CardItem cardItem, float elevation);

    float getElevation(CardItem cardItem);

    float getMaxElevation(CardItem cardItem);

    void setMaxElevation(CardItem cardItem, float maxElevation);

    /**
     * Takes the starting color, radius, elevation and maximum elevation together, the same values
     * the separate setters change one at a time.
     */
    void initialize(CardItem cardItem, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation);
}
