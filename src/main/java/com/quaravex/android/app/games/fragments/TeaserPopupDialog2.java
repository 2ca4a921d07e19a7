/*
 * Shows a teaser image and its optional caption for one release, with skip and accept actions.
 * newInstance puts the release id and the TeaserItem into the arguments, and onCreate reads them
 * back; onCreateDialog then builds the view, loads the image with Glide and attaches the click
 * listeners. Both listeners dismiss the dialog, store the release id through
 * setLastTeaserPopupReleaseId and send a tracking event, and accept opens the teaser first.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.cms.dto.TeaserItem;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.TeaserIntents;
import com.quaravex.android.app.games.views.ResizableImageView;

import dz.ooredoo.android.app.store.R;

/**
 * Dialog that displays a teaser image in a popup. The user can choose to open the teaser,
 * by tapping the big teaser image or the "Accept" button, or skip it with the "Skip" button.
 */
public class TeaserPopupDialog2 extends ServiceFragment {

    public static TeaserPopupDialog2 newInstance(long releaseId, TeaserItem teaser) {
        // Both values go into the arguments so they survive the fragment being recreated.
        TeaserPopupDialog2 dialog = new TeaserPopupDialog2();

        Bundle arguments = new Bundle();
        arguments.putLong("releaseId", releaseId);
        arguments.putParcelable("teaser", teaser);

        dialog.setArguments(arguments);
        return dialog;
    }

    private long releaseId;
    private TeaserItem teaser;

    private NestedScrollView scrollView;
    private View topScrollIndicator;
    private View bottomScrollIndicator;

    /**
     * The framework recreates fragments through a public no-argument constructor, so state must
     * come from the arguments rather than from constructor parameters.
     */
    public TeaserPopupDialog2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A missing "releaseId" reads as 0 from getLong.
        releaseId = arguments.getLong("releaseId");
        teaser = arguments.getParcelable("teaser");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_teaser_popup, null, false);

        scrollView = (NestedScrollView)view.findViewById(R.id.teaserPopup_scroll);
        topScrollIndicator = view.findViewById(R.id.teaserPopup_topScrollIndicator);
        bottomScrollIndicator = view.findViewById(R.id.teaserPopup_bottomScrollIndicator);

        ResizableImageView image = (ResizableImageView) view.findViewById(R.id.teaserPopup_image);
        TextView caption = (TextView) view.findViewById(R.id.teaserPopup_caption);
        Button skipButton = (Button) view.findViewById(R.id.teaserPopup_skipButton);
        Button acceptButton = (Button) view.findViewById(R.id.teaserPopup_acceptButton);

        // The teaser's image URL is made absolute before Glide loads it; the placeholder shows
        // until the load finishes.
        String teaserUrl = AppUtils.toAbsoluteUrl(teaser.getImageUrl());
        Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);

        Glide.with(getContext())
                .load(teaserUrl)
                .placeholder(placeholder)
                .into(image);

        // Tapping the image does the same as the accept button.
        image.setOnClickListener(acceptClickListener);

        String captionText = teaser.getCaption();

        // With a null or empty caption, both the caption and the divider stay as they were
        // inflated.
        if (!TextUtils.isEmpty(captionText)) {
            caption.setText(captionText);

            // Show the divider together with the caption.
            View divider = view.findViewById(R.id.teaserPopup_imageAndCaptionDivider);
            divider.setVisibility(View.VISIBLE);

            caption.setVisibility(View.VISIBLE);
        }

        skipButton.setOnClickListener(skipClickListener);
        acceptButton.setOnClickListener(acceptClickListener);

        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(view);

        // Metrics are disabled and the three resource ids are 0, which is not a valid resource id,
        // so no dialog-specific dimensions are passed.
        applyDialogSizing(dialog);

        //Set up the show/hide listeners for the scroll indicators.
        AppDisplayUtils.hideOnScrollEdges(scrollView, topScrollIndicator, bottomScrollIndicator);

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyDialogSizing(getDialog());
    }

    private void applyDialogSizing(Dialog dialog) {
        AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
    }

    /*
        Click Handlers
     */

    private View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Skip stores the release id first, then closes the dialog and sends the tracking
            // event.
            getBaseActivity().getPreferences().setLastTeaserPopupReleaseId(releaseId);

            dismiss();

            notifySkipped();
        }
    };

    private View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Accept opens the teaser through the activity before dismissing, and only then stores
            // the release id and tracks.
            TeaserIntents.openTeaser(getBaseActivity(), teaser, null, null);

            dismiss();

            getBaseActivity().getPreferences().setLastTeaserPopupReleaseId(releaseId);

            notifyAccepted();
        }
    };

    @Override
    public String getRequestAction() {
        // Constant labels for the base class, naming this popup's request and result.
        return "Event Popup";
    }

    @Override
    public String getResultAction() {
        return "Teaser Popup";
    }

    /*
        Notifications
     */

    private void notifySkipped() {
        // Skip and accept each send their own tracking event through the app services.
        getAppServices().trackTeaserDialogNo();
    }

    private void notifyAccepted() {
        getAppServices().trackTeaserDialogYes();
    }
}
