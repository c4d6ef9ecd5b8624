/*
 * Helpers for building push notifications. initChannel turns a JSON settings string into an
 * Android notification channel and ties a builder to it, getSound resolves a sound name to a URI,
 * and getLargeIcon and getColor read optional app resources by fixed names. Every method logs
 * exceptions to Insider and returns a fallback instead of throwing.
 */
package com.pelteno.insider.pushes;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelteno.insider.Insider;
import com.pelteno.insider.StaticUtils;

import org.json.JSONObject;

public class PushUtils {

    @SuppressLint("NewApi")
    public static String initChannel(Context context, NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, String data) {
        // channel settings: led color , vibration , sound name , sound type , lock screen visibility
        String channelId = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            channelId = jsonObject.getString("channel_name");
            // create notification channel
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, jsonObject.getInt("importance"));

            if (mBuilder != null) {
                mBuilder.setChannelId(channelId);
            }

            // A hex color is applied only after a positive led_color has switched the lights on.
            boolean enableLights = false;
            if (jsonObject.has("led_color") && jsonObject.getInt("led_color") > 0) {
                // notification will receive led
                enableLights = true;
                mChannel.enableLights(true);
            }

            if (jsonObject.has("led_color_hex") && !jsonObject.getString("led_color_hex").equals("") && !jsonObject.isNull("led_color_hex") && enableLights) {
                mChannel.setLightColor(Color.parseColor(jsonObject.getString("led_color_hex")));
            }

            if (jsonObject.has("is_badge_enabled")) {
                boolean isBadgeEnabled = jsonObject.getInt("is_badge_enabled") == 1;
                mChannel.setShowBadge(isBadgeEnabled);
            }
            if (jsonObject.has("sound")) {
                // 0 silences the channel, 2 uses the named sound, and any other value keeps the
                // channel's default sound.
                switch (jsonObject.getInt("sound")) {
                    case 0:
                        mChannel.setSound(null, null);
                        break;
                    case 2:
                        if (jsonObject.has("sound_name")) {
                            if (!jsonObject.getString("sound_name").equals("") && !jsonObject.isNull("sound_name")) {
                                // use push notification specifier sound
                                Uri sound = getSound(context,jsonObject.getString("sound_name"));
                                mChannel.setSound(sound, null);
                            }
                        }
                        break;
                }
            }

            if (jsonObject.has("is_vibration_enabled")) {
                boolean isVibrationEnabled = jsonObject.getInt("is_vibration_enabled") == 1;
                mChannel.enableVibration(isVibrationEnabled);
            }

            if (jsonObject.has("is_visible_on_lock_screen")) {
                if (jsonObject.getInt("is_visible_on_lock_screen") == 1) {
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                } else {
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                }
            }
            // All settings must be applied before this call, since the system keeps a channel's
            // behaviour settings fixed once it exists.
            mNotificationManager.createNotificationChannel(mChannel);

        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return channelId;
    }

    public static Uri getSound(Context context, String mCustomSoundText) {
        Uri mCustomSound = null;
        try {
            if (mCustomSoundText != null) {
                boolean isSoundExist = StaticUtils.getRawById(context, mCustomSoundText);
                if (isSoundExist) {
                    mCustomSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + mCustomSoundText);
                }else {
                    // not a raw resource, let StaticUtils look the sound up
                    mCustomSound = StaticUtils.checkSound(context,mCustomSoundText);
                }
            } else {
                mCustomSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return mCustomSound;
    }

    /**
     * Returns null when the app has no drawable named insider_notification_large_icon or decoding
     * fails.
     */
    public static Bitmap getLargeIcon(Context context) {
        Bitmap bitmapIcon = null;
        try {
            int pushLargeIcon = StaticUtils.getDrawableById(context, "insider_notification_large_icon");
            if (pushLargeIcon != 0) {// If Large icon id is found in app's R file
                bitmapIcon = BitmapFactory.decodeResource(context.getResources(), pushLargeIcon);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return bitmapIcon;
    }

    /**
     * Returns 0 when the color resource insider_notification_circle_color is absent or the lookup
     * fails; otherwise the id is passed through StaticUtils.getColorWrapper and that result is
     * returned.
     */
    public static int getColor(Context context) {
        int colorId = 0;
        try {
            colorId = StaticUtils.getColorById(context, "insider_notification_circle_color");
            if (colorId != 0) {
                colorId = StaticUtils.getColorWrapper(context, colorId);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return colorId;
    }
}
