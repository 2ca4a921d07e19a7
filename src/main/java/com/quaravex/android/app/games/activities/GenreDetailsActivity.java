package com.quaravex.android.app.games.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.quaravex.android.app.games.fragments.GenreRecyclerFragment;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.model.Destination;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.cms.dto.GenreDTO;

import dz.ooredoo.android.app.store.R;

/**
 * Shows one genre's details in a fragment, with no drawer and no up navigation. The title comes
 * from the caption extra or, failing that, from the loaded genre's name.
 */
public class GenreDetailsActivity extends AbstractActivity implements GenreRecyclerFragment.OnGenreLoadedListener
{

	private static final String		EXTRA_GENRE_ID						= "genreId";
	private static final String		EXTRA_CAPTION						= "caption";

	private String					genreId								= null;
	private String					caption								= null;


	public static Intent createIntent(Context context, Uri deepLink, String genreId, String campaignId, String caption,
			boolean isOpenedWithPushNotification, Bundle adobeTrackingContextData,
			GameSession adobeTrackingOptions)
	{
		Intent intent = new Intent(context, GenreDetailsActivity.class);
		intent.setData(deepLink);
		intent.putExtra(EXTRA_GENRE_ID, genreId);
		intent.putExtra("campaignId", campaignId);
		intent.putExtra(EXTRA_CAPTION, caption);
		intent.putExtra("isOpenedWithPushNotification", isOpenedWithPushNotification);
		intent.putExtra("adobeTrackingContextData", adobeTrackingContextData);
		intent.putExtra("adobeTrackingOptions", adobeTrackingOptions);
		return intent;
	}


	public static Intent createPushIntent(Context context, String genreId, String campaignId)
	{
		return createIntent(context, null, genreId, campaignId, null, true, null, null);
	}


	public static Intent createIntentFromUri(Context context, Uri deepLink, String campaignId,
			Bundle adobeTrackingContextData, GameSession adobeTrackingOptions)
	{
		return createIntent(context, deepLink, null, campaignId, null, false, adobeTrackingContextData, adobeTrackingOptions);
	}


	public static Intent createIntentFromIntent(Context context, Intent intent)
	{
		return createPromotionIntent(context, intent, GenreDetailsActivity.class);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean hasContent = false;
		// Content is shown only if the app is ready and this is not the task root. Otherwise the
		// app is relaunched through the splash screen with the genre target, so a cold start from
		// a link or push goes through app start-up first. In that case no layout is set here.
		if (getApp().getContentReady() && !isTaskRoot())
		{
			hasContent = true;
		}
		else
		{
			// Otherwise hand the deep link, if any, over to the app.
			getApp().setLaunchUri(getIntent().getData());
			// And relaunch the app with the requested target.
			SplashActivity.relaunchWithTarget(this, Destination.GENRE_DETAILS);
		}

		// If relevant, perform basic UI setup.
		if (hasContent)
		{
			setContentView(R.layout.activity_genre_details);

			// Make sure connectivity is available.
			if (NetworkUtils.checkConnectivity(this))
			{
				if (!isFinishing())
				{
					// Retrieve genre details: from the deep link if any, otherwise from the extras.
					Uri uri = getIntent().getData();
					if (uri != null)
					{
						// A deep link carries the genre id as its last path segment. Its caption
						// is cleared so the title comes from the loaded genre in onGenreLoaded.
						this.genreId = uri.getLastPathSegment();
						this.caption = null;
					}
					else
					{
						this.genreId = getIntent().getStringExtra(EXTRA_GENRE_ID);
						this.caption = getIntent().getStringExtra(EXTRA_CAPTION);
					}
					sendCampaignId();
					// Prepare the action bar and show the caption, if already known.
					setupToolbar(false);
					if (!TextUtils.isEmpty(this.caption))
					{
						setupActionBarTitle(this.caption);
					}
					setupToolbar();
					// Setup the Genre details UI.
					GenreRecyclerFragment fragment = GenreRecyclerFragment.newInstance(genreId);
					getSupportFragmentManager().beginTransaction().add(R.id.genreDetailsActivity_contentFragment, fragment).commit();
				}
			}
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		bindToService(PurchaseService.class);
		if (serviceBound)
		{
			// If binding is not done yet, the same message 5 is sent from onServiceConnected, so
			// each resume sends it once.
			sendServiceMessage(5, null, null);
		}
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Regenerate the activity.
		Intent newIntent = new Intent(GenreDetailsActivity.this, GenreDetailsActivity.class);
		if (intent.getData() != null)
		{
			newIntent.setData(intent.getData());
		}
		else
		{
			newIntent.putExtras(intent);
		}
		startActivity(newIntent);
		finish();
	}

	// ******************************
	// BaseActivity overrides support.
	// ******************************

	/**
	 * We do not display search for categories reserved to the publishers.
	 */
	@Override
	protected boolean isSearchVisible(boolean gamesLoading, boolean gamesReloadingRequired)
	{
		// Check if the activity is not reserved!
		boolean isActivityAllowed = true;
		if (getResources().getBoolean(R.bool.toolbar_hideSearchInGenreDetails_enabled))
		{
			String[] publishers = getResources().getStringArray(R.array.promo_publishers);
			for (String publisher : publishers)
			{
				// Search is hidden only when the flag is on and the genre id equals one of the
				// configured publisher entries.
				if (genreId.equals(publisher))
				{
					isActivityAllowed = false;
				}
			}
		}
		// We can show search only when the activity is not reserved and the search can be enabled by the BaseActivity class.
		return isActivityAllowed && super.isSearchVisible(gamesLoading, gamesReloadingRequired);
	}


	@Override
	protected boolean canNavigateUp()
	{
		return false;
	}


	@Override
	protected boolean usesAdobeTracking()
	{
		return false;
	}

	// **********************************
	// BaseDrawerActivity customizations.
	// **********************************

	/**
	 * We do not need a drawer with GenreDetailsActivity.
	 */
	@Override
	public boolean usesAnalyticsTracking()
	{
		return false;
	}


	protected void setupToolbar()
	{
		// We disable home/back button.
		setupDrawerWithLock(false);
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		super.onServiceConnected(name, service);
		sendServiceMessage(5, null, null);
	}

	// **************************
	// GenreDetailsFragment.Listener stuff
	// **************************

	@Override
	public void onGenreLoaded(GenreDTO genre)
	{
		if (genre == null)
		{
			// The error text gets the caption, or an empty argument when no caption is known.
			if (TextUtils.isEmpty(caption))
			{
				showKnownError("Query_Data_Category_Detail_%s", new Object[] { "" });
			}
			else
			{
				showKnownError("Query_Data_Category_Detail_%s", new Object[] { caption });
			}
		}
		else
		{
			// Update action bar title.
			if (TextUtils.isEmpty(this.caption))
			{
				this.caption = genre.getCaption();
				setupActionBarTitle(this.caption);
			}
			// Screen tracking waits until the genre has loaded.
			trackScreen();
			trackAdobeState();
		}
	}

	// *****************************************************
	// Analytics and CMS navigation tracking support.
	// *****************************************************


	@Override
	public String getAdobePageName()
	{
		return "Category";
	}


	@Override
	public String getAnalyticsKey()
	{
		// Before the genre loads, caption can be null, which String.format renders as "null".
		return String.format("Category Detail %s", caption);
	}


	@Override
	public String getAnalyticsPath()
	{
		String basePath = null;
		if (getAdobeTrackingOptions() != null)
		{
			basePath = getAdobeTrackingOptions().getSessionId();
		}
		// The tracking path is a format pattern for the caption; for example, "Games/%s" with
		// "Action" gives "Games/Action". With no pattern, the caption alone is used.
		return !TextUtils.isEmpty(basePath) ? String.format(basePath, caption) : caption;
	}


	@Override
	public Bundle getAdobeTrackingData()
	{
		Bundle extras = super.getAdobeTrackingData();
		extras.putString("", caption);
		return extras;
	}

}
