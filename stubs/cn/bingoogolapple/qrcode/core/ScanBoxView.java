// Stand-in for the BGAQRCode scan frame (not served): draws the frame and the tip text.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ScanBoxView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String tipText;
    private boolean isBarcode;

    public ScanBoxView(Context context) {
        super(context);
    }

    public void setQRCodeTipText(String tipText) {
        this.tipText = tipText;
        invalidate();
    }

    public void setIsBarcode(boolean isBarcode) {
        this.isBarcode = isBarcode;
        invalidate();
    }

    /**
     * Draws only a plain white frame and the tip; BGAQRCode's ScanBoxView also draws a dimmed
     * mask, corner marks and a moving scan line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int side = Math.min(w, h) * 2 / 3;
        int boxHeight = isBarcode ? side / 2 : side;
        int left = (w - side) / 2, top = (h - boxHeight) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + side, top + boxHeight, paint);
        if (tipText != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(36);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(tipText, w / 2f, top + boxHeight + 60, paint);
        }
    }
}
