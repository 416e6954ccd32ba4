/*
 * Decodes images from file paths, content URIs or byte arrays into bitmaps shaped to a target box
 * of newWidth by newHeight, and can encode them back to JPEG bytes. Options are set through
 * chained setters before a get call. getFromFile and getFromByteArray first pass through scale,
 * which may subsample the decode and turn it by the stored orientation. getFromBitmap then applies
 * resize and crop in that order. Stream getters let scale open the same source twice, once for
 * bounds and once for pixels, and bitmaps replaced along the way are recycled.
 */
package eu.zennelia.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * It works with images.
 * Converts images between files and byte array and resizes them.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class ImageManager {

    private static final String LOG_TAG = ImageManager.class.getSimpleName();

    /**
     * Pixel format for decoding; scale falls back to RGB_565 while this is null.
     */
    private Bitmap.Config _rgbMode;

    public enum ResizeMode {
        EQUAL_OR_GREATER,
        EQUAL_OR_LOWER
    }

    @SuppressWarnings("unused")
    public enum ScaleMode {
        EQUAL_OR_GREATER,
        EQUAL_OR_LOWER
    }

    /**
     * resize replaces a null _resizeMode with EQUAL_OR_GREATER and keeps it; scale substitutes
     * EQUAL_OR_GREATER for a null _scaleMode locally.
     */
    private ResizeMode _resizeMode;
    private ScaleMode _scaleMode;

    /**
     * Target box shared by scale, resize and crop. The one-argument constructor leaves both at 0,
     * and scale then returns null when _isScale is set.
     */
    private int newWidth, newHeight;
    /**
     * _isRecycleSrcBitmap defaults to true and is checked by resize and crop; scale recycles the
     * unrotated bitmap whenever rotation produces a different one.
     */
    private boolean
            _isScale,
            _isResize,
            _isCrop,
            _isRecycleSrcBitmap,
            _useOrientation;

    @SuppressWarnings("unused")
    public ImageManager setRgbMode(Bitmap.Config rgbMode) {
        _rgbMode = rgbMode;
        return this;
    }

    public ImageManager setResizeMode(ResizeMode mode) {
        _resizeMode = mode;
        return this;
    }

    public ImageManager setScaleMode(ScaleMode mode) {
        _scaleMode = mode;
        return this;
    }

    public ImageManager setIsScale(boolean flag) {
        _isScale = flag;
        return this;
    }

    public ImageManager setIsResize(boolean flag) {
        _isResize = flag;
        return this;
    }

    public ImageManager setIsCrop(boolean flag) {
        _isCrop = flag;
        return this;
    }

    public ImageManager setUseOrientation(boolean isUseOrientation) {
        _useOrientation = isUseOrientation;
        return this;
    }

    @SuppressWarnings("unused")
    public ImageManager setIsRecycleSrcBitmap(boolean isRecycle) {
        _isRecycleSrcBitmap = isRecycle;
        return this;
    }

    private Context context;

    public ImageManager(Context context, int newWidth, int newHeight) {
        this(context);
        this.newWidth = newWidth;
        this.newHeight = newHeight;
    }

    public ImageManager(Context context) {
        this.context = context;
        _isScale = false;
        _isResize = false;
        _isCrop = false;
        _isRecycleSrcBitmap = true;
        _useOrientation = false;
    }

    /**
     * A plain path parses to a URI without a scheme, so the orientation comes from EXIF and the
     * stream from FileInputStream; a content URI uses the content resolver for both. With
     * _useOrientation off, -1 means no turn.
     */
    public Bitmap getFromFile(String name) {
        Uri fileUri = Uri.parse(name);
        int orientation = _useOrientation ? getOrientation(context, fileUri) : -1;
        return getFromBitmap(scale(new StreamFromFile(context, name), orientation));
    }

    /**
     * Resize runs first to bring the image near the box, then crop trims the overflow around the
     * centre. With neither flag set, src itself is returned.
     */
    public Bitmap getFromBitmap(Bitmap src) {
        if (src == null)
            return null;
        Bitmap result = src;
        if (_isResize)
            result = resize(result);
        if (_isCrop)
            result = crop(result);
        return result;
    }

    public byte[] getRawFromFile(String name) {
        return getRawFromFile(name, 75);
    }

    /**
     * Encodes as JPEG at the given quality (0 to 100) and recycles the decoded bitmap, so only the
     * bytes remain; null when decoding fails.
     */
    public byte[] getRawFromFile(String name, int quality) {
        final Bitmap bmp = getFromFile(name);
        if (bmp == null)
            return null;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        recycleBitmap(bmp);
        return bos.toByteArray();
    }

    /**
     * Byte arrays carry no orientation here, so -1 skips rotation.
     */
    public Bitmap getFromByteArray(byte[] data) {
        return getFromBitmap(scale(new StreamFromByteArray(data), -1));
    }

    /**
     * Without _isScale and with no turn the stream is decoded once at full size. Otherwise a
     * bounds-only pass consumes the first stream, so a second stream is fetched from the getter
     * for the real decode, which is then turned by angle.
     */
    private Bitmap scale(IStreamGetter stream, int angle) {
        Bitmap result = null;
        try {
            InputStream is = stream.Get();
            if (is == null)
            {
                return result;
            }


            Bitmap.Config config = _rgbMode != null ? _rgbMode : Bitmap.Config.RGB_565;
            // Fast path: one full-size decode of the first stream. inMutable exists only from
            // Honeycomb on, hence the version check.
            if (!_isScale && angle <= 0) {
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = config;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    opts.inMutable = true;
                result = BitmapFactory.decodeStream(is, null, opts);
                is.close();
                return result;
            }

            // Scaling needs a non-zero box because findScaleValue divides by both sides.
            if(_isScale && ((newWidth == 0) | (newHeight == 0)))
            {
                if(is != null)
                    is.close();
                return null;
            }

            ScaleMode mode = _scaleMode != null ? _scaleMode : ScaleMode.EQUAL_OR_GREATER;

            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
            // made, so the stream is spent and must be fetched again.
            BitmapFactory.decodeStream(is, null, opts);
            is.close();

            // swap the source sides when the image is rotated by a quarter turn
            final int srcWidth = (angle == 90 || angle == 270) ? opts.outHeight : opts.outWidth;
            final int srcHeight = (angle == 90 || angle == 270) ? opts.outWidth : opts.outHeight;
            // A quarter-turn source is measured with its sides swapped, matching the box after
            // rotation. Without _isScale the image keeps its full size.
            final int scale = _isScale ? findScaleValue(srcWidth, srcHeight, newWidth, newHeight) : 1;

            // The same Options object is reused: bounds mode is switched off and the sample factor
            // and pixel format are set for the real decode.
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scale;
            opts.inPreferredConfig = config;

            is = stream.Get();
            // The second open can fail on its own, e.g. when the content URI can no longer be
            // opened.
            if (is == null)
                return null;
            result = BitmapFactory.decodeStream(is, null, opts);

            ALog.d(LOG_TAG, "decodeStream size: %1$d x %2$d",
                    opts.outWidth, opts.outHeight);

            is.close();

            // Only 90, 180 and 270 rotate. 0 and -1 leave the bitmap as decoded, and so does a
            // failed decode.
            if(angle > 0 && result != null) {
                Matrix m = new Matrix();
                m.postRotate(angle);
                // Rotates through a matrix with filtering on. createBitmap may hand back the same
                // object, which must then not be recycled.
                Bitmap rotBM = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, true);
                if(result != null && !result.equals(rotBM))
                    recycleBitmap(result);
                result = rotBM;
            }

        } catch (IOException e) {
            ALog.e(LOG_TAG, "scale", e);
            return null;
        }
        return result;
    }

    /**
     * Finds the largest whole factor that keeps both sides at or above the box by flooring each
     * ratio and taking the smaller. For example, 4000 x 3000 into 1000 x 1000 gives min(4, 3) = 3.
     * Ratios below 2 give 1, meaning no subsampling.
     */
    private int findScaleValue(int scrWidth, int scrHeight, int newWidth, int newHeight) {
        int hRatio = (int)Math.floor((float)scrWidth / newWidth);
        int vRatio = (int)Math.floor((float)scrHeight / newHeight);

        int ratio = Math.min(hRatio, vRatio);
        ALog.d(LOG_TAG, "ratio: " + ratio);

        return ratio < 2 ? 1 : ratio;
    }


    /**
     * Keeps the aspect ratio. EQUAL_OR_GREATER makes the result cover the box, matching one side
     * and exceeding or matching the other; EQUAL_OR_LOWER makes it fit inside, matching one side
     * and not exceeding the other.
     */
    private Bitmap resize(final Bitmap src) {
        ALog.d(LOG_TAG, "on resize");
        if (src == null)
            return null;
        if (_resizeMode == null)
            _resizeMode = ResizeMode.EQUAL_OR_GREATER;
        Bitmap result = null;
        int scrWidth = src.getWidth();
        int scrHeight = src.getHeight();
        // проверка
        if ((_resizeMode == ResizeMode.EQUAL_OR_GREATER
                && (scrWidth <= newWidth || scrHeight <= newHeight))
                || (_resizeMode == ResizeMode.EQUAL_OR_LOWER
                && scrWidth <= newWidth && scrHeight <= newHeight))
            // image scale <= new scale
            return src;
        // With a 100 x 100 box and a 400 x 200 source, aspRatio 2 exceeds boxRatio 1.
        // EQUAL_OR_GREATER gives 200 x 100, while EQUAL_OR_LOWER takes the else branch and gives
        // 100 x 50.
        float aspRatio = (float) scrWidth / (float) scrHeight;
        float boxRatio = (float) newWidth / (float) newHeight;
        int resultWidth = newWidth;
        int resultHeight = newHeight;
        // высчитываем новые размеры
        if ((aspRatio > boxRatio && _resizeMode == ResizeMode.EQUAL_OR_GREATER)
                || (aspRatio < boxRatio && _resizeMode == ResizeMode.EQUAL_OR_LOWER))
            resultWidth = (int) (resultHeight * aspRatio);
        else
            resultHeight = (int) (resultWidth / aspRatio);
        ALog.d(LOG_TAG, "resize size: %1$d x %2$d",
                resultWidth, resultHeight);
        result = Bitmap.createScaledBitmap(src, resultWidth, resultHeight, true);
        if(_isRecycleSrcBitmap && !(src.equals(result)))
            recycleBitmap(src);
        return result;
    }

    /**
     * Cuts a centred window of at most newWidth by newHeight. A side shorter than the box keeps
     * its full length at offset 0, e.g. 200 x 80 into 100 x 100 gives left 50, top 0 and size 100
     * x 80. Returns null if createBitmap throws.
     */
    private Bitmap crop(final Bitmap src) {
        ALog.d(LOG_TAG, "on crop");
        if (src == null)
            return null;
        Bitmap result;
        int left = 0, top = 0;
        int scrWidth = src.getWidth();
        int scrHeight = src.getHeight();
        if (scrWidth > newWidth)
            left = (scrWidth - newWidth) / 2;
        if (scrHeight > newHeight)
            top = (scrHeight - newHeight) / 2;
        // When both sides already fit, src is returned untouched.
        if (scrWidth <= newWidth && scrHeight <= newHeight)
            return src;
        result = null;
        try {
            ALog.d(LOG_TAG, "crop info: %1$d %2$d %3$d %4$d %5$d %6$d",
                    scrWidth, scrHeight, left, top, newWidth, newHeight);
            result = Bitmap.createBitmap(src, left, top,
                    Math.min(scrWidth, newWidth),
                    Math.min(scrHeight, newHeight));
        } catch (Exception e) {
            ALog.e(LOG_TAG, "crop", e);
        }
        if(_isRecycleSrcBitmap && !(src.equals(result)))
            recycleBitmap(src);
        return result;
    }

    /**
     * Public and static so callers can release bitmaps they got from this class. Null and
     * already-recycled bitmaps are ignored, and System.gc() only requests a collection.
     */
    public static void recycleBitmap(final Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            System.gc();
        }
    }

    ///! IStreamGetter provides an input stream according to circumstances.
    private interface IStreamGetter {
        /**
         * Each call must return a fresh stream positioned at the start, since scale may read the
         * source twice; null means the source cannot be opened.
         */
        InputStream Get();
    }

    ///! IStreamGetter implementation that provides input stream from a byte array.
    private static class StreamFromByteArray implements IStreamGetter {
        public StreamFromByteArray(byte[] array) {
            _rawImage = array;
        }

        @Override
        public InputStream Get() {
            // A null array yields no stream, so scale returns null.
            if (_rawImage == null)
                return null;
            return new ByteArrayInputStream(_rawImage);
        }

        private byte[] _rawImage;
    }

    ///! IStreamGetter implementation that provides input stream from the file.
    private static class StreamFromFile implements IStreamGetter {
        public StreamFromFile(Context ctx, String path) {
            _path = path;
            _ctx = ctx;
        }

        @Override
        public InputStream Get() {
            try {
                Uri uri = Uri.parse(_path);
                // Only the content scheme goes through the ContentResolver; any other string is
                // opened verbatim as a file path.
                return ("content".equals(uri.getScheme())) ? _ctx.getContentResolver().openInputStream(uri) :
                        new FileInputStream(_path);
            } catch (FileNotFoundException e) {
                ALog.e(LOG_TAG, "Get", e);
                return null;
            }
        }

        private String _path;
        private Context _ctx;
    }

    /**
     * Returns the turn in degrees, or -1 when unknown. For content URIs it takes the ORIENTATION
     * column when the query returns exactly one row. Otherwise EXIF tags map to 0, 90, 180 or 270,
     * and flips, transposes, a missing tag or a read error give -1.
     */
    private static int getOrientation(Context context, Uri uri) {
        int result = -1;
        if("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] {
                    MediaStore.Images.ImageColumns.ORIENTATION },
                    null, null, null);
            // The cursor is closed on both branches; a row count other than one leaves -1.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        } else {
            try {
                ExifInterface ei = new ExifInterface(uri.getPath());
                int orientation = ei.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        -1);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270;
                    break;
                    case ExifInterface.ORIENTATION_NORMAL:
                        result = 0;
                        break;
                    default:
                        result = -1;
                }
            } catch(Exception e)
            {
                ALog.e(LOG_TAG, "getOrientation", e);
            }
        }

        return result;
    }


}
