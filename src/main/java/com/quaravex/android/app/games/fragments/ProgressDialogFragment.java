/*
 * Shows a modal dialog with a progress layout and a message taken from the arguments. It sizes the
 * dialog once on creation and again after each configuration change. It answers false to
 * shouldRetry and null for both the request and result actions.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaravex.android.app.games.utils.AppDisplayUtils;

import dz.ooredoo.android.app.store.R;

public class ProgressDialogFragment extends ServiceFragment {

	private static final String ARG_MESSAGE = "message";

	// data
	private String message;

	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public ProgressDialogFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes construction through newInstance, which is the only place the message argument
		// is written.
		this.message = getArguments().getString(ARG_MESSAGE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// handle the dialog panels
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_custom_progress, null, false);

		// read the xml components
		TextView messageView = (TextView)rootView.findViewById(R.id.customProgressDialog_message);
		messageView.setText(message);

		// Built on the Dialog style, with the inflated layout as its entire content.
		Dialog dialog = new Dialog(getContext(), R.style.Dialog);
		dialog.setContentView(rootView);
		setupDialog(dialog);
		return dialog;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the same sizing again after a configuration change, because the dialog stays
		// open across the change.
		setupDialog(getDialog());
	}

	private void setupDialog(Dialog dialog) {
		AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
	}

	@Override
	protected boolean shouldRetry() {
		// Returning false opts this fragment out of retries.
		return false;
	}

	@Override
	public String getRequestAction() {
		return null;
	}

	@Override
	public String getResultAction() {
		return null;
	}

}
