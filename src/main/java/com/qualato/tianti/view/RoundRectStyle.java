/*
 * Installs a round-rectangle drawer into ShapeRenderer's static drawer field, so the change
 * applies to every user of ShapeRenderer.
 */
package com.qualato.tianti.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundRectStyle extends ShapeStyle {
	@Override
	public void initStatic() {
		ShapeRenderer.drawer = new ShapeRenderer.RoundRectDrawer() {
			@Override
			public void draw(Canvas canvas, RectF rect, float radius, Paint shapePaint) {
				canvas.drawRoundRect(rect, radius, radius, shapePaint);
			}
		};
	}
}
