/*
 * Makes a blurred copy of a bitmap for Glide. The pixels are read into a row-major array, averaged
 * along rows and then along columns, and written into a new ARGB_8888 bitmap of the same size, so
 * the input bitmap is left as it was.
 */
package com.zenretec.equalizermusicplayer.supportclasses;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation giving a blurred copy of the image: a box blur over the pixels, across and
 * then down.
 */
public class BlurTransformation extends BitmapTransformation
{
    /**
     * Window half-width: each pass averages up to 2 * 8 + 1 = 17 pixels, so the two passes
     * together cover a 17 by 17 box.
     */
    private static final int RADIUS = 8;

    public BlurTransformation(Context context)
    {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
    {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        int[] pixels = new int[w * h];
        toTransform.getPixels(pixels, 0, w, 0, 0, w, h);
        // The inner call blurs across rows (dx 1), and the outer call blurs its result down
        // columns (dy 1).
        pixels = blur(blur(pixels, w, h, 1, 0), w, h, 0, 1);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Each pixel becomes the mean of the pixels up to RADIUS steps of (dx, dy) away on either side.
     */
    private static int[] blur(int[] src, int w, int h, int dx, int dy)
    {
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -RADIUS; k <= RADIUS; k++)
                {
                    int sx = x + k * dx, sy = y + k * dy;
                    // Samples past the border are skipped, so a corner pixel averages only the 9
                    // in-range samples of each pass; k = 0 always counts, so n is at least 1.
                    if (sx < 0 || sy < 0 || sx >= w || sy >= h)
                        continue;
                    int p = src[sy * w + sx];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                // Each channel is averaged on its own with integer division, which rounds down.
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    @Override
    public String getId()
    {
        // The id carries RADIUS, so results blurred with different radii are cached apart.
        return "BlurTransformation" + RADIUS;
    }
}
