/*
 * Works in two phases that must use the same campaign ID. saveFilesInternally downloads each
 * item's image and stores it under a name built from the campaign ID and the item index.
 * showImages later loads those files by the same index and adds each one that loads to an expanded
 * view. The expanded view is set on the notification only when at least one image was shown, and
 * the return value tells the caller whether that happened.
 */
package com.pelteno.insider.interactive;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.pelteno.insider.Insider;
import com.pelteno.insider.R;
import com.pelteno.insider.StaticUtils;
import com.pelteno.insider.models.InteractivePush;

import java.util.HashMap;
import java.util.List;

/**
 * Saves an interactive push's images and shows them in the notification's expanded view. The
 * push's content intent carries "camp_id", "title", "message" and the InteractivePush under
 * "interactivePush".
 */
public class InteractiveManager {

    public static void saveFilesInternally(Context context, InteractivePush payload, String campId) {
        try {
            List<HashMap<String, String>> items = payload.getMapList();
            // The loop index becomes the file suffix, and showImages reads by the same index, so
            // item order must match between saving and showing.
            for (int i = 0; i < items.size(); i++) {
                Bitmap bitmap = StaticUtils.getBitmapFromURL(items.get(i).get("image_url"));
                // Example: campaign "42", item 1 is saved as "interactive_42_1".
                StaticUtils.saveToInternalStorage(bitmap, context, InteractiveUtils.getFileName(campId, i));
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    /**
     * Shows the saved images in a row; a tap anywhere opens the push's content intent.
     */
    public static boolean pushInteractive(Context context, Notification notification, Intent intent, int icon) {
        return showImages(context, notification, intent, icon, false);
    }

    /**
     * Like pushInteractive, but each image opens the push with its item index under "discovery".
     */
    public static boolean pushDiscovery(Context context, Notification notification, Intent intent, int icon) {
        return showImages(context, notification, intent, icon, true);
    }

    private static boolean showImages(Context context, Notification notification, Intent intent, int icon, boolean isDiscovery) {
        boolean isImageShown = false;
        try {
            String campId = intent.getStringExtra("camp_id");
            // A missing payload fails at getMapList and is caught, so the method returns false.
            InteractivePush payload = (InteractivePush) intent.getSerializableExtra("interactivePush");
            RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.ins_lay_interactive_expanded);
            expandedView.setImageViewResource(R.id.notify_icon, icon);
            expandedView.setTextViewText(R.id.notTitleTv, intent.getStringExtra("title"));
            expandedView.setTextViewText(R.id.notDescTv, intent.getStringExtra("message"));
            for (int i = 0; i < payload.getMapList().size(); i++) {
                Bitmap bitmap = StaticUtils.loadImageFromStorage(InteractiveUtils.getFilePath(context, campId, i), 0, 0);
                // An item whose image does not load is skipped, so the row closes up with no gap.
                if (bitmap != null) {
                    RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.ins_lay_interactive_item);
                    itemView.setImageViewBitmap(R.id.interactiveIv, bitmap);
                    if (isDiscovery) {
                        // A copy per item, so each keeps its own "discovery" index while sharing
                        // the push's other extras.
                        Intent itemIntent = new Intent(intent);
                        itemIntent.putExtra("discovery", String.valueOf(i));
                        // The request code is the current millis plus the index, so items from one
                        // call get distinct codes (N, N+1, ...) and FLAG_UPDATE_CURRENT does not
                        // merge their intents.
                        itemView.setOnClickPendingIntent(R.id.interactiveIv, PendingIntent.getActivity(context, (int) System.currentTimeMillis() + i,
                                itemIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                    expandedView.addView(R.id.interactiveLl, itemView);
                    isImageShown = true;
                }
            }
            // With no image shown, the notification keeps its default view and false is returned.
            if (isImageShown) {
                notification.bigContentView = expandedView;
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return isImageShown;
    }
}
