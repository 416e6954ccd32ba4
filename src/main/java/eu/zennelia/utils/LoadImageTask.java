/*
 * Loads one image into an ImageView off the UI thread. The first execute argument is a file name
 * looked up under dirName. When that file is missing or undecodable, the image is downloaded from
 * urlPath plus the name, saved under dirName and decoded from the saved file. onPostExecute then
 * shows the bitmap with colorResId as background, or hides the view when nothing loaded. The view
 * is held through a WeakReference, so a pending task does not keep it alive.
 */
package eu.zennelia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = LoadImageTask.class.getSimpleName();

    private Context context;
    private String dirName;
    private String urlPath;
    private final WeakReference<ImageView> imageViewReference;
    /**
     * Background resource set behind a loaded image; 0 clears any background.
     */
    private int colorResId = 0;

    public LoadImageTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.colorResId = 0;
    }

    public LoadImageTask(Context context, ImageView imageView, String dirName) {
        this.context = context;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.dirName = dirName;
        this.colorResId = 0;
    }

    public LoadImageTask(Context context, ImageView imageView, String dirName, String urlPath) {
        this.context = context;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.dirName = dirName;
        this.urlPath = urlPath;
        this.colorResId = 0;
    }

    public LoadImageTask(Context context, ImageView imageView, String dirName, String urlPath, int colorResId) {
        this.context = context;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.dirName = dirName;
        this.urlPath = urlPath;
        this.colorResId = colorResId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Bitmap doInBackground(String... params) {
        // Only params[0] is used. This runs on a worker thread, so the view is not touched here.
        Bitmap b = openBitmap(params[0]);
        if (b != null)
            return b;

        // Download from Url
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Cancellation is handled as a failed load, so the view ends up hidden.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            // The view may have been collected while the task ran, in which case the result is
            // dropped.
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setBackgroundResource(colorResId);
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setAdjustViewBounds(true);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null when the directory is missing and cannot be created, on a non-200 response, on
     * a failed save, or on any exception, which is reported through ALog.w with the throwable. The
     * body is buffered in memory, fileSave replaces any file of the same name, and openBitmap then
     * decodes from disk, so the shown image is the cached copy.
     */
    private Bitmap downloadBitmap(String fileName) {
            HttpURLConnection urlConnection;
            String imageUrl = this.urlPath + fileName;
            try {
                if (!FileUtils.fileExists(dirName, true))
                    if (!FileUtils.forceDirectories(dirName))
                        return null;
                URL url = new URL(imageUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    // Any status other than 200 skips reading and falls through to null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConnection.getInputStream();
                        byte[] buff = new byte[1024];
                        ByteArrayOutputStream os = null;
                        try {
                            os = new ByteArrayOutputStream();
                            int len;
                            while ((len = is.read(buff)) != -1)
                                os.write(buff, 0, len);
                            if (FileUtils.fileSave(dirName, fileName, os.toByteArray()))
                                return openBitmap(fileName);
                        } finally {
                            if (os != null)
                                os.close();
                        }
                    }
                } finally {
                    // disconnect runs even when reading or saving throws, releasing the
                    // connection.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            } catch (Exception e) {
                ALog.w(LOG_TAG, "Error downloading image from " + imageUrl, e);
            }

            return null;
    }


    /**
     * Decodes dirName/name at full size with default options. Returns null for a null or empty
     * name, a missing path or a directory, or data BitmapFactory cannot decode.
     */
    private Bitmap openBitmap(String name) {
        Bitmap result = null;
        try {
            if ((name != null) && !(name.isEmpty())) {
                String fname = FileUtils.fullFileName(dirName, name);
                if (!FileUtils.fileExists(fname, false))
                    return null;
                File f = new File(fname);
                FileInputStream fis = new FileInputStream(f);
                try {
                    result = BitmapFactory.decodeStream(fis);
                } finally {
                    fis.close();
                }
            }
        } catch (FileNotFoundException e) {
            ALog.e(LOG_TAG, "openBitmap.FileNotFoundException", e);
        } catch (Exception e) {
            ALog.e(LOG_TAG, "openBitmap.Exception", e);
        }
        return result;
    }

}
