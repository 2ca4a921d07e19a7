/*
 * Runs an in-app purchase request on behalf of another package as a two-stage flow: a login dialog
 * first, then a purchase confirmation dialog. The flow ends with a result Intent for the caller.
 * The four string parameters are copied from the launch intent in onCreate and held in fields
 * until login yields a subscription token; at that point they go to the confirmation dialog.
 * Cancellation returns RESULT_OK with RESPONSE_CODE 1. Failure returns RESULT_FIRST_USER with no
 * extras. Success returns RESULT_OK with RESPONSE_CODE 0 and the purchase serialized as JSON.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quaravex.android.app.games.fragments.IabPurchaseConfirmationDialog;
import com.quaravex.android.app.games.fragments.LoginDialog;
import com.quaravex.android.app.games.iab.PurchaseInfo;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.model.Token;
import com.quaravex.android.config.dto.SessionToken;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import org.json.JSONException;

public class IabPurchaseActivity extends AppCompatActivity
		implements IabPurchaseConfirmationDialog.PurchaseListener, LoginDialog.LoginDialogCallback
{

	// *******************
	// Data members
	// *******************

	private String	packageName			= null;
	/**
	 * These purchase parameters stay null until onCreate copies them from the intent extras, and
	 * are handed unchanged to the confirmation dialog.
	 */
	private String	sku					= null;
	private String	type				= null;
	private String	developerPayload	= null;


	/**
	 * The extra keys written here must match the ones onCreate reads back.
	 */
	public static Intent createIntent(Context context, String packageName, String sku, String type, String developerPayload)
	{
		Intent intent = new Intent(context, IabPurchaseActivity.class);
		intent.putExtra("packageName", packageName);
		intent.putExtra("sku", sku);
		intent.putExtra("type", type);
		intent.putExtra("developerPayload", developerPayload);
		return intent;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retrieve parameters from intent.
		packageName = getIntent().getStringExtra("packageName");
		sku = getIntent().getStringExtra("sku");
		type = getIntent().getStringExtra("type");
		developerPayload = getIntent().getStringExtra("developerPayload");

		// Move to login stage.
		LoginDialog.newInstance(null, null, false).show(getSupportFragmentManager(), "login");
	}

	// *******************
	// Listeners support
	// *******************

	@Override
	public void onLoginDismissed(boolean wasProcessCanceledByUser)
	{
		// A dismissal the user did not cancel sets no result and does not finish, so the flow
		// continues only through the other login callbacks.
		if (wasProcessCanceledByUser)
		{
			setCancelledResult();
			finish();
		}
	}


	@Override
	public void onLoginFailed()
	{
		setErrorResult();
		finish();
	}


	/**
	 * Only the subscription token is forwarded, together with the parameters saved in onCreate.
	 */
	@Override
	public void onLoginTokens(final String subscriptionToken, final String profileToken)
	{
		// Move to confirm purchase stage.
		IabPurchaseConfirmationDialog.newInstance(subscriptionToken, packageName, sku, type, developerPayload)
				.show(getSupportFragmentManager(), "purchaseConfirmation");
	}


	@Override
	public void onLoginSuccess(SessionToken session, Purchase purchase, Token subscription)
	{

	}


	@Override
	public void onCancel()
	{
		setCancelledResult();
		finish();
	}


	@Override
	public void onError()
	{
		setErrorResult();
		finish();
	}


	@Override
	public void onPurchaseCompleted(PurchaseInfo purchaseInfo)
	{
		// Serialize result to json.
		String json;
		// If serialization fails, the caller gets the error result instead of a success with no
		// data. The return is needed because finish() does not stop this method from running on.
		try
		{
			// Extract JSON representation.
			json = purchaseInfo.toJson().toString();
		}
		catch (JSONException e)
		{
			Logger.errorRes(e, R.string.iabPurchaseActivity_purchaseSucceeded_failedToSerializePurchaseToJson);
			setErrorResult();
			finish();
			return;
		}
		// Prepare result.
		Intent result = new Intent();
		result.putExtra("INAPP_PURCHASE_DATA", json);
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		// RESPONSE_CODE 0 marks success. Cancellation also uses RESULT_OK, so callers must check
		// this extra and not only the activity result code.
		result.putExtra("RESPONSE_CODE", 0);
		// Report success.
		setResult(RESULT_OK, result);
		finish();
	}


	private void setCancelledResult()
	{
		// Prepare result.
		Intent result = new Intent();
		// Cancellation still reports RESULT_OK; this value of 1 is what sets it apart from a
		// success.
		result.putExtra("RESPONSE_CODE", 1);
		// Report canceled.
		setResult(RESULT_OK, result);
	}


	/**
	 * Errors use RESULT_FIRST_USER with an empty Intent, so no RESPONSE_CODE extra is present.
	 */
	private void setErrorResult()
	{
		// Prepare result.
		Intent result = new Intent();
		// Report error.
		setResult(RESULT_FIRST_USER, result);
	}

}
