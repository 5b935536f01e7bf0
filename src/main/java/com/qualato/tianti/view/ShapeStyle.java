/*
 * Implements CardDelegate by keeping each card's background as a ShapeRenderer and forwarding
 * radius, elevation, colour and size calls to it. initStatic installs a shared rounded-rectangle
 * drawer on ShapeRenderer, and initialize creates and attaches the renderer. The max-elevation,
 * radius, elevation and corner-overlap setters, like initialize, finish with updatePadding, which
 * copies the renderer's shadow insets and minimum size back onto the card. Every other call casts
 * the card background, so initialize must run first.
 */
package com.qualato.tianti.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.qualato.tianti.cache.CardDelegate;

public class ShapeStyle implements CardDelegate {
    /**
     * Reused for each of the four corner arcs on every draw call.
     */
    private final RectF cornerRect = new RectF();

    @Override
    public void initStatic() {
        // Assigns a static field, so the drawer installed by the latest initStatic call serves
        // every renderer.
        ShapeRenderer.drawer = new ShapeRenderer.RoundRectDrawer() {
            @Override
            public void draw(Canvas canvas, RectF bounds, float radius, Paint paint) {
                final float twoRadius = radius * 2;
                // The straight edge lengths between the corners, less one pixel; for example,
                // width 100 and radius 10 give 79.
                final float innerWidth = bounds.width() - twoRadius - 1;
                final float innerHeight = bounds.height() - twoRadius - 1;

                // Radii below one pixel skip the corners and edge strips, leaving only the centre
                // rectangle.
                if (radius >= 1f) {
                    // increment the radius to account for half pixels.
                    float roundedRadius = radius + .5f;
                    // Centred on the origin, so each arc is placed by the canvas translation
                    // rather than by its coordinates.
                    cornerRect.set(-roundedRadius, -roundedRadius, roundedRadius, roundedRadius);

                    // draw corners
                    int saved = canvas.save();
                    // Starts at the centre of the top-left corner and draws the 180–270 degree
                    // quarter, then moves along the edge and turns 90 degrees before each next
                    // arc. This places the same arc at all four corners, going clockwise.
                    canvas.translate(bounds.left + roundedRadius, bounds.top
                            + roundedRadius);
                    canvas.drawArc(cornerRect, 180, 90, true, paint);
                    canvas.translate(innerWidth, 0);
                    canvas.rotate(90);
                    canvas.drawArc(cornerRect, 180, 90, true, paint);
                    canvas.translate(innerHeight, 0);
                    canvas.rotate(90);
                    canvas.drawArc(cornerRect, 180, 90, true, paint);
                    canvas.translate(innerWidth, 0);
                    canvas.rotate(90);
                    canvas.drawArc(cornerRect, 180, 90, true, paint);
                    canvas.restoreToCount(saved);

                    // draw top and bottom pieces
                    canvas.drawRect(bounds.left + roundedRadius - 1, bounds.top,
                            bounds.right - roundedRadius + 1, bounds.top
                                    + roundedRadius, paint);

                    canvas.drawRect(bounds.left + roundedRadius - 1,
                            bounds.bottom - roundedRadius,
                            bounds.right - roundedRadius + 1, bounds.bottom,
                            paint);
                }

                // draw the center piece
                canvas.drawRect(bounds.left, bounds.top + radius, bounds.right,
                        bounds.bottom - radius, paint);

            }
        };
    }

    private ShapeRenderer createBackground(Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        return new ShapeRenderer(context.getResources(), backgroundColor, radius,
                elevation, maxElevation);
    }

    private ShapeRenderer getBackground(CardItem cardView) {
        return (ShapeRenderer) cardView.getCardBackground();
    }

    @Override
    public void setMaxElevation(CardItem cardView, float maxElevation) {
        getBackground(cardView).setMaxElevation(maxElevation);
        updatePadding(cardView);
    }

    @Override
    public float getMaxElevation(CardItem cardView) {
        return getBackground(cardView).getMaxElevation();
    }

    @Override
    public void initialize(CardItem cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        ShapeRenderer background = createBackground(context, backgroundColor, radius,
                elevation, maxElevation);
        // Corner-overlap prevention follows the card's compat-padding flag, both here and in
        // updatePreventCornerOverlap.
        background.setPreventCornerOverlap(cardView.getUseCompatPadding());
        cardView.setCardBackground(background);
        updatePadding(cardView);
    }

    @Override
    public void setBackgroundColor(CardItem cardView, ColorStateList color) {
        getBackground(cardView).setColor(color);
    }

    @Override
    public float getRadius(CardItem cardView) {
        return getBackground(cardView).getRadius();
    }

    @Override
    public void setRadius(CardItem cardView, float radius) {
        getBackground(cardView).setRadius(radius);
        updatePadding(cardView);
    }

    @Override
    public float getElevation(CardItem cardView) {
        return getBackground(cardView).getElevation();
    }

    @Override
    public void setElevation(CardItem cardView, float elevation) {
        getBackground(cardView).setElevation(elevation);
        updatePadding(cardView);
    }

    public void updatePreventCornerOverlap(CardItem cardView) {
        getBackground(cardView).setPreventCornerOverlap(cardView.getUseCompatPadding());
        updatePadding(cardView);
    }

    @Override
    public void onCornerOverlapPrevented(CardItem cardView) {
    }

    @Override
    public float getMinWidth(CardItem cardView) {
        return getBackground(cardView).getMinWidth();
    }

    @Override
    public float getMinHeight(CardItem cardView) {
        return getBackground(cardView).getMinHeight();
    }

    @Override
    public ColorStateList getBackgroundColor(CardItem cardView) {
        return getBackground(cardView).getColor();
    }

    /**
     * Rounds the minimum sizes up, for example 20.2 to 21, so the card is never measured smaller
     * than the renderer reports.
     */
    public void updatePadding(CardItem cardView) {
        Rect shadowPadding = new Rect();
        getBackground(cardView).getShadowPadding(shadowPadding);
        // Pushes the renderer's minimum size and shadow insets to the card after each change that
        // can alter them.
        cardView.setMinWidthHeight(
                (int) Math.ceil(getMinWidth(cardView)),
                (int) Math.ceil(getMinHeight(cardView))
        );
        cardView.setShadowPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right,
                shadowPadding.bottom);
    }
}
