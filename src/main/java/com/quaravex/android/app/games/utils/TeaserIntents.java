/*
 * Turns CMS teasers and URLs into activity intents and answers two pricing questions. openTeaser
 * dispatches on the teaser's content type. URL teasers go through openUrl, which tries
 * buildDeepLinkIntent and otherwise hands the URL to the activity. anyNeedsWallet and
 * requiresPayment are independent checks on wallet items and payment options.
 */
package com.quaravex.android.app.games.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.activities.CategoryDetailsActivity;
import com.quaravex.android.app.games.activities.DeveloperDetailsActivity;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.GenreDetailsActivity;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.activities.SubscriptionsActivity;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.store.catalog.Price;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.payment.PurchaseType;
import com.quaravex.android.cms.dto.TeaserItem;
import com.quaravex.android.cms.dto.TeaserContentType;
import com.quaravex.android.wallet.model.WalletItem;

import dz.ooredoo.android.app.store.R;

import java.math.BigDecimal;
import java.util.Locale;

public class TeaserIntents {

    /**
     * Each handled content type builds its details intent with the teaser's campaign id and the
     * caller's extras and session. Any other content type throws UnsupportedOperationException, so
     * a new type needs its own case here.
     */
    public static void openTeaser(AbstractActivity context,
                                  TeaserItem teaser,
                                  Bundle extras,
                                  GameSession campaignEntity) {
        TeaserContentType teaserContentType = teaser.getContentType();
        String campaignId = teaser.getCampaignId();

        switch (teaserContentType) {
            case Game:

                Intent gameIntent = GameDetailsActivity.createIntent(
                        context,
                        null,
                        teaser.getGameId(),
                        campaignId,
                        null,
                        false,
                        false,
                        extras,
                        campaignEntity);
                context.startActivity(gameIntent);
                break;

            case Genre:

                Intent genreIntent = GenreDetailsActivity.createIntent(
                        context,
                        null,
                        teaser.getGenreId(),
                        campaignId,
                        null,
                        false,
                        extras,
                        campaignEntity);
                context.startActivity(genreIntent);
                break;

            case Category:

                Intent categoryIntent = CategoryDetailsActivity.createIntent(
                        context,
                        null,
                        teaser.getCategoryId(),
                        campaignId,
                        null,
                        false,
                        false,
                        extras,
                        campaignEntity,
                        0);
                context.startActivity(categoryIntent);
                break;

            case Url:

                String url = teaser.getUrl();
                openUrl(context, url, extras, campaignEntity);
                break;

            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.US, "Teaser content type %1$s is not implemented.", teaserContentType));
        }
    }

    /**
     * Opens the given URL as a deep link if possible, otherwise lets the activity open it.
     */
    public static void openUrl(AbstractActivity context,
                               String url,
                               Bundle extras,
                               GameSession campaignEntity) {
        // The campaign id is passed as null here, so screens reached through a URL get no campaign
        // id, unlike the direct content-type cases in openTeaser.
        Intent intent = buildDeepLinkIntent(context, url, null, extras, campaignEntity);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            // URLs with no path, or whose path matches no known prefix, fall back to the
            // activity's own openUrl.
            context.openUrl(url);
        }
    }

    /**
     * Returns null when the URL has no path or the path contains none of the prefix strings from
     * resources.
     */
    public static Intent buildDeepLinkIntent(Context context,
                                              String url,
                                              String campaignId,
                                              Bundle extras,
                                              GameSession campaignEntity) {
        Intent intent = null;
        Uri deepLinkUri = Uri.parse(url);
        String deepLinkUriPath = deepLinkUri.getPath();
        if (deepLinkUriPath != null) {
            // Prefixes are tested with contains in this fixed order, and the first match wins. For
            // example, a path containing both the highlights and game prefixes opens MainActivity.
            if (deepLinkUriPath.contains(context.getResources().getString(R.string.deepLink_prefix_highlights))) {
                intent = MainActivity.buildDeepLinkIntent(context, deepLinkUri, campaignId);
            } else if (deepLinkUriPath.contains(context.getResources().getString(R.string.deepLink_prefix_game))) {
                intent = GameDetailsActivity.createCampaignIntent(context, deepLinkUri, campaignId, extras, campaignEntity);
            } else if (deepLinkUriPath.contains(context.getResources().getString(R.string.deepLink_prefix_genre))) {
                intent = GenreDetailsActivity.createIntentFromUri(context, deepLinkUri, campaignId, extras, campaignEntity);
            } else if (deepLinkUriPath.contains(context.getResources().getString(R.string.deepLink_prefix_category))) {
                intent = CategoryDetailsActivity.createUriIntent(context, deepLinkUri, campaignId, extras, campaignEntity);
            } else if (deepLinkUriPath.contains(context.getResources().getString(R.string.deepLink_prefix_developer))) {
                intent = DeveloperDetailsActivity.createDeveloperIntent(context, deepLinkUri, campaignId);
            } else if (deepLinkUriPath.contains(context.getResources().getString(R.string.deepLink_prefix_subscriptions))) {
                intent = SubscriptionsActivity.newCampaignIntent(context, deepLinkUri, campaignId);
            } else if (deepLinkUriPath.contains(context.getResources().getString(R.string.deepLink_prefix_redeem_voucher))) {
                // Voucher redemption links go to the same MainActivity builder as highlights.
                intent = MainActivity.buildDeepLinkIntent(context, deepLinkUri, campaignId);
            }
        }

        return intent;
    }

    /**
     * Checks if any of the items has no business model category or one that needs the wallet.
     */
    public static boolean anyNeedsWallet(WalletItem[] items) {
        boolean needsWallet = false;

        // An empty array returns false. The first item with a null pricing model or a non-free one
        // returns true and ends the loop.
        for (WalletItem game : items) {
            PricingModel busModelCategory = game.getBusinessModelCategory();

            if (busModelCategory == null || !busModelCategory.isFree()) {
                needsWallet = true;
                break;
            }
        }
        return needsWallet;
    }

    /**
     * Returns true if a payment is required for the given price.
     */
    public static boolean requiresPayment(PaymentOption appPrice) {
        boolean needsPayment;

        // When isPurchaseOrUpgrade is true the result is true whatever the pricing model; only
        // otherwise is the model checked.
        if (appPrice.isPurchaseOrUpgrade()) {

            needsPayment = true;

        } else {

            PurchaseType purchaseType = appPrice.getPurchaseType();
            Price purchaseDetails = appPrice.getPrice();
            PricingModel busModelCategory =
                    purchaseDetails.getPricingModel();

            // FREE and FREEMIUM never need payment, and PRICE_PER_DOWNLOAD and
            // PRICE_PER_DOWNLOAD_AND_INAPP always do. ALL_YOU_CAN_EAT and CONTINGENT_SUBSCRIPTION
            // depend on the purchase type, and any other model throws.
            switch (busModelCategory) {

                case FREE:
                case FREEMIUM:
                    needsPayment = false;
                    break;

                case PRICE_PER_DOWNLOAD:

                    // payment required
                    needsPayment = true;
                    break;

                case ALL_YOU_CAN_EAT:

                    // USAGE needs no payment, PURCHASE or UPGRADE does, and any other purchase
                    // type throws.
                    switch (purchaseType) {
                        case USAGE:
                            needsPayment = false;
                            break;
                        case PURCHASE:
                        case UPGRADE:
                            needsPayment = true;
                            break;
                        default:
                            throw new UnsupportedOperationException(
                                    String.format(Locale.US, "PurchaseType.%1$s is not supported!", purchaseType));
                    }
                    break;

                case CONTINGENT_SUBSCRIPTION:

                    switch (purchaseType) {
                        case USAGE:
                            // payment only needed for a price above zero
                            needsPayment = purchaseDetails.getAmount().compareTo(BigDecimal.ZERO) == 1;
                            break;
                        case PURCHASE:
                        case UPGRADE:
                            needsPayment = true;
                            break;
                        default:
                            throw new UnsupportedOperationException(
                                    String.format(Locale.US, "PurchaseType.%1$s is not supported!", purchaseType));
                    }
                    break;

                case PRICE_PER_DOWNLOAD_AND_INAPP:

                    // payment required
                    needsPayment = true;
                    break;

                default:
                    throw new UnsupportedOperationException(
                            String.format(Locale.US, "BusinessModelCategory.%1$s is not supported!", busModelCategory));
            }
        }

        return needsPayment;
    }
}
