package ir.obrimex.radkituniversal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapUtil {

    private final static String TAG = "BitmapUtil";

    private final static int FADE_IN_DURATION = 200;

    /**
     * Save Bitmap in internal storage
     *
     * @param context Application context
     * @param bitmap  Bitmap
     * @param picName Name of internal storage file
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String picName) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Load Bitmap from internal storage
     *
     * @param context Application context
     * @param picName Name of internal storage file
     */
    private static Bitmap loadBitmap(Context context, String picName) {
        Bitmap b = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fileInputStream);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    /**
     * Async load Bitmap from internal storage and set it to <code>imageView</code>
     * <p>
     * You can load your bitmap with transition by just executing this method
     *
     * @param picName   Name of internal storage file
     * @param imageView <code>imageView</code> to set loaded bitmap
     */
    public static void loadToImageViewAsync(String picName, ImageView imageView) {
        new LoadToImageViewTask(imageView).execute(picName);
    }

    /**
     * Background thread to load Bitmap from internal storage to imageView
     */
    private static class LoadToImageViewTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> mImageViewReference;

        LoadToImageViewTask(ImageView imageView) {
            mImageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            ImageView imageView = mImageViewReference.get();

            // weak reference check
            if (imageView == null)
                return null;

            Context context = imageView.getContext();

            // detached from window check
            if (context == null)
                return null;

            return loadBitmap(context, params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();

            if (imageView == null || bitmap == null)
                return;

            Context context = imageView.getContext();

            // detached from window check
            if (context == null)
                return;

            // a dummy bitmap with 0 alpha used to transit from it to loaded bitmap
            // no need to keep this bitmap anywhere, so no need to recycle it
            Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            Drawable[] transitionDrawables = new Drawable[]{
                    new BitmapDrawable(context.getResources(), b),
                    new BitmapDrawable(context.getResources(), bitmap)
            };
            TransitionDrawable transitionDrawable = new TransitionDrawable(transitionDrawables);

            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(FADE_IN_DURATION);
        }
    }
}
