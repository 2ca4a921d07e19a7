/*
 * Loads a drawable resource into an ImageView through Glide and reports the outcome to a
 * caller-supplied callback. load() starts the request with requestListener attached; the listener
 * logs the result, passes the ImageView to onReady or onFailed, and returns false so Glide still
 * updates the target as usual.
 */
package com.quaravex.android.app.games.utils.ui;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.quaravex.android.logging.Logger;

public class ImageResourceSetter {

    private Context context;
    private ImageView imageView;
    private int resId;
    private ImageResourceCallback callback;

    public ImageResourceSetter(final Context context,
                               final ImageView imageView, final int resId,
                               final ImageResourceCallback callback) {
        this.context = context;
        this.imageView = imageView;
        this.resId = resId;
        this.callback = callback;
    }

    /**
     * dontAnimate drops Glide's crossfade, so the image appears at once.
     */
    public void load() {
        Glide
                .with(context)
                .load(Integer.valueOf(resId))
                .listener(requestListener)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * callback is called with no null check, so the constructor must receive a non-null callback.
     */
    private RequestListener<Integer, GlideDrawable> requestListener = new RequestListener<Integer, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
            Logger.error(e,
                    "ImageResourceSetterHelper: Image failed, model = %1$s, isFirstResource = %2$s",
                    model,
                    isFirstResource);

            callback.onFailed(imageView);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target,
                         boolean isFromMemoryCache, boolean isFirstResource) {

            Logger.debug(
                    "ImageResourceSetterHelper: Image ready, model = %1$s, isFirstResource = %2$s",
                    model,
                    isFirstResource);

            callback.onReady(imageView);
            return false;
        }
    };

    /**
     * Both methods receive the ImageView given to the constructor, letting one callback serve
     * several setters.
     */
    public interface ImageResourceCallback {

        void onReady(ImageView view);

        void onFailed(ImageView view);
    }
}
