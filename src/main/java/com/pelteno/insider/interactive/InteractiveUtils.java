/*
 * Helpers that share one file-naming scheme for saving, loading and deleting an interactive push's
 * images. They parse the push payload and build the delete broadcast that DeleteGifReceiver
 * handles, and they pick the notification icon.
 */
package com.pelteno.insider.interactive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelteno.insider.Insider;
import com.pelteno.insider.StaticUtils;
import com.pelteno.insider.models.InteractivePush;
import com.pelteno.insider.receivers.DeleteGifReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reading, file naming, cleanup and icon helpers for interactive pushes.
 */
public class InteractiveUtils {

    /**
     * The broadcast action; deleteIntent also names the receiver class explicitly.
     */
    public static final String DELETE_INTERACTIVE_BROADCAST = "delete_interactive_broadcast";

    /**
     * Reads {"type": n, "items": [{"image_url": "..."}, ...]}. Each item's values are kept as
     * strings. A payload that does not parse gives type 0 and no items, never null.
     */
    public static InteractivePush getInteractivePayload(String json) {
        // If parsing stops at a bad item, the type and the items read before it are kept.
        int type = 0;
        ArrayList<HashMap<String, String>> mapList = new ArrayList<>();
        try {
            JSONObject payload = new JSONObject(json);
            // optInt gives 0 when "type" is missing or not numeric.
            type = payload.optInt("type");
            JSONArray items = payload.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                HashMap<String, String> itemMap = new HashMap<>();
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    itemMap.put(key, item.getString(key));
                }
                mapList.add(itemMap);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return new InteractivePush(type, mapList);
    }

    /**
     * The broadcast that makes DeleteGifReceiver delete the campaign's saved images.
     */
    public static Intent deleteIntent(Context context, String campId) {
        Intent deleteIntent = new Intent(DELETE_INTERACTIVE_BROADCAST);
        // An explicit class, so the broadcast goes only to the receiver in this app.
        deleteIntent.setClass(context, DeleteGifReceiver.class);
        deleteIntent.putExtra("camp_id", campId);
        return deleteIntent;
    }

    public static PendingIntent getInteractiveDeletePendingIntent(Context context, String campId) {
        PendingIntent pendingDeleteIntent = null;
        try {
            // The current millis as request code keeps each notification's delete intent separate.
            pendingDeleteIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteIntent(context, campId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        // Null if the PendingIntent could not be built.
        return pendingDeleteIntent;
    }

    /**
     * The drawable named by the insider_notification_icon string, else the app's icon.
     */
    public static int getIcon(Context context) {
        // Stays 0 only if one of the lookups throws.
        int icon = 0;
        try {
            icon = StaticUtils.getDrawableById(context, "insider_notification_icon");
            // A result of 0 is treated as no such drawable, so the app icon is used instead.
            if (icon == 0) {
                icon = context.getApplicationInfo().icon;
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return icon;
    }

    /**
     * Item images are saved in insider_direct as "interactive_" + campaign id + "_" + item index.
     */
    static String getFileName(String campId, int index) {
        // Example: campaign "7", index 2 gives "interactive_7_2".
        return getFilePrefix(campId) + index;
    }

    private static String getFilePrefix(String campId) {
        // The trailing underscore keeps campaign "4" from matching campaign "42": "interactive_4_"
        // is not a prefix of "interactive_42_0".
        return "interactive_" + campId + "_";
    }

    static String getFilePath(Context context, String campId, int index) {
        // getDir creates the private directory if it does not exist yet.
        return new File(context.getDir("insider_direct", Context.MODE_PRIVATE), getFileName(campId, index)).getAbsolutePath();
    }

    public static void deleteFiles(Context context, String campId) {
        try {
            File direct = context.getDir("insider_direct", Context.MODE_PRIVATE);
            String prefix = getFilePrefix(campId);
            for (String filename : direct.list()) {
                // Deletes every index for the campaign without needing to know the item count.
                if (filename.startsWith(prefix)) {
                    new File(direct, filename).delete();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
