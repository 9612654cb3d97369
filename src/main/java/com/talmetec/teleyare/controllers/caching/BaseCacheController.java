/*
 * Shared bitmap helpers for the cache controllers: decoding a file down to a requested size,
 * scaling an existing bitmap, and converting between Bitmap and JPEG bytes. File decoding first
 * reads only the bounds, then derives inSampleSize from them and decodes again with it. The
 * sentinel MAX_WIDTH_HEIGHT_MODE, passed as the height, switches to a mode where a single value
 * bounds the longer side. Subclasses implement URL-keyed get, put, isCached and clearCache.
 */
package com.talmetec.teleyare.controllers.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;

public abstract class BaseCacheController {
    /**
     * Zero follows the convention used below: a size of 0 means keep the original dimensions.
     */
    public static final int ORIGINAL_SIZE = 0;
    protected static final String TAG = "CACHING";
    /**
     * Never a real height. It is passed as reqHeight to say that reqWidth is a bound on the longer
     * side.
     */
    private static final int MAX_WIDTH_HEIGHT_MODE = -1000;
    protected int mMaxWidthHeightSize = 0;


    public void setMaxWidthHeightSize(int maxWidthHeightSize) {
        mMaxWidthHeightSize = maxWidthHeightSize;
    }


    /**
     * Sets the longer side to the bound and scales the other side by the aspect ratio, truncating.
     * Example: bound 400 on 1600x1200 gives width 400 and height 400*1200/1600 = 300. A square
     * image takes the else branch.
     */
    private static Point m_getResizedWidthAndHeight(int maxWidthOrHeightReq, int bitmapWidth, int bitmapHeight) {
        Point rt = new Point();
        int reqWidth, reqHeight;
        if (bitmapWidth > bitmapHeight) {
            reqWidth = maxWidthOrHeightReq;
            reqHeight = reqWidth * bitmapHeight / bitmapWidth;
        } else {
            reqHeight = maxWidthOrHeightReq;
            reqWidth = reqHeight * bitmapWidth / bitmapHeight;
        }
        rt.set(reqWidth, reqHeight);
        return rt;
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // A non-positive request falls back to the image's own size. That dimension then never
        // forces downsampling.
        if (reqWidth <= 0) reqWidth = width; //no limitation
        if (reqHeight <= 0) reqHeight = height; //no limitation
        int inSampleSize = 1;
        // Example: a 4000x3000 image with a 1000x1000 request gives height ratio 3 and width ratio
        // 4, so inSampleSize is 3. An image already within bounds keeps 1.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int maxWidthOrHeightReq) {
        int inSampleSize;
        // A non-positive bound, or bounds that were not decoded, gives a sample size of 1, so the
        // image is decoded at full size.
        if (maxWidthOrHeightReq <= 0) {
            inSampleSize = calculateInSampleSize(options, 0, 0);//original size
        } else {
            int bitmapHeight = options.outHeight;
            int bitmapWidth = options.outWidth;
            if (bitmapWidth > 0 && bitmapHeight > 0) {
                Point wh = m_getResizedWidthAndHeight(maxWidthOrHeightReq, bitmapWidth, bitmapHeight);
                int reqWidth = wh.x;
                int reqHeight = wh.y;
                inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            } else {
                inSampleSize = 1;
            }
        }

        return inSampleSize;
    }

    public static Bitmap getResizedBitmap(String filePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        File file = new File(filePath);
        // Returns null when the file is missing or its bounds cannot be decoded. A failed bounds
        // decode leaves outWidth and outHeight at -1.
        if (file.exists()) {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inDither = false;
            options.inScaled = false;
            // Only outWidth and outHeight are filled here, because inJustDecodeBounds is true. The
            // pixel decode happens after inSampleSize is set.
            BitmapFactory.decodeFile(filePath, options);

            if (options.outHeight != -1 && options.outWidth != -1) { //its a valid bitmap image
                // Calculate inSampleSize
                if (reqHeight == MAX_WIDTH_HEIGHT_MODE) {
                    options.inSampleSize = calculateInSampleSize(options, reqWidth);
                } else
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
        }
        return bitmap;
    }

    public static Bitmap getResizedBitmap(String filePath, int maxWidthOrHeightReq) {
        return getResizedBitmap(filePath, maxWidthOrHeightReq, MAX_WIDTH_HEIGHT_MODE);
    }


    public static Bitmap getResizedBitmap(Uri uri, int reqWidth, int reqHeight) {
        return getResizedBitmap(uri.getPath(), reqWidth, reqHeight);
    }


    /**
     * Only shrinks, never enlarges. Example: 800x600 with bound 400 becomes 400x300, while bound
     * 1000 returns the same instance. A bound of 0 also returns the input unchanged.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxWidthOrHeightReq) {

        int w = maxWidthOrHeightReq;
        int h = maxWidthOrHeightReq;
        if (w == 0) { //no change
            w = bitmap.getWidth();
        }
        if (h == 0) { //no change
            h = bitmap.getHeight();
        }

        if (w < bitmap.getWidth() || h < bitmap.getHeight()) {
            Point wh = new Point(w, h);
            if (maxWidthOrHeightReq != 0) {
                wh = m_getResizedWidthAndHeight(maxWidthOrHeightReq, bitmap.getWidth(), bitmap.getHeight());
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, wh.x, wh.y, false);
        }
        return bitmap;
    }

    public static byte[] convertBitmapToArray(Bitmap bitmap) {
        byte[] byteArray = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 50, so the bytes are lossy and carry no transparency. A
            // null bitmap gives null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byteArray = stream.toByteArray();
        }
        return byteArray;
    }


    public static Bitmap convertArrayToBitmap(byte[] bitmapArray) {
        // Null input gives null. BitmapFactory returns null for bytes it cannot decode.
        return bitmapArray != null ? BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length) : null;

    }

    public abstract Bitmap get(String url);

    public abstract void put(String url, Bitmap bitmap);

    public abstract boolean isCached(String url);

    public abstract void clearCache() throws Exception;

}
