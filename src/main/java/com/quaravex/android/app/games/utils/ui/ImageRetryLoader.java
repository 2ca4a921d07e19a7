/*
 * Loads an image URL into an ImageView through Glide, retrying failed requests before reporting to
 * an optional callback. load() builds the request, with a placeholder drawable when placeholderRes
 * is nonzero, and attaches requestListener. On failure the listener calls load() again until
 * retryCount reaches 3, so a URL gets at most four attempts before onFailed runs. Success calls
 * onReady, and both paths allow a null callback.
 */
package com.quaravex.android.app.games.utils.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.quaravex.android.logging.Logger;

public class ImageRetryLoader {

    private Context context;
    private ImageView imageView;
    private String url;
    private int placeholderRes;
    private ImageRetryCallback callback;
    /**
     * Counts retries over the object's whole life; it is never reset, so calling load() again
     * after earlier failures leaves fewer retries.
     */
    private int retryCount;

    public ImageRetryLoader(final Context context, final ImageView imageView, final String url, int placeholderRes) {
        this(context, imageView, url, placeholderRes, null);
    }

    public ImageRetryLoader(final Context context, final ImageView imageView, final String url,
                            final ImageRetryCallback callback) {
        this(context, imageView, url, 0, callback);
    }

    public ImageRetryLoader(final Context context, final ImageView imageView, final String url,
                            int placeholderRes, final ImageRetryCallback callback) {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
        this.placeholderRes = placeholderRes;
        this.callback = callback;
    }

    public void load() {
        // Zero means no placeholder; the constructor that takes only a callback passes it.
        if(placeholderRes == 0) {

            Glide
                    .with(context)
                    .load(url)
                    .listener(requestListener)
                    .dontAnimate()
                    .fitCenter()
                    .into(imageView);

        } else {

            Drawable placeholder = ContextCompat.getDrawable(context, placeholderRes);

            Glide
                    .with(context)
                    .load(url)
                    .placeholder(placeholder)
                    .listener(requestListener)
                    .dontAnimate()
                    .fitCenter()
                    .into(imageView);
        }
    }

    private RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String url, Target<GlideDrawable> target, boolean isFirstResource) {
            Logger.error(e, "ImageRetryLoader: Image failed, model = %1$s, isFirstResource = %2$s", url, isFirstResource);

            // At retryCount 0, 1 and 2 a new attempt starts; the failure seen at 3 is the fourth
            // and goes to the callback instead.
            if(retryCount < 3) {
                retryCount++;
                load();
            } else if (callback != null){
                callback.onFailed(imageView);
            }
            // Returning false leaves Glide's own failure handling of the target in place.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String url, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            Logger.debug("ImageRetryLoader: Image ready, model = %1$s, isFirstResource = %2$s", url, isFirstResource);
            if (callback != null){
                callback.onReady(imageView);
            }
            return false;
        }
    };

    public interface ImageRetryCallback {

        void onReady(ImageView view);

        void onFailed(ImageView view);
    }
}
