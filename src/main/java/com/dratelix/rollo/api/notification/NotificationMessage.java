/*
 * One inbox notification, built from one of three sources: a bare local entry from a pnID, a push
 * payload whose Data is a map or JSON text, or a map read back from storage. Missing or unparsable
 * fields keep their defaults, and the first two constructors always end with a non-null date.
 */
package com.dratelix.rollo.api.notification;

import com.dratelix.serialization.json.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class NotificationMessage
{

    /**
     * The pattern has no zone, so payload times are read in the device's default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    public String id;

    public String link = "";
    public String content = "";
    public Date date;
    public boolean isNew = true;
    public boolean isGhost;
    public int pnID;

    /**
     * Local entry that is unread, stamped now, and has no id, so markAsRead cannot match it.
     */
    public NotificationMessage (int pnID) {
        this.pnID = pnID;
        isNew = true;
        date = new Date();
    }

    public NotificationMessage (Object notificationContainer, int pnID) {
        HashMap<String, Object> notification = (HashMap<String,Object>)notificationContainer;
        id = UUID.randomUUID().toString();
        HashMap<String, Object> data = null;
        // Data may be a map or JSON text. If parsing fails, data stays null and content, link and
        // isGhost keep their defaults.
        if(notification.get("Data") != null)
        {
            if(notification.get("Data") instanceof HashMap)
                data = (HashMap<String, Object>) notification.get("Data");
            else if(notification.get("Data") instanceof String)
                try
                {
                    data = (HashMap) JSON.parse((String) notification.get("Data"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }

        // Push-built messages start as read. A pn_ID in the payload overrides the passed pnID, and
        // 42 and "42" are accepted alike.
        this.pnID = pnID;
        isNew = false;

        if(notification.get("pn_ID") != null)
            this.pnID = Integer.parseInt(notification.get("pn_ID").toString());

        if(data != null)
        {
            if(data.get("content") != null)
                content = (String) data.get("content");

            if(data.get("link") != null)
                link = (String) data.get("link");

            // A date that fails to parse leaves date null, and the fallback below then replaces it
            // with the current time.
            if(data.get("date") != null)
                try
                {
                    date = dateFormat.parse((String) data.get("date"));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

            if(data.get("isGhost") != null)
                isGhost = (Boolean) data.get("isGhost");
        }

        if(date == null)
            date = new Date();
    }

    /**
     * Restores from a stored map with pnID as an Integer and date as epoch milliseconds in a Long;
     * isGhost is read only when present. The id is not read, so it stays null.
     */
    public NotificationMessage (HashMap savedData) {
        pnID = (Integer) savedData.get("pnID");
        content = (String) savedData.get("content");
        link = (String) savedData.get("link");
        GregorianCalendar calender = new GregorianCalendar();
        calender.setTimeInMillis((Long) savedData.get("date"));
        date = calender.getTime();
        isNew = (Boolean) savedData.get("isNew");
        if(savedData.containsKey("isGhost"))
            isGhost = (Boolean) savedData.get("isGhost");
    }
}
