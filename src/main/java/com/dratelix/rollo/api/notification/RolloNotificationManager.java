/*
 * Singleton that manages the notification inbox, stored as a list under the "inbox" key of
 * RolloDataProvider. Each operation rereads that list, changes it and writes it back with
 * setValue, which persists it through autosave. Adding, pruning and marking one message as read
 * then notify the optional delegate. Entries may be NotificationMessage objects or maps, so every
 * read converts both forms.
 */
package com.dratelix.rollo.api.notification;

import com.dratelix.rollo.api.RolloDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RolloNotificationManager
{

    private static RolloNotificationManager INSTANCE;

    /**
     * Called after inbox writes. The message is the added or matched item, or null, and the flag
     * is true only when called from addToInbox.
     */
    public interface RolloNotificationManagerDelegate
    {
        void inboxChanged(NotificationMessage receivedNewMessage, boolean isReceivedNew);

    }

    public static RolloNotificationManager getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new RolloNotificationManager();
        return INSTANCE;
    }

    protected RolloNotificationManager() {
    }

    private RolloNotificationManagerDelegate delegate;

    public void setDelegate(RolloNotificationManagerDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Reverses date order so getInbox lists the newest messages first.
     */
    private Comparator<NotificationMessage> dateComperator =  new Comparator<NotificationMessage>() {
        @Override
        public int compare(NotificationMessage nm1, NotificationMessage nm2) {
            return nm1.date.compareTo(nm2.date) * -1 ;
        }
    };

    /**
     * Reads the stored list and defaults to empty when it is missing or null. NotificationMessage
     * entries pass through, maps are rebuilt with the saved-data constructor, and anything else is
     * dropped.
     */
    private ArrayList<NotificationMessage> _getInboxUnsorted() {
        ArrayList<Object> datas = (ArrayList<Object>) RolloDataProvider.getInstance().getValue("inbox", new ArrayList<NotificationMessage>());
        ArrayList<NotificationMessage> notificationMessages = new ArrayList<>();
        for (Object data : datas)
        {
            if(data instanceof NotificationMessage)
                notificationMessages.add((NotificationMessage) data);
            else if(data instanceof  HashMap)
                notificationMessages.add(new NotificationMessage((HashMap) data));
        }
        return notificationMessages;
    }

    public ArrayList<NotificationMessage> getInbox() {
        ArrayList<NotificationMessage> inbox = _getInboxUnsorted();
        Collections.sort(inbox, dateComperator);
        return inbox;
    }
    
    /**
     * Zero or a negative value disables pruning in removeOldNotifications.
     */
    private int notificationDayToBecomeOld = 0;

    public void setNotificationDayToBecomeOld(int day)
    {
        // Zero is ignored, so it cannot reset an earlier value; a negative value is stored and
        // turns pruning off.
        if(day != 0)
            notificationDayToBecomeOld = day;
    }

    public void removeOldNotifications() {
        if(notificationDayToBecomeOld > 0) {
            List<NotificationMessage> inbox = new ArrayList<>();
            List<NotificationMessage> readOnlyInbox = _getInboxUnsorted();
            boolean changed = false;
            Date currentDate = new Date();
            for (NotificationMessage notificationMessage : readOnlyInbox) {
                Date date = notificationMessage.date;
                // Counts whole elapsed days, truncated. With a 7-day limit, a message 6 days 23
                // hours old gives 6 and stays, while one 7 days old gives 7 and is removed.
                long numberOfDays = TimeUnit.DAYS.convert(currentDate.getTime() - date.getTime(), TimeUnit.MILLISECONDS);
                if(numberOfDays < notificationDayToBecomeOld) {
                    inbox.add(notificationMessage);
                } else {
                    // too old, left out of the saved inbox
                    changed = true;
                }
            }


            // Saves and notifies only when at least one message was pruned.
            if(changed) {
                RolloDataProvider.getInstance().setValue("inbox",inbox);
                if(delegate != null)
                    delegate.inboxChanged(null, false);
            }
        }
    }

    /**
     * Upserts by pnID. The first entry with the same pnID is replaced at its position; otherwise
     * the message is appended. In either case the delegate receives the message with true.
     */
    public void addToInbox(NotificationMessage notificationMessage) {
        ArrayList<NotificationMessage> list = _getInboxUnsorted();
        int foundIndex = -1;

        for (int i = 0; i < list.size(); i++)
        {
            if(list.get(i).pnID == notificationMessage.pnID) {
                // we got one
                foundIndex = i;
                break;
            }
        }

        if(foundIndex != -1)
        {
            // update old one, with the new one.
            list.remove(foundIndex);
            list.add(foundIndex, notificationMessage);
        }
        else
        {
            // new one
            list.add(notificationMessage);
        }
        RolloDataProvider.getInstance().setValue("inbox", list);
        if(delegate != null)
            delegate.inboxChanged(notificationMessage, true);
    }

    public void markAsRead(String notificationId) {
        List<NotificationMessage> inbox = _getInboxUnsorted();
        NotificationMessage updatedItem = null;
        for(NotificationMessage notificationMessage : inbox) {
            // Matches ids ignoring case, and entries without an id never match. The list is saved
            // and the delegate called even when nothing matched, in which case the delegate gets
            // null.
            if(notificationMessage.id != null && notificationMessage.id.equalsIgnoreCase(notificationId))
            {
                updatedItem = notificationMessage;
                if(updatedItem.isNew)
                    updatedItem.isNew = false;
                break;
            }
        }
        RolloDataProvider.getInstance().setValue("inbox", inbox);

        if(delegate != null)
            delegate.inboxChanged(updatedItem, false);
    }

    /**
     * Clears every unread flag and saves, with no delegate call.
     */
    public void markAllRead() {
        List<NotificationMessage> inbox = _getInboxUnsorted();
        List<NotificationMessage> newInbox = new ArrayList<>();
        for(NotificationMessage notificationMessage : inbox) {
             if(notificationMessage.isNew)
                 notificationMessage.isNew = false;
             newInbox.add(notificationMessage);
        }
        RolloDataProvider.getInstance().setValue("inbox", newInbox);
    }

    /**
     * Counts entries still flagged isNew; an empty inbox gives 0.
     */
    public int getUnReadCount() {
        int unReadCount = 0;
        List<NotificationMessage> inbox = _getInboxUnsorted();
        if(inbox != null && inbox.size() > 0) {
            for(NotificationMessage notificationMessage : inbox) {
                if(notificationMessage.isNew)
                    unReadCount++;
            }
        }
        return unReadCount;
    }
}
