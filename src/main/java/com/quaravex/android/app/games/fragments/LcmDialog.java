/*
 * Base for dialogs that show LCM content in a WebView. Its WebViewClient arms a timeout when a
 * page starts and, when the page finishes, cancels it and switches from the placeholder to the web
 * view. It also hands navigation to handleRedirect against redirectUrl, reports load errors except
 * on redirect URLs, and answers HTTP basic auth from resources. A JavaScript bridge named
 * MMAppInterface receives the content height and resizes the dialog through setDialogSize, which
 * subclasses must override. Defaults for timeout and redirectUrl are loaded in onCreate, so
 * setTimeout and decodeUrl only take effect when called after it.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaravex.android.logging.Logger;

import java.util.Locale;

import dz.ooredoo.android.app.store.R;

public abstract class LcmDialog extends LcmDialogFragment {

    /**
     * Passed to postTimeout at every page start.
     */
    private int timeout;
    /**
     * Prefix for redirect handling: shouldOverrideUrlLoading passes it to handleRedirect, and
     * errors on URLs starting with it are not reported.
     */
    private String redirectUrl;

    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Stores the given URL unchanged as redirectUrl.
     */
    protected void decodeUrl(String url) {
        redirectUrl = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults replace any value set through setTimeout or decodeUrl before onCreate.
        timeout = getResources().getInteger(R.integer.lcm_defaultTimeout);
        redirectUrl = getString(R.string.lcm_defaultRedirectUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void addJsBridge() {
        // Installs the height bridge under the JavaScript name MMAppInterface, together with this
        // class's WebViewClient.
        super.setupWebView(new ContentHeightBridge(), webViewClient, "MMAppInterface");
    }

    /**
     * Set the dialog size based on the content height.
     *
     * @param dialog the dialog to modify
     * @param width  the width in pixels
     * @param height the height in pixels
     */
    @Override
    protected void setDialogSize(Dialog dialog, int width, int height) {
        // The base version always throws, so a content height message reaching a subclass that
        // does not override it throws on the UI thread.
        throw new UnsupportedOperationException(String.format(Locale.US,
                "%1$s must override setDialogSize to apply LCM content height.", getClass().getSimpleName()));
    }

    private void applyTimeout() {
        super.postTimeout(timeout);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true blocks navigation when getDialog() is null. Otherwise handleRedirect decides,
            // using redirectUrl.
            return getDialog() == null ||
                    handleRedirect(url, redirectUrl, "status");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (getDialog() == null) {
                return;
            }

            super.onPageStarted(view, url, favicon);
            // The timeout is armed at each page start and cancelled in onPageFinished.
            applyTimeout();
            showPlaceholder();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getDialog() == null) {
                return;
            }

            super.onPageFinished(view, url);
            cancelTimeout();
            showWebView();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (getDialog() == null) {
                return;
            }

            Logger.warn("LcmDialog: WebView.onReceivedError");
            if (!failingUrl.startsWith(redirectUrl)) {
                onLoadError();
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (getDialog() == null) {
                return;
            }

            // Credentials are supplied only when the resource flag is set; otherwise the request
            // is cancelled.
            if (getActivity().getResources().getBoolean(R.bool.lcm_basicAuthentication_required)) {
                handler.proceed(
                        getActivity().getString(R.string.lcm_basicAuthentication_user),
                        getActivity().getString(R.string.lcm_basicAuthentication_password));
            } else {
                handler.cancel();
            }
        }

    };

    private class ContentHeightBridge {

        @JavascriptInterface
        public void onContentHeightReceived(final String contentHeightString) {
            Logger.debug("LcmDialog: contentHeightString = %1$s", contentHeightString);
            // Null or the text "undefined" means no height was sent; any other non-numeric text
            // makes parseInt throw NumberFormatException.
            if (contentHeightString == null || contentHeightString.equals("undefined")) {
                return;
            }

            final int contentHeight = Integer.parseInt(contentHeightString);
            // JavascriptInterface methods run on a WebView background thread, so the resize is
            // posted to the UI thread, where the dialog is checked again.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Dialog dialog = getDialog();
                    if (dialog == null) {
                        return;
                    }

                    Window window = dialog.getWindow();
                    if (window != null) {
                        int dialogWidth = window.getDecorView().getWidth();
                        // Converts the height from dp to pixels while keeping the current window
                        // width; at density 2.0, 300 dp gives 600 px.
                        int dialogHeight = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                contentHeight,
                                getResources().getDisplayMetrics());

                        setDialogSize(dialog, dialogWidth, dialogHeight);
                    }
                }
            });
        }
    }

}
