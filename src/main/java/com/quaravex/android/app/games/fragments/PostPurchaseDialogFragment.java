/*
 * Shows a dialog after a purchase, with a continue button that only closes it and a wallet button
 * that opens WalletActivity and then closes. A boolean from the arguments picks one of two title
 * and message pairs. The dialog is sized through AppDisplayUtils when it is created and again on
 * every configuration change.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaravex.android.app.games.activities.WalletActivity;
import com.quaravex.android.app.games.utils.AppDisplayUtils;

import dz.ooredoo.android.app.store.R;

public class PostPurchaseDialogFragment extends ServiceFragment {

	private boolean hasPurchaseCost;

	/**
	 * The flag is stored under "didAnyWalletItemCostValue", which onCreate reads back.
	 */
	public static PostPurchaseDialogFragment newInstance(boolean didAnyWalletItemCost) {
		PostPurchaseDialogFragment fragment = new PostPurchaseDialogFragment();
		Bundle args = new Bundle();

		args.putBoolean("didAnyWalletItemCostValue", didAnyWalletItemCost);
		fragment.setArguments(args);

		return fragment;
	}

	public PostPurchaseDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// Read in onCreate so it is set before onCreateDialog chooses the texts.
		hasPurchaseCost = bundle.getBoolean("didAnyWalletItemCostValue");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setup view
		View root = LayoutInflater.from(getActivity())
								  .inflate(R.layout.dialog_post_purchase, null, false);
		TextView title = (TextView) root.findViewById(R.id.postPurchaseDialog_title);
		TextView message = (TextView) root.findViewById(R.id.postPurchaseDialog_message);
		Button continueButton = (Button) root.findViewById(R.id.postPurchaseDialog_continueButton);
		Button goToWalletButton = (Button) root.findViewById(R.id.postPurchaseDialog_goToWalletButton);

		// True selects the purchase-cost strings; false selects the plain title and message.
		if (hasPurchaseCost) {
			title.setText(R.string.postPurchaseDialog_title_purchaseCostValue);
			message.setText(R.string.postPurchaseDialog_message_purchaseCostValue);
		} else {
			title.setText(R.string.postPurchaseDialog_title);
			message.setText(R.string.postPurchaseDialog_message);
		}

		continueButton.setOnClickListener(continueListener);
		goToWalletButton.setOnClickListener(goToWalletListener);

		// setup dialog
		Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
		dialog.setContentView(root);
		configureDialog(dialog);
		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the size so the dialog fits the new screen configuration.
		configureDialog(getDialog());
	}

	@Override
	public String getRequestAction() {
		return "Purchase";
	}

	@Override
	public String getResultAction() {
		return "Post Purchase Page";
	}

	private void configureDialog(Dialog dialog) {
		AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
	}

	private View.OnClickListener continueListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	private View.OnClickListener goToWalletListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The activity is started before dismiss(), while getActivity() still returns the
			// host.
			Intent intent = WalletActivity.createIntent(getActivity(), false);
			startActivity(intent);
			dismiss();
		}
	};
}
