/*
 * Binds MenuEntry rows into a navigation drawer list, keeping each row's child views in a holder
 * stored as the row's tag so recycled rows skip findViewById. For each row, getView works out the
 * height from the item's flags, its position and its action, then the colours from the item's flag
 * and the selected position, and then fills the icon, texts and divider. Section spacing entries
 * are reported as disabled. setSelectedPosition records the highlighted row and redraws the list.
 */
package com.quaravex.android.app.games.adapters.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.android.app.games.model.MenuEntry;

import dz.ooredoo.android.app.store.R;

import java.util.List;

public class DrawerMenuAdapter extends ArrayAdapter<MenuEntry> {

    /**
     * Built once per inflated row and reused through the row's tag, so later binds only reassign
     * content.
     */
    private static class DrawerViewHolder {
        public View container;
        public ImageView icon;
        public TextView text;
        public TextView textSecondary;
        public View sectionDivider;

        public DrawerViewHolder(final View root) {
            container = root.findViewById(R.id.container);
            icon = (ImageView) root.findViewById(R.id.drawerItem_icon);
            text = (TextView) root.findViewById(R.id.drawerItem_text);
            textSecondary = (TextView) root.findViewById(R.id.drawerItem_textSecondary);
            sectionDivider = root.findViewById(R.id.drawerItem_sectionDivider);
        }
    }

    /**
     * The same id goes to super, but rows are always inflated by getView from this field.
     */
    private int itemLayoutId;
    /**
     * -1 matches no list position, since positions start at 0, so no row is highlighted until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    /**
     * Field initializers run after the super(...) call in the constructor, so getContext() is
     * already available here. The boolean resource decides whether icons are tinted with the row's
     * icon colour.
     */
    private boolean showColorFilter = getContext().getResources().getBoolean(R.bool.drawer_menuItems_icon_colorFilterEnabled);

    /**
     * @param context A {@link Context} used for inflating the layout and
     * cached theme attributes.
     * @param itemLayoutId ID of a layout file containing the menu item
     * @param objects A {@link List} of objects to populate the drawer.
     */
    public DrawerMenuAdapter(Context context, int itemLayoutId, List<MenuEntry> objects) {
        super(context, itemLayoutId, objects);
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position instead of treating
        // every row as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only SECTION_SPACING rows are disabled; any other action can be clicked and selected.
        return getItem(position).getAction() != MenuAction.SECTION_SPACING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DrawerViewHolder holder;
        // A null convertView means a fresh row; otherwise the holder is taken back from the
        // recycled view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(itemLayoutId, parent, false);
            holder = new DrawerViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (DrawerViewHolder) convertView.getTag();
        }

        // Get the MenuEntry item
        final MenuEntry item = getItem(position);

        // Setup the appearance
        int height, iconColor, textColor, secondaryColor;
        // Items with isPrimary true get the secondary height and colours; all other items get the
        // primary ones.
        if (item.isPrimary()) {
            height = getContext().getResources().getDimensionPixelSize(R.dimen.drawer_item_secondary_height);
            iconColor = ContextCompat.getColor(getContext(), R.color.drawerItem_secondary_text);
            textColor = ContextCompat.getColor(getContext(), R.color.drawerItem_secondary_text);
            secondaryColor = ContextCompat.getColor(getContext(), R.color.drawerItem_secondary_textSecondary);
        }
        else {
            height = getContext().getResources().getDimensionPixelSize(R.dimen.drawer_item_primary_height);
            iconColor = ContextCompat.getColor(getContext(), R.color.drawerItem_primary_text);
            textColor = ContextCompat.getColor(getContext(), R.color.drawerItem_primary_text);
            secondaryColor = ContextCompat.getColor(getContext(), R.color.drawerItem_primary_textSecondary);
        }

        // Position 0 replaces the height chosen above with the first-item height. A
        // SECTION_SPACING item overrides both, so a spacing entry at position 0 still gets the
        // spacing height.
        final int headerHeight = position == 0
                ? getContext().getResources().getDimensionPixelSize(R.dimen.drawer_item_first_height)
                : height;
        // If the view is a section spacing then change the height
        final int rowHeight = item.getAction() == MenuAction.SECTION_SPACING
                ? getContext().getResources().getDimensionPixelSize(R.dimen.drawer_item_sectionSpacing_height)
                : headerHeight;
        // The height is written into the container's existing layout params and applied again,
        // because a recycled row would otherwise keep the height of the item it last showed.
        ViewGroup.LayoutParams lp = holder.container.getLayoutParams();
        lp.height = rowHeight;
        holder.container.setLayoutParams(lp);

        // If the row is selected then change the colors
        if (position == selectedPosition) {
            // The selected row overrides the colours picked above: its icon takes the primary text
            // colour, and its texts take the selected colours. The colours are recomputed on every
            // bind, so a row that is no longer selected goes back to normal.
            iconColor = ContextCompat.getColor(getContext(), R.color.drawerItem_primary_text);
            textColor = ContextCompat.getColor(getContext(), R.color.drawerItem_selected_text);
            secondaryColor = ContextCompat.getColor(getContext(), R.color.drawerItem_selected_textSecondary);
        }

        // Fill the data
        if (item.getPosition() != 0) {
            // A nonzero getPosition value is used directly as a drawable resource id; 0 means no
            // icon.
            holder.icon.setImageResource(item.getPosition());
            if (showColorFilter) {
                holder.icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }

            // Set to visible again because a recycled row may have had its icon hidden by an
            // earlier item.
            holder.icon.setVisibility(View.VISIBLE);
        }
        else {
            // Entries without an icon resource hide the icon
            holder.icon.setVisibility(View.GONE);
        }

        // getKey gives the main label and getTitle the secondary line.
        holder.text.setText(item.getKey());
        holder.text.setTextColor(textColor);
        holder.textSecondary.setText(item.getTitle());
        holder.textSecondary.setTextColor(secondaryColor);
        // INVISIBLE rather than GONE keeps the secondary line's space, so rows with and without a
        // title keep the same layout. A null or empty title counts as missing.
        holder.textSecondary.setVisibility(TextUtils.isEmpty(item.getTitle()) ? View.INVISIBLE : View.VISIBLE);
        // This uses MenuEntry.isEnabled, not the adapter's isEnabled, so the divider is
        // independent of the SECTION_SPACING check.
        holder.sectionDivider.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Passing -1 clears the highlight. notifyDataSetChanged rebinds the visible rows, so the
     * previously selected row loses its colours.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
