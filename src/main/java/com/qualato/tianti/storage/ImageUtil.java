package com.qualato.tianti.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import java.util.UUID;

public class ImageUtil {

    /*
     * 合并两张图
     * */
    public static Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
        if (null == bmp1) {
            return bmp1;
        }
        if (null == bmp2) {
            return bmp1;
        }
        int bmp1width = bmp1.getWidth();
        int bmp1height = bmp1.getHeight();
        int bmp2width = bmp2.getWidth();
        int bmp2height = bmp2.getHeight();
        // The overlay is scaled to a fifth of the base width about its centre, e.g. a 500 px base
        // and a 100 px logo give 1.0.
        float scaleX = 1f * bmp1width / 5 / bmp2width;
        float scaleY = scaleX;
        Bitmap bitmap = Bitmap.createBitmap(bmp1width, bmp1height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            //背景
            canvas.drawBitmap(bmp1, 0, 0, null);
            //缩放
            canvas.scale(scaleX, scaleY, bmp1width / 2, bmp1height / 2);
            //前景
            canvas.drawBitmap(bmp2, (bmp1width - bmp2width) / 2, (bmp1height - bmp2height) / 2, null);
            // save right after restore leaves the canvas state unchanged.
            canvas.save();
            canvas.restore();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //生成二维码，可指定前景、背景和定位点的颜色
    public static Bitmap createQrCodeWithColors(String content, int px, int qrcodeColor, int backgroundColor, int markerColor, Bitmap centerImage) {
        Bitmap bitmap = null;
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.MultiFormatWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, px, px, cn.bingoogolapple.qrcode.zxing.QRCodeEncoder.HINTS);
            // Pixels are row-major, index y * px + x.
            int[] pixels = new int[px * px];
            int lastNoneSameColor = 0;
            int borderLength = 0;
            int tmpLength = 0;
            boolean rangeCheked = false;
            for (int y = 0; y < px; y++) {

                for (int x = 0; x < px; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * px + x] = qrcodeColor;
                    } else {
                        pixels[y * px + x] = backgroundColor;
                    }
                    // 记录第一次颜色变化的位置，并测量定位点的边框宽度
                    if (lastNoneSameColor == 0 && x > 0 &&
                            pixels[y * px + x] != pixels[y * px + x -1]) {
                        lastNoneSameColor = x;
                    }
                    if (lastNoneSameColor != 0 && x > 0) {
                        // Measuring only covers the top rows, under twice the start offset. After
                        // that the markers are coloured.
                        if ( y < lastNoneSameColor * 2) {
                            if (pixels[y * px + x] == pixels[y * px + x -1]) {
                               tmpLength++;
                            } else if (borderLength != 0) {
                                if (tmpLength != 1) {
                                    tmpLength = Math.min(borderLength, tmpLength);
                                    borderLength = tmpLength;
                                }
                                tmpLength = 1;
                            } else  {
                                borderLength = tmpLength;
                                tmpLength = 1;
                            }
                        } else {
                            rangeCheked = true;
                        }
                    }

                    // 给三个定位点的中心着色
                    if (lastNoneSameColor != 0 && rangeCheked){
                        // The centre 3x3 modules of the top-left, top-right and bottom-left finder
                        // patterns take markerColor. They start 2 modules in from the pattern
                        // edge.
                        if (y >= lastNoneSameColor + borderLength * 2 && y <= lastNoneSameColor + borderLength * 5 - 1) {
                            if ((x >= lastNoneSameColor + borderLength * 2 && x <= lastNoneSameColor + borderLength * 5 - 1)
                                    || (x >= px - lastNoneSameColor - borderLength * 5 && x <= px - lastNoneSameColor - borderLength * 2 - 1)) {
                                pixels[y * px + x] = markerColor;
                            }
                        } else if (y >=px - lastNoneSameColor - borderLength * 5 && y <=px - lastNoneSameColor - borderLength * 2  - 1
                        && x >= lastNoneSameColor + borderLength * 2 && x <=lastNoneSameColor +borderLength *  5 - 1){
                            pixels[y * px + x] = markerColor;
                        }
                    }
                }


            }
            Bitmap qrCodebitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);

            qrCodebitmap.setPixels(pixels, 0, px, 0, 0, px, px);
            if (centerImage != null) {
                qrCodebitmap = overlayBitmap(qrCodebitmap, centerImage);
            }
            return qrCodebitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //生成黑底白色背景的二维码，定位点使用指定颜色
    public static Bitmap createQrCode(String content, int px, int color, Bitmap centerImage) {
        // Modules are black on white. Only the finder centres use the given colour.
        return createQrCodeWithColors(content, px, 0xff000000, 0xffffffff, color, centerImage);
    }

    public static  String  getDeviceId(){
        // The fixed 35 plus each build field's length mod 10 forms the high half. The serial hash
        // is the low half. Identical builds give the same id.
        String m_szDevIDShort = "35" +
                Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 +
                Build.PRODUCT.length()%10;
        String serial = "serial";
        try{
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
        catch (Exception exception){
            // If the serial cannot be read, the same fallback text is used, so the id still comes
            // out stable.
            serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }

    }



   public static boolean isChineseLocale(Context context) {
        String language=context.getResources().getConfiguration().locale.getLanguage();
        // A language code ending in "zh" counts as Chinese.
        if(language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
