package com.quaravex.android.app.games.adapters.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.ResizableImageView;
import com.quaravex.android.cms.dto.CmsItemDTO;
import com.quaravex.android.cms.dto.GenreDTO;

import dz.ooredoo.android.app.store.R;

/**
 * Adapter implementation used to display a grid of images, each representing a genre.
 *
 * See {@code res/layout/fragment_genre_grid_item.xml} for the actual layout resource used.
 */
public class GenreGridAdapter extends SimpleArrayAdapter<GenreDTO> {

    /**
     * Constraint, that determines if the name is shown for each cell in the grid.
     */
    private boolean captionEnabled;


    /**
     * Creates an adapter instance for the specified context.
     */
    public GenreGridAdapter(Context context) {
        super(context, 0);

        // Determine if captions are shown, based on the available resources.
        Resources res = context.getResources();
        captionEnabled = res.getBoolean(R.bool.genreGrid_isItemCaptionEnabled);
    }


    @Override
    public long getItemId(int position) {
        GenreDTO item = getItem(position);
        // The item id is the hash code of the genre id string.
        return item.getGenreId().hashCode();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get a reusable or create a new, empty view.
        View cell;
        GenreViewHolder holder;
        // Recycled cells carry the holder that was set as the tag when they were inflated.
        if (convertView != null) {
            cell = convertView;
            holder = (GenreViewHolder) cell.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            cell = inflater.inflate(R.layout.fragment_genre_grid_item, parent, false);
            holder = new GenreViewHolder(cell);
            cell.setTag(holder);
        }

        // Get the data object for the current position.
        GenreDTO item = getItem(position);

        // Determine if the genre caption is shown. If yes, then update the label and layout
        // direction based on the data and language settings. The default is to hide the caption.
        if (captionEnabled) {

            // Visibility is set explicitly, since a recycled cell might have been hidden before.
            holder.caption.setText(item.getCaption());
            holder.caption.setVisibility(View.VISIBLE);

            // Gravity is only switched to RIGHT here and is never reset.
            if (AppDisplayUtils.isRtlLanguage()) {
                holder.caption.setGravity(Gravity.RIGHT);
            }

        } else {
            holder.caption.setVisibility(View.GONE);
        }

        // Retrieve the URL and create a drawable to show while loading images.
        String thumbnailUrl = item.getThumbnailUrl();
        String imageUrl = TextUtils.isEmpty(thumbnailUrl)
                ? null : AppUtils.toAbsoluteUrl(thumbnailUrl + "?page=genres");
        Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);

        // Cancel any load still pending for the previous genre shown in a recycled cell.
        if (holder.target != null) {
            Glide.clear(holder.target);
            holder.target = null;
        }

        // Load the genre image into the image view asynchronously.
        if (!TextUtils.isEmpty(imageUrl)) {
            // A final copy is needed because the anonymous target below captures it.
            final GenreViewHolder viewHolder = holder;

            // The bitmap is delivered to a SimpleTarget, not to the view, so the target writes it
            // into the holder itself.
            viewHolder.target = Glide.with(getContext())
                    .load(imageUrl)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(placeholder)
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onLoadStarted(Drawable drawable) {
                            viewHolder.image.setImageDrawable(drawable);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    GlideAnimation<? super Bitmap> glideAnimation) {

                            viewHolder.image.setImageBitmap(resource);
                        }
                    });
        } else {
            // Clears the image so a recycled cell does not keep showing the previous genre.
            holder.image.setImageBitmap(null);
        }

        return cell;
    }


    /**
     * Appends the items represented by the passed list of view data objects to the adapter's
     * internal collection, and notifies the change to attached observers, to get the view hierarchy
     * updated.
     *
     * @param items The data objects representing the items to add.
     */
    public void addGenres(CmsItemDTO[] items) {
        // Per-item notifications are turned off so observers get one update after the whole batch.
        setNotifyOnChange(false);
        for(CmsItemDTO item : items) {
            // Every item must be a GenreDTO; any other CmsItemDTO fails this cast.
            add((GenreDTO) item);
        }
        notifyDataSetChanged();
    }


    /**
     * Class used as view holder that loads and caches views objects used to display data
     * properties.
     */
    private static class GenreViewHolder {

        private TextView caption;
        private ResizableImageView image;
        private SimpleTarget<Bitmap> target;

        /**
         * Creates an instance for the main cell view.
         */
        GenreViewHolder(View cell) {
            caption = (TextView) cell.findViewById(R.id.caption);
            image = (ResizableImageView) cell.findViewById(uk.co.chrisjenx.calligraphy.R.id.image);
        }
    }
}
