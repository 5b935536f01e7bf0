/*
 * Image and device helpers. A QR code is built by encoding text with ZXing at the target pixel
 * size and coloring the dark and light pixels. The row scan then measures the light margin and the
 * module width, and recolors the centers of the three finder patterns. An optional image is then
 * placed on the result through overlayBitmap, which shrinks it to one fifth of the background's
 * width and centers it. getDeviceId turns build properties into a UUID string, and isChineseLocale
 * checks the current language code.
 */
package com.qualato.tianti.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import java.util.UUID;

public class ImageUtil {

    /*
     * 合并两张图
     * */
    public static Bitmap overlayBitmap(Bitmap background, Bitmap foreground) {
        // A null background is returned as is, which is null. A null foreground returns the
        // background object itself, not a copy.
        if (null == background) {
            return background;
        }
        if (null == foreground) {
            return background;
        }
        int backgroundWidth = background.getWidth();
        int backgroundHeight = background.getHeight();
        int foregroundWidth = foreground.getWidth();
        int foregroundHeight = foreground.getHeight();
        // This scale makes the foreground one fifth of the background's width, and the same value
        // is used on both axes to keep its aspect ratio. Example: a background 500 wide and a
        // foreground 200 wide give 500 / 5 / 200 = 0.5, so the foreground is drawn 100 pixels
        // wide.
        float scaleX = 1f * backgroundWidth / 5 / foregroundWidth;
        float scaleY = scaleX;
        Bitmap bitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
        try {
            // The background is drawn before the scale is set, so only the foreground shrinks. The
            // foreground is placed centered in unscaled coordinates and scaled about the same
            // center point, so it stays centered.
            Canvas canvas = new Canvas(bitmap);
            //背景
            canvas.drawBitmap(background, 0, 0, null);
            //缩放
            canvas.scale(scaleX, scaleY, backgroundWidth / 2, backgroundHeight / 2);
            //前景
            canvas.drawBitmap(foreground, (backgroundWidth - foregroundWidth) / 2, (backgroundHeight - foregroundHeight) / 2, null);
            canvas.save();
            canvas.restore();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is reached only when drawing throws, and callers then receive null.
        return null;
    }


    //生成二维码，可指定前景、背景和定位点的颜色
    public static Bitmap createQrCodeWithColors(String content, int px, int qrcodeColor, int backgroundColor, int markerColor, Bitmap centerImage) {
        Bitmap bitmap = null;
        try {
            // The matrix is px by px pixels, not modules, so each module covers a block of pixels
            // and matrix.get is read once per pixel.
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.MultiFormatWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, px, px, cn.bingoogolapple.qrcode.zxing.QRCodeEncoder.HINTS);
            int[] pixels = new int[px * px];
            // firstChangeX is the x of the first color change in any row, which is the margin
            // before the top-left finder pattern; zero means it is not found yet. borderLength
            // ends as the shortest run measured in the rows above 2 * firstChangeX and is used as
            // one module's width. rangeChecked turns true once the scan passes those rows.
            int firstChangeX = 0;
            int borderLength = 0;
            int runLength = 0;
            boolean rangeChecked = false;
            for (int y = 0; y < px; y++) {

                for (int x = 0; x < px; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * px + x] = qrcodeColor;
                    } else {
                        pixels[y * px + x] = backgroundColor;
                    }
                    // 记录第一次颜色变化的位置，并测量定位点的边框宽度
                    if (firstChangeX == 0 && x > 0 &&
                            pixels[y * px + x] != pixels[y * px + x -1]) {
                        firstChangeX = x;
                    }
                    // Runs of equal color are counted pixel by pixel. At each color change the
                    // finished run is folded into borderLength by taking the minimum, runs of
                    // length 1 are skipped, and the first finished run sets borderLength.
                    if (firstChangeX != 0 && x > 0) {
                        if ( y < firstChangeX * 2) {
                            if (pixels[y * px + x] == pixels[y * px + x -1]) {
                               runLength++;
                            } else if (borderLength != 0) {
                                if (runLength != 1) {
                                    runLength = Math.min(borderLength, runLength);
                                    borderLength = runLength;
                                }
                                runLength = 1;
                            } else  {
                                borderLength = runLength;
                                runLength = 1;
                            }
                        } else {
                            rangeChecked = true;
                        }
                    }

                    // 给三个定位点的中心着色
                    if (firstChangeX != 0 && rangeChecked){
                        // Each center is the 3 by 3 module block that sits 2 to 4 modules inside a
                        // 7-module finder pattern. Example: a margin of 20 and a module of 10 give
                        // rows and columns 40 to 69 for the top-left pattern. The top-right
                        // pattern uses columns px - 70 to px - 41, and the bottom-left one uses
                        // those mirrored rows with the left columns.
                        if (y >= firstChangeX + borderLength * 2 && y <= firstChangeX + borderLength * 5 - 1) {
                            if ((x >= firstChangeX + borderLength * 2 && x <= firstChangeX + borderLength * 5 - 1)
                                    || (x >= px - firstChangeX - borderLength * 5 && x <= px - firstChangeX - borderLength * 2 - 1)) {
                                pixels[y * px + x] = markerColor;
                            }
                        } else if (y >=px - firstChangeX - borderLength * 5 && y <=px - firstChangeX - borderLength * 2  - 1
                        && x >= firstChangeX + borderLength * 2 && x <=firstChangeX +borderLength *  5 - 1){
                            pixels[y * px + x] = markerColor;
                        }
                    }
                }


            }
            Bitmap qrCodeBitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);

            // A stride of px matches the row-major index y * px + x used to fill pixels.
            qrCodeBitmap.setPixels(pixels, 0, px, 0, 0, px, px);
            if (centerImage != null) {
                qrCodeBitmap = overlayBitmap(qrCodeBitmap, centerImage);
            }
            return qrCodeBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is null when encoding or bitmap creation threw.
        return bitmap;
    }

    //生成黑底白色背景的二维码，定位点使用指定颜色
    public static Bitmap createQrCode(String content, int px, int color, Bitmap centerImage) {
        return createQrCodeWithColors(content, px, Color.BLACK, Color.WHITE, color, centerImage);
    }

    public static  String  getDeviceId(){
        // The string is "35" followed by seven digits, each the length of a build property modulo
        // 10. Its hashCode becomes the UUID's high 64 bits.
        String m_szDevIDShort = "35" +
                Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 +
                Build.PRODUCT.length()%10;
        String serial = "serial";
        try{
            // SERIAL is read by reflection. If that throws, the fixed text "serial" is hashed
            // instead, so the result then depends only on the build properties.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
        catch (Exception exception){
            serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }

    }



   public static boolean isChineseLocale(Context context) {
        String language=context.getResources().getConfiguration().locale.getLanguage();
        // The language code of the resource configuration's locale is tested, so "zh" and any code
        // ending in it count as Chinese.
        if(language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
