/*
 * Shows a dialog listing apps that can handle a share Intent and reports the user's pick to the
 * host. newInstance packs index-matched lists of ResolveInfo entries and package names, plus the
 * Intent, into the arguments. onCreateDialog reads them back, shows the package names between
 * spacing header and footer rows, and sizes the dialog. A tap maps the list position back to the
 * shared index, calls the host's ShareChooserListener and dismisses.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaravex.android.app.games.adapters.list.ShareChooserAdapter;
import com.quaravex.android.app.games.utils.AppDisplayUtils;

import java.util.ArrayList;
import java.util.List;

import dz.ooredoo.android.app.store.R;

/**
 * Lists apps which can receive a given Intent.
 */
public class ShareChooserDialogFragment extends ServiceFragment {

    public interface ShareChooserListener {

        /**
         * Receives the chosen app's ResolveInfo, its package name and the share Intent that was
         * passed to newInstance.
         */
        void onShareTargetSelected(ResolveInfo appInfo, String packageName, Intent shareIntent);
    }


    private ListView appListView;
    private List<ResolveInfo> resolveInfos;
    private List<String> packageNames;
    private Intent shareIntent;
    private ShareChooserListener shareListener;


    /**
     * Create a new fragment listing the given apps for the given share Intent.
     * @return The fragment with the apps, their package names and the share Intent.
     */
    public static ShareChooserDialogFragment newInstance(ArrayList<ResolveInfo> resolveInfos, ArrayList<String> packageNames, Intent shareIntent) {


        ShareChooserDialogFragment fragment = new ShareChooserDialogFragment();
        Bundle args = new Bundle();

        args.putParcelableArrayList("resolveInfoList", resolveInfos);
        // Both lists are read with the same index, so element i of each must describe the same app
        // and the lists must be equal in length.
        args.putStringArrayList("packages", packageNames);
        args.putParcelable("shareIntent", shareIntent);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            // The host Context must implement ShareChooserListener; otherwise attaching throws a
            // ClassCastException naming it.
            shareListener = (ShareChooserListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ShareChooserListener.class.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();

        // Read here rather than in onCreate, so these fields are set only once a dialog is built.
        resolveInfos = args.getParcelableArrayList("resolveInfoList");
        packageNames = args.getStringArrayList("packages");
        shareIntent = args.getParcelable("shareIntent");

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        View dialogView = layoutInflater.inflate(R.layout.dialog_share_chooser, null, false);


        appListView = (ListView) dialogView.findViewById(R.id.shareChooserDialog_apps);


        // spacing header

        View headerSpacingView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_chooser_apps_top_spacing, appListView, false);

        // Spacer rows are passed as non-selectable. They still take ListView positions, which the
        // click listener subtracts.
        appListView.addHeaderView(headerSpacingView, null, false);


        // spacing footer

        View footerSpacingView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_chooser_apps_bottom_spacing, appListView, false);

        appListView.addFooterView(footerSpacingView, null, false);


        // The adapter shows only package names; resolveInfos is used solely to answer a click.
        ShareChooserAdapter adapter = new ShareChooserAdapter(
                getActivity(),
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                packageNames);


        appListView.setAdapter(adapter);
        appListView.setOnItemClickListener(itemClickListener);


        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(dialogView);

        configureDialog(dialog);

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);


        Dialog dialog = getDialog();

        // Sizing is reapplied after each configuration change, such as a rotation.
        configureDialog(dialog);
    }

    private void configureDialog(Dialog dialog) {

        AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
    }


    @Override
    public String getRequestAction() {

        return "Event Mobile Game";
    }

    @Override
    public String getResultAction() {

        // No result action, since this class starts no service.
        return null;
    }

    @Override
    protected boolean shouldRetry() {

        // Opts out of the base class's retry behaviour.
        return false;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Example: with one header, tapping position 1 selects index 0 in both lists.
            int visualIndex = position - appListView.getHeaderViewsCount();

            shareListener.onShareTargetSelected(resolveInfos.get(visualIndex), packageNames.get(visualIndex), shareIntent);

            // Closed after the listener call, so the host receives the selection before dismissal.
            dismiss();
        }
    };

}
