/*
 * A Picasso Transformation that redraws each image through a zero-saturation colour matrix into a
 * new ARGB bitmap of the same size.
 */
package com.brabelor.http.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Greys an image (the thumbnails of completed ads).
 */
public class GrayscaleTransformation implements Transformation {
    /** The caller's Picasso; the greying needs nothing from it. */
    public GrayscaleTransformation(Picasso picasso) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        // Picasso requires the source to be recycled when transform returns a different bitmap, so
        // source must not be touched after this.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso adds this to its cache key, so greyed and normal copies of one image are cached
        // apart.
        return "grayscale";
    }
}
