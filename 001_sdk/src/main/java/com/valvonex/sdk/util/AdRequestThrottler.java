package com.valvonex.sdk.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AdRequestThrottler adds request slots at a set interval, with a max limit of requests
 * that can be accumulated.  Callers will only be allowed to proceed if there are
 * request slots available.
 */
public class AdRequestThrottler {

    private static final String LOG_TAG = "AdRequestThrottler";
    // Cap on the number of stored requests before the per-cycle requests are added
    private static final int BUFFER     = 10;

    /**
     * This also serves as the monitor for wait and notifyAll. Nothing refills it until init()
     * runs, so only the initial BUFFER slots exist before then.
     */
    private static final AtomicInteger availableRequests = new AtomicInteger(BUFFER);
    private static Timer requestProducerTimer = null;

    public static void init() {

        long durationPerCycle;
        int requestsPerCycle;

        // Example: 0.5 per second gives a 2000 ms cycle with one slot, and 0.3 gives 3333 ms.
        if (Config.getMaxRequestsPerSec() < 1) {
            // Less than 1 request per second: stretch the cycle and add a single request per cycle
            durationPerCycle = Math.round(1000 / Config.getMaxRequestsPerSec());
            requestsPerCycle = 1;
        } else {
            // We only care about the resolution of each second.  Duration per cycle is always 1 second.
            // Requests per cycle differ depending on how many we want to send per second.
            durationPerCycle = 1000;
            // Example: 2.4 rounds to 2 slots per second, and 1.5 rounds to 2.
            requestsPerCycle = (int) Math.round(Config.getMaxRequestsPerSec());
        }

        // Cancelling the previous timer keeps a single producer, so calling init() again does not
        // double the refill rate.
        if (requestProducerTimer != null) {
            requestProducerTimer.cancel();
            requestProducerTimer = null;
        }

        requestProducerTimer = new Timer();
        requestProducerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (availableRequests) {
                    // With BUFFER 10 and 2 per cycle, the count peaks at 12 right after a tick.
                    // The first tick fires immediately.
                    availableRequests.set(
                        // The stored count is capped at BUFFER before this cycle's requests are added.
                        Math.min(BUFFER, availableRequests.get()) + requestsPerCycle
                    );
                    availableRequests.notifyAll();
                }
            }
        }, 0, durationPerCycle);
    }


    /**
     * Returns true if the caller can proceed with an ad request.  If all the request slots are
     * currently being used, the caller will wait for the timeout specified in the Config
     * object.  If it still can't get one, this method will return false.
     * @return true if the caller can proceed, or false if not.
     */
    public static boolean canProceed() {

        synchronized (availableRequests) {

            // The deadline is fixed once per call. Interrupts are swallowed, and waiting continues
            // until a slot appears or the deadline passes.
            long deadline = System.currentTimeMillis() + Config.getRequestThrottleTimeout();

            while (
                availableRequests.get() == 0
                && System.currentTimeMillis() < deadline
            ) {
                Vlog.h(LOG_TAG, "Request throttled");
                try {
                    // Periodically wake up and check to see if we have requests available, even if no
                    // one notifies us we do.
                    availableRequests.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (availableRequests.get() < 1) {
                return false;
            } else {
                availableRequests.decrementAndGet();
                return true;
            }
        }
    }
}
