/*
 * Asks the user to confirm an in-app purchase of a SKU and, on confirmation, runs a two-step
 * service chain: it first fetches auto-login call details, then logs a payment transaction with
 * them for the user token. The outcome goes to the hosting Context through PurchaseListener:
 * onPurchaseCompleted with a PurchaseInfo when the transaction comes back CAPTURED, onCancel from
 * the cancel button, and onError from any failed step. Arguments are read in onCreate, the
 * listener is bound in onAttach and cleared in onDetach, and both service replies return through
 * onResult, dispatched by service tag.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.api.lcm.model.ChannelType;
import com.quaravex.android.client.lcm.types.ClientPlatform;
import com.quaravex.android.api.lcm.model.Currency;
import com.quaravex.android.api.lcm.model.PaymentTransaction;
import com.quaravex.android.api.lcm.model.PaymentTxResult;
import com.quaravex.android.api.lcm.model.PaymentTxStatus;
import com.quaravex.android.api.lcm.model.PaymentType;
import com.quaravex.android.api.lcm.model.Price;
import com.quaravex.android.api.lcm.model.ProductType;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.store.client.api.common.CurrencyCode;
import com.quaravex.android.app.games.communication.services.lcm.LogExternalArticlePaymentIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetAutoLoginCallDetailsIntentService;
import com.quaravex.android.app.games.iab.PurchaseInfo;
import com.quaravex.android.app.games.utils.AppDisplayUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import dz.ooredoo.android.app.store.R;

/**
 * Show the pay bill confirmation dialog box.
 */
public class IabPurchaseConfirmationDialog extends ServiceFragment {

    private ProgressBar progressBar;
    private View contentContainer;
    private TextView titleView;

    /**
     * Read from the arguments in onCreate; they label the transaction and fill the PurchaseInfo
     * returned to the listener.
     */
    private String userToken;
    private String packageName;
    private String sku;
    private String type;
    private String developerPayload;

    /**
     * The hosting Context must implement PurchaseListener; the cast in onAttach throws
     * otherwise.
     */
    private PurchaseListener listener;

    /**
     * The values are kept in the fragment arguments, which the system restores when it recreates
     * the fragment.
     */
    public static IabPurchaseConfirmationDialog newInstance(
            String userToken,
            String packageName,
            String sku,
            String type,
            String developerPayload) {
        IabPurchaseConfirmationDialog dialog = new IabPurchaseConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("userToken", userToken);
        args.putString("packageName", packageName);
        args.putString("sku", sku);
        args.putString("type", type);
        args.putString("developerPayload", developerPayload);
        dialog.setArguments(args);
        return dialog;
    }

    public IabPurchaseConfirmationDialog() {
        // dialog style without title
        setStyle(1, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (PurchaseListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        userToken = args.getString("userToken");
        packageName = args.getString("packageName");
        sku = args.getString("sku");
        type = args.getString("type");
        developerPayload = args.getString("developerPayload");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.dialog_iab_purchase_confirmation, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.iabPurchaseConfirmationDialog_progressBar);
        contentContainer = view.findViewById(R.id.iabPurchaseConfirmationDialog_contentContainer);

        titleView = (TextView) view.findViewById(R.id.iabPurchaseConfirmationDialog_title);
        // The title shows the SKU with a fixed amount of 0.99 formatted in EUR, the same amount
        // used in startPayment.
        titleView.setText(getString(R.string.iabPurchaseConfirmationDialog_titleFormat,
                sku,
                AppDisplayUtils.formatCurrency(new BigDecimal(0.99), CurrencyCode.EUR)));

        // The content starts visible with the progress bar hidden; confirming swaps them.
        progressBar.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);

        Button confirmButton = (Button) view.findViewById(R.id.iabPurchaseConfirmationDialog_okButton);
        confirmButton.setOnClickListener(confirmClickListener);

        Button cancelButton = (Button) view.findViewById(R.id.iabPurchaseConfirmationDialog_cancelButton);
        cancelButton.setOnClickListener(cancelClickListener);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the old host.
        listener = null;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String type) {
        // Replies that arrive after the dialog is gone are ignored.
        if (getDialog() == null) {
            return;
        }

        super.onResult(resultCode, resultData, type);

        // The login details reply leads to the payment request, and the payment reply ends the
        // flow.
        if (GetAutoLoginCallDetailsIntentService.TAG.equals(type)) {
            handleLoginDetails(resultCode, resultData);
        } else if (LogExternalArticlePaymentIntentService.TAG.equals(type)) {
            handlePaymentResult(resultCode, resultData);
        }
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listener.onCancel();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // INVISIBLE keeps the content's space, so the dialog keeps its size while the progress
            // bar shows.
            contentContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            requestLoginDetails();
        }
    };

    private void requestLoginDetails() {
        startServiceWithResult(GetAutoLoginCallDetailsIntentService.createIntent(getActivity()));
    }

    /**
     * A failed reply and a successful reply without restCallDetails both end in onError; only when
     * details are present does the payment start.
     */
    private void handleLoginDetails(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            listener.onError();
        } else {
            RestCallDetails restCallDetails = resultData.getParcelable("restCallDetails");
            if (restCallDetails == null) {
                listener.onError();
            } else {
                startPayment(restCallDetails);
            }
        }
    }

    private void startPayment(RestCallDetails restCallDetails) {
        // The transaction id is the int hash of a random UUID. The price is fixed at 0.99 EUR with
        // 0.27, and the description text names the SKU, its type and the calling package.
        PaymentTransaction paymentTransaction = new PaymentTransaction(
                UUID.randomUUID().hashCode(),
                new Price(0.99, 0.27, Currency.EUR),
                PaymentType.IN_APP_PURCHASE,
                ProductType.PC_GAME,
                sku,
                String.format("SKU %1$s of type %2$s within the context of %3$s app.", sku, type, packageName),
                ClientPlatform.APP,
                ChannelType.INAPP);

        startServiceWithResult(LogExternalArticlePaymentIntentService
                .createIntent(getActivity(), restCallDetails, userToken, paymentTransaction));
    }

    private void handlePaymentResult(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            listener.onError();
        } else {
            PaymentTxResult result = resultData.getParcelable("lcmPaymentTxResult");
            // Only a CAPTURED status counts as a purchase; a missing result or any other status
            // ends in onError.
            if (result == null || result.getStatus() != PaymentTxStatus.CAPTURED) {
                listener.onError();
            } else {
                PurchaseInfo info = new PurchaseInfo();
                Date currentTime = Calendar.getInstance().getTime();

                // The transaction id serves as both the order id and the purchase token.
                info.setOrderId(result.getTransactionId());
                info.setPackageName(packageName);
                info.setProductId(sku);

                // The purchase time is the device clock at completion, in milliseconds since the
                // epoch.
                long purchaseTimestamp = currentTime.getTime();
                info.setPurchaseTime(purchaseTimestamp);
                info.setPurchaseState(0);
                info.setDeveloperPayload(developerPayload);
                info.setPurchaseToken(result.getTransactionId());

                listener.onPurchaseCompleted(info);
            }
        }
    }

    @Override
    public String getRequestAction() {
        return "Purchase";
    }

    @Override
    public String getResultAction() {
        return null;
    }

    @Override
    protected boolean shouldRetry() {
        return false;
    }

    public interface PurchaseListener {

        void onPurchaseCompleted(PurchaseInfo info);

        void onCancel();

        void onError();
    }

}
