/*
 * Shows a cancelable dialog about one wallet game, with its thumbnail, name, publisher and a
 * formatted date, plus download and do-not-download buttons. newInstance stores the item id and
 * purchase flag as arguments. onCreate reads them back and resolves the item through the base
 * activity's wallet cache, and onCreateDialog fills the inflated layout from that item. The caller
 * supplies the button listeners through the two setters, and onResume attaches them once the
 * dialog views exist.
 */
package com.quaravex.android.app.games.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.utils.AppUtils;

import dz.ooredoo.android.app.store.R;

public class GameDownloadDialogFragment extends ServiceFragment {

    private Button downloadButton;
    private Button doNotDownloadButton;
    private WalletItem gameItem;
    /**
     * Read from the arguments; when true, the extra purchase message in the layout is made
     * visible.
     */
    private boolean partOfPurchase;
    /**
     * Held here until onResume attaches it to its button. A listener set after onResume reaches
     * the button only at the next resume, and a null listener leaves the button with no click
     * action.
     */
    private View.OnClickListener downloadClickListener;
    private View.OnClickListener doNotDownloadClickListener;

    public static GameDownloadDialogFragment newInstance(long walletItemId, boolean partOfPurchase) {
        GameDownloadDialogFragment fragment = new GameDownloadDialogFragment();
        Bundle bundle = new Bundle();
        // These keys must match the ones read back in onCreate. Only the id is stored, and the
        // item itself is looked up again from the wallet cache.
        bundle.putLong("walletItemId", walletItemId);
        bundle.putBoolean("isPartOfPurchase", partOfPurchase);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setDownloadClickListener(View.OnClickListener listener) {
        this.downloadClickListener = listener;
    }

    public void setDoNotDownloadClickListener(View.OnClickListener listener) {
        this.doNotDownloadClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        long id = arguments.getLong("walletItemId");
        // The item must be in the wallet cache by now, because onCreateDialog dereferences it
        // without a null check.
        this.gameItem = getBaseActivity().getWalletCache().getItem(id);
        this.partOfPurchase = arguments.getBoolean("isPartOfPurchase");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(1, R.style.Dialog);
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_game_download, null, false);

        TextView message = (TextView) content.findViewById(R.id.gameDownloadDialog_message);
        ImageView image = (ImageView) content.findViewById(R.id.gameDownloadDialog_image);
        TextView name = (TextView) content.findViewById(R.id.gameDownloadDialog_name);
        TextView publisher = (TextView) content.findViewById(R.id.gameDownloadDialog_publisher);
        TextView releaseDate = (TextView) content.findViewById(R.id.gameDownloadDialog_releaseDate);
        downloadButton = (Button) content.findViewById(R.id.gameDownloadDialog_downloadButton);
        doNotDownloadButton = (Button) content.findViewById(R.id.gameDownloadDialog_doNotDownloadButton);

        // The message is only ever switched to visible here; when the flag is false it keeps the
        // visibility the layout gives it.
        if (this.partOfPurchase) {
            message.setVisibility(View.VISIBLE);
        }

        // The thumbnail URL is made absolute before Glide loads it; the placeholder drawable shows
        // until the image arrives and then cross-fades out.
        String imageUri = AppUtils.toAbsoluteUrl(this.gameItem.getThumbnailUrl());
        Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);
        Glide.with(getContext())
                .load(imageUri)
                .placeholder(placeholder)
                .crossFade()
                .into(image);
        name.setText(this.gameItem.getName());
        publisher.setText(this.gameItem.getPublisher());
        // The release-date view is filled with the item's purchase date, as formatted by AppUtils.
        releaseDate.setText(AppUtils.formatDate(this.gameItem.getPurchaseDate()));

        // Cancelable, so back or an outside tap dismisses the dialog without either button
        // listener running.
        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setCancelable(true)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons are assigned in onCreateDialog, which the dialog lifecycle runs before
        // onResume, so they are set by this point.
        this.downloadButton.setOnClickListener(this.downloadClickListener);
        this.doNotDownloadButton.setOnClickListener(this.doNotDownloadClickListener);
    }

    @Override
    public String getRequestAction() {
        return "Event Mobile Game";
    }

    @Override
    public String getResultAction() {
        return null;
    }

    @Override
    protected boolean shouldRetry() {
        return false;
    }


}
