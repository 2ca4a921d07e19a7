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

    protected static Bundle buildArguments(CmsCollectionFragment fragment, WalletEntry page) {
        Bundle args = new Bundle();
        // Stored under "page", which a(Bundle) reads back through i().
        args.putParcelable("page", page);
        fragment.g(args);
        return args;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);

        try {
            cmsListener = (CmsPageListener)activity;
        } catch (ClassCastException e) {
            // The host must implement CmsPageListener. Otherwise this fails at once with a message
            // naming the host.
            throw new ClassCastException(activity.toString() + " must implement " + CmsPageListener.class.getName());
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        page = i().getParcelable("page");
    }

    @Override
    public void d() {
        super.d();
        cmsListener = null;
    }

    @Override
    protected Intent buildRequestIntent() {
        // Needs page and its wallet item to be non-null. The start time recorded here is what
        // stale replies are compared against.
        return GetCmsCollectionIntentService.buildIntent(
                k(), page.getWalletItem().getId(), page.getDisplayMode(), recordStartTime());
    }
}
