/*
 * Plays an animated GIF inside an expanded push notification by drawing frames into a bitmap and
 * re-posting the notification every 50 ms. onStartCommand registers a notification id and decodes
 * the stored GIF into a Movie off the main thread. createAndUpdateNotification then schedules a
 * main-thread runnable that advances the play position. After five passes through the animation it
 * posts a final notification that shows the last frame and a replay button handled by
 * GifPlayReceiver. Two maps keyed by notification id hold the playback state, and removing an id
 * from them ends its loop. The delete broadcast, sent when an animating notification is dismissed,
 * does this, and once no id remains the service stops itself.
 */
package com.pelteno.insider.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderActivity;
import com.pelteno.insider.R;
import com.pelteno.insider.StaticUtils;
import com.pelteno.insider.receivers.GifPlayReceiver;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class GifPlayService extends Service {

    private NotificationManager mNotificationManager;
    private Context context;
    private Handler handler;
    /**
     * Current play position in milliseconds per notification id; having a key here also marks the
     * id as active.
     */
    private ConcurrentHashMap<Integer, Integer> timeIntervalMap;
    /**
     * Completed passes through the animation per id, compared against PLAY_LIMIT.
     */
    private ConcurrentHashMap<Integer, Integer> intervalCap;
    /**
     * Passes played before the animation stops and the replay notification is posted.
     */
    private final int PLAY_LIMIT = 5;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            context = getApplicationContext();
            timeIntervalMap = new ConcurrentHashMap<>();
            intervalCap = new ConcurrentHashMap<>();
            // Frame ticks run on the main looper, the same thread as AsyncTask callbacks and the
            // delete receiver, so the ticks for one id never overlap.
            handler = new Handler(getMainLooper());
            IntentFilter intentFilter = new IntentFilter("delete_gif_broadcast");
            // Registered at runtime so that dismissing an animating notification, whose delete
            // intent uses this action, reaches this instance.
            registerReceiver(deleteReceiver, intentFilter);
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Dropping queued frame runnables stops them from touching the notification manager
            // after the service is gone.
            handler.removeCallbacksAndMessages(null);
            unregisterReceiver(deleteReceiver);
            intervalCap.clear();
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final int notificationId = intent.getIntExtra("notification_id", 0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            StaticUtils.deleteGifBitmap(getApplicationContext(), notificationId);
                        } catch (Exception e) {
                            Insider.Instance.putErrorLog(e);
                        }
                    }
                }).start();
                mNotificationManager.cancel(notificationId);
                clearMap(notificationId);
            } catch (Exception e) {
                Insider.Instance.putErrorLog(e);
            }
        }
    };

    /**
     * Removing both keys makes any pending frame runnable for the id do nothing on its next tick;
     * stopSelf runs once no id is left in the position map.
     */
    private void clearMap(int notificationId) {
        try {
            timeIntervalMap.remove(notificationId);
            intervalCap.remove(notificationId);
            if (timeIntervalMap.size() == 0) {
                stopSelf();
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // The intent is null when the system restarts the service after killing it, so such
            // starts are skipped.
            if (intent != null && intent.hasExtra("notification_id")) {
                final int notificationId = intent.getIntExtra("notification_id", 0);

                // An id that is already animating is ignored, so repeated starts never create a
                // second frame loop.
                if (timeIntervalMap.containsKey(notificationId)) {
                    return super.onStartCommand(intent, flags, startId);
                }
                // Entries are added before decoding so that the duplicate check also covers the
                // decode period.
                timeIntervalMap.put(notificationId, 0);
                intervalCap.put(notificationId, 0);

                new AsyncTask<Void, Void, Movie>() {
                    @Override
                    protected Movie doInBackground(Void... params) {
                        Movie movie = null;
                        try {
                            // Reads the GIF saved for this id; a read or decode failure leaves
                            // movie null and no animation is shown.
                            InputStream inputStream = StaticUtils.getInputStreamFromFile(context, notificationId);
                            movie = Movie.decodeStream(inputStream);
                            StaticUtils.closeSilently(inputStream);
                        } catch (Exception e) {
                            Insider.Instance.putErrorLog(e);
                        }
                        return movie;
                    }

                    @Override
                    protected void onPostExecute(Movie movie) {
                        super.onPostExecute(movie);
                        try {
                            createAndUpdateNotification(movie, intent);
                        } catch (Exception e) {
                            Insider.Instance.putErrorLog(e);
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a notification with the custom expanded layout. isReplayVisible separates the final
     * notification, which shows the replay button and wires it up when a bitmap is given, from the
     * animating one.
     */
    private Notification createNotification(Intent intent, Bitmap bitmap, boolean isReplayVisible) {
        Notification notification = null;
        try {
            // opens InsiderActivity with the push extras
            Intent clickIntent = new Intent(this, InsiderActivity.class);
            clickIntent.putExtras(intent);

            int notId = intent.getIntExtra("notification_id", 0);

            // The animating notification uses delete_gif_broadcast, which this service's receiver
            // handles; the final one uses another action, since clearMap has already run by then.
            PendingIntent contentAction = StaticUtils.getGifDeletePendingIntent(context, isReplayVisible ? "delete_seperate_gif_broadcast" : "delete_gif_broadcast", notId);
            // Time-based request codes keep successive PendingIntents from sharing one and
            // overwriting each other's extras under FLAG_UPDATE_CURRENT.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            int smallIconResourceId = StaticUtils.getDrawableById(getApplicationContext(), "insider_notification_icon");
            if (smallIconResourceId == 0) {// If insider icon id is not found in app's R file
                smallIconResourceId = getApplicationInfo().icon;
            }

            /*Creating Notification Using NotificationCompat.Builder from Intent's extras*/
            NotificationCompat.Builder mBuilder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String name = "InteractivePush";
                mBuilder = new NotificationCompat.Builder(context,name);
                mBuilder.setChannelId("InteractivePush");
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }

            mBuilder.setSmallIcon(smallIconResourceId)
                    .setAutoCancel(true)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setTicker(intent.getStringExtra("message"))
                    .setDeleteIntent(contentAction)
                    .setContentIntent(contentIntent);
            // Low importance keeps the 50 ms re-posts from making a sound or peeking each time;
            // creating a channel that already exists leaves its settings unchanged.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String name = "InteractivePush";
                NotificationChannel mChannel = new NotificationChannel(name,name,NotificationManager.IMPORTANCE_LOW);
                mBuilder.setChannelId(name);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            notification = mBuilder.build();
            // The custom expanded view replaces the builder's big view, so title, message and icon
            // are set again inside it.
            notification.bigContentView = new RemoteViews(context.getPackageName(), R.layout.ins_lay_xcv_expanded);
            notification.bigContentView.setImageViewResource(R.id.notify_icon,smallIconResourceId);
            notification.bigContentView.setTextViewText(R.id.notTitleTv,intent.getStringExtra("title"));
            notification.bigContentView.setTextViewText(R.id.notDescTv,intent.getStringExtra("message"));

            int replayGifId = isReplayVisible ? View.VISIBLE : View.GONE;
            notification.bigContentView.setViewVisibility(R.id.playGifBt,replayGifId);
            // Only the final notification passes a bitmap; the animating one gets its frames later
            // from the runnable.
            if (bitmap != null) {
                notification.bigContentView.setImageViewBitmap(R.id.gifIv, bitmap);
                Intent playIntent = new Intent("gif_play_clicked");
                playIntent.setClass(this, GifPlayReceiver.class);
                playIntent.putExtras(intent);
                PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.bigContentView.setOnClickPendingIntent(R.id.playGifBt, pendingSwitchIntent);
            }


        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return notification;
    }

    /**
     * Reuses one Notification and one bitmap for every frame. Each tick draws the frame at the
     * current position, re-posts, and advances 50 ms; once the position passes the duration it
     * resets to 0 and counts a pass. Example: a 1000 ms GIF is drawn at 0, 50, … 1000 (21 frames)
     * and resets on the 22nd tick, so five passes take about 5.5 s.
     */
    private void createAndUpdateNotification(final Movie movie, final Intent intent) {
        try {
            final int notificationId = intent.getIntExtra("notification_id", 0);
            // Without a decoded movie there is nothing to animate, and custom big views need API
            // 16.
            if (movie == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return;
            }

            final Notification notification = createNotification(intent, null, false);
            final Bitmap movieBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);

            final int movieDuration = movie.duration();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing key means clearMap has run, after a dismissal or the final
                        // pass, so the loop ends without re-posting.
                        if (timeIntervalMap.containsKey(notificationId) && intervalCap.containsKey(notificationId)) {
                            if (intervalCap.get(notificationId) < PLAY_LIMIT) {

                                int timeInterval = timeIntervalMap.get(notificationId);
                                // With >=, the frame at exactly the duration is still drawn before
                                // the position wraps.
                                if (movieDuration >= timeInterval) {
                                    Canvas canvas = new Canvas(movieBitmap);
                                    movie.setTime(timeIntervalMap.get(notificationId));
                                    movie.draw(canvas, 0f, 0f);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        notification.bigContentView.setImageViewBitmap(R.id.gifIv, movieBitmap);
                                    }

                                    timeIntervalMap.put(notificationId, timeInterval + 50);
                                    mNotificationManager.notify(intent.getIntExtra("notification_id", 0), notification);
                                } else {
                                    timeIntervalMap.put(notificationId, 0);
                                    intervalCap.put(notificationId, intervalCap.get(notificationId) + 1);
                                }
                                // Only this branch reschedules, so the loop ends by itself once
                                // the pass count reaches the limit.
                                handler.postDelayed(this, 50);
                            } else if (intervalCap.get(notificationId) == PLAY_LIMIT) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    clearMap(notificationId);
                                    mNotificationManager.notify(notificationId, createNotification(intent, movieBitmap, true));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Insider.Instance.putErrorLog(e);
                    }
                }
            });
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
