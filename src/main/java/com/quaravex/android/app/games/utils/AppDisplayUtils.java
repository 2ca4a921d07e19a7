/*
 * Static helpers that turn device metrics, resources and catalog data into UI state: screen
 * orientation and sides, dialog window size and padding, scroll-edge visibility, image tinting and
 * loading, price and install labels, and HTML text with clickable links. Dialog sizing runs
 * through sizeDialogFull or sizeDialogWithMargins. These read dimension resources, optionally add
 * the status bar height, and finish in setDialogSize and applyPadding on the dialog window or a
 * given view. Price texts are picked from payment method and pricing model and share
 * formatCurrency and formatDuration; when isClearViewEnabled is set, fixed braced placeholders
 * replace the string resources. Locale-dependent formatting reads the shared Constants.Settings2
 * values, and the HTML helpers chain fromHtml, trimming and span replacement.
 */
package com.quaravex.android.app.games.utils;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.ui.ImageSetterLayoutChangeListener;
import com.quaravex.android.app.games.views.ResizableImageView;
import com.quaravex.android.store.client.api.common.CurrencyCode;
import com.quaravex.android.store.client.api.common.DurationUnit;
import com.quaravex.android.store.catalog.Price;
import com.quaravex.android.store.catalog.Image;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.payment.PaymentMethod;
import com.quaravex.android.wallet.model.Subscription;

import dz.ooredoo.android.app.store.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Holds no fields, so each helper depends only on its arguments, the context's resources and the
 * Constants.Settings2 values it reads.
 */
public class AppDisplayUtils {

    /**
     * Combines the display rotation with whether the current metrics are taller than wide, so the
     * answer is right whether the device's natural orientation is portrait or landscape. For
     * example, a 1080x1920 phone at ROTATION_0 takes the first branch and gives PORTRAIT, while a
     * 1920x1080 tablet at ROTATION_0 takes the second branch and gives LANDSCAPE.
     */
    public static int getScreenOrientation(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int rotation = display.getRotation();
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        int orientation;

        // True for a natural-portrait device: rotations 0 and 180 leave it taller than wide, and
        // 90 and 270 leave it wider than tall. A square display passes neither test and falls into
        // the second branch.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // Natural-landscape mapping, where each rotation is one quarter turn on from the first
            // branch; a quarter turn from landscape, for example, gives portrait.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * For example, metrics of 1080 and 1920 give 1080 in either portrait and 1920 in either
     * landscape, whichever of the two the platform reports as the width.
     */
    public static int getOrientedWidth(Context context) {
        int side1 = context.getResources().getDisplayMetrics().widthPixels;
        int side2 = context.getResources().getDisplayMetrics().heightPixels;
        // Both portraits select the shorter side; both landscapes get the longer side.
        return isPortrait(context) ? Math.min(side1, side2) : Math.max(side1, side2);
    }

    /**
     * Both portrait variants count, so turning the device by 180 degrees does not change the side
     * that the callers pick.
     */
    private static boolean isPortrait(Context context) {
        int orientation = getScreenOrientation(context);
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    /**
     * sizeDialogFull uses this as the vertical space available to a dialog.
     */
    private static int getOppositeScreenSide(Context context) {
        int side1 = context.getResources().getDisplayMetrics().widthPixels;
        int side2 = context.getResources().getDisplayMetrics().heightPixels;
        // This mirrors getOrientedWidth: portrait gets the longer side, and landscape the shorter
        // one.
        return isPortrait(context) ? Math.max(side1, side2) : Math.min(side1, side2);
    }

    /**
     * Uses one resource for both the top and bottom inset, adds the status bar height to each
     * non-zero inset, and pads the window's decor view because no view is passed.
     */
    public static void sizeDialog(Dialog dialog, boolean scalableDialogs,
            @DimenRes int maxBaseWidth, @DimenRes int insetBase, @DimenRes int paddingBase) {
        sizeDialogFull(dialog, scalableDialogs, maxBaseWidth, insetBase, insetBase, true, null, paddingBase);
    }

    /**
     * Like sizeDialog, but the caller decides whether the status bar height is added and which
     * view gets the padding; a null decorView falls back to the window's decor view.
     */
    public static void sizeDialogWithView(Dialog dialog, boolean scalableDialogs, @DimenRes int maxBaseWidth, @DimenRes int topInsetBase,
            boolean addStatusBarHeight, View decorView, @DimenRes int paddingBase) {
        sizeDialogFull(dialog, scalableDialogs, maxBaseWidth, topInsetBase, topInsetBase,
                addStatusBarHeight, decorView, paddingBase);
    }

    /**
     * A resource id of 0 for an inset means no inset. In the scalable path, the width is
     * getDialogMaxWidth minus twice paddingBase. The height is WRAP_CONTENT when maxBaseWidth is
     * 0, the maxBaseWidth dimension when it fits, or MATCH_PARENT when that dimension plus both
     * insets is larger than the opposite screen side.
     */
    public static void sizeDialogFull(Dialog dialog, boolean scalableDialogs, @DimenRes int maxBaseWidth,
            @DimenRes int topInsetBase, @DimenRes int bottomInsetBase, boolean addStatusBarHeight,
            View decorView, @DimenRes int paddingBase) {

        final Context context = dialog.getContext();

        // Default path: fixed dialog_padding insets (with the status bar added on top) on the
        // window's decor view, and a rounded width with wrapped height. All other arguments,
        // decorView included, are ignored.
        if (!scalableDialogs) {
            applyDialogPadding(context, dialog, null);
            setDialogWidth(context, dialog);

        } else {
            final Resources resources = context.getResources();
            int topInset = 0;
            // Each inset is read only for a non-zero id, so the status bar height is added only to
            // insets that exist.
            if (topInsetBase != 0) {
                topInset = resources.getDimensionPixelSize(topInsetBase);
                if (addStatusBarHeight) {
                    topInset += getStatusBarHeight(context);
                }
            }

            int bottomInset = 0;
            if (bottomInsetBase != 0) {
                bottomInset = resources.getDimensionPixelSize(bottomInsetBase);
                if (addStatusBarHeight) {
                    bottomInset += getStatusBarHeight(context);
                }
            }

            // paddingBase is read without a zero check, so it must name a real dimension resource.
            // For example, a maximum width of 900 and a padding of 24 give a window 852 px wide.
            int sideInset = getDialogMaxWidth(context) - 2 * resources.getDimensionPixelSize(paddingBase);

            int height;
            // When there is no height resource, the window wraps its content and both insets are
            // applied as padding.
            if (maxBaseWidth == 0) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
                applyPadding(dialog, decorView, topInset, bottomInset);

            } else {
                // For example, with a 1920 px long side in portrait, insets of 100 and 100 and an
                // 1800 px dimension, 2000 exceeds 1920: the window fills the parent and the insets
                // become padding. A 1600 px dimension instead gives a 1600 px window with no
                // padding.
                int oppositeSide = getOppositeScreenSide(context);
                height = resources.getDimensionPixelSize(maxBaseWidth);
                // Fill the screen when the dialog and its insets do not fit
                if (oppositeSide < topInset + bottomInset + height) {
                    height = ViewGroup.LayoutParams.MATCH_PARENT;
                    applyPadding(dialog, decorView, topInset, bottomInset);
                } else {
                    // Padding is written explicitly as zero, which also clears inset padding that
                    // an earlier call left on the same view.
                    applyPadding(dialog, decorView, 0, 0);
                }
            }

            // The height here may be a pixel value or one of the LayoutParams constants.
            setDialogSize(dialog, sideInset, height);
        }
    }

    /**
     * The height is maxBaseHeight plus the top and bottom insets, and maxBaseHeight is taken as
     * raw pixels, not as a resource id. For example, scalable insets of 40 and 40, each with a 24
     * px status bar added, and a maxBaseHeight of 600 give 728.
     */
    public static void sizeDialogWithMargins(Dialog dialog, int width,
            int maxBaseHeight, boolean scalableDialogs, @DimenRes int topInset,
            boolean addStatusBarHeight, @DimenRes int bottomInset) {

        int height;
        int topInsetValue = 0;
        int bottomInsetValue = 0;

        final Context context = dialog.getContext();
        if (scalableDialogs) {
            Resources resources = context.getResources();
            if (topInset != 0) {
                topInsetValue = resources.getDimensionPixelSize(topInset);
                if (addStatusBarHeight) {
                    topInsetValue += getStatusBarHeight(context);
                }
            }
            if (bottomInset != 0) {
                bottomInsetValue = resources.getDimensionPixelSize(bottomInset);
                if (addStatusBarHeight) {
                    bottomInsetValue += getStatusBarHeight(context);
                }
            }
        }
        else {
            // The non-scalable path ignores the inset arguments and uses the same values as
            // applyDialogPadding: dialog_padding plus the status bar on top, and dialog_padding
            // alone at the bottom.
            topInsetValue = getDialogTopInset(context);
            bottomInsetValue = getDialogPadding(context);
        }

        int insets = topInsetValue + bottomInsetValue;
        height = insets + maxBaseHeight;
        setDialogSize(dialog, width, height);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when
     * the name is not found, and the result then stays 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Smaller of the screen's short side and dialog_default_maxBaseWidth, which makes it
     * independent of orientation. For example, a 1080x1920 screen with a 900 px resource gives
     * 900, and a screen 720 px wide gives 720.
     */
    private static int getDialogMaxWidth(Context context) {
        int side = Math.min(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        return Math.min(side, context.getResources().getDimensionPixelSize(R.dimen.dialog_default_maxBaseWidth));
    }

    private static int getDialogTopInset(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.dialog_padding) + getStatusBarHeight(context);
    }

    private static int getDialogPadding(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
    }

    private static void setDialogWidth(Context context, Dialog dialog) {
        setDialogSize(dialog, getDialogContentWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * For example, a maximum width of 900, dialog_padding 24 and a divisor of 64 give 852 / 64 =
     * 13 in integer division, so the width is 832. The divisor dimension must be non-zero, or the
     * division throws ArithmeticException.
     */
    private static int getDialogContentWidth(Context context) {
        int resizedSide = getDialogMaxWidth(context) - 2 * context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        int divisor = context.getResources().getDimensionPixelSize(R.dimen.dialog_default_width_divisor);
        // Round down to a multiple of the divisor
        return (resizedSide / divisor) * divisor;
    }

    /**
     * Does nothing when the dialog has no window; width and height accept pixels or the
     * LayoutParams constants.
     */
    private static void setDialogSize(Dialog dialog, int width, int height) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(width, height);
        }
    }

    private static void applyDialogPadding(Context context, Dialog dialog, View decorView) {
        applyPadding(dialog, decorView, getDialogTopInset(context), getDialogPadding(context));
    }

    /**
     * Sets only the top and bottom padding and writes 0 over the left and right. Without a view it
     * targets the window's decor view, and without a window it does nothing.
     */
    private static void applyPadding(Dialog dialog, View view, int topInset, int bottomInset) {
        if (view == null) {
            if (dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
                dialog.getWindow().getDecorView().setPadding(0, topInset, 0, bottomInset);
            }
        } else {
            view.setPadding(0, topInset, 0, bottomInset);
        }
    }

    /**
     * From Jelly Bean on, it hides the status bar through the decor view's system UI visibility,
     * replacing any flags already set there; on older releases it sets the window's fullscreen
     * flag.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setFullScreen(Window window) {
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows topView or bottomView only while the scroll view can still scroll toward that edge.
     * From Marshmallow on, the platform indicators are used and both edge views are hidden. Below
     * that, visibility is refreshed on every scroll and every global layout, and nothing is done
     * when both views are null.
     */
    public static void hideOnScrollEdges(final NestedScrollView scrollView, final View topView,
            final View bottomView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Use the platform scroll indicators instead of the edge views
            ViewCompat.setScrollIndicators(scrollView,
                    ViewCompat.SCROLL_INDICATOR_TOP | ViewCompat.SCROLL_INDICATOR_BOTTOM);
            if (topView != null) {
                topView.setVisibility(View.GONE);
            }
            if (bottomView != null) {
                bottomView.setVisibility(View.GONE);
            }
        } else if (topView != null || bottomView != null) {
            if (scrollView != null) {
                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView changedView, int scrollX, int scrollY,
                            int oldScrollX, int oldScrollY) {
                        updateScrollEdgeVisibility(changedView, topView, bottomView);
                    }
                });

                // Layout changes can make content scrollable, or stop it being scrollable, without
                // any scroll event, hence this second listener; it is not removed here, so it runs
                // on every layout pass of the tree.
                ViewTreeObserver observer = scrollView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateScrollEdgeVisibility(scrollView, topView, bottomView);
                    }
                });

            } else {
                // With no scroll view there is nothing to track, so the edge views are hidden.
                if (topView != null) {
                    topView.setVisibility(View.GONE);
                }

                if (bottomView != null) {
                    bottomView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Direction -1 asks whether there is content above the current position and 1 whether there is
     * content below; at the very top of long content, for example, only bottomView is shown.
     */
    private static void updateScrollEdgeVisibility(View view, View topView, View bottomView) {
        if (topView != null) {
            topView.setVisibility(ViewCompat.canScrollVertically(view, -1) ? View.VISIBLE : View.GONE);
        }

        if (bottomView != null) {
            bottomView.setVisibility(ViewCompat.canScrollVertically(view, 1) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's own, so
     * every side is read first and written back afterwards. Relative start and end padding is
     * restored last on Jelly Bean MR1 and later, so it wins over left and right.
     */
    public static void setBackgroundKeepPadding(View view, int backgroundResId) {

        final int bottom = view.getPaddingBottom();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int left = view.getPaddingLeft();

        final int start;
        final int end;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            start = view.getPaddingStart();
            end = view.getPaddingEnd();
        } else {
            start = 0;
            end = 0;
        }

        view.setBackgroundResource(backgroundResId);

        view.setPadding(left, top, right, bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPaddingRelative(start, top, end, bottom);
        }
    }

    /**
     * Saturation 0 gives grayscale and 1 leaves colors unchanged. Before Lollipop the alpha is set
     * on the whole view, background included; from Lollipop on it is folded into the color filter
     * and so affects only the drawn image.
     */
    public static void applyGrayscaleAlpha(ImageView view, float saturation, float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            applyGrayscale(view, saturation);
            applyAlpha(view, alpha);

        } else {
            applyGrayscaleWithAlpha(view, saturation, alpha);
        }
    }

    private static void applyGrayscale(ImageView view, float saturation) {

        ColorMatrix matrix = new ColorMatrix();
        // setSaturation fills the whole matrix, so this filter leaves alpha unchanged and
        // applyAlpha handles it separately.
        matrix.setSaturation(saturation);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        view.setColorFilter(filter);
    }

    private static void applyAlpha(ImageView view, float alpha) {
        view.setAlpha(alpha);
    }

    private static void applyGrayscaleWithAlpha(ImageView view, float saturation, float alpha) {
        ColorMatrix saturationMatrix = new ColorMatrix();
        ColorMatrix alphaMatrix = new ColorMatrix();
        ColorMatrix saturationAlpha = new ColorMatrix();

        saturationMatrix.setSaturation(saturation);
        alphaMatrix.setScale(1.0f, 1.0f, 1.0f, alpha);
        // The combined matrix applies the alpha scale and then the saturation. Because one touches
        // only the alpha row and the other only the color rows, the order does not matter; alpha
        // 0.5, for example, halves every pixel's alpha.
        saturationAlpha.setConcat(saturationMatrix, alphaMatrix);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(saturationAlpha);
        view.setColorFilter(filter);
    }

    /**
     * Returns whether a load was started for the view, not whether an image has arrived. A null
     * image, or one that is neither valid nor has a best-match URL, leaves the view untouched and
     * returns false.
     */
    public static boolean bindImage(Context context, ResizableImageView view, Image image) {
        boolean viewHasImage;

        if (image != null) {
            if (image.isValid()) {
                // A valid image supplies its template URL and dimensions up front, and the request
                // waits on a layout-change listener with SCALE_WIDTH and the placeholder drawable.
                view.addOnLayoutChangeListener(new ImageSetterLayoutChangeListener(context, view,
                        image.getTemplateUrl(), image.getWidth(), image.getHeight(),
                        ImageSetterLayoutChangeListener.ScaleMode.SCALE_WIDTH, R.drawable.placeholder));
                viewHasImage = true;

            } else if (!TextUtils.isEmpty(image.getBestMatchUrl())) {
                final String url = AppUtils.toAbsoluteUrl(image.getBestMatchUrl());
                final ResizableImageView imageView = view;
                SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        imageView.setImageBitmap(resource);
                        // Unlike the valid-image branch, this path knows no width or height in
                        // advance, and it sets a base dimension of 1 on the view once the bitmap
                        // arrives.
                        imageView.setBaseDimension(1);
                    }
                };
                // Glide.with(context) ties the request to that context; the URL is made absolute
                // first by AppUtils.toAbsoluteUrl.
                Glide.with(context).load(url).asBitmap().into(target);
                viewHasImage = true;

            } else {
                viewHasImage = false;
            }
        } else {
            viewHasImage = false;
        }

        return viewHasImage;
    }

    /**
     * Does nothing for a null or invalid image; otherwise the view must already have layout
     * params. The height comes from AppUtils.inverseProportionalValue over the image's width,
     * height and desiredWidth.
     */
    public static void sizeImageView(ImageView view, Image image, int desiredWidth ) {
        if (image != null && image.isValid()) {
            // Size the view from the image's aspect ratio before it is loaded
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = desiredWidth;
            params.height = AppUtils.inverseProportionalValue(image.getWidth(), image.getHeight(), desiredWidth);
            view.setLayoutParams(params);
        }
    }

    /**
     * Both product helpers pass isOnlineDelivery as the hasSubscription flag of formatPrice.
     */
    public static String getProductPriceText(Context context, AppPreferences appPreferences, Game product) {
        return formatPrice(context, appPreferences, product.getPrice(), product.isOnlineDelivery());
    }

    public static String getProductDetailsPriceText(Context context, AppPreferences appPreferences, Game productDetails) {
        return formatPrice(context, appPreferences, productDetails.getPrice(), productDetails.isOnlineDelivery());
    }

    /**
     * Returns null for a null price. SELECT is checked before the pricing model; otherwise model
     * and payment method together pick the text, and only per-download prices and contingent
     * credit show an amount. A null model, or any combination not listed, gets the invalid label.
     * With isClearViewEnabled every text label becomes a fixed braced placeholder, but amounts are
     * still formatted.
     */
    private static String formatPrice(Context context, AppPreferences appPreferences, Price price, boolean hasSubscription) {
        String info;
        if (price == null) {
            info = null;
        } else {
            final boolean guestLabels = appPreferences.isClearViewEnabled();
            PaymentMethod priceType = price.getPaymentMethod();

            if (priceType == PaymentMethod.SELECT) {
                // hasSubscription only picks between the online and plain wording; the placeholder
                // is the same either way.
                info = hasSubscription ? (guestLabels ? "{select}" : context.getString(R.string.price_selectOnline))
                        : guestLabels ? "{select}" : context.getString(R.string.price_select);
            } else {
                PricingModel pricingModel = price.getPricingModel();

                if (pricingModel == PricingModel.PRICE_PER_DOWNLOAD ||
                        pricingModel == PricingModel.PRICE_PER_DOWNLOAD_AND_INAPP) {
                    info = formatCurrency(price.getAmount(), price.getCurrency());

                } else if (pricingModel == PricingModel.CONTINGENT_SUBSCRIPTION && priceType == PaymentMethod.CREDIT) {
                    // The credit amount is formatted through a string resource with the
                    // Constants.Settings2 locale rather than through formatCurrency, so no
                    // currency symbol is added.
                    info = String.format(com.quaravex.android.app.games.config.Constants.Settings2.locale,
                        context.getString(R.string.price_credit_format), price.getAmount());

                } else if (pricingModel == PricingModel.CONTINGENT_SUBSCRIPTION && priceType == PaymentMethod.CASH) {
                    info = guestLabels ? "{buy credit}" : context.getString(R.string.price_contingentWithoutSubscription);

                } else if (pricingModel == PricingModel.ALL_YOU_CAN_EAT && priceType == PaymentMethod.CREDIT) {
                    info = hasSubscription ? (guestLabels ? "{use ayce}"
                            : context.getString(R.string.price_ayceWithSubscriptionOnline))
                            : (guestLabels ? "{use ayce}" : context.getString(R.string.price_ayceWithSubscription));

                } else if (pricingModel == PricingModel.ALL_YOU_CAN_EAT && priceType == PaymentMethod.CASH) {
                    info = hasSubscription ? (guestLabels ? "{buy ayce}"
                            : context.getString(R.string.price_ayceWithoutSubscriptionOnline))
                            : (guestLabels ? "{buy ayce}" : context.getString(R.string.price_ayceWithoutSubscription));

                } else if (pricingModel == PricingModel.FREE) {
                    info = guestLabels ? "{free}" : context.getString(R.string.price_free);

                } else if (pricingModel == PricingModel.FREEMIUM) {
                    // FREEMIUM shares the free label with FREE and differs only in its
                    // placeholder.
                    info = guestLabels ? "{freemium}" : context.getString(R.string.price_free);

                } else {
                    info = guestLabels ? "{invalid}" : context.getString(R.string.price_invalid);
                }
            }
        }
        return info;
    }

    /**
     * Labels a pricing model alone, with no price or payment method. A null model gets the select
     * wording with a {buy} placeholder. Unlike formatPrice, it never returns null and shows no
     * amount.
     */
    public static String formatPricingModel(Context context, AppPreferences appPreferences, PricingModel pricingModel, boolean hasSubscription) {
        String info;
        final boolean guestLabels = appPreferences.isClearViewEnabled();

        if (pricingModel == null) {
            info = hasSubscription ? (guestLabels ? "{buy}" : context.getString(R.string.price_selectOnline))
                    : guestLabels ? "{buy}" : context.getString(R.string.price_select);
        } else {

            switch (pricingModel) {
                case PRICE_PER_DOWNLOAD:
                case PRICE_PER_DOWNLOAD_AND_INAPP:
                    info = hasSubscription ? (guestLabels ? "{buy ppd}"
                            : context.getString(R.string.price_selectOnline))
                            : (guestLabels ? "{buy ppd}" : context.getString(R.string.price_select));
                    break;

                case CONTINGENT_SUBSCRIPTION:
                    info = guestLabels ? "{buy credit}" : context.getString(R.string.price_contingentWithoutSubscription);
                    break;

                case ALL_YOU_CAN_EAT:
                    info = hasSubscription ? (guestLabels ? "{buy ayce}"
                            : context.getString(R.string.price_ayceWithoutSubscriptionOnline))
                            : (guestLabels ? "{buy ayce}" : context.getString(R.string.price_ayceWithoutSubscription));
                    break;

                case FREE:
                    info = guestLabels ? "{free}" : context.getString(R.string.price_free);
                    break;

                case FREEMIUM:
                    info = guestLabels ? "{freemium}" : context.getString(R.string.price_free);
                    break;

                default:
                    info = guestLabels ? "{invalid}" : context.getString(R.string.price_invalid);
                    break;
            }
        }

        return info;
    }

    /**
     * Only cash prices are accepted: any other payment method throws IllegalArgumentException, and
     * a subscription without a price gives null. The amount is wrapped with its duration through
     * price_cashAndDuration_format when formatDuration returns one; otherwise the bare amount is
     * returned.
     */
    public static String formatSubscriptionPrice(Context context, Subscription subscription) {

        String info;
        if (!subscription.hasPrice()) {
            info = null;
        } else {
            Price price = subscription.getPrice();
            PaymentMethod priceType = price.getPaymentMethod();

            if (priceType == PaymentMethod.CASH) {
                info = formatCurrency(price.getAmount(), price.getCurrency());
                String cashPriceDuration = formatDuration(context,
                        subscription.getDuration(),
                        subscription.getDurationUnit());
                if (cashPriceDuration != null) {
                    info = context.getString(R.string.price_cashAndDuration_format, info, cashPriceDuration);
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid priceType %1$s in SubscriptionDTO.getPrice().",
                        priceType));
            }
        }

        return info;
    }

    /**
     * Unlike formatPrice, it throws for SELECT, uses no placeholders, and appends the duration to
     * cash subscription amounts. The duration is formatted before the pricing model is checked, so
     * an unsupported duration unit throws even for per-download or free prices.
     */
    public static String formatPaymentOptionPrice(Context context, PaymentOption paymentOption) {
        String info;

        if (!paymentOption.hasPrice()) {
            info = null;

        } else {
            Price price = paymentOption.getPrice();
            PaymentMethod priceType = price.getPaymentMethod();

            if (priceType == PaymentMethod.SELECT) {
                throw new IllegalArgumentException(String.format("Invalid priceType %1$s in PaymentOptionDTO.getPrice().",
                        priceType));
            }

            Locale locale = Constants.Settings2.locale;

            PricingModel pricingModel = price.getPricingModel();
            String cashPriceDuration = formatDuration(context,
                    paymentOption.getDurationValue(),
                    paymentOption.getDurationUnit());

            if (pricingModel == PricingModel.PRICE_PER_DOWNLOAD ||
                    pricingModel == PricingModel.PRICE_PER_DOWNLOAD_AND_INAPP) {
                info = formatCurrency(price.getAmount(), price.getCurrency());

            } else if (pricingModel == PricingModel.CONTINGENT_SUBSCRIPTION && priceType == PaymentMethod.CREDIT) {
                info = String.format(locale, context.getString(R.string.price_credit_format), price.getAmount());

            } else if (pricingModel == PricingModel.CONTINGENT_SUBSCRIPTION && priceType == PaymentMethod.CASH) {
                info = formatCurrency(price.getAmount(), price.getCurrency());
                if (cashPriceDuration != null) {
                    info = context.getString(R.string.price_cashAndDuration_format, info, cashPriceDuration);
                }

            } else if (pricingModel == PricingModel.ALL_YOU_CAN_EAT && priceType == PaymentMethod.CREDIT) {
                info = String.format(locale, context.getString(R.string.price_credit_format), price.getAmount());

            } else if (pricingModel == PricingModel.ALL_YOU_CAN_EAT && priceType == PaymentMethod.CASH) {
                info = formatCurrency(price.getAmount(), price.getCurrency());
                if (cashPriceDuration != null) {
                    info = context.getString(R.string.price_cashAndDuration_format, info, cashPriceDuration);
                }

            } else if (pricingModel == PricingModel.FREE) {
                info = context.getString(R.string.price_free);

            } else if (pricingModel == PricingModel.FREEMIUM) {
                info = context.getString(R.string.price_free);

            } else {
                info = context.getString(R.string.price_invalid);
            }
        }

        return info;
    }

    public static String formatCurrency(BigDecimal amount, CurrencyCode currencyCode) {
        // Starts from the currency format of the Constants.Settings2 locale. It then blanks the
        // symbol when no code is given, or swaps in the given currency and its own symbol when it
        // differs from the locale's. The debug and offline settings then override the decimal
        // separator and the maximum fraction digits.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(Constants.Settings2.locale);

        if (currencyCode == null) {
            // getDecimalFormatSymbols returns a copy, so the edited symbols take effect only once
            // they are set back on the formatter.
            DecimalFormatSymbols decimalFormatSymbols = formatter.getDecimalFormatSymbols();
            decimalFormatSymbols.setCurrencySymbol("");

            formatter.setDecimalFormatSymbols(decimalFormatSymbols);

        } else {
            // When the locale already uses this currency, the locale's own symbols are kept.
            String existingCurrencyCode = formatter.getCurrency().getCurrencyCode();

            if (!existingCurrencyCode.equals(currencyCode.name())) {

                // Fresh symbols for the same locale keep its grouping and decimal separators while
                // only the currency changes.
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Constants.Settings2.locale);

                // currencyCode.name() must be an ISO 4217 code, or Currency.getInstance throws
                // IllegalArgumentException.
                Currency currency = Currency.getInstance(currencyCode.name());
                symbols.setCurrency(currency);

                // Use the currency code's own symbol instead of the locale's
                symbols.setCurrencySymbol(currencyCode.getSymbol());

                formatter.setDecimalFormatSymbols(symbols);
            }
        }

        if (Constants.Settings2.debugMode) {
            // This edits whichever symbols were set above, so in debug mode the separator override
            // also applies to a swapped currency.
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
            symbols.setDecimalSeparator(Constants.Settings2.separator);
            symbols.setMonetaryDecimalSeparator(Constants.Settings2.separator);
            formatter.setDecimalFormatSymbols(symbols);
        }

        if (Constants.Settings2.offlineMode) {
            // Only the maximum is set; if it is below the format's current minimum, the minimum is
            // lowered to match.
            formatter.setMaximumFractionDigits(Constants.Settings2.pageSize);
        }

        String formattedAmount = formatter.format(amount);

        return formattedAmount;
    }

    /**
     * Returns null when the duration is not positive or the unit is null, so callers fall back to
     * the bare amount. duration is unboxed and must not be null. The count both picks the plural
     * form and fills it: 3 with MONTH, for example, uses durationUnit_month with quantity 3 and
     * argument 3.
     */
    private static String formatDuration(Context context, Integer duration,
            DurationUnit durationUnit) {
        String info;
        if (duration > 0 && durationUnit != null) {
            int durationInfoId;
            switch (durationUnit) {
                case DAY:
                    durationInfoId = R.plurals.durationUnit_day;
                    break;

                case WEEK:
                    durationInfoId = R.plurals.durationUnit_week;
                    break;

                case MONTH:
                    durationInfoId = R.plurals.durationUnit_month;
                    break;

                case YEAR:
                    durationInfoId = R.plurals.durationUnit_year;
                    break;

                default:
                    // Any unit other than the four listed throws instead of returning null; the
                    // message is built with Locale.US, so it does not depend on the device locale.
                    throw new UnsupportedOperationException(
                            String.format(Locale.US, "DurationUnit.%1$s is not supported!", durationUnit));
            }
            info = context.getResources().getQuantityString(durationInfoId, duration, duration);
        } else {
            info = null;
        }

        return info;
    }

    /**
     * Uses only the wallet item's purchase pricing model, so the text is an install label rather
     * than an amount.
     */
    public static String getEntityPriceText(Context context, AppPreferences appPreferences,
            WalletItem walletItem) {
        return getInstallLabel(context, appPreferences, walletItem.getPurchaseBusinessModelCategory());
    }

    /**
     * A null model counts as non-free; with placeholders on, both cases give the same {install}
     * text.
     */
    public static String getInstallLabel(Context context, AppPreferences appPreferences,
            PricingModel pricingModel) {
        final String info;
        final boolean guestLabels = appPreferences.isClearViewEnabled();
        if (pricingModel != null && pricingModel.isFree()) {
            info = guestLabels ? "{install}" : context.getString(R.string.walletItem_install_free);
        } else {
            info = guestLabels ? "{install}" : context.getString(R.string.walletItem_install_nonFree);
        }
        return info;
    }

    /**
     * Groups digits by the Constants.Settings2 locale; under an English locale, for example,
     * 1234567 becomes 1,234,567.
     */
    public static String formatNumber(int number) {
        return NumberFormat.getNumberInstance(Constants.Settings2.locale).format(number);
    }

    public static boolean isRtlLanguage() {
        return isRtl(Constants.Settings2.locale);
    }

    /**
     * Judges direction from the first character of the locale's name written in that locale, so a
     * right-to-left script there gives true. Both the plain and the Arabic right-to-left
     * directionality classes count.
     */
    public static boolean isRtl(Locale locale) {
        byte direction = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        boolean isRtl = direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        return isRtl;
    }

    /**
     * Converts an HTML-formatted string to a Spanned, using the flag-based
     * parser where the platform provides it.
     *
     * @param source html-formatted string
     * @return Android Spanned
     */
    public static Spanned fromHtml(String source) {
        Spanned result;
        // Before Nougat only the single-argument call exists; FROM_HTML_MODE_LEGACY gives the same
        // block spacing on newer releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = fromHtmlLegacy(source);
        } else {
            result = fromHtmlCompat(source);
        }
        return result;
    }

    private static Spanned fromHtmlLegacy(String source) {

        // deprecated
        return Html.fromHtml(source);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Spanned fromHtmlCompat(String source) {

        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * For example, text followed by two newlines is cut back to end at the text, and a source made
     * only of newlines gives an empty sequence. subSequence on a Spanned keeps the spans that fall
     * inside the range.
     */
    public static CharSequence htmlToTrimmedText(String source) {
        CharSequence htmlText = fromHtml(source);

        // Remove trailing new lines left by Html.fromHtml
        int index = htmlText.length() - 1;
        while (index >= 0 && htmlText.charAt(index) == '\n') {
            index--;
        }

        if (index != htmlText.length() - 1) {
            htmlText = htmlText.subSequence(0, index + 1);
        }

        return htmlText;
    }

    public static void setHtmlText(TextView textView, String text, LinkClickListener listener) {

        setHtmlTextWithLinks(textView, text, listener, false);
    }

    /**
     * Every URL span is replaced by a clickable span that reports the URL to the listener instead
     * of opening it, then the text is set as spannable. LinkMovementMethod is needed for the spans
     * to receive taps. The listener must be non-null, since each tap calls it.
     */
    public static void setHtmlTextWithLinks(TextView textView, String text,
            final LinkClickListener listener, final boolean shouldUnderlineLinks) {

        CharSequence trimmedText = htmlToTrimmedText(text);

        // A mutable copy is needed to swap spans, and the span array is taken once up front, so
        // the new clickable spans are not visited by the loop.
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(trimmedText);
        URLSpan[] urlSpannables = spanBuilder.getSpans(0, trimmedText.length(), URLSpan.class);

        for (URLSpan urlSpannable : urlSpannables) {
            replaceUrlSpan(spanBuilder, urlSpannable, listener, shouldUnderlineLinks);
        }

        textView.setText(spanBuilder, TextView.BufferType.SPANNABLE);

        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The new span takes the old span's range and flags, and the URL span is removed so its own
     * click handling no longer applies.
     */
    private static void replaceUrlSpan(final SpannableStringBuilder spanBuilder,
            URLSpan urlSpannable, final LinkClickListener listener, final boolean shouldUnderlineLinks) {

        int start = spanBuilder.getSpanStart(urlSpannable);
        int end = spanBuilder.getSpanEnd(urlSpannable);
        int flags = spanBuilder.getSpanFlags(urlSpannable);

        final String url = urlSpannable.getURL();
        ClickableSpan linkClickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                listener.onLinkClick(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the link color and turns on underlining; the flag then overrides
                // the underline, so setHtmlText shows links without it.
                super.updateDrawState(ds);
                ds.setUnderlineText(shouldUnderlineLinks);
            }
        };

        spanBuilder.setSpan(linkClickableSpan, start, end, flags);
        spanBuilder.removeSpan(urlSpannable);
    }

    /**
     * Receives the href exactly as stored in the span, with no conversion to an absolute URL.
     */
    public interface LinkClickListener {

        void onLinkClick(String url);
    }
}
