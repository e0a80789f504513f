package au.com.lanvilin.sourdoughapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import au.com.lanvilin.sourdoughapprentice.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads list thumbnails off the main thread. It caches them in a per-instance LRU map limited to
 * 30 entries, backed by a static soft-reference map.
 */
public class ImageLoader {

    private static final BreadUtils.LogMessage logKey = new BreadUtils.LogMessage("IMAGELOADER_001", "{0}");

    private Context context;

    public ImageLoader(Context ctx) {
        context = ctx;
    }

    /**
     * Fake Drawable that has a reference to the image load task that's loading the image for this
     * widget.
     *
     * We use the drawable contents of the image view to store the reference to the image load task.
     *
     * Using the drawable contents also saves us from having to clear out the load task reference if
     * the image view is recycled.
     */
    static class TaskDrawable extends ColorDrawable {
        private final WeakReference<ImageLoadTask> task;

        public TaskDrawable(ImageLoadTask task) {
            super(0xFFFFFFFF);  // white placeholder drawable
            // The reference is weak so the drawable does not keep a finished task alive; getTask
            // then returns null.
            this.task = new WeakReference<>(task);
        }

        public ImageLoadTask getTask() {
            return task.get();
        }
    }

    //Get the currently running asynchronous task
    private static ImageLoadTask getImageTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                return ((TaskDrawable)drawable).getTask();
            }
        }
        return null;
    }


    /**
     * The ImageLoadTask (AsyncTask) does a few things
     *
     * 1) does the image loading and scaling
     * 2) caches the results
     * 3) checks to see if the Image view has been recycled or otherwise cancelled
     */
    class ImageLoadTask extends AsyncTask {
        private final WeakReference<ImageView> imageViewRef;
        private String url;

        public ImageLoadTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        /**
         * This runs on the background thread. url is set here, so it stays null until the task
         * actually starts.
         */
        protected Bitmap decodeInBackground(String... params) {
            url = params[0];
            return decodeScaledBitmap(url);
        }

        protected void deliverBitmap(Bitmap bitmap) {
            BreadUtils.AppLog.log(logKey, new Object[]{"onPostExecute - received scaled image for " + url});
            // The bitmap is cached even when the task was cancelled, so the decode work is kept
            // for the next request.
            putInCache(url, bitmap);

            // if cancelled, set null image to avoid overwriting new images show in recycled views
            if (isCancelled()) bitmap = null;

            // set image if still attached to a view and still actually the current one and show
            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                final ImageLoadTask viewTask = getImageTask(imageView);
                // The image is set only while the view still holds this task's placeholder; a
                // recycled view with another task or bitmap is left alone. If the view was
                // collected, getImageTask(null) returns null and nothing is set.
                if (this == viewTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            deliverBitmap((Bitmap) bitmap);
        }
    }


    // combine soft cache and lru cache - in case any images slip off the lru cache they'll be re-used if not
    // yet GC'd
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>(15);

    /**
     * Above 30 entries the eldest moves to the soft map instead of being dropped. The map is
     * access-ordered, so the eldest is the least recently used.
     */
    private static final int maxCacheSize = 30;
    // cache of bitmaps
    private final HashMap<String, Bitmap> lruCache = new LinkedHashMap<String, Bitmap>(15, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > maxCacheSize) {
                // move the eldest bitmap to the soft cache
                softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                return true;
            }
            return false;
        }
    };

    /**
     * The Handler binds to the Looper of the thread that builds the loader, so the loader must be
     * created on a thread that has one.
     */
    private final Handler handler = new Handler();

    private final Runnable clearCacheTask = new Runnable() {
        @Override
        public void run() {
            clearCache();
        }
    };





    public void displayImage(String imagePath, ImageView imageView) {
        // Every request pushes the cache clear back by another hour.
        scheduleCacheTrim();

        // image in cache?
        Bitmap bitmap = getCachedBitmap(imagePath);
        if (bitmap == null) {
            // not found - if not already loading then load and scale
            BreadUtils.AppLog.log(logKey, new Object[]{"setImageIntoImageView - Request to load and scale image "+imagePath});
            loadImageAsync(imagePath, imageView);
        } else {
            BreadUtils.AppLog.log(logKey, new Object[]{"setImageIntoImageView - Found image in cache for "+imagePath});
            // A pending load for a different path is cancelled so it cannot replace this bitmap
            // later.
            cancelPendingLoad(imagePath, imageView);
            // show the image
            imageView.setImageBitmap(bitmap);
        }
    }

    private void loadImageAsync(final String url, final ImageView imageView) {
        // This returns false when the view already has a load for the same url, so no duplicate
        // task starts.
        if (cancelPendingLoad(url, imageView)) {
            ImageLoadTask asyncTask = new ImageLoadTask(imageView);
            // associate the download data with the imageView
            final TaskDrawable placeholder = new TaskDrawable(asyncTask);
            // clear the ImageView
            imageView.setImageDrawable(placeholder);
            // start downloading
            BreadUtils.AppLog.log(logKey, new Object[]{"getImageThenSetIntoView - Scheduled image load for "+url});
            asyncTask.execute(new String[]{url});
        }
    }

    /**
     * Check if another image load is already pending for this image.
     * <p/>
     * If so, attempt to cancel the pending load and give the current image view the pending image
     * request.
     *
     * @return true if the old request was cancelled or no other request was in progress. False means
     * another load is already pending for the image view.
     */
    private static boolean cancelPendingLoad(String url, ImageView imageView) {
        final ImageLoadTask pendingTask = getImageTask(imageView);


        if (pendingTask != null) {
            final String imageUrl = pendingTask.url;
            // A null url means the task has not started decoding yet, so it is treated as a
            // different request and cancelled.
            if ((imageUrl == null) || (!imageUrl.equals(url))) {
                BreadUtils.AppLog.log(logKey, new Object[]{"cancelImageLoad - Flagged for cancel on " + url});
                pendingTask.cancel(true);
            } else {
                // The same image is already being loaded.
                return false;
            }
        }
        return true;
    }

    Bitmap decodeScaledBitmap(String imagePath) {
        // calculate the bounds we're looking for
        int width = Math.round(context.getResources().getDimension(R.dimen.list_image_width));
        int height = Math.round(context.getResources().getDimension(R.dimen.list_image_height));

        BreadUtils.AppLog.log(logKey, new Object[]{"Calling bitmap factory to scale image to "+width+" x " + height+" for "+imagePath});

        // decode
        return Recipe.loadThumbnail(context, imagePath, width, height);
    }

    /**
     * Put a bitmap in the lru cache
     */
    private void putInCache(final String path, final Bitmap bitmap) {
        if (bitmap != null) {
            // first add to LRU cache
            synchronized (lruCache) {
                lruCache.put(path, bitmap);
            }
        }
    }

    /**
     * Get an image from that cache
     */
    private Bitmap getCachedBitmap(final String path) {
        synchronized (lruCache) {
            // get from LRU first
            Bitmap bitmap = lruCache.get(path);
            if (bitmap != null) {
                lruCache.remove(path);
                lruCache.put(path, bitmap);
                return bitmap;
            }
        }
        // then check the non LRU cache
        SoftReference<Bitmap> ref = softCache.get(path);
        // Soft entries last until the garbage collector clears them. A cleared entry is removed
        // here.
        if (ref != null) {
            Bitmap bitmap = ref.get();
            if (bitmap != null) {
                return bitmap;
            }
            // reference cleared so remove it
            softCache.remove(path);
        }
        // not found
        return null;
    }

    public void clearCache() {
        // softCache is static, so this also empties it for every ImageLoader instance.
        lruCache.clear();
        softCache.clear();
    }

    private void scheduleCacheTrim() {
        // schedule a cache clear in an hour
        handler.removeCallbacks(clearCacheTask);
        // 60 * 60 * 1000 = 3,600,000 ms. The removeCallbacks above keeps only one clear pending.
        handler.postDelayed(clearCacheTask, 60 * 60 * 1000);
    }
}
