/*
 * Builds the help screen as a list of rows whose visibility comes from resource flags, the
 * offlineMode value and the session's legal flags. Each row leads to another screen or a legal
 * page when its handler is called. The static factory stores the offline flag in the launching
 * intent under "isOfflineMode". onCreate uses offlineMode to hide the bug report and feedback
 * rows, and the FAQ handler passes the same value on to the FAQ screen.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quaravex.android.config.dto.LegalFlags;

import dz.ooredoo.android.app.store.R;

public class HelpActivity extends AbstractActivity
{

	public static Intent createIntent(Context context, boolean isOfflineMode)
	{
		Intent intent = new Intent(context, HelpActivity.class);
		// The key must match whatever reads the flag back; onCreate here only uses the offlineMode
		// field, not this extra directly.
		intent.putExtra("isOfflineMode", isOfflineMode);
		return intent;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		setTitle(R.string.helpActivity_title);

		setupToolbar(false);

		// Configure visibility of the various items.
		findViewById(R.id.helpActivity_reportABug_container).setVisibility(
				getResources().getBoolean(R.bool.bugReport_enabled) && !offlineMode ? View.VISIBLE : View.GONE);

		findViewById(R.id.helpActivity_feedback_container).setVisibility(
				getResources().getBoolean(R.bool.feedback_enabled) && !offlineMode ? View.VISIBLE : View.GONE);

		boolean faqVisibility = true;
		// The FAQ row is hidden only when the resource flag is on and the app is in
		// single-category mode; if either is false, the row stays visible.
		if (getResources().getBoolean(R.bool.help_faq_hideInSingleCategoryMode_enabled) && getApp().isSingleCategoryMode())
		{
			faqVisibility = false;
		}
		findViewById(R.id.helpActivity_faq_container).setVisibility(faqVisibility ? View.VISIBLE : View.GONE);

		// The three legal rows follow this session config rather than resources; a null config
		// would throw at the first getter call below.
		LegalFlags legalFlags = getApp().getSession().getHelpPageConfig();

		findViewById(R.id.helpActivity_termsAndConditions_container).setVisibility(
				legalFlags.getTermsAndConditionsEnabled() ? View.VISIBLE : View.GONE);

		findViewById(R.id.helpActivity_termsOfUse_container).setVisibility(
				legalFlags.getTermsOfUseEnabled() ? View.VISIBLE : View.GONE);

		findViewById(R.id.helpActivity_privacyPolicy_container).setVisibility(
				legalFlags.getPrivacyPolicyEnabled() ? View.VISIBLE : View.GONE);
	}


	// *****************************
	// BaseActivity customizations.
	// *****************************

	@Override
	protected boolean canNavigateUp()
	{
		return false;
	}


	@Override
	public boolean usesAnalyticsTracking()
	{
		return false;
	}


	/**
	 * Only finishes the activity, so the screen beneath it in the back stack shows again.
	 */
	protected void closeScreen()
	{
		finish();
	}

	// ************************************
	// User events/interactions management.
	// ************************************

	public void onReportABugClicked(View targetView)
	{
		startActivity(ReportABugActivity.createIntent(this));
	}


	public void onFeedbackClicked(View targetView)
	{
		startActivity(FeedbackActivity.createIntent(this));
	}


	public void onFaqClicked(View targetView)
	{
		// Forwards offlineMode so the FAQ screen runs in the same mode as this one.
		startActivity(FaqActivity.createIntent(this, offlineMode));
	}


	public void onTermsAndConditionsClicked(View targetView)
	{
		showTermsAndConditions();
	}


	public void onTermsOfUseClicked(View targetView)
	{
		showTermsOfUse();
	}


	public void onPrivacyPolicyClicked(View targetView)
	{
		showPrivacyPolicy();
	}

	// *****************************************************
	// Analytics and CMS navigation tracking support.
	// *****************************************************


	@Override
	public String getAdobePageName()
	{
		return "Service";
	}


	@Override
	public String getAnalyticsKey()
	{
		return "Help";
	}


	@Override
	public String getAnalyticsPath()
	{
		// There is no analytics path for this screen, and usesAnalyticsTracking also returns
		// false.
		return null;
	}

}
