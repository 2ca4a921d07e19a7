/*
 * Shows an about screen with the app title, a version line and an optional impressum text.
 * onCreate reads resource flags and labels, fills the title and version views, then calls
 * loadImpressum. loadImpressum either skips the impressum, shows the copy cached in preferences,
 * or starts GetTextualContentIntentService. The service result comes back through
 * handleServiceResult to handleImpressumResult, which stores fresh text in preferences before
 * showing it, so a later offline or failed load can reuse that copy.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.app.games.communication.services.oe.GetTextualContentIntentService;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.ContentBlock;

import java.util.Locale;

import dz.ooredoo.android.app.store.R;

public class AboutActivity extends AbstractActivity {
    /**
     * These two values are the key the service fetches the impressum by, and they also appear in
     * the exception message when a successful result carries no content block.
     */
    private String staticContentLabel, textualContentLocale;
    /**
     * Read from a resource flag; when false, no request is made and the impressum view keeps
     * whatever the layout gives it.
     */
    private boolean impressumDisplayed;

    private TextView impressumView;
    private ProgressBar progressBar;

    public static Intent createIntent(Context context, boolean offlineMode) {
        Intent intent = new Intent(context, AboutActivity.class);

        intent.putExtra("isOfflineMode", offlineMode);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        // Resource values are read before any view work, so loadImpressum at the end of onCreate
        // already has them.
        this.impressumDisplayed = resources.getBoolean(R.bool.about_impressum_isDisplayed);
        this.staticContentLabel = getString(R.string.about_impressum_staticContentLabel);

        this.textualContentLocale = getString(R.string.textualContent_locale);

        setContentView(R.layout.activity_about);
        setTitle(R.string.aboutActivity_title);
        setupToolbar(false);

        TextView titleView = (TextView) findViewById(R.id.aboutActivity_title);
        TextView versionView = (TextView) findViewById(R.id.aboutActivity_version);

        this.impressumView = (TextView) findViewById(R.id.aboutActivity_impressum);
        this.progressBar = (ProgressBar) findViewById(R.id.aboutActivity_progressBar);

        titleView.setText(getString(R.string.aboutActivity_title_format, getString(R.string.app_name)));

        Object[] args;
        // The version format receives either four arguments or one, chosen by a resource flag, so
        // the format string for each build has to use no more placeholders than the arguments
        // chosen here, or getString throws.
        if (resources.getBoolean(R.bool.aboutActivity_displayVersionCodeAndBuildType)) {
            args = new Object[] { "1.0.0", Integer.valueOf(21), "1.19.0", "live" };
        } else {
            args = new Object[] { "1.0.0" };
        }
        versionView.setText(getString(R.string.aboutActivity_version_format, args));

        // loadImpressum runs last, after impressumView and progressBar are bound, because every
        // one of its paths touches the progress bar.
        loadImpressum();
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
    }

    @Override
    protected void handleServiceResult(int resultCode, Bundle resultData, String mode) {
        super.handleServiceResult(resultCode, resultData, mode);

        // Only results tagged with this service's TAG are routed to the impressum handler; all
        // other modes are left to the superclass.
        if (GetTextualContentIntentService.TAG.equals(mode)) {
            handleImpressumResult(resultCode, resultData);
        }
    }

    /**
     * Three paths: hidden impressum tracks the screen at once, offline shows the cached copy, and online keeps
     * the progress bar until handleImpressumResult hides it.
     */
    private void loadImpressum() {
        if (!this.impressumDisplayed) {
            this.progressBar.setVisibility(View.GONE);
            trackScreen();
        } else {
            if (!offlineMode) {
                startServiceWithCallback(GetTextualContentIntentService.createIntent(this, this.staticContentLabel, this.textualContentLocale));
            } else {
                this.progressBar.setVisibility(View.GONE);
                showCachedImpressum();
            }
        }
    }

    private void handleImpressumResult(int resultCode, Bundle resultData) {
        // The progress bar is hidden first, so it disappears whether the fetch succeeded or
        // failed.
        this.progressBar.setVisibility(View.GONE);

        // A failed fetch falls back to the cached copy, which in turn shows an error if no fetch
        // has ever been stored.
        if (resultCode != RESULT_OK) {
            showCachedImpressum();
        } else {
            ContentBlock contentBlock = resultData.getParcelable("textualContext");

            if (contentBlock == null) {
                // The detail part of the message joins label and locale with a slash, for example
                // "impressum/en" for label "impressum" and locale "en".
                throw AppUtils.newDidNotReturnForException(GetTextualContentIntentService.TAG, "textualContext",
                        String.format(Locale.US, "%1$s/%2$s", this.staticContentLabel, this.textualContentLocale));
            }

            String impressumText = contentBlock.getContent();
            // The text is stored before it is shown, so it becomes the cached copy for offline
            // starts and failed fetches.
            this.getPreferences().getAboutImpressumContent().setContent(impressumText);
            showImpressum(impressumText);
        }
    }

    private void showCachedImpressum() {
        String impressumText = getPreferences().getAboutImpressumContent().getContent();
        // Null means no successful fetch has been stored yet; the known error is shown and the
        // screen is not tracked on this path.
        if (impressumText == null) {
            showKnownError("Query_Data_About", new Object[0]);
        } else {
            showImpressum(impressumText);
        }
    }

    private void showImpressum(String impressumText) {
        // The screen is tracked only after the impressum text has been set on the view.
        AppDisplayUtils.setHtmlText(this.impressumView, impressumText, this.contentListener);

        trackScreen();
    }

    @Override
    protected boolean allowsFinish() {
        return false;
    }

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "About";
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    public String getAnalyticsPath() {
        return null;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }

    /**
     * Links tapped in the impressum HTML are opened through openUrl; the field is set at
     * construction, so it exists before showImpressum passes it on.
     */
    private AppDisplayUtils.LinkClickListener contentListener = new AppDisplayUtils.LinkClickListener() {
        @Override
        public void onLinkClick(String link) {
            openUrl(link);
        }
    };
}
