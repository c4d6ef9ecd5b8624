/*
 * Estimates the offset between server and client clocks from a series of time sync responses and
 * drives the timer that paces them. Each call to updateTimeSyncProcess adds one offset, and five
 * offsets are reduced to one value with outliers removed. While the timer runs, it wakes the
 * thread waiting on eventSender every 200 ms. mForceTimeSync records that the current session
 * still needs an offset, and mInitBeaconDone must also be set before the timer starts.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.comm.TimeSyncResponse;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.data.TimeSyncInfo;
import com.dynatrace.android.agent.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeSyncManager {

    private static final String TAG = Global.LOG_PREFIX + TimeSyncManager.class.getSimpleName();
    private static final int TS_REQUEST_COUNT = 5;
    private static final int TS_REQUEST_RATE = 200; // in ms

    private AtomicBoolean mForceTimeSync = new AtomicBoolean(false);
    private AtomicBoolean mInitBeaconDone = new AtomicBoolean(false);

    private Timer mtTimerTimeSync;


    private Thread eventSender;

    private List<Long> timeSyncOffsets = new ArrayList<>();

    TimeSyncManager(Thread eventSender) {
        this.eventSender = eventSender;
    }

    /**
     * Returns null when server time offset couldn't be calculated.
     *
     * @param timeserver
     * @param timeclient
     * @return TimeSyncInfo containing the serverTimeOffset if calculation is finished. Otherwise return null.
     */
    TimeSyncInfo updateTimeSyncProcess(TimeSyncResponse timeserver, TimeSyncResponse timeclient) {
        TimeSyncInfo timeSyncInfo = null;

        // Both values at -1 mark a timed-out request, which ends the process with offset 0 and the
        // flag set to true.
        if (timeserver.t1 == -1 && timeserver.t2 == -1) {
            // previous timesync request has timed out
            timeSyncInfo = new TimeSyncInfo(0, true);
        } else {
            // Averages the two server-minus-client differences, for example server 1000 and 1100
            // against client 900 and 1020 gives (100 + 80) / 2 = 90.
            long offset = (long)
                    (((timeserver.t1 - timeclient.t1) + (timeserver.t2 - timeclient.t2)) / 2.0);

            // Locks on this because resetTimeSyncProcess clears the same list under the same
            // monitor.
            synchronized (this) {
                timeSyncOffsets.add(offset);
                if (timeSyncOffsets.size() >= TS_REQUEST_COUNT) {
                    Collections.sort(timeSyncOffsets);
                    // In the five sorted values, index 2 is the median.
                    long median = timeSyncOffsets.get(TS_REQUEST_COUNT / 2);

                    long sum = 0;
                    for (int i = 0; i < TS_REQUEST_COUNT; i++) {
                        long offs = (timeSyncOffsets.get(i) - median);
                        sum += offs * offs;
                    }
                    // meandid is the mean squared distance from the median, and offsets farther
                    // than that are dropped as outliers. For offsets 10, 12, 13, 14 and 100 with
                    // median 13, the squares sum to 7580, so meandid is 1516, and only 100 is
                    // dropped.
                    sum /= TS_REQUEST_COUNT;
                    long meandid = sum;
                    sum = 0;
                    long count = 0;

                    for (int i = 0; i < TS_REQUEST_COUNT; i++) {
                        long offs = (timeSyncOffsets.get(i) - median);
                        if ((offs * offs) <= meandid) {
                            sum += timeSyncOffsets.get(i);
                            count++;
                        }
                    }

                    // count is at least 1 because the median has zero distance, so this never
                    // divides by zero. The example above gives 49 / 4, which rounds to 12.
                    sum = Math.round((double) sum / count);
                    timeSyncInfo = new TimeSyncInfo(sum, false);
                }
            }
        }

        //reset time sync process when offset is calculated or request timed out
        if (timeSyncInfo != null) {
            // Clears the offsets, stops the timer and clears mForceTimeSync, so needTimeSync then
            // returns false.
            resetTimeSyncProcess(true);
        }

        return timeSyncInfo;
    }

    synchronized void startTimeSyncTimer() {
        if (mtTimerTimeSync == null) {
            mtTimerTimeSync = new Timer();
            mtTimerTimeSync.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // notify requires holding the eventSender monitor.
                    synchronized (eventSender) {
                        eventSender.notify();
                    }
                }
            }, 0, TS_REQUEST_RATE);
        }
    }

    synchronized void resetTimeSyncProcess(boolean shutdownTimeSync) {
        timeSyncOffsets.clear();
        mInitBeaconDone.set(false);
        if (mtTimerTimeSync != null) {
            mtTimerTimeSync.cancel();
            mtTimerTimeSync.purge();
            mtTimerTimeSync = null;
        }
        if (shutdownTimeSync) {
            mForceTimeSync.set(false);
        }
    }

    void handleTimesyncStart(boolean hasNewSessionId) {
        // Sync is forced only when the current session has no server time offset yet.
        mForceTimeSync.set(!Session.currentSession().hasServerTimeOffset);
        if (mForceTimeSync.get()) {
            mInitBeaconDone.set(hasNewSessionId);
            if (mInitBeaconDone.get()) {
                startTimeSyncTimer();
            }
            if (Global.DEBUG) {
                Utility.zlogD(TAG, String.format("TimeSync started: mForceTimeSync=%b, mInitBeaconDone=%b", mForceTimeSync.get(), mInitBeaconDone.get()));
            }
        }
    }

    boolean needTimeSync() {
        return mForceTimeSync.get();
    }

    boolean isTimeSyncRunning() {
        return mInitBeaconDone.get() && mForceTimeSync.get();
    }

    void initBeaconCompleted(boolean hasNewSessionId) {
        if (mForceTimeSync.get()) {
            mInitBeaconDone.set(hasNewSessionId);
            if (mInitBeaconDone.get()) {
                startTimeSyncTimer();
            }
        }
    }
}
