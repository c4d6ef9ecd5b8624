/*
 * Handles two kinds of delete broadcast and picks the branch by action. The interactive delete
 * action removes the files saved for a campaign; any other action removes a GIF notification by
 * its id.
 */
package com.pelteno.insider.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelteno.insider.Insider;
import com.pelteno.insider.StaticUtils;
import com.pelteno.insider.interactive.InteractiveUtils;

/**
 * "delete_seperate_gif_broadcast": deletes the GIF saved under "notification_id" and cancels that
 * notification. InteractiveUtils.DELETE_INTERACTIVE_BROADCAST: deletes the images saved for
 * "camp_id".
 */
public class DeleteGifReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Calling equals on the constant keeps a null action from throwing, and a null action
            // takes the GIF branch.
            if (InteractiveUtils.DELETE_INTERACTIVE_BROADCAST.equals(intent.getAction())) {
                InteractiveUtils.deleteFiles(context, intent.getStringExtra("camp_id"));
            } else {
                // With no notification_id extra the id is 0, and both the bitmap delete and the
                // cancel then use 0.
                int notificationId = intent.getIntExtra("notification_id", 0);
                StaticUtils.deleteGifBitmap(context, notificationId);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
