/*
 * Shows the dialog where the user picks how to pay for a Purchase passed in the arguments.
 * onCreateDialog binds the views, then fills the header from the purchase type and builds one row
 * per payment option. It also sets the legal text, whose links call back into the host. Choices
 * are sent to the host activity through PrePurchaseListener: a tapped buy button stores its option
 * in the purchase and calls onPrePurchase, while cancelling calls onPurchaseAborted. A resource
 * flag decides whether prices are printed in the rows.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.payment.PurchaseType;

import java.util.Locale;

import dz.ooredoo.android.app.store.R;

public class PrePurchaseDialogFragment extends ServiceFragment {

	private LinearLayout contentLayout;
	private ImageView gameImage;
	private TextView gameName;
	private TextView publisherName;
	private TextView binarySize;
	private LinearLayout paymentOptionsList;
	private TextView emptyListText;
	/**
	 * Host activity cast in onAttach and cleared in onDetach; every callback in this class goes
	 * through it.
	 */
	private PrePurchaseListener listener;
	/**
	 * Read from resources in onCreate. When false, upgrade and subscribe rows show an empty price
	 * text.
	 */
	private boolean priceEnabled;
	private Purchase purchaseData;

	public static PrePurchaseDialogFragment newInstance(Purchase data) {
		PrePurchaseDialogFragment frag = new PrePurchaseDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("purchaseData", data);
		frag.setArguments(args);
		return frag;
	}

	public PrePurchaseDialogFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host that does not implement PrePurchaseListener fails on attach, with a message
			// naming it.
			listener = (PrePurchaseListener) context;
		}
		catch (ClassCastException ex) {
			throw new ClassCastException(context + " must implement " + PrePurchaseListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources resources = getResources();
		priceEnabled = resources.getBoolean(R.bool.package_price_enabled);

		Bundle arguments = getArguments();
		// onCreateDialog, the header, the option rows and the click listener all rely on this
		// being present.
		purchaseData = arguments.getParcelable("purchaseData");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setup view
		View root = LayoutInflater.from(getActivity())
								  .inflate(R.layout.dialog_pre_purchase, null, false);
		contentLayout = (LinearLayout) root.findViewById(R.id.prePurchaseDialog_content);
		gameImage = (ImageView) root.findViewById(R.id.prePurchaseDialog_image);
		gameName = (TextView) root.findViewById(R.id.prePurchaseDialog_name);
		publisherName = (TextView) root.findViewById(R.id.prePurchaseDialog_publisher);
		binarySize = (TextView) root.findViewById(R.id.prePurchaseDialog_binarySize);
		paymentOptionsList = (LinearLayout) root.findViewById(R.id.prePurchaseDialog_list);
		emptyListText = (TextView) root.findViewById(R.id.prePurchaseDialog_list_empty);
		TextView legalText = (TextView) root.findViewById(R.id.prePurchaseDialog_legal);
		Button cancelButton = (Button) root.findViewById(R.id.prePurchaseDialog_cancelButton);

		// Both helpers write into the fields assigned just above, so they must run after every
		// findViewById.
		populateHeader();
		populatePaymentOptions();

		View topIndicator = root.findViewById(R.id.prePurchaseDialog_topScrollIndicator);
		NestedScrollView scrollView = (NestedScrollView) root.findViewById(R.id.prePurchaseDialog_scroll);
		View bottomIndicator = root.findViewById(R.id.prePurchaseDialog_bottomScrollIndicator);

		Resources resources = getResources();
		// With the flag set, the legal text comes from the purchase description and is hidden when
		// that is null. Otherwise a fixed string resource is used. Both go through
		// resultListener, so links reach the on...Clicked and onUnknownAction overrides below.
		if (resources.getBoolean(R.bool.paymentOptionsResponse_legalText_available)) {
			String legal = purchaseData.getDescription();
			if (legal != null) {
				AppDisplayUtils.setHtmlText(legalText, legal, resultListener);
			} else {
				legalText.setVisibility(View.GONE);
			}
		} else {
			String legal = getContext().getString(R.string.prePurchaseDialog_legalText);
			AppDisplayUtils.setHtmlText(legalText, legal, resultListener);
		}

		// The purchase is attached to the cancel button under TAG_PURCHASE_DATA.
		cancelButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);

		// setup dialog
		Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
		dialog.setContentView(root);
		// Cancelling by back press or outside touch reaches onCancel, which reports the purchase
		// as aborted.
		dialog.setCancelable(true);
		configureDialog(dialog);

		// hide shadow on either end if applicable
		AppDisplayUtils.hideOnScrollEdges(scrollView, topIndicator, bottomIndicator);

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configureDialog(getDialog());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The host gets the same purchase object, including any payment option set earlier by a
		// tap.
		listener.onPurchaseAborted(purchaseData);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public String getRequestAction() {
		return "Purchase";
	}

	@Override
	public String getResultAction() {
		return "Pre Purchase Page";
	}

	@Override
	protected void onTermsAndConditionsClicked() {
		listener.onTermsAndConditionsRequested();
	}

	@Override
	protected void onTermsOfUseClicked() {
		listener.onTermsOfUseRequested();
	}

	@Override
	protected void onPrivacyPolicyClicked() {
		listener.onPrivacyPolicyRequested();
	}

	@Override
	protected void onUnknownAction(String action) {
		listener.onUrlSelected(action);
	}

	/**
	 * Re-applied from onConfigurationChanged so the dialog fits after rotation.
	 */
	private void configureDialog(Dialog dialog) {
		AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
	}

	private void populateHeader() {
		String logoUrl = null;
		String title = null;
		String publisher = null;
		long fileSize = 0;
		boolean possibleDownloadGame = false;
		boolean populateHeader = true;

		// This is the model's PurchaseType, fully qualified because the payment PurchaseType is
		// imported for the option rows.
		com.quaravex.android.app.games.model.PurchaseType type = purchaseData.getType();
		switch (type) {
			case GAME_PURCHASE:
				Game game = purchaseData.getGame();

				logoUrl = game.getImageUrl();
				title = game.getTitle();
				publisher = game.getPublisher();

				possibleDownloadGame = game.getContentType().isNative();
				fileSize = game.getBinarySize();
				break;
			// Package purchases have no game, so the whole header block is hidden and no image or
			// text is loaded.
			case BUY_PACKAGE:
				populateHeader = false;
				contentLayout.setVisibility(View.GONE);
				break;
			default:
				// Any other type stops the dialog; for example, a type named X gives
				// "PurchaseFlow.X is not supported!".
				throw new UnsupportedOperationException(String.format(Locale.US, "PurchaseFlow.%1$s is not supported!", type));
		}

		if (populateHeader) {
			// The image URL is made absolute before loading, and the placeholder stays visible
			// until the image arrives.
			logoUrl = AppUtils.toAbsoluteUrl(logoUrl);
			Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);
			Glide.with(getContext())
			   .load(logoUrl)
			   .placeholder(placeholder)
			   .crossFade()
			   .into(gameImage);

			gameName.setText(title);
			publisherName.setText(publisher);
			// the size is only shown for downloadable games with a known size
			if (possibleDownloadGame &&
				fileSize > 0) {
				binarySize.setText(AppUtils.formatFileSize(getContext(), fileSize));
				binarySize.setVisibility(View.VISIBLE);
			} else {
				binarySize.setVisibility(View.GONE);
			}
		}
	}

	private void populatePaymentOptions() {
		PaymentOption[] options = purchaseData.getPaymentOptions();

		// With no options, only the empty text is shown and the list is left as it is.
		if (options.length == 0) {
			emptyListText.setVisibility(View.VISIBLE);
		} else {
			// Clears earlier rows so a second call does not add duplicates.
			paymentOptionsList.removeAllViews();
			Context context = getContext();
			Resources resources = getResources();
			LayoutInflater inflater = LayoutInflater.from(context);

			for (int i = 0, size = options.length; i < size; i++) {
				// Index 0 uses the first-item layout; every later row uses the other layout.
				int layoutResId = i == 0 ? R.layout.payment_option_list_item_first : R.layout.payment_option_list_item_other;
				View view = inflater.inflate(layoutResId, paymentOptionsList, false);
				PaymentOption option = options[i];

				TextView name = (TextView) view.findViewById(R.id.name);
				TextView price = (TextView) view.findViewById(R.id.price);
				TextView description = (TextView) view.findViewById(R.id.description);
				TextView remainingCredit = (TextView) view.findViewById(R.id.remainingCredits);
				Button button = (Button) view.findViewById(R.id.buy);
				CardView buyCard = (CardView) view.findViewById(R.id.buyCard);

				name.setText(option.getName());

				if (!TextUtils.isEmpty(option.getDescription())) {
					description.setText(AppDisplayUtils.htmlToTrimmedText(option.getDescription()));
				}

				int remaining = option.getRemainingCredit();
				PurchaseType paymentType = option.getPurchaseType();
				// Credits show only for usage-type options with a positive count. For example,
				// remaining 3 picks the plural form for 3 and fills 3 into the text.
				if (remaining > 0 &&
					paymentType.equals(PurchaseType.USAGE)) {
					String creditsAvailable = getContext().getResources()
										    .getQuantityString(R.plurals.paymentOption_creditsAvailable_format,
															   remaining, remaining);
					remainingCredit.setText(creditsAvailable);
					remainingCredit.setVisibility(View.VISIBLE);
				} else {
					remainingCredit.setVisibility(View.GONE);
				}

				// Rows with a price get a visible buy card whose button carries the option as its
				// tag. Upgrade and purchase options keep the price and description, with their own
				// button text.
				if (option.hasPrice()) {
					if (option.isUpgrade()) {
						if (priceEnabled) {
							price.setText(AppDisplayUtils.formatPaymentOptionPrice(getContext(), option));
						} else {
							price.setText("");
						}
						button.setText(R.string.paymentOption_upgrade);
					} else if (option.isPurchase()) {
						if (priceEnabled) {
							price.setText(AppDisplayUtils.formatPaymentOptionPrice(getContext(), option));
						} else {
							price.setText("");
						}
						button.setText(R.string.paymentOption_subscribe);
					} else {
						// Any other priced option is a single purchase. Its price moves onto the
						// button, the price and description views are hidden, and the row gets a
						// fixed height from a dimension resource.
						price.setVisibility(View.GONE);
						description.setVisibility(View.GONE);
						button.setText(AppDisplayUtils.formatPaymentOptionPrice(getContext(), option));
						// The row was inflated with paymentOptionsList as parent, so its layout
						// params exist here and can be edited before the row is added.
						ViewGroup.LayoutParams params = view.getLayoutParams();
						params.height = resources.getDimensionPixelSize(R.dimen.paymentOptions_singlePurchase_height);
						view.setLayoutParams(params);
					}
					buyCard.setVisibility(View.VISIBLE);
					button.setTag(option);
					button.setOnClickListener(paymentOptionClickListener);
				} else {
					// Rows without a price hide the buy card and clear the tag and listener.
					price.setText("");
					buyCard.setVisibility(View.GONE);
					button.setTag(null);
					button.setOnClickListener(null);
				}

				paymentOptionsList.addView(view);
			}
		}
	}

	private View.OnClickListener paymentOptionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			PaymentOption option = (PaymentOption) tag;
			// The tapped option comes from the button tag set while building the row. It is stored
			// in the shared purchase before the host is told.
			purchaseData.setPaymentOption(option);
			listener.onPrePurchase(purchaseData);
		}
	};

	public interface PrePurchaseListener {

		void onUrlSelected(String url);

		void onPrePurchase(Purchase purchaseData);

		void onPurchaseAborted(Purchase purchaseData);

		void onTermsAndConditionsRequested();

		void onTermsOfUseRequested();

		void onPrivacyPolicyRequested();
	}
}
