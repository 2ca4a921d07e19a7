/*
 * Shows the games of one catalog category as a grid or a plain list, depending on a boolean
 * resource. The category id travels in the fragment arguments. Once the activity exists,
 * requestContent starts CategoryIntentService for the first page. onResult passes matching replies
 * to handleResult, which drops replies whose start timestamp no longer matches, fills the banner
 * and hands the games to the adapter. The hosting activity must implement Listener and hears only
 * about the page at offset 0, while broadcasts either mark a purchase in progress or trigger a
 * full reload.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quaravex.android.app.games.adapters2.GameListAdapter;
import com.quaravex.android.app.games.communication.services.oe.CategoryIntentService;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.EmptyRecyclerView;
import com.quaravex.android.store.catalog.BannerImage;
import com.quaravex.android.store.catalog.Teaser;

import java.util.List;

import dz.ooredoo.android.app.store.R;

/**
 * Scroll positions are reported to the base class through handleScrollPosition from the scroll
 * listener below.
 */
public class CategoryDetailsFragment extends AbstractContentFragment {

	/**
	 * Bundle key under which newInstance stores the id that onCreate reads back.
	 */
	private static final String ARG_CATEGORY_ID = "categoryId";

	// ui
	private ViewGroup listContainer;
	private ProgressBar progressBar;

	//list
	private EmptyRecyclerView recyclerView;
	private GameListAdapter adapter;
	/**
	 * Set in onCreateView: a GridLayoutManager from setupGridLayout when grid mode is on,
	 * otherwise a LinearLayoutManager; the scroll helpers branch on its concrete type.
	 */
	private RecyclerView.LayoutManager layoutManager;

	private RelativeLayout containerLayout;

	// data
	private long categoryId;
	/**
	 * Banner and description of the category, taken from the first successful reply; null until
	 * then and reset to null by reload so the next reply repopulates them.
	 */
	private BannerImage category;
	private String categoryName;

	/**
	 * Read from the category_details_grid_enabled resource, so it can differ per device
	 * configuration; it picks the layout manager, padding, background and page limit.
	 */
	private boolean gridEnabled;

	// other
	private Listener listener;

	/**
	 * Keeping the id in the arguments bundle rather than in a field lets the framework restore it
	 * when it recreates the fragment through the empty constructor.
	 */
	public static CategoryDetailsFragment newInstance(long categoryId) {
		CategoryDetailsFragment fragment = new CategoryDetailsFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_CATEGORY_ID, categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public CategoryDetailsFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a readable message if the activity does not implement
			// Listener, instead of failing later at the first callback.
			listener = (Listener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + Listener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was built with newInstance; without arguments getArguments returns
		// null and this line throws.
		categoryId = getArguments().getLong(ARG_CATEGORY_ID);
		gridEnabled =  getResources().getBoolean(R.bool.category_details_grid_enabled);
		setHasOptionsMenu(true);

		// In grid mode the page limit is set here and again in onCreateView, both times to the
		// same constant.
		if(gridEnabled) setPageLimit(Constants.Settings2.maxRetries);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_category_details, container, false);

		// read the xml components
		listContainer = (ViewGroup)rootView.findViewById(R.id.list_container);
		// Stays hidden behind the progress bar until advanceOffset runs after the first reply,
		// whether it succeeds or fails.
		listContainer.setVisibility(View.GONE);

		recyclerView = (EmptyRecyclerView)rootView.findViewById(R.id.list);
		View emptyView = rootView.findViewById(android.R.id.empty);
		progressBar = (ProgressBar)rootView.findViewById(R.id.loading);
		recyclerView.setHasFixedSize(true);

		containerLayout = (RelativeLayout)rootView.findViewById(R.id.category_list_container);
		if (gridEnabled){
			containerLayout.setBackgroundColor(getResources().getColor(R.color.categoryDetails_container_backgroundColor));
			setupGridLayout();
			setPageLimit(Constants.Settings2.maxRetries);
			// Grid padding comes from four dimension resources; the int cast truncates each float
			// dimension to whole pixels.
			recyclerView.setPadding((int)getResources().getDimension(R.dimen.gameList_startSpacing_height),
					(int)getResources().getDimension(R.dimen.gameList_topSpacing_height),
					(int)getResources().getDimension(R.dimen.gameList_endSpacing_height),
					(int)getResources().getDimension(R.dimen.gameList_bottomSpacing_height));

		}else {
			layoutManager = new LinearLayoutManager(getActivity());
		}

		// layoutManager must already be assigned by one of the branches above, since the scroll
		// helpers and the span lookup both read it.
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setEmptyView(emptyView);

		// The span lookup in setupGridLayout reads this field during layout, so it must be set
		// before the grid lays out any rows.
		adapter = new GameListAdapter(getBaseActivity().getApp(),
				getAppServices(),
				getAdobeTracker(),
				getBaseActivity().getWalletCache(),
				getBaseActivity(),
				getBaseActivity());

		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(scrollListener);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The logger started here is stopped in advanceOffset when the first reply arrives.
		getLogger().start();
		requestContent(getPageLimit());

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroyView() {
		// Pauses the adapter before the views it serves are torn down.
		adapter.onPause();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the detached fragment keeps no reference to the activity; replies that arrive
		// later are filtered out by the isAdded check in onResult.
		listener = null;
	}

	//
	// service
	//

	@Override
	protected Intent buildRequestIntent() {
		// The recorded start time travels with the request and comes back as startTimestamp, which
		// handleResult compares against getStartTime to spot stale replies.
		return CategoryIntentService.createIntent(getContext(), categoryId, true, true, recordStartTime());
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String action) {
		if (!isAdded()) return;
		// Replies for any other action are ignored.
		if (CategoryIntentService.TAG.equals(action)) handleResult(resultCode, resultData);
	}

	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);

		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// Passes the first visible position, the visible item count and the total item count;
			// the last two arguments take the slots that DeveloperGamesFragment fills with its
			// header and footer counts.
			handleScrollPosition(
					registerReceivers(),
					unregisterReceivers(),
					layoutManager.getItemCount(),
					1,
					0);
		}
	};

	// returns the first visible item position
	private int registerReceivers() {
		int firstItemVisible = 0;
		// Returns 0 when the layout manager is neither grid nor linear.
		if (layoutManager instanceof GridLayoutManager)
			firstItemVisible = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
		else if (layoutManager instanceof LinearLayoutManager)
			firstItemVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

		return firstItemVisible;
	}

	// returns the number of visible items
	private int unregisterReceivers() {
		int lastItemVisible = 0;
		if (layoutManager instanceof GridLayoutManager)
			lastItemVisible = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
		else if (layoutManager instanceof LinearLayoutManager)
			lastItemVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

		// Counts the inclusive visible range: with positions 3 through 7 on screen this returns (7
		// - 3) + 1 = 5.
		return (lastItemVisible - registerReceivers()) + 1;
	}

	@Override
	protected void onLoadMore() {
		// Only restarts the logger; advanceOffset stops it again when the next reply arrives.
		getLogger().start();
	}

	@Override
	public void onBroadcastReceived(Context context, Intent intent) {
		// Ignores broadcasts that arrive before the view exists or after the fragment is detached.
		if (!isAdded() || adapter == null || intent == null) return;
		String action = intent.getAction();
		if ("purchaseInProgress".equals(action)) {
			// A missing extra reads as 0; the list is redrawn only when the in-progress id
			// actually changes, so repeated broadcasts for the same game trigger no redraw.
			long gameId = intent.getLongExtra("inProgressId", 0L);
			if (adapter.getSelectedGameId() != gameId) {
				adapter.setSelectedGameId(gameId);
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
		// Always asks from offset 0, so each call fetches the first page with the given limit.
		putPagingExtras(intent, 0, limit);
		startServiceWithResult(intent);
	}

	private void handleResult(int resultCode, Bundle resultData) {
		long startTimestamp = resultData.getLong("startTimestamp");
		if (startTimestamp != getStartTime()) return; // ignore any timestamps for other start times

		// Clears the loading flag for every reply that belongs to the current start time, whatever
		// its outcome.
		setLoading(false);

		// an offset of 0 means this is the first page
		int offset = resultData.getInt("offset", 0);

		// handle failure
		if (resultCode != Activity.RESULT_OK) {
			if (offset == 0) listener.onCategoryLoaded(null); // indicate error on the first page only
			// The list is revealed even on failure so the progress bar does not keep spinning.
			advanceOffset();
			return;
		}

		// handle success
		Teaser teaser = resultData.getParcelable("category");
		// A successful reply without the category parcel is thrown as an error rather than shown
		// as an empty list.
		if (teaser == null) throw AppUtils.newDidNotReturnForException(CategoryIntentService.TAG, "category", categoryId);

		// populate banner
		if (category == null) category = teaser.getBanner(); // on first page only
		if (categoryName == null) categoryName = teaser.getDescription(); // on first page only
		// Called on every page, but after the first reply the cached banner and name are passed
		// again unchanged.
		adapter.setBanner(category, categoryName);

		if (teaser.getGameList() != null) {
			// The total from the reply goes to the base class through setTotalCount; items, when
			// present, are converted with Game.fromDetailsList before reaching the adapter.
			setTotalCount(teaser.getGameList().getNumberOfAllItems());
			if (teaser.getGameList().getItems() != null) {
				List<Game> games = Game.fromDetailsList(teaser.getGameList().getItems());
				adapter.addGames(games);
				adapter.notifyDataSetChanged();
			}
		}

		if (offset == 0) listener.onCategoryLoaded(teaser); // indicate success on the first page only
		// Runs after every successful page, hiding the progress bar and stopping the logger.
		advanceOffset();
	}

	@Override
	protected void reload() {
		// Lets the base class reload first, then returns the screen to its loading state and
		// clears banner, name and games before asking for the first page again.
		super.reload();
		progressBar.setVisibility(View.VISIBLE);
		listContainer.setVisibility(View.GONE);
		category = null;
		categoryName = null;
		adapter.clearGames();
		adapter.notifyDataSetChanged();
		logStartInfo();
		requestContent(getPageLimit());
	}

	/**
	 * Shows the list, hides the progress bar and stops the logger started in onActivityCreated or
	 * onLoadMore.
	 */
	private void advanceOffset() {
		listContainer.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		getLogger().stop();
	}

	private void setupGridLayout(){
		// The column count comes from the grid_columns integer resource, which can vary by screen
		// configuration.
		int columns = getResources().getInteger(R.integer.grid_columns);
		layoutManager = new GridLayoutManager(getActivity(), columns);

		// view type 0 spans all columns, every other view type takes a single column
		((GridLayoutManager)layoutManager).setSpanSizeLookup(
				new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						int spanSize = 1;
						int spanMultiplier = getResources().getInteger(R.integer.grid_columns);

						// With grid_columns of 2, a position of view type 0 gets span 2 and fills
						// its row, while items of type 1 or any other type take span 1 and sit two
						// per row.
						switch (adapter.getItemViewType(position)){
							case 0: {
								spanSize = spanMultiplier;
							} break;

							case 1: {
								spanSize = 1;
							} break;

							default:{
								spanSize = 1;
							}
						}

						return spanSize;
					}
				});
	}

	//
	// inter-activity communication
	//

	public interface Listener {
		/**
		 * Called only for replies at offset 0: with the teaser after a successful first page, or
		 * with null when the first page fails.
		 */
		void onCategoryLoaded(Teaser category);
	}
}
