/*
 * Base fragment for showing one collection page described by a WalletEntry. A subclass passes the
 * entry to buildArguments, onCreate reads it back, and buildRequestIntent turns its wallet item id
 * and display mode into a GetCmsCollectionIntentService request. The host activity must implement
 * CmsPageListener; onAttach checks this and onDetach clears it.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.communication.services.oe.GetCmsCollectionIntentService;
import com.quaravex.android.app.games.model.WalletEntry;

public abstract class CmsCollectionFragment extends AbstractContentFragment {
    protected WalletEntry page;
    protected CmsPageListener cmsListener;

    public interface CmsPageListener {
        void onPageSelected(WalletEntry page);
    }

    /**
     * Must run before the fragment is used, because onCreate expects the "page" entry in the
     * arguments.
     */
    protected static Bundle buildArguments(CmsCollectionFragment fragment, WalletEntry page) {
        Bundle args = new Bundle();
        // Stored under "page", which onCreate reads back through getArguments().
        args.putParcelable("page", page);
        fragment.setArguments(args);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement CmsPageListener fails at attach time, with a message
            // naming the interface it needs.
            cmsListener = (CmsPageListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + CmsPageListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        page = getArguments().getParcelable("page");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cmsListener = null;
    }

    @Override
    protected Intent buildRequestIntent() {
        // recordStartTime() stamps this request as the latest one. page comes from onCreate, so
        // this must not run before it.
        return GetCmsCollectionIntentService.buildIntent(
                getActivity(), page.getWalletItem().getId(), page.getDisplayMode(), recordStartTime());
    }
}
