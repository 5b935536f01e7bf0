/*
 * Draws a card background as two rounded shapes: a shadow grown by elevation and pushed down by
 * half of it, then the card in its current state colour. The card rectangle depends only on the
 * bounds and maxElevation, and it is recomputed when either changes. Padding and minimum sizes use
 * the same maxElevation margins, so content placed by them sits inside the card.
 */
package com.qualato.tianti.view;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Card background for ShapeStyle: a rounded shape in the card colour over a soft shadow whose
 * size follows the elevation. The shape itself is drawn by the shared static drawer, which a
 * style installs once.
 */
public class ShapeRenderer extends Drawable {
    /** Draws one rounded shape (used for the shadow and for the card) with the given paint. */
    public interface RoundRectDrawer {
        void draw(Canvas canvas, RectF bounds, float radius, Paint paint);
    }

    /**
     * When null, shapes are drawn with Canvas.drawRoundRect instead.
     */
    static RoundRectDrawer drawer;

    private static final int SHADOW_COLOR = 0x37000000;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF cardBounds = new RectF();
    private final RectF shadowBounds = new RectF();
    private ColorStateList color;
    private float radius;
    private float elevation;
    private float maxElevation;
    private boolean preventCornerOverlap = true;

    public ShapeRenderer(Resources resources, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        shadowPaint.setColor(SHADOW_COLOR);
        // The radius is rounded to a whole pixel: 7.4 becomes 7 and 7.6 becomes 8.
        this.radius = (int) (radius + .5f);
        // maxElevation is raised to at least elevation, and elevation is then kept at or below it;
        // the shadow's fit inside the bounds relies on this.
        this.maxElevation = Math.max(maxElevation, elevation);
        this.elevation = Math.min(elevation, this.maxElevation);
        setColor(backgroundColor);
    }

    public void setColor(ColorStateList color) {
        this.color = color == null ? ColorStateList.valueOf(Color.TRANSPARENT) : color;
        // Uses the colour for the drawable's current state, or the list's default when that state
        // has none.
        fillPaint.setColor(this.color.getColorForState(getState(), this.color.getDefaultColor()));
        invalidateSelf();
    }

    public ColorStateList getColor() {
        return color;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = (int) (radius + .5f);
        updateBounds(getBounds());
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        // The card rectangle does not depend on elevation, so a redraw is enough and no new bounds
        // are needed.
        this.elevation = Math.min(elevation, maxElevation);
        invalidateSelf();
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(float maxElevation) {
        this.maxElevation = Math.max(maxElevation, elevation);
        updateBounds(getBounds());
    }

    public void setPreventCornerOverlap(boolean preventCornerOverlap) {
        this.preventCornerOverlap = preventCornerOverlap;
        invalidateSelf();
    }

    /** Room for the shadow on each side, plus, when corners must not overlap the content, the part of the corner arc inside the bounds. */
    public void getShadowPadding(Rect padding) {
        // corner is the gap between a rounded corner and its square, about 0.29 × radius; with
        // radius 8 and maxElevation 4 the padding is ceil(6.34) = 7 at the sides and ceil(8.34) =
        // 9 at top and bottom.
        float corner = preventCornerOverlap ? (float) ((1 - Math.cos(Math.toRadians(45))) * radius) : 0;
        int horizontal = (int) Math.ceil(maxElevation + corner);
        int vertical = (int) Math.ceil(maxElevation * 1.5f + corner);
        padding.set(horizontal, vertical, horizontal, vertical);
    }

    @Override
    public boolean getPadding(Rect padding) {
        getShadowPadding(padding);
        return true;
    }

    public float getMinWidth() {
        // Two corner radii plus a shadow margin on each side: radius 8 and maxElevation 4 give 24.
        return 2 * (radius + maxElevation);
    }

    public float getMinHeight() {
        // Top and bottom each take 1.5 × maxElevation: radius 8 and maxElevation 4 give 16 + 12 =
        // 28.
        return 2 * radius + 3 * maxElevation;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    /**
     * With bounds 0,0,100,50 and maxElevation 4, the card becomes 4,6 to 96,44.
     */
    private void updateBounds(Rect bounds) {
        // The shadow takes maxElevation at the sides and half as much again at top and bottom.
        cardBounds.set(bounds.left + maxElevation, bounds.top + maxElevation * 1.5f,
                bounds.right - maxElevation, bounds.bottom - maxElevation * 1.5f);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        shadowBounds.set(cardBounds);
        // With that card and elevation 2, the shadow grows to 2,4 to 98,46 and then moves down to
        // 2,5 to 98,47; its bottom reaches the bounds only when elevation equals maxElevation.
        shadowBounds.inset(-elevation, -elevation);
        shadowBounds.offset(0, elevation / 2);
        // The shadow is drawn first so the card covers it, and its corners widen by elevation to
        // match its larger size.
        drawShape(canvas, shadowBounds, radius + elevation, shadowPaint);
        drawShape(canvas, cardBounds, radius, fillPaint);
    }

    private void drawShape(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
        if (drawer != null) {
            drawer.draw(canvas, bounds, cornerRadius, paint);
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }
    }

    @Override
    public boolean isStateful() {
        return color.isStateful() || super.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int newColor = color.getColorForState(state, color.getDefaultColor());
        if (fillPaint.getColor() == newColor) {
            // Returning false tells the caller that nothing visible changed, so no redraw follows.
            return false;
        }
        fillPaint.setColor(newColor);
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        // The shadow keeps its own alpha scaled by the requested one: alpha 128 gives 128 × 55 /
        // 255 = 27.
        shadowPaint.setAlpha(alpha * Color.alpha(SHADOW_COLOR) / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
