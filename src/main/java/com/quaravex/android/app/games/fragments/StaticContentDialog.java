/*
 * Shows a dialog with a title and HTML text fetched by a background service for one content code,
 * and falls back to a locally cached copy when that request fails. A caller passes a
 * StaticContentOptions through newInstance. onCreate reads it back along with the locale string
 * resource and opens the cache entry for that code. onCreateDialog builds the views and starts the
 * request, and onResult sends the reply to handleResult, which either stores and shows fresh HTML
 * or shows the cache. The hosting Context must implement StaticContentListener, which learns
 * whether anything was shown and receives clicked links.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.app.games.communication.services.oe.GetTextualContentIntentService;
import com.quaravex.android.app.games.model.BaseParcelable;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.AppPreferences.CachedContent;
import com.quaravex.android.store.catalog.ContentBlock;

import dz.ooredoo.android.app.store.R;

import java.util.Locale;

public class StaticContentDialog extends ServiceFragment {
	/**
	 * Locale string from resources; it is sent with the request and also appears in the error
	 * message when a successful reply carries no content.
	 */
	private String locale;
	private StaticContentOptions options;
	/**
	 * Cache handle opened in onCreate; handleResult writes it on every successful reply and
	 * showCachedContent reads it after a failure.
	 */
	private CachedContent cachedContent;

	/**
	 * Made visible only in showContent, at the same moment the progress bar is hidden.
	 */
	private View rootView;
	private NestedScrollView scrollView;
	private View topScrollIndicator;
	private View bottomScrollIndicator;
	private TextView contentView;
	private ProgressBar progressBar;

	/**
	 * Parcelable holder for the five strings that configure the dialog; it travels in the fragment
	 * arguments under the key "options".
	 */
	public static class StaticContentOptions extends BaseParcelable {
		/**
		 * Lets getParcelable rebuild the options from the arguments Bundle.
		 */
		public static final Parcelable.Creator<StaticContentOptions>
				CREATOR = new Parcelable.Creator<StaticContentOptions>() {
			public StaticContentOptions createFromParcel(Parcel in) {
				return new StaticContentOptions(in);
			}

			public StaticContentOptions[] newArray(int size) {
				return new StaticContentOptions[size];
			}
		};

		private String contentCode;
		public String getContentCode() {
			return contentCode;
		}

		private String title;
		public String getTitle() {
			return title;
		}

		private String category;
		public String getCategory() {
			return category;
		}

		private String pageName;
		public String getPageName() {
			return pageName;
		}

		private String subtitle;
		public String getSubtitle() {
			return subtitle;
		}

		public StaticContentOptions(String contentCode, String title,
									String category, String pageName, String subtitle) {
			this.contentCode = contentCode;
			this.title = title;
			this.category = category;
			this.pageName = pageName;
			this.subtitle = subtitle;
		}

		/**
		 * Used only by CREATOR to rebuild an instance from a Parcel.
		 */
		private StaticContentOptions(Parcel in) {
			readFromParcel(in);
		}

		/**
		 * Reads the strings in exactly the order writeToParcel writes them; Parcel values are
		 * positional, so changing the order on one side alone shifts every field.
		 */
		public void readFromParcel(Parcel in) {
			contentCode = in.readString();
			title = in.readString();
			category = in.readString();
			pageName = in.readString();
			subtitle = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(contentCode);
			dest.writeString(title);
			dest.writeString(category);
			dest.writeString(pageName);
			dest.writeString(subtitle);
		}
	}
	public interface StaticContentListener {
		/**
		 * success is true when either fresh or cached content is shown, and false only when the
		 * request failed and nothing was cached.
		 */
		void onContentResult(StaticContentOptions options, boolean success);
		void onLinkClicked3(String link);
	}
	private StaticContentListener listener;

	/**
	 * Stores the options under "options", the key onCreate reads; a fragment built without this
	 * factory has no arguments, and onCreate then fails.
	 */
	public static StaticContentDialog newInstance(StaticContentOptions options) {
		StaticContentDialog fragment = new StaticContentDialog();
		Bundle args = new Bundle();
		args.putParcelable("options", options);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity is the listener; the rethrown exception names the interface it
			// lacks.
			listener = (StaticContentListener) context;
		} catch (ClassCastException ex) {
			throw new ClassCastException(context.toString() + " must implement " + StaticContentListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locale = getString(R.string.textualContent_locale);
		options = getArguments().getParcelable("options");
		// The cache key is "sc_" plus the content code, so a code of "terms" uses the entry
		// "sc_terms".
		cachedContent = getApp().getSettings().openCachedContent("sc_" + options.getContentCode());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getContext();

		View layout = LayoutInflater.from(context).inflate(
				R.layout.dialog_static_content, null, false);
		rootView = layout.findViewById(R.id.staticContentDialog_root);
		TextView titleView = (TextView) layout.findViewById(R.id.staticContentDialog_title);
		scrollView = (NestedScrollView) layout.findViewById(R.id.staticContentDialog_scroll);
		topScrollIndicator = layout.findViewById(R.id.staticContentDialog_topScrollIndicator);
		bottomScrollIndicator = layout.findViewById(R.id.staticContentDialog_bottomScrollIndicator);
		contentView = (TextView) layout.findViewById(R.id.staticContentDialog_content);
		progressBar = (ProgressBar) layout.findViewById(R.id.staticContentDialog_progressBar);
		titleView.setText(options.getTitle());

		Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(layout);
		applyDialogStyle(dialog);
		// The request starts each time the dialog is built, so a recreated dialog fetches again.
		loadContent();

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sizing is reapplied on rotation and other configuration changes.
		applyDialogStyle(getDialog());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String requestName) {
		// Replies that arrive while no dialog exists are dropped, and only replies tagged with the
		// textual content service's TAG are handled.
		if(getDialog() != null) {
			if (GetTextualContentIntentService.TAG.equals(requestName)) {
				handleResult(resultCode, resultData);
			}
		}
	}

	private void applyDialogStyle(Dialog dialog) {
		AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
	}

	private void loadContent() {
		startServiceWithResult(GetTextualContentIntentService.createIntent(getContext(),
				options.getContentCode(), locale));
	}

	private void handleResult(int resultCode, Bundle data) {
		// Any code other than RESULT_OK falls back to the cache, not only RESULT_CANCELED.
		if (resultCode != Activity.RESULT_OK) {
			showCachedContent();
		} else {
			ContentBlock textualContent = data.getParcelable("textualContext");

			if(textualContent == null) {
				// A successful reply without the block under "textualContext" throws, with an
				// identifier such as "terms/fr" built from the content code and locale.
				throw AppUtils.newDidNotReturnForException(GetTextualContentIntentService.TAG,
						"textualContext", String.format(Locale.US, "%1$s/%2$s",
								options.getContentCode(), locale));
			}

			String htmlContent = textualContent.getContent();
			// Caching before display lets a later failed request still show this text.
			cachedContent.setContent(htmlContent);
			showContent(htmlContent);
		}
	}

	// Used when the request failed: shows the last cached content, if any.
	private void showCachedContent() {
		String content = cachedContent.getContent();

		if (content == null) {
			listener.onContentResult(options, false);
		} else {
			showContent(content);
		}
	}

	/**
	 * Reports success to the host first, then renders the HTML with links routed through
	 * resultListener, swaps the progress bar for the content and sets up the scroll-edge
	 * indicators.
	 */
	private void showContent(String content) {
		listener.onContentResult(options, true);
		AppDisplayUtils.setHtmlText(contentView, content, resultListener);
		progressBar.setVisibility(View.GONE);
		rootView.setVisibility(View.VISIBLE);
		AppDisplayUtils.hideOnScrollEdges(scrollView,
				topScrollIndicator, bottomScrollIndicator);
	}

	@Override
	protected boolean interceptAction(String url) {
		listener.onLinkClicked3(url);
		return true;
	}

	@Override
	public String getRequestAction() {
		return options.getCategory();
	}

	@Override
	public String getResultAction() {
		return options.getPageName();
	}

	@Override
	protected boolean shouldRetry() {
		return false;
	}
}
