/*
 * Base dialog fragment that hosts a JavaScript-enabled WebView. Subclasses supply the WebView and
 * placeholder through the setters, call setupWebView to attach their JavaScript bridge and client,
 * and call postTimeout before a load. If cancelTimeout has not run by the time the delayed
 * runnable fires, onLoadFailed is called. handleRedirect turns a matching URL's query parameters
 * into an onQueryParameters callback. Each pause saves the WebView state into webState, which
 * subclasses read through getWebState.
 */
package com.quaravex.android.app.games.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class LcmDialogFragment extends ServiceFragment {
    private WebView webView;
    private View placeholderView;
    private Bundle webState;

    /**
     * Starts true and is set true again by postTimeout. Only cancelTimeout clears it, so a load
     * that is never cancelled ends in onLoadFailed.
     */
    private boolean loadPending = true;
    private final Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports failure only if getDialog() is non-null and cancelTimeout() has not run.
            if (getDialog() != null && loadPending) {
                // still loading when the timeout fires
                Logger.warn("LcmDialog: operation failed due to load timeout");
                onLoadFailed();
            }
        }
    };

    protected void setPlaceholderView(View placeholderView) {
        this.placeholderView = placeholderView;
    }

    protected WebView getWebView() {
        return webView;
    }

    protected void setWebView(WebView webView) {
        this.webView = webView;
    }

    protected Bundle getWebState() {
        return webState;
    }

    protected void setWebState(Bundle webState) {
        this.webState = webState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause()  {
        super.onPause();

        // A new bundle on each pause replaces the previous snapshot. setWebView must have been
        // called before the first pause.
        webState = new Bundle();
        webView.saveState(webState);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected void setupWebView(Object container, WebViewClient client, String name) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.addJavascriptInterface(container, name);
        webView.setOnKeyListener(keyListener);
        webView.setWebViewClient(client);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(touchListener);
    }

    /**
     * The default throws, so any subclass whose flow calls this must override it. The message
     * names the concrete class.
     */
    protected void setDialogSize(Dialog dialog, int webWidth, int webHeight) {
        throw new UnsupportedOperationException(String.format(Locale.US,
                "%1$s must override setDialogSize to apply LCM content height.",
                this.getClass().getSimpleName()));
    }

    /**
     * Returns true and forwards the parsed parameters when value is a query key or the decoded URL
     * starts with hint. Otherwise it returns false and calls nothing. If parameter extraction
     * throws, qp stays an empty map, so only a hint match can still succeed.
     */
    protected boolean handleRedirect(String url, String hint, Object value) {
        // The query is parsed from the original URL, so encoded query separators stay inside values.
        String decodedUrl = decodeUrl(url);
        if (decodedUrl == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        Map<String, String> qp = new HashMap<>();

        try {
            qp = AppUtils.getQueryParameters(uri);
        } catch (Throwable throwable) {
            Logger.error(throwable, "Could not extract query parameters from %1$s.", url);
        }

        if (!qp.containsKey(value) && !decodedUrl.startsWith(hint)) {
            return false;
        }

        Logger.debug("queryParameters  " + qp);
        onQueryParameters(qp);
        return true;
    }

    /**
     * On a malformed escape, such as a lone '%', the error is logged and the input is returned
     * undecoded. Prefix matching then runs against the raw string.
     */
    private String decodeUrl(String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Logger.error(e, "Error occurred during the URL decode.");
        }
        return url;
    }

    protected void postTimeout(int delay) {
        // The handler binds to the looper of the thread that created the fragment. A timeout
        // armed by an earlier page is replaced, so it can't fail this page's load early.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        loadPending = true;
        timeoutHandler.postDelayed(timeoutRunnable, delay);
    }

    /**
     * The posted runnable stays queued. When it runs, it finds loadPending false and does nothing.
     */
    protected void cancelTimeout() {
        loadPending = false;
    }

    /**
     * Empty hooks for subclasses. onLoadFailed is called by the timeout runnable, and
     * onQueryParameters by handleRedirect.
     */
    protected void onLoadError()  { };
    protected void onLoadFailed()  { };
    protected void onQueryParameters(Map<String, String> queryParameters)  { };

    /**
     * This method and showWebView swap the visibility of the two views. A view that was never set
     * is skipped.
     */
    protected void showPlaceholder() {
        if (placeholderView != null) {
            placeholderView.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
    }

    protected void showWebView() {
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            WebView webView = (WebView)v;

            // Back first steps through the WebView history. Once there is no history, returning
            // false lets the dialog handle the key as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Focus is requested on touch so that fields in the page can take keyboard
                    // input. Returning false leaves the touch to the WebView's own handling.
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                break;
            }
            return false;
        }
    };

    protected void showSnackbar(int messageId) {
        // Anchored on the activity's content view, so an attached activity is required.
        Snackbar.make(getActivity().findViewById(android.R.id.content), messageId, Snackbar.LENGTH_LONG)
                .show();
    }
}
