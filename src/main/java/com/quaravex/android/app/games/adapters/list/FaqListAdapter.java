package com.quaravex.android.app.games.adapters.list;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.store.catalog.ContentBlock;

import dz.ooredoo.android.app.store.R;

/**
 * Adapter implementation to provide the data and view objects to populate the ListView.
 *
 * See {@code R.layout.faq_list_group} and {@code R.layout.faq_list_item} for the actual layout
 * resources used.
 */
public class FaqListAdapter extends BaseExpandableListAdapter {

    /**
     * The data object items to display in list.
     */
    private ContentBlock[] items = new ContentBlock[0];

    /**
     * Reference to the view showing the items.
     */
    private ExpandableListView listView;


    /**
     * Creates an instance for the specified list view.
     */
    public FaqListAdapter(ExpandableListView listView) {
        // The list view is kept so that a collapsed group can ask whether the group directly above
        // it is expanded.
        this.listView = listView;
    }


    public ContentBlock[] getItems() {
        return items;
    }

    /**
     * Does not notify observers; the caller must call notifyDataSetChanged afterwards. Must not be
     * null, since getGroupCount reads its length.
     */
    public void setItems(ContentBlock[] items) {
        this.items = items;
    }


    @Override
    public boolean hasStableIds() {
        // Ids are label hash codes, which need not be unique, so they are reported as unstable.
        return false;
    }


    @Override
    public int getGroupCount() {
        return items.length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        ContentBlock item = items[groupPosition];
        // A group and its single child share this id, both taken from the label's hash code.
        return item.getLabel().hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // Get the data object item for the current position.
        ContentBlock item = items[groupPosition];

        // Get a reusable or create a new, empty view.
        View cell;
        // A recycled view already carries the GroupViewHolder tag that was set when it was
        // inflated.
        if (convertView != null) {
            cell = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Not attached to the parent here; the list view adds the returned cell itself.
            cell = inflater.inflate(R.layout.faq_list_group, parent, false);
            cell.setTag(new GroupViewHolder(cell));
        }

        // Get the view holder object that stores all views objects used to display the data object
        // properties.
        GroupViewHolder holder = (GroupViewHolder) cell.getTag();

        // Update the title label.
        holder.title.setText(AppDisplayUtils.fromHtml(item.getHeadline()));

        // Change the appearance, based on the state of the cell.
        boolean showSeparator;
        // An expanded group shows its separator above the header, except for the first group.
        if (isExpanded) {
            showSeparator = (groupPosition > 0);
            holder.title.setTextColor(
                ContextCompat.getColor(parent.getContext(), R.color.faq_list_item_title_expanded_textColor));
            holder.arrow.setImageResource(R.drawable.arrow_up);
        } else {
            // A collapsed group shows its separator only when the group directly above it is
            // expanded, so the previous answer is set off from this header.
            showSeparator = listView.isGroupExpanded(groupPosition - 1);
            holder.title.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.commonText_primary));
            holder.arrow.setImageResource(R.drawable.arrow_down);
        }
        // Visibility, color and arrow are set on every call, because a recycled cell keeps
        // whatever state it was last given.
        holder.separator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);

        return cell;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has exactly one child, which is its answer content.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items[groupPosition].getContent();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        ContentBlock item = items[groupPosition];
        // Same id as the owning group, because each group has only one child.
        return item.getLabel().hashCode();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Get the data object item for the current position.
        ContentBlock item = items[groupPosition];

        // Get a reusable or create a new, empty view.
        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cell = inflater.inflate(R.layout.faq_list_item, parent, false);
            cell.setTag(new ChildViewHolder(cell));
        }

        // Get the view holder object that stores all views objects used to display the data object
        // properties.
        ChildViewHolder holder = (ChildViewHolder) cell.getTag();

        // Update the text view with the faq item text (in plain text format).
        CharSequence text = AppDisplayUtils.htmlToTrimmedText(item.getContent());
        // The HTML content is shown as trimmed plain text.
        holder.text.setText(text);

        return cell;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The answer cell is display-only and does not react to selection.
        return false;
    }


    /**
     * Class used as main view holder that loads and caches views objects used to display data
     * properties.
     */
    private static class GroupViewHolder {

        private View separator;
        private TextView title;
        private ImageView arrow;

        /**
         * Creates an instance for the main cell view.
         */
        GroupViewHolder(View cell) {
            // These ids must exist in the group layout; a missing one leaves its field null.
            separator = cell.findViewById(R.id.headerSeparator);
            title = (TextView) cell.findViewById(android.R.id.title);
            arrow = (ImageView) cell.findViewById(R.id.navigation);
        }
    }


    /**
     * Class used as child view holder that loads and caches views objects used to display data
     * properties.
     */
    private static class ChildViewHolder {

        private TextView text;

        /**
         * Creates an instance for the child cell view.
         */
        ChildViewHolder(View cell) {
            text = (TextView) cell.findViewById(android.R.id.content);
        }
    }
}
