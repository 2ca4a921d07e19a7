/*
 * Lists the games of one developer in a ListView with spacing header and footer rows. The
 * developer name arrives in the arguments. Once the activity exists, requestContent starts
 * GetDeveloperIntentService for the first page, and onResult passes matching replies to
 * handleResult. handleResult discards stale replies by start timestamp, sets the total count and
 * adds the games to the adapter. Tapping a row opens GameDetailsActivity, scroll positions go to
 * the base class's handleScrollPosition, broadcasts either mark a purchase in progress or reload
 * everything, and the host must implement Listener.
 */
package com.quaravex.android.app.games.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.adapters.list.GameListAdapter;
import com.quaravex.android.app.games.communication.services.oe.GetDeveloperIntentService;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.Developer;

import java.util.Arrays;
import java.util.List;

import dz.ooredoo.android.app.store.R;

public class DeveloperGamesFragment extends AbstractContentFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Bundle key for the developer name, written by newInstance and read in onCreate.
	 */
	private static final String ARG_DEVELOPER_NAME = "developerName";

	// ui
	private ViewGroup listContainer;
	private ListView listView;
	private ProgressBar progressBar;

	// data
	private String developerName;

	// other
	private GameListAdapter adapter;
	private Listener listener;

	public static DeveloperGamesFragment newInstance(String developerName) {
		DeveloperGamesFragment fragment = new DeveloperGamesFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DEVELOPER_NAME, developerName);
		fragment.setArguments(args);
		return fragment;
	}

	public DeveloperGamesFragment() {}

	/**
	 * On API 23 and up the Listener cast happens here, with the same readable error if the host
	 * does not implement it.
	 */
	@TargetApi(23)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (Listener)context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + Listener.class.getName());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// From M onward the cast is left to onAttach(Context).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				listener = (Listener) activity;
			}
			catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + Listener.class.getName());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes construction through newInstance; the name is null if the argument was null.
		developerName = getArguments().getString(ARG_DEVELOPER_NAME);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_article_list, container, false);

		// read the xml components
		listContainer = (ViewGroup)rootView.findViewById(R.id.list_container);
		listContainer.setVisibility(View.GONE);

		listView = (ListView)rootView.findViewById(R.id.list);
		TextView emptyView = (TextView)rootView.findViewById(android.R.id.empty);
		emptyView.setText(R.string.list_emptyView);
		progressBar = (ProgressBar)rootView.findViewById(R.id.loading);
		listView.setEmptyView(emptyView);

		// Header and footer are added as non-selectable rows, which shifts list positions by one;
		// that is why onScroll passes their counts along.
		View topSpacingView = inflater.inflate(R.layout.fragment_article_list_top_spacing, listView, false);
		listView.addHeaderView(topSpacingView, null, false); // to enable top spacing

		View bottomSpacingView = inflater.inflate(R.layout.fragment_article_list_bottom_spacing, listView, false);
		listView.addFooterView(bottomSpacingView, null, false); // to enable bottom spacing

		// Unlike the category screen, this uses the list-based GameListAdapter and passes
		// getActivity() where that screen passes the base activity.
		adapter = new GameListAdapter(
				getBaseActivity().getApp(),
				getAppServices(),
				getAdobeTracker(),
				getBaseActivity().getWalletCache(),
				getActivity(),
				getBaseActivity());

		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLogger().start();
		requestContent(getPageLimit());

	}

	@Override
	public void onDestroyView() {
		// Releases the adapter before its views go away.
		adapter.release();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so no activity reference outlives attachment; onResult checks isAdded before
		// anything reaches it.
		listener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition resolves the position through the ListView's header-aware wrapper, so
		// with the one spacing header a tap on position 1 yields the first game; the row id is
		// passed to createIntent with the game's title.
		Game game = (Game)listView.getItemAtPosition(position);
		Intent intent = GameDetailsActivity.createIntent(getContext(), null, id, null, game.getTitle(), false, false, null, null);
		startActivity(intent);
	}

	//
	// service
	//

	@Override
	protected Intent buildRequestIntent() {
		// An empty id array and the recorded start time go with the request; the start time comes
		// back as startTimestamp for the staleness check in handleResult.
		return GetDeveloperIntentService.buildIntent(getContext(), developerName, new long[] {}, true, recordStartTime());
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String action) {
		if (!isAdded()) return;
		if (GetDeveloperIntentService.WORKER_NAME.equals(action)) handleResult(resultCode, resultData);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Forwards the raw scroll values together with the header and footer counts, one each
		// here.
		handleScrollPosition(firstVisibleItem, visibleItemCount, totalItemCount, listView.getHeaderViewsCount(), listView.getFooterViewsCount());
	}

	// nothing to do
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	protected void onLoadMore() {
		// Only restarts the logger; registerReceivers stops it again when the next reply arrives.
		getLogger().start();
	}

	@Override
	public void onBroadcastReceived(Context context, Intent intent) {
		// Ignores broadcasts that arrive before the view exists or after detachment.
		if (!isAdded() || adapter == null || intent == null) return;
		String action = intent.getAction();
		if ("purchaseInProgress".equals(action)) {
			// A missing extra reads as 0; the list is redrawn only when the stored id changes.
			long gameId = intent.getLongExtra("inProgressId", 0L);
			if (adapter.getLastGameId() != gameId) {
				adapter.setLastGameId(gameId);
				adapter.notifyDataSetChanged();
			}
		}
		else if ("contentReloadRequest".equals(action)) reload();
	}

	//
	// requesting content
	//

	private void requestContent(int limit) {
		Intent intent = buildRequestIntent();
		// Always requests from offset 0 with the given limit.
		putPagingExtras(intent, 0, limit);
		startServiceWithResult(intent);
	}

	private void handleResult(int resultCode, Bundle resultData) {
		long startTimestamp = resultData.getLong("startTimestamp");
		if (startTimestamp != getStartTime()) return; // ignore any timestamps for other start times

		// Clears the loading flag for every current reply, success or failure.
		setLoading(false);

		// an offset of 0 means this is the first page
		int offset = resultData.getInt("offset", 0);

		// handle failure
		if (resultCode != Activity.RESULT_OK) {
			if (offset == 0) listener.onLoadingStateChanged(false); // first -- initial -- page loading failed
			// The list is revealed even after a failure so the spinner stops.
			registerReceivers();
			return;
		}

		// handle success
		Developer developer = resultData.getParcelable("developer");
		// A successful reply without the developer parcel is thrown as an error rather than shown
		// as an empty list.
		if (developer == null) throw AppUtils.newDidNotReturnException(GetDeveloperIntentService.WORKER_NAME, "developer");

		// update total count
		setTotalCount(developer.getNumberOfAllItems());

		// populate list
		List<Game> games = Game.fromDetailsList(Arrays.asList(developer.getGames()));
		// The developer's game array is converted with Game.fromDetailsList before being handed to
		// the adapter.
		adapter.addAllItems(games);

		// Runs after every successful page, not only the first.
		registerReceivers();

	}

	@Override
	protected void reload() {
		// After the base reload, shows the spinner, hides and empties the list, then asks for the
		// first page again.
		super.reload();
		progressBar.setVisibility(View.VISIBLE);
		listContainer.setVisibility(View.GONE);
		adapter.clear();
		adapter.notifyDataSetChanged();
		logStartInfo();
		requestContent(getPageLimit());
	}

	// shows the list and hides the progress bar
	private void registerReceivers() {
		listContainer.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// Stops the logger started in onActivityCreated or onLoadMore.
		getLogger().stop();
	}

	//
	// inter-activity communication
	//
	public interface Listener {
		/**
		 * Called only with false, and only when the page at offset 0 fails; nothing in this class
		 * calls it on success.
		 */
		void onLoadingStateChanged(boolean isLoading);
	}

}
