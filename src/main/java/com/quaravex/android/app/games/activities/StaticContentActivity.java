/*
 * Shows one block of HTML text on a screen. The launcher builds an intent that carries a
 * TextualContentOptions. onCreate reads it, opens a preference-backed cache keyed by the content
 * id, and then either requests the text from GetTextualContentIntentService or, in offline mode,
 * shows the cached copy. A successful service result is written to the cache and rendered. A
 * failed one falls back to the cache, and then to the error message from the options. Screen and
 * state tracking fire when text is rendered, and links in the text go to openUrl.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.app.games.communication.services.oe.GetTextualContentIntentService;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.model.BaseParcelable;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppPreferences;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.ContentBlock;

import java.util.Locale;

public class StaticContentActivity extends AbstractActivity {

    /**
     * Packs the launch arguments under the keys that are read back later; options travels as a
     * Parcelable, so it is rebuilt through TextualContentOptions.CREATOR on the receiving side.
     */
    public static Intent createIntent(
            Context context,
            TextualContentOptions options,
            boolean isOfflineMode,
            Bundle adobeTrackingContextData,
            GameSession adobeTrackingOptions
    ) {
        Intent intent = new Intent(context, StaticContentActivity.class);
        intent.putExtra("options", options);
        intent.putExtra("isOfflineMode", isOfflineMode);
        intent.putExtra("adobeTrackingContextData", adobeTrackingContextData);
        intent.putExtra("adobeTrackingOptions", adobeTrackingOptions);
        return intent;
    }

    /**
     * Set once in onCreate from the launching intent; almost every later method reads it, so the
     * screen relies on being started with an intent that carries the "options" extra.
     */
    private TextualContentOptions options;
    private String locale;
    /**
     * Holds the last good copy for this content, keyed as "sc_" plus the content id, so id "faq"
     * gives key "sc_faq" and each content block keeps its own copy.
     */
    private AppPreferences.CachedContent cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale taken from resources; it is sent with the request and also appears in the
        // exception text when a successful reply has no block.
        this.locale = this.getString(dz.ooredoo.android.app.store.R.string.textualContent_locale);
        this.options = this.getIntent().getParcelableExtra("options");
        // Must come after options is read, because the cache key is built from its content id.
        this.cache = this.getPreferences().openCachedContent("sc_" + this.options.getContentId());
        this.setTitle(this.options.getTitle());

        this.setContentView(dz.ooredoo.android.app.store.R.layout.activity_static_content);
        this.setupToolbar(false);

        // Both views are looked up before loadContent, which changes the progress bar visibility
        // at once in offline mode.
        this.contentView = (TextView) this.findViewById(dz.ooredoo.android.app.store.R.id.staticContentActivity_content);
        this.progressBar = (ProgressBar) this.findViewById(dz.ooredoo.android.app.store.R.id.staticContentActivity_progressBar);
        this.loadContent();
    }

    private TextView contentView;
    private ProgressBar progressBar;

    /**
     * Online, the progress bar stays visible until the service answers through
     * handleServiceResult; offline, no request is made and the bar is hidden right away.
     */
    private void loadContent() {
        if (!this.offlineMode) {
            this.startServiceWithCallback(GetTextualContentIntentService.createIntent(this, this.options.getContentId(), this.locale));
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.showCachedContent();
        }
    }

    /**
     * The base handling runs first, then only results tagged by the textual content service are
     * routed here.
     */
    @Override
    protected void handleServiceResult(int resultCode, Bundle resultData, String tag) {
        super.handleServiceResult(resultCode, resultData, tag);
        if (GetTextualContentIntentService.TAG.equals(tag)) {
            this.handleTextualContentResult(resultCode, resultData);
        }
    }

    private void handleTextualContentResult(int resultCode, Bundle resultData) {
        // Hidden on every outcome, success or failure, before any text or error is shown.
        this.progressBar.setVisibility(View.GONE);

        // A failed request does not show the error straight away; the cached text is tried first.
        if (resultCode != RESULT_OK) {
            this.showCachedContent();
            return;
        }

        // The block is read under the key "textualContext"; a successful reply without it throws,
        // with a detail built from content id and locale, e.g. "faq/en".
        ContentBlock contentBlock = resultData.getParcelable("textualContext");
        if (contentBlock == null)
            throw AppUtils.newDidNotReturnForException(GetTextualContentIntentService.TAG, "textualContext", String.format(Locale.US, "%1$s/%2$s", this.options.getContentId(), this.locale));

        String content = contentBlock.getContent();
        // Written to the cache before display, so the offline path and later failed requests can
        // show this copy.
        this.cache.setContent(content);
        this.showContent(content);
    }

    /**
     * The error message from options is used only when nothing has been cached for this content
     * id.
     */
    private void showCachedContent() {
        String cached = this.cache.getContent();
        if (cached == null) {
            this.showKnownError(this.options.getErrorMessage());
        } else {
            this.showContent(cached);
        }
    }

    /**
     * Tracking runs on this path only after the text has been set on the view.
     */
    private void showContent(String content) {
        AppDisplayUtils.setHtmlText(this.contentView, content, this.contentListener);
        this.trackScreen();
        this.trackAdobeState();
    }

    //region Html click handler

    private AppDisplayUtils.LinkClickListener contentListener = new AppDisplayUtils.LinkClickListener() {
        @Override
        public void onLinkClick(String url) {
            // Each link tapped in the rendered text is passed to the activity's openUrl.
            StaticContentActivity.this.openUrl(url);
        }
    };

    //endregion

    //region Tracking

    @Override
    public String getAdobePageName() {
        return this.options.getPageName();
    }

    @Override
    public String getAnalyticsKey() {
        return this.options.getSectionName();
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    /**
     * A non-empty session id from the tracking options is used as a format pattern for the format
     * in options; "games/%s" with format "terms" gives "games/terms". With no tracking options, or
     * an empty id, the format alone is returned.
     */
    @Override
    public String getAnalyticsPath() {
        String permanentPath = null;
        if (this.getAdobeTrackingOptions() != null) {
            permanentPath = this.getAdobeTrackingOptions().getSessionId();
        }
        String format = this.options.getFormat();
        return !TextUtils.isEmpty(permanentPath) ? String.format(permanentPath, format) : format;
    }

    //endregion

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }

    /**
     * Carries the six strings the screen needs through the intent: content id, title, page and
     * section names for tracking, fallback error message and analytics format.
     */
    static class TextualContentOptions extends BaseParcelable {

        TextualContentOptions(
                String contentId,
                String title,
                String pageName,
                String sectionName,
                String errorMessage,
                String format
        ) {
            this.contentId = contentId;
            this.title = title;
            this.pageName = pageName;
            this.sectionName = sectionName;
            this.errorMessage = errorMessage;
            this.format = format;
        }

        /**
         * Used by CREATOR when the options are rebuilt from a parcel.
         */
        private TextualContentOptions(Parcel in) {
            this.readFromParcel(in);
        }

        private String contentId;
        private String title;
        private String pageName;
        private String sectionName;
        private String errorMessage;
        private String format;

        public String getContentId() {
            return this.contentId;
        }

        public String getTitle() {
            return this.title;
        }

        public String getPageName() {
            return this.pageName;
        }

        public String getSectionName() {
            return this.sectionName;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }

        public String getFormat() {
            return this.format;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; adding or moving a
         * field in only one of the two methods shifts every later value.
         */
        public void readFromParcel(Parcel in) {
            this.contentId = in.readString();
            this.title = in.readString();
            this.pageName = in.readString();
            this.sectionName = in.readString();
            this.errorMessage = in.readString();
            this.format = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.contentId);
            dest.writeString(this.title);
            dest.writeString(this.pageName);
            dest.writeString(this.sectionName);
            dest.writeString(this.errorMessage);
            dest.writeString(this.format);
        }

        /**
         * Lets getParcelableExtra rebuild the options from the intent; the two public helper
         * methods do the actual construction.
         */
        public static final Parcelable.Creator<TextualContentOptions> CREATOR = new Parcelable.Creator<TextualContentOptions>() {
            @Override
            public TextualContentOptions createFromParcel(Parcel source) {
                return this.createOptions(source);
            }

            @Override
            public TextualContentOptions[] newArray(int size) {
                return this.newOptionsArray(size);
            }

            public TextualContentOptions createOptions(Parcel source) {
                return new TextualContentOptions(source);
            }

            public TextualContentOptions[] newOptionsArray(int size) {
                return new TextualContentOptions[size];
            }
        };
    }
}
