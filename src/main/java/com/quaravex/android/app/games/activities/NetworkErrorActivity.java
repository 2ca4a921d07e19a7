/*
 * Shows a network-error screen in a fresh task, offering exit and, when the offline wallet is
 * enabled and the user is logged in, a route to the offline wallet. The error reason from the
 * intent names the screen for analytics and decides whether it is tracked.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import dz.ooredoo.android.app.store.R;

public class NetworkErrorActivity extends AbstractActivity {
	private String errorReason;

	public static Intent buildErrorIntent(Context context, String errorReason) {
		Intent result = new Intent(context, NetworkErrorActivity.class);
		// CLEAR_TASK with NEW_TASK starts this screen in a task emptied of earlier activities.
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		result.putExtra("errorReason", errorReason);

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		errorReason = getIntent().getStringExtra("errorReason");

		setContentView(R.layout.activity_network_error);

		boolean showWalletButton = getResources().getBoolean(
				R.bool.wallet_offline_enabled) && getApp().isLoggedIn();
		findViewById(R.id.networkErrorActivity_goToWalletButton)
				.setVisibility(
						showWalletButton ? View.VISIBLE
								: View.GONE);

		trackScreen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onOfflineWalletClick(View view) {
		// Finished before the wallet starts, so going back from the wallet does not return here.
		finish();
		startActivity(OfflineWalletActivity.createIntent(this));
	}

	public void onExitClick(View view) {
		finish();
	}

	@Override
	public String getAdobePageName() {
		return "Error";
	}

	@Override
	public String getAnalyticsKey() {
		// A reason of timeout gives Error Page timeout.
		return String.format("Error Page %s", errorReason);
	}

	@Override
	protected boolean usesAdobeTracking() {
		return false;
	}

	/**
	 * Tracking is skipped when errorReason is null or empty.
	 */
	@Override
	protected void trackScreen() {
		if (!TextUtils.isEmpty(errorReason)) {
			super.trackScreen();
		}
	}

	@Override
	public String getAnalyticsPath() {
		return null;
	}

	@Override
	public boolean usesAnalyticsTracking() {
		return false;
	}
}
