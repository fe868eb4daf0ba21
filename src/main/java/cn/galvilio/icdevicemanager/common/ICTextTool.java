package cn.galvilio.icdevicemanager.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Turns text into pictures for the scale's screen.
 */
public class ICTextTool {

    /**
     * Draws the text in black on white, in the given font weight (400 regular, 700 bold), into a
     * bitmap of the given height and at least the given width. Null for empty text or a height
     * below 1.
     */
    public static Bitmap text2Image(String text, int width, int height, int weight) {
        if (text == null || text.isEmpty() || height < 1) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, weight, false));
        paint.setTextSize(height * 0.8f);
        int textWidth = (int) Math.ceil(paint.measureText(text));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, textWidth), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = (height - metrics.bottom - metrics.top) / 2f;
        canvas.drawText(text, 0, baseline, paint);
        return bitmap;
    }

    /**
     * Packs the picture one bit a pixel, row by row, the leftmost pixel in the highest bit; a dark
     * pixel is 1. Each row starts on a new byte. Null for a null bitmap.
     */
    public static byte[] image2BitmapFont(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                if (Color.alpha(color) >= 128 && luminance < 128) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
