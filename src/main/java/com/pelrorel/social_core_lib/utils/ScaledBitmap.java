/*
 * Loads an image from a resource, content URI, byte array or existing bitmap and resizes it to a
 * requested width while keeping its aspect ratio. For encoded sources it first reads only the
 * image bounds, derives a power-of-two sample size from them, then decodes again with that sample
 * size so the decoded bitmap is already near the target. scaleToWidth then resamples that bitmap
 * to the exact width, and the result replaces the single bitmap field read through getBitmap.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScaledBitmap {
    private Bitmap bitmap;

    public ScaledBitmap(Resources res, int id, int targetWidth) throws IOException {
        decodeResource(res, id, readSampleInfoFromResource(res, id, targetWidth));
        scaleToWidth(targetWidth);
    }
    /**
     * The stream is opened twice because the bounds-only pass consumes it; the second open starts
     * again at the first byte for the real decode.
     */
    public ScaledBitmap(String uriString, Context context, int targetWidth) throws IOException {
        InputStream stream = null;
        SampleInfo sampleInfo = null;
        try {
            stream = context.getContentResolver().openInputStream(Uri.parse(uriString));
            sampleInfo = readSampleInfoFromStream(stream, targetWidth);
        } finally {
            if (stream != null) stream.close();
        }

        try {
            stream = context.getContentResolver().openInputStream(Uri.parse(uriString));
            decodeStream(stream, sampleInfo);
            scaleToWidth(targetWidth);
        } finally {
            stream.close();
        }
    }
    public ScaledBitmap(byte[] data, Context context, int targetWidth) throws IOException {
        InputStream stream = null;
        SampleInfo sampleInfo = null;
        try {
            stream = new ByteArrayInputStream(data);
            sampleInfo = readSampleInfoFromStream(stream, targetWidth);
        } finally {
            stream.close();
        }

        try {
            // A fresh ByteArrayInputStream over the same array gives the second pass its own read
            // position from the start.
            stream = new ByteArrayInputStream(data);
            decodeStream(stream, sampleInfo);
            scaleToWidth(targetWidth);
        } finally {
            stream.close();
        }
    }
    public ScaledBitmap(Uri uri, Context context, int targetWidth) throws IOException {
        InputStream stream = null;
        SampleInfo sampleInfo = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            sampleInfo = readSampleInfoFromStream(stream, targetWidth);
        } finally {
            if (stream != null) stream.close();
        }

        try {
            stream = context.getContentResolver().openInputStream(uri);
            decodeStream(stream, sampleInfo);
            scaleToWidth(targetWidth);
        } finally {
            stream.close();
        }
    }
    public Bitmap getBitmap() {
        return bitmap;
    }
    /**
     * There is no sampling step here: the given bitmap is resampled straight to the width.
     */
    public ScaledBitmap(Bitmap bitmap, int width) {
        this.bitmap = bitmap;
        scaleToWidth(width);
    }
    private void scaleToWidth(int width) {
        int oldWidth = this.bitmap.getWidth();
        int oldHeight = this.bitmap.getHeight();

        // Source pixels per target pixel; for example, 1000 wide to 300 gives 3.333.
        float iscale = (float)this.bitmap.getWidth() / (float)width;

        // The height is truncated to whole pixels before the factor is formed: 751 / 3.333 = 225.3
        // becomes 225, so the vertical factor is 225 / 751 and the output is 300 by 225.
        float vscale = (int)((float)oldHeight / iscale) / (float)oldHeight;

        Matrix matrix = new Matrix();
        matrix.postScale((float)width / oldWidth, vscale);
        // With filtering on, the matrix is applied with smoothing and a new bitmap replaces the
        // field.
        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
    }

    private void decodeStream(InputStream stream, SampleInfo sampleInfo) {
        Matrix matrix = new Matrix();
        matrix.postScale(sampleInfo.scale, sampleInfo.scale);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleInfo.sampleSize;
        // inSampleSize makes the decoder keep one pixel per sampleSize along each axis.
        bitmap = BitmapFactory.decodeStream(stream,null, options);
    }
    private void decodeResource(Resources res, int id, SampleInfo sampleInfo) {
        Matrix matrix = new Matrix();
        matrix.postScale(sampleInfo.scale, sampleInfo.scale);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleInfo.sampleSize;
        bitmap = BitmapFactory.decodeResource(res, id, options);
    }
    private SampleInfo readSampleInfoFromStream(InputStream stream, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);

        return computeSampleInfo(options.outWidth, options.outHeight, targetWidth);
    }
    private SampleInfo readSampleInfoFromResource(Resources res, int id, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        return computeSampleInfo(options.outWidth, options.outHeight, targetWidth);
    }
    // Picks the largest power-of-two sample size that keeps the decoded image at least the target size.
    private SampleInfo computeSampleInfo(int width, int height, int targetWidth) {
        SampleInfo sampleInfo = new SampleInfo();
        // This is integer division: 4000 / 1000 gives 4.0, any width below targetWidth gives 0,
        // and a targetWidth of 0 throws ArithmeticException.
        sampleInfo.scale = width / targetWidth;

        sampleInfo.sampleSize = 1;

        // For 3000 / 4 this gives 750. When scale is 0 the float division yields infinity, which
        // casts to Integer.MAX_VALUE, so the loop never runs and sampleSize stays 1.
        int resultHeight = (int)((float)height / sampleInfo.scale);
        // For 4000 by 3000 at target 1000, the loop halves to 2000 by 1500, then to 1000 by 750,
        // and stops at sampleSize 4 because 500 is below 1000.
        while ((width / 2 >= targetWidth) && (height / 2 >= resultHeight)) {
            width /= 2;
            height /= 2;
            sampleInfo.sampleSize *= 2;
        }

        return sampleInfo;
    }

    /**
     * sampleSize feeds BitmapFactory.Options.inSampleSize; scale holds the truncated width ratio.
     */
    private static class SampleInfo {
        int sampleSize;
        float scale;
    }

}
