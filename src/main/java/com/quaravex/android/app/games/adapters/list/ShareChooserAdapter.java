/*
 * Each row is first filled by ArrayAdapter's getView, which puts the package name in the label
 * view. That text is then overwritten with the installed app's label and icon, looked up through
 * the PackageManager. If the package cannot be found, the error is logged and the row falls back
 * to the plain package name with no icon.
 */
package com.quaravex.android.app.games.adapters.list;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.util.List;

/**
 * ArrayAdapter for the share chooser dialog that shows each app's label and icon.
 */
public class ShareChooserAdapter extends ArrayAdapter<String> {
    private List<String> packageNames;
    private PackageManager packageManager;
    private int labelViewId;

    public ShareChooserAdapter(Context context, int resource, int labelViewId, List<String> packageNames) {
        super(context, resource, labelViewId, packageNames);
        this.packageNames = packageNames;
        this.packageManager = context.getPackageManager();
        this.labelViewId = labelViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String packageName = this.packageNames.get(position);
        // super.getView reuses convertView when one is given, so the row may still show a previous
        // app's label and icon until they are overwritten below.
        View view = super.getView(position, convertView, parent);

        TextView label = (TextView) view.findViewById(labelViewId);

        try {
            ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(packageName, 0);
            CharSequence text = this.packageManager.getApplicationLabel(applicationInfo);
            // getApplicationIcon with a package name can also throw NameNotFoundException, which
            // goes to the same catch block.
            Drawable icon = this.packageManager.getApplicationIcon(packageName);

            label.setText(text);
            label.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // The icon sits to the left of the text, separated by padding from resources; the
            // catch block sets this padding back to 0.
            label.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelOffset(R.dimen.shareChooserDialog_icon_padding));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e, "Failed to get application info for the chooser item.");

            // Make sure we reset the view if it was previously used for an app
            label.setText(packageName);
            label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            label.setCompoundDrawablePadding(0);
        }

        return view;
    }
}
