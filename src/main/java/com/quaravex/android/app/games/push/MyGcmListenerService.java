/*
 * Turns GCM downstream messages into a single status bar notification. onMessageReceived drops
 * messages from any sender other than the configured default sender id, and drops them when the
 * user has disabled push. Otherwise it reads the payload keys, fetches an image with
 * downloadBitmap when imgUrl is present, and asks buildContentIntent for the activity to open on
 * tap. Whether an image was obtained decides between the picture and text styles, and every
 * notification is posted under the same id.
 */
package com.quaravex.android.app.games.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.quaravex.android.app.games.activities.CategoryDetailsActivity;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.GenreDetailsActivity;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.TeaserIntents;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.cms.dto.TeaserContentType;

import dz.ooredoo.android.app.store.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Service to retrieve server to device downstream messages from Google Cloud Messaging network.
 *
 * @see GcmListenerService
 */
public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String senderId, Bundle data) {
        // The sender check comes first, so messages from other senders are ignored even when push
        // is enabled; both rejections only log.
        if (!getApplicationContext().getString(R.string.gcm_defaultSenderId).equals(senderId)) {
            Logger.info("Received GCM broadcast from unexpected sender.");
        } else if (!MyApplication.getInstance().getSettings().isPushEnabled()) {
            Logger.info("Received GCM broadcast, but push is disabled by user.");
        } else {
            Context context = getApplicationContext();
            Resources resources = context.getResources();

            String title = resources.getString(R.string.push_notificationTitle);

            String notificationText = data.getString("notificationText");
            String content = data.getString("content");
            String contentType = data.getString("contentType");
            String imgUrl = data.getString("imgUrl");
            String campaignId = data.getString("campaignId");
            // image stays null when imgUrl is absent or the download fails; any Throwable is
            // caught and logged, so a bad image still lets the text notification be posted.
            Bitmap image = null;
            if (imgUrl != null) {
                try {
                    // The download runs synchronously inside onMessageReceived, so the
                    // notification appears only after the image request finishes or fails.
                    image = downloadBitmap(imgUrl);
                } catch (Throwable t) {
                    Logger.warn(t, "Error occurred during downloading notification image %1$s.", imgUrl);
                }
            }

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = buildContentIntent(context, contentType, content, campaignId);

            // A null intent from buildContentIntent leaves pendingIntent null, so the notification
            // has no tap action; auto-cancel still removes it when tapped.
            PendingIntent pendingIntent = null;
            if (notificationIntent != null) {
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setContentTitle(title)
                    .setContentText(notificationText)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // decodeStream returns null for data it cannot decode, which also lands in the text
            // branch.
            if (image != null) {
                NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
                notificationStyle.bigPicture(image);
                notificationStyle.setSummaryText(notificationText);
                notificationBuilder.setStyle(notificationStyle);
            } else {
                NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
                notificationStyle.bigText(notificationText);
                notificationBuilder.setStyle(notificationStyle);
            }

            // The fixed id 1 means each new push replaces the one already shown instead of
            // stacking.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * The URL goes through AppUtils.toAbsoluteUrl before parsing; a malformed result throws
     * MalformedURLException, an IOException that the caller's catch handles.
     */
    public Bitmap downloadBitmap(String imgUrl) throws IOException {
        imgUrl = AppUtils.toAbsoluteUrl(imgUrl);

        URL url = new URL(imgUrl);

        InputStream in = url.openStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Returns null when contentType or content is missing, when TeaserContentType.fromType does
     * not know the type, or when no case matches. For Game and Category the content must be a
     * decimal id such as "42": Long.parseLong throws otherwise, and the exception leaves
     * onMessageReceived before anything is posted.
     */
    private Intent buildContentIntent(Context context, String contentType, String content, String campaignId) {
        Intent intent = null;

        if (contentType != null && content != null) {
            TeaserContentType ct = TeaserContentType.fromType(contentType);
            if (ct == null) {
                Logger.info("Displaying notification skipped because of unknown teaser content type %1$s, with content %2$s",
                        contentType, content);
            } else {
                switch (ct) {
                    case Game:
                        intent = GameDetailsActivity.createPushNotificationIntent(context, Long.parseLong(content), campaignId);
                        break;
                    case Genre:
                        intent = GenreDetailsActivity.createPushIntent(context, content, campaignId);
                        break;
                    case Category:
                        intent = CategoryDetailsActivity.createCategoryIntent(context, Long.parseLong(content), campaignId);
                        break;
                    case Url:
                        // Url content first goes through the teaser deep-link builder; only a null
                        // result falls back to MainActivity with the content parsed as a Uri.
                        intent = TeaserIntents.buildDeepLinkIntent(context, content, campaignId, null, null);
                        if (intent == null) {
                            intent = MainActivity.buildDeepLinkIntent(context, Uri.parse(content), campaignId);
                        }

                        break;
                }
            }
        }

        return intent;
    }
}
