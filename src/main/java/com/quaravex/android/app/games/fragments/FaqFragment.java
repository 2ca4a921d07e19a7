/*
 * Shows the FAQ as an expandable list inside a dialog fragment. Unless offline, it requests one
 * textual content group for a group name and locale read from resources. A good reply is displayed
 * and cached as JSON in the activity's preferences. Going offline or getting a failed reply falls
 * back to that cache. The host Listener learns whether any content could be shown, and expanding a
 * question sends a tracking event named after its punctuation-free headline.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.quaravex.android.app.games.adapters.list.FaqListAdapter;
import com.quaravex.android.app.games.communication.services.oe.GetTextualContentGroupIntentService;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.store.catalog.ContentBlock;
import com.quaravex.android.store.catalog.ContentGroup;

import java.util.Locale;

import org.json.JSONException;

import dz.ooredoo.android.app.store.R;

public class FaqFragment extends ServiceDialogFragment {

	// data
	private String groupName;
	/**
	 * Locale code from a string resource, sent with the group name and used in the error
	 * identifier.
	 */
	private String locale;

	// ui
	private ProgressBar progressBar;

	// other
	private FaqListAdapter adapter;
	private Listener listener;

	/**
	 * The offline flag is written into the arguments by the base class helper, and logStartInfo
	 * reads it back as offlineMode.
	 */
	public static FaqFragment newInstance(boolean offlineMode) {
		FaqFragment fragment = new FaqFragment();
		Bundle args = new Bundle();
		setOfflineMode(args, offlineMode);
		fragment.setArguments(args);
		return fragment;
	}

	public FaqFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a readable message if the activity does not implement
			// Listener.
			listener = (Listener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + Listener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both request parameters come from string resources, so localized builds can point to a
		// different group or locale.
		groupName = getString(R.string.faq_staticContentGroup);
		locale = getString(R.string.textualContent_locale);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_faq, container, false);

		// read the xml components
		ExpandableListView listView = (ExpandableListView)rootView.findViewById(android.R.id.list);
		progressBar = (ProgressBar)rootView.findViewById(R.id.fragment_faq_progressBar);

		View topSpacingView = inflater.inflate(R.layout.fragment_faq_list_top_spacing, listView, false);
		listView.addHeaderView(topSpacingView, null, false); // to enable top spacing

		View bottomSpacingView = inflater.inflate(R.layout.fragment_faq_list_bottom_spacing, listView, false);
		listView.addFooterView(bottomSpacingView, null, false); // to enable bottom spacing

		// The adapter receives the list view itself as well as being set as its adapter.
		adapter = new FaqListAdapter(listView);
		listView.setAdapter(adapter);
		listView.setOnGroupExpandListener(onGroupExpandListener);

		// Started from onCreateView, so a recreated view sends a new request or reloads the cache.
		logStartInfo();

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach; onResult checks isAdded before any reply can reach it.
		listener = null;
	}

	//
	// service
	//

	@Override
	public void onResult(int resultCode, Bundle resultData, String action) {
		if (!isAdded()) return;
		// Replies for any other action are ignored.
		if (GetTextualContentGroupIntentService.TAG.equals(action)) handleResult(resultCode, resultData);
	}

	//
	// requesting content
	//

	// requests the content, or shows the cached content when offline
	private void logStartInfo() {
		if (!offlineMode) startServiceWithResult(GetTextualContentGroupIntentService.newIntent(getContext(), groupName, locale));
		else {
			progressBar.setVisibility(View.GONE);
			loadCachedContent();
		}
	}

	private void handleResult(int resultCode, Bundle resultData) {
		// The spinner is hidden for every reply, before the outcome is known.
		progressBar.setVisibility(View.GONE);

		// show and cache the received content, or fall back to the cached content
		if (resultCode != Activity.RESULT_OK) loadCachedContent();
		else {
			ContentGroup contentGroup = resultData.getParcelable("textualContextGroup");
			// A successful reply without the parcel throws, with an identifier built as
			// group/locale, such as faq/en for a group faq and locale en.
			if (contentGroup == null)
				throw AppUtils.newDidNotReturnForException(GetTextualContentGroupIntentService.TAG, "textualContextGroup", String.format(Locale.US, "%1$s/%2$s", groupName, locale));
			adapter.setItems(contentGroup.getContents());
			adapter.notifyDataSetChanged();
			// Caching follows display, so a later offline open or failed request shows this same
			// content.
			cacheContent(contentGroup.getContents());
			// True here means content is on screen; false is passed only when neither a reply nor
			// the cache yields content.
			listener.onLoadingStateChanged(true);
		}
	}

	// caching

	private void cacheContent(ContentBlock[] contentBlocks) {
		// Stays null when serialization fails, in which case the previously cached content is left
		// untouched.
		String content = null;
		try {
			content = ContentBlock.toJsonArray(contentBlocks).toString();
		}
		catch (JSONException e) {
			Logger.warnRes(e, R.string.faqFragment_cacheContent_failedJsonException);
		}
		if (content != null) {
			getBaseActivity().getPreferences().getFaqContent().setContent(content);
		}
	}

	private void loadCachedContent() {
		String content = getBaseActivity().getPreferences().getFaqContent().getContent();
		// No cache yet means nothing can be shown, which is reported as false.
		if (content == null) listener.onLoadingStateChanged(false);
		else {
			ContentBlock[] contentBlocks = null;
			try {
				contentBlocks = ContentBlock.fromJsonArrayString(content);
			}
			catch (JSONException e) {
				Logger.warnRes(e, R.string.faqFragment_readCachedContent_failedJsonException);
			}
			// A cache that fails to parse is treated the same as no cache.
			if (contentBlocks == null) listener.onLoadingStateChanged(false);
			else {
				listener.onLoadingStateChanged(true);
				adapter.setItems(contentBlocks);
				adapter.notifyDataSetChanged();
			}
		}
	}

	//
	// group owned
	//

	private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// The group position indexes the adapter's current array directly, so that array must
			// match what the list is showing.
			ContentBlock contentBlock = adapter.getItems()[groupPosition];
			FaqFragment.this.logGroupExpanded(contentBlock);
		}
	};

	private void logGroupExpanded(ContentBlock contentBlock) {
		// The headline is reduced to text and every Unicode punctuation character is removed, so a
		// headline reading What is the price? becomes What is the price.
		String headline = AppDisplayUtils.htmlToTrimmedText(contentBlock.getHeadline()).toString().replaceAll("\\p{P}", "");
		Bundle extras = getBaseActivity().copyAdobeTrackingData();
		// The headline is stored under an empty key in a copy of the activity's tracking data.
		extras.putString("", headline);
		// The event name is the cleaned headline itself.
		getBaseActivity().getAdobeTracker().trackCustomEvent(String.format("%s", headline), extras);
	}

	//
	// inter-activity communication
	//

	public interface Listener {
		/**
		 * Receives true when FAQ content is displayed and false when none could be loaded.
		 */
		void onLoadingStateChanged(boolean isLoading);
	}

}
