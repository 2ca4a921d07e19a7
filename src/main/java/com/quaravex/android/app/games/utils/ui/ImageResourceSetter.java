package com.quaravex.android.app.games.utils.ui;

import android.content.Context;
import android.widget.ImageView;

import com.a.a.d.d.b.b;
import com.a.a.g_2;
import com.a.a.h.b.j;
import com.a.a.h.d;
import com.quaravex.android.logging.Logger;

/**
 * Loads a drawable resource into an ImageView and reports the outcome to a callback, with no
 * retry.
 */
public class ImageResourceSetter {

    private Context context;
    private ImageView imageView;
    private int resId;
    private ImageResourceCallback callback;

    /**
     * The callback is required: both outcomes call it without a null check.
     */
    public ImageResourceSetter(final Context context,
                               final ImageView imageView, final int resId,
                               final ImageResourceCallback callback) {
        this.context = context;
        this.imageView = imageView;
        this.resId = resId;
        this.callback = callback;
    }

    public void load() {
        g_2
                .b(context)
                .a(Integer.valueOf(resId))
                .a(requestListener)
                .b()
                .a(imageView);
    }

    private d<Integer, b> requestListener = new d<Integer, b>() {
        @Override
        public boolean a(Exception e, Integer model, j<b> target, boolean isFirstResource) {
            // The resource id is logged as the model, so a failure can be traced to the drawable.
            Logger.error(e,
                    "ImageResourceSetterHelper: Image failed, model = %1$s, isFirstResource = %2$s",
                    model,
                    isFirstResource);

            callback.onFailed(imageView);
            return false;
        }

        @Override
        public boolean a(b resource, Integer model, j<b> target,
                         boolean isFromMemoryCache, boolean isFirstResource) {

            Logger.debug(
                    "ImageResourceSetterHelper: Image ready, model = %1$s, isFirstResource = %2$s",
                    model,
                    isFirstResource);

            callback.onReady(imageView);
            return false;
        }
    };

    public interface ImageResourceCallback {

        void onReady(ImageView view);

        void onFailed(ImageView view);
    }
}
