/*
 * Shows a list of games recommended for one game, whose id comes in through the fragment
 * arguments. Once the activity is created, a first-page request is built by buildRequestIntent and
 * sent with startServiceWithResult. The reply comes back through onResult, and
 * handleRecommendationResult fills the adapter. While loading, the progress bar is visible and the
 * list container is hidden; registerReceivers swaps them once a result is handled. The host
 * activity must implement ListLoadingListener, which hears about a failed first page. Broadcasts
 * can mark a purchase in progress in the adapter or restart the whole load through reload.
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
import com.quaravex.android.app.games.communication.services.oe.GetRecommendedGamesIntentService;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.recommendations.GameRecommendations;

import java.util.Arrays;
import java.util.List;

import dz.ooredoo.android.app.store.R;

public class GameRecommendationsFragment extends AbstractContentFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private ViewGroup listContainer;
	private ListView listView;
	private GameListAdapter adapter;
	private ListLoadingListener listener;
	private ProgressBar loadingProgress;
	/**
	 * Id of the game the recommendations are for; it is read from the arguments in onCreate and
	 * sent with every request.
	 */
	private long gameId;

	/**
	 * The id goes under the "gameId" key, which onCreate reads back, so it survives re-creation of
	 * the fragment by the framework.
	 */
	public static GameRecommendationsFragment newInstance(long gameId) {
		GameRecommendationsFragment fragment = new GameRecommendationsFragment();
		Bundle args = new Bundle();

		args.putLong("gameId", gameId);
		fragment.setArguments(args);

		return fragment;
	}

	public GameRecommendationsFragment() {
	}

	/**
	 * The Context overload only exists from API 23, hence the annotation; a host that does not
	 * implement ListLoadingListener fails here with a message naming it.
	 */
	@TargetApi(23)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			listener = (ListLoadingListener) context;
		}
		catch (ClassCastException ex) {
			throw new ClassCastException(context + " must implement " + ListLoadingListener.class.getName());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// From M on, the Context overload above already does the cast, so this one only casts on
		// older versions, where onAttach(Context) is not available.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				listener = (ListLoadingListener) activity;
			}
			catch (ClassCastException ex) {
				throw new ClassCastException(activity + " must implement " + ListLoadingListener.class.getName());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		gameId = args.getLong("gameId");

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_article_list, container, false);
		listContainer = (ViewGroup) rootView.findViewById(R.id.list_container);
		// Kept hidden until registerReceivers makes it visible after the first result, so the
		// progress bar shows alone while loading.
		listContainer.setVisibility(View.GONE);
		listView = (ListView) rootView.findViewById(R.id.list);
		TextView txtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		txtEmpty.setText(R.string.list_emptyView);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading);
		listView.setEmptyView(txtEmpty);

		// header & footer
		View headerView = inflater.inflate(R.layout.fragment_article_list_top_spacing, listView, false);
		// Passing false for isSelectable keeps the spacing rows out of clicks. They still take
		// list positions, which shifts every adapter index by the header count.
		listView.addHeaderView(headerView, null, false);

		View footerView = inflater.inflate(R.layout.fragment_article_list_bottom_spacing, listView, false);
		listView.addFooterView(footerView, null, false);

		adapter = new GameListAdapter(getBaseActivity().getApp(), getAppServices(), getAdobeTracker(), getBaseActivity().getWalletCache(), getActivity(), getBaseActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLogger().start();
		// The first page is requested here rather than in onCreateView, and the logger is started
		// just before it.
		requestContent(getPageLimit());
	}

	@Override
	public void onDestroyView() {
		// Releases the adapter while the views still exist; onCreateView builds a new adapter if
		// the view is created again.
		adapter.release();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to an activity it has left.
		listener = null;
	}

	@Override
	protected Intent buildRequestIntent() {
		// recordStartTime() stamps the request; handleRecommendationResult later drops any result
		// whose "startTimestamp" is not equal to getStartTime().
		return GetRecommendedGamesIntentService.buildIntent(getActivity(), gameId, true, recordStartTime());
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String action) {
		// Results may arrive after the fragment was removed, and they are then ignored. Results
		// for other workers are ignored too.
		if (isAdded()) {
			if (GetRecommendedGamesIntentService.WORKER_NAME.equals(action)) {
				handleRecommendationResult(resultCode, resultData);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts the header row, and getItemAtPosition resolves it through the
		// header-wrapping adapter, so no offset is subtracted here.
		Game game = (Game) listView.getItemAtPosition(position);
		Intent intent = GameDetailsActivity.createIntent(getActivity(), null, id, null, game.getTitle(), false, false, null, null);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount from the list includes header and footer views, so their counts are
		// passed along with the scroll values.
		int headerViewsCount = listView.getHeaderViewsCount();
		int footerViewsCount = listView.getFooterViewsCount();
		handleScrollPosition(firstVisibleItem, visibleItemCount, totalItemCount, headerViewsCount, footerViewsCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onLoadMore() {
		getLogger().start();
	}

	@Override
	public void onBroadcastReceived(Context context, Intent intent) {
		if (isAdded() &&
				adapter != null &&
				intent != null) {
			final String action = intent.getAction();
			if ("purchaseInProgress".equals(action)) {
				// A broadcast without the extra yields 0.
				long lastPurchaseId = intent.getLongExtra("inProgressId", 0);

				// The adapter is redrawn only when the id changes, so repeated broadcasts for the
				// same purchase cause no redraw.
				if (adapter.getLastGameId() != lastPurchaseId) {
					adapter.setLastGameId(lastPurchaseId);
					adapter.notifyDataSetChanged();
				}
			} else if ("contentReloadRequest".equals(action)) {
				reload();
			}
		}
	}

	/**
	 * Requests contents.
	 */
	private void requestContent(int limit) {
		Intent intent = buildRequestIntent();
		// Always asks from offset 0, both for the first load and after reload.
		putPagingExtras(intent, 0, limit);

		startServiceWithResult(intent);
	}

	private void handleRecommendationResult(int resultCode, Bundle resultData) {
		// Only a result carrying the start time of the latest request is handled. Anything else is
		// dropped without touching the loading state.
		if (resultData.getLong("startTimestamp") ==
				getStartTime()) {
			setLoading(false);

			final int offset = resultData.getInt("offset", 0);

			if (resultCode == Activity.RESULT_OK) {
				GameRecommendations recommendedGames = resultData.getParcelable("recommendation");
				if (recommendedGames == null) {
					// A successful result without the "recommendation" parcelable is treated as an
					// error and thrown.
					throw AppUtils.newDidNotReturnException(GetRecommendedGamesIntentService.WORKER_NAME, "recommendation");
				}

				int totalCount = recommendedGames.getNumberOfAllItems();
				setTotalCount(totalCount);

				// The array from the response is wrapped as a list and converted to Game items
				// before being appended to the adapter.
				List<Game> games = Game.fromDetailsList(Arrays.asList(recommendedGames.getGames()));

				adapter.addAllItems(games);

				registerReceivers();
			} else {
				// Only a failure of the first page (offset 0) is reported to the host. Either way
				// the list container is then shown, where the empty view can appear.
				if (offset == 0) {
					listener.onLoadingStateChanged(false);
				}

				registerReceivers();
			}
		}
	}

	@Override
	protected void reload() {
		super.reload();

		// Returns to the loading look and empties the adapter before asking for offset 0 again, so
		// old items are not shown alongside new ones.
		loadingProgress.setVisibility(View.VISIBLE);
		listContainer.setVisibility(View.GONE);

		adapter.clear();
		adapter.notifyDataSetChanged();

		logStartInfo();
		requestContent(getPageLimit());
	}

	private void registerReceivers() {
		// Despite its name, this registers nothing. It shows the list, hides the progress bar and
		// stops the logger timing started before the request.
		listContainer.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
		getLogger().stop();
	}

	/**
	 * Implemented by the host activity; onAttach enforces this.
	 */
	public interface ListLoadingListener {

		void onLoadingStateChanged(boolean isLoading);
	}
}
