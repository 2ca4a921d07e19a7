/*
 * Runs a dialog where the user enters a subscription voucher code and redeems it through
 * RedeemSubscriptionVoucherIntentService. newInstance stores an optional Token in the arguments,
 * onCreate reads it back, and onCreateDialog inflates the views and prefills the code from it.
 * Tapping redeem sends whatever text is in the input field, disables the buttons and waits.
 * onResult passes matching results to handleRedeemResult, which either switches the dialog to a
 * success view, shows a per-code error and re-enables the buttons, or dismisses. Every outcome
 * except result code 1 sends a tracking event.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravex.android.app.games.communication.services.oe.RedeemSubscriptionVoucherIntentService;
import com.quaravex.android.app.games.model.Token;

import dz.ooredoo.android.app.store.R;

/**
 * Manages redeeming a subscription voucher code.
 */
public class RedeemVoucherDialogFragment extends ServiceFragment {

    private EditText voucherCodeInput;
    private TextView errorMessageView;
    private TextView successMessageView;
    private Button redeemButton;
    private Button cancelButton;
    private Button backToShopButton;
    /**
     * Voucher passed to newInstance, or null. It only supplies the initial text, because the
     * redeem click reads the input field instead.
     */
    private Token voucher;


    /**
     * Create a new fragment configured for redeeming a voucher code.
     * @return The fragment without a prefilled voucher code.
     */
    public static RedeemVoucherDialogFragment newInstance() {

        // Delegates with a null voucher, so the dialog opens with an empty code field.
        return newInstance(null);
    }

    /**
     * Create a new fragment configured for redeeming the given voucher.
     * @return The fragment with the given voucher data.
     */
    public static RedeemVoucherDialogFragment newInstance(Token voucher) {

        RedeemVoucherDialogFragment fragment = new RedeemVoucherDialogFragment();
        Bundle args = new Bundle();

        // A null voucher is stored as well, so onCreate reads null and the input starts empty.
        args.putParcelable("voucherData", voucher);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Precondition: the fragment was built by newInstance, which always sets the arguments
        // Bundle read here.
        voucher = args.getParcelable("voucherData");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Inflated with no parent, because the view becomes the AlertDialog's content through
        // setView below.
        View dialogView = layoutInflater.inflate(R.layout.dialog_redeem_voucher, null, false);

        errorMessageView = (TextView) dialogView.findViewById(R.id.redeemVoucherDialog_errorMessage);
        voucherCodeInput = (EditText) dialogView.findViewById(R.id.redeemVoucherDialog_voucherCode);
        successMessageView = (TextView) dialogView.findViewById(R.id.redeemVoucherDialog_successMessage);
        redeemButton = (Button) dialogView.findViewById(R.id.redeemVoucherDialog_redeemButton);
        cancelButton = (Button) dialogView.findViewById(R.id.redeemVoucherDialog_cancelButton);
        backToShopButton = (Button) dialogView.findViewById(R.id.redeemVoucherDialog_backToShopButton);

        // The listeners are the fields declared at the end of the class. Field initializers run at
        // construction, so they are non-null by the time the dialog is created.
        redeemButton.setOnClickListener(redeemClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        backToShopButton.setOnClickListener(backToShopClickListener);

        // prefill the code when voucher data was given
        if (voucher != null) {

            voucherCodeInput.setText(voucher.getValue());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onResult(int resultCode, Bundle data, String action) {

        // Results are ignored when getDialog() returns null or when they come from any other service
        // action.
        if (getDialog() != null && RedeemSubscriptionVoucherIntentService.TAG.equals(action)) {

            handleRedeemResult(resultCode, data);
        }
    }

    @Override
    public String getRequestAction() {
        // Fixed labels returned to the base class through these overrides; nothing in this class
        // reads them.
        return "Event Voucher";
    }

    @Override
    public String getResultAction() {

        return "Voucher Redeem";
    }


    // IMPLEMENTATION

    public void showErrorMessage() {

        // Shows the generic error text. It is used both for an empty code and for result codes
        // that have no message of their own.
        showErrorRes(R.string.redeemVoucherDialog_error);
    }

    public void showErrorRes(int stringRes) {

        // The error view stays visible until showSuccess hides it, so a later error simply
        // replaces the text.
        errorMessageView.setText(stringRes);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the input, the redeem button and the cancel button, leaving only the success text and
     * the back-to-shop button. The buttons are not re-enabled on this path because they are no
     * longer shown.
     */
    public void showSuccess(String creditCount) {

        errorMessageView.setVisibility(View.GONE);

        voucherCodeInput.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // creditCount fills the format argument of the success string.
        successMessageView.setText(getString(R.string.redeemVoucherDialog_success, creditCount));
        successMessageView.setVisibility(View.VISIBLE);
        backToShopButton.setVisibility(View.VISIBLE);
    }

    public void setButtonsEnabled(boolean enabled) {

        // Back-to-shop is left out because it stays hidden until a success.
        redeemButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }


    public void redeemVoucher() {

        // Sends the current field text, not the Token value, so a prefilled code that the user
        // edited is redeemed as edited.
        Intent intent = RedeemSubscriptionVoucherIntentService.createIntent(getActivity(), voucherCodeInput.getText().toString());

        startServiceWithResult(intent);
    }


    private void handleRedeemResult(int resultCode, Bundle data) {

        // Result code 1 calls dismiss(), as the cancel and back-to-shop buttons do, and shows no
        // message.
        if (resultCode == 1) {

            dismiss();

        } else if (resultCode == Activity.RESULT_OK) {

            // Activity.RESULT_OK is -1, which keeps it apart from codes 1 to 9. On this code the
            // result Bundle is expected to carry creditCount; getString returns null if the key is
            // absent.
            String creditCount = data.getString("creditCount");

            showSuccess(creditCount);

            // Asks the app to fetch subscription info again after the success view is shown.
            getApp().requestSubscriptionInfo();


            getAppServices().trackVoucherEvent("Voucher Redeemed Successfully");

        } else {

            // Codes 2 to 9 each have their own message and tracking event. Any other code shows
            // the generic redeemVoucherDialog_error text.
            switch (resultCode) {
                case 2: {

                    showErrorRes(R.string.redeemVoucherDialog_voucherNotFound);
                    getAppServices().trackVoucherEvent("Voucher Failed|Not Found");
                    break;
                }
                case 3: {

                    showErrorRes(R.string.redeemVoucherDialog_voucherNotSupported);
                    getAppServices().trackVoucherEvent("Voucher Failed|Is Not Supported");
                    break;
                }
                case 4: {

                    showErrorRes(R.string.redeemVoucherDialog_campaignEnded);
                    getAppServices().trackVoucherEvent("Voucher Failed|Campaign Ended");
                    break;
                }
                case 5: {

                    showErrorRes(R.string.redeemVoucherDialog_campaignNotStarted);
                    getAppServices().trackVoucherEvent("Voucher Failed|Campaign Not Started");
                    break;
                }
                case 6: {

                    showErrorRes(R.string.redeemVoucherDialog_voucherAlreadyUsed);
                    getAppServices().trackVoucherEvent("Voucher Failed|Already Used");
                    break;
                }
                case 7: {

                    showErrorRes(R.string.redeemVoucherDialog_voucherExpired);
                    getAppServices().trackVoucherEvent("Voucher Failed|Expired");
                    break;
                }
                case 8: {

                    showErrorRes(R.string.redeemVoucherDialog_subscriptionAlreadyOwned);
                    getAppServices().trackVoucherEvent("Voucher Failed|Subscription Already Owned");
                    break;
                }
                case 9: {

                    showErrorRes(R.string.redeemVoucherDialog_voucherWasRedeemedAndAnErrorOccurredAfterwards);
                    getAppServices().trackVoucherEvent("Voucher Failed|Redeemed and an Error Occurred Afterwards");
                    break;
                }

                default: {

                    // Reached, for example, by Activity.RESULT_CANCELED, which is 0, and by any
                    // code above 9.
                    showErrorMessage();
                    getAppServices().trackVoucherEvent("Voucher Failed|Redeem Unknown Error");
                    break;
                }
            }

            // Re-enables redeem and cancel, which the redeem click disabled, so the user can
            // correct the code and retry.
            setButtonsEnabled(true);
        }
    }


    private View.OnClickListener redeemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            CharSequence input = voucherCodeInput.getText();

            // TextUtils.isEmpty is true only for null or zero length, so an input of a single
            // space is still sent to the service.
            if (TextUtils.isEmpty(input)) {
                // warn empty code

                showErrorMessage();

            } else {
                // try to redeem voucher

                redeemVoucher();

                // Disabled after the service is started so a second tap cannot send a duplicate
                // request. They stay disabled until an error result re-enables them, or the dialog
                // closes or switches to success.
                setButtonsEnabled(false);
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Cancel records a tracking event before closing; back-to-shop below closes without
            // one.
            getAppServices().trackVoucherCancelled();

            dismiss();
        }
    };

    private View.OnClickListener backToShopClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            dismiss();
        }
    };

}
