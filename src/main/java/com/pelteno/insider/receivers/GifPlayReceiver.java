package com.pelteno.insider.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelteno.insider.Insider;
import com.pelteno.insider.services.GifPlayService;

/**
 * Receives "gif_play_clicked" from a GIF push's play button and starts GifPlayService with the
 * push's extras, which animates the saved GIF.
 */
public class GifPlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent playIntent = new Intent(context, GifPlayService.class);
            playIntent.putExtras(intent);
            context.startService(playIntent);
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
