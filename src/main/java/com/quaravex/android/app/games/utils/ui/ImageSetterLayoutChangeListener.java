/*
 * Loads a server-sized image into an ImageView once layout bounds are known, acting as a
 * View.OnLayoutChangeListener that must be added to a view before any load starts. onLayoutChange
 * reacts to changed, nonzero bounds, adjusts one dimension by ScaleMode and stores the result in
 * scaledWidth and scaledHeight. load() then gets a URL carrying those sizes from
 * AppUtils.buildImageUrl and starts a Glide request with requestListener. Failures retry through
 * load() until retryCount reaches 3, then go to the optional callback.
 */
package com.quaravex.android.app.games.utils.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.logging.Logger;

public class ImageSetterLayoutChangeListener implements View.OnLayoutChangeListener {

    /**
     * Chooses which measured dimension onLayoutChange replaces: NO_SCALE keeps both, SCALE_WIDTH
     * recomputes width from height, SCALE_HEIGHT recomputes height from width, each using
     * targetWidth and targetHeight.
     */
    public enum ScaleMode {
        NO_SCALE,
        SCALE_WIDTH,
        SCALE_HEIGHT
    }

    private Context context;
    private ImageView imageView;
    private String url;
    /**
     * Size from the last accepted layout after scaling; load() and every retry read it.
     */
    private int scaledWidth;
    private int scaledHeight;
    private int targetWidth;
    private int targetHeight;
    private int placeholderRes;
    private ScaleMode scaleMode;
    private ImageSetterCallback callback;
    /**
     * Never reset, so the three retries are shared by every load this listener starts, including
     * loads from later layout changes.
     */
    private int retryCount;

    public ImageSetterLayoutChangeListener(final Context context, final ImageView imageView, final String url,
                                           int placeholderRes) {
        // Zero targets are paired with NO_SCALE, so the proportional calculations never see them.
        this(context, imageView, url, 0, 0, ScaleMode.NO_SCALE, placeholderRes);
    }

    public ImageSetterLayoutChangeListener(final Context context, final ImageView imageView, final String url,
                                           int targetWidth, int targetHeight, final ScaleMode scaleMode,
                                           final ImageSetterCallback callback) {
        this(context, imageView, url, targetWidth, targetHeight, scaleMode, 0, callback);
    }

    public ImageSetterLayoutChangeListener(final Context context, final ImageView imageView, final String url,
                                           int targetWidth, int targetHeight, final ScaleMode scaleMode, int placeholderRes) {
        this(context, imageView, url, targetWidth, targetHeight, scaleMode, placeholderRes, null);
    }


    public ImageSetterLayoutChangeListener(final Context context, final ImageView imageView, final String url,
                                           int targetWidth, int targetHeight, final ScaleMode scaleMode, int placeholderRes,
                                           final ImageSetterCallback callback) {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.placeholderRes = placeholderRes;
        this.scaleMode = scaleMode;
        this.callback = callback;
    }


    @Override
    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                               final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {

        // Layout passes that leave the bounds unchanged do not reload the image.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            int w = right - left;
            int h = bottom - top;
            // Zero-sized bounds, such as before the first real layout, start no request.
            if (w != 0 && h != 0) {
                // scaleMode must not be null, since switching on a null enum throws
                // NullPointerException.
                switch (scaleMode) {

                    case SCALE_WIDTH:
                        w = AppUtils.proportionalValue(targetWidth, targetHeight, h);
                        break;

                    case SCALE_HEIGHT:
                        h = AppUtils.inverseProportionalValue(targetWidth, targetHeight, w);
                        break;

                }

                scaledWidth = w;
                scaledHeight = h;
                load();
            }
        }
    }

    private void load() {

        // Retries rebuild the URL from the stored sizes, so they fetch the same scaled image.
        final String scaledUrl = AppUtils.buildImageUrl(url, scaledWidth, scaledHeight);

        // Without a placeholder the request only disables animation; with one it also forces
        // Glide's decode size to scaledWidth by scaledHeight and fits the image centered inside
        // it.
        if(placeholderRes == 0) {

            Glide
                    .with(context)
                    .load(scaledUrl)
                    .listener(requestListener)
                    .dontAnimate()
                    .into(imageView);

        } else {

            Drawable placeholder = ContextCompat.getDrawable(context, placeholderRes);

            Glide
                    .with(context)
                    .load(scaledUrl)
                    .placeholder(placeholder)
                    .listener(requestListener)
                    .override(scaledWidth, scaledHeight)
                    .fitCenter()
                    .into(imageView);
        }
    }

    private RequestListener<String, GlideDrawable> requestListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String url, Target<GlideDrawable> target, boolean isFirstResource) {
            Logger.error(e, "ImageSetterLayoutChangeListener: Image failed, model = %1$s, isFirstResource = %2$s", url, isFirstResource);

            // Three retries allow up to four attempts for a failing URL before onFailed is called.
            if(retryCount < 3) {
                retryCount++;
                load();
            } else if (callback != null){
                callback.onFailed(imageView);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String url, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            Logger.debug("ImageSetterLayoutChangeListener: Image ready, model = %1$s, isFirstResource = %2$s", url, isFirstResource);
            if (callback != null){
                callback.onReady(imageView);
            }
            return false;
        }
    };

    public interface ImageSetterCallback {

        void onReady(ImageView view);

        void onFailed(ImageView view);
    }
}
