/*
 * Decides whether a host answers by running one PingThread per attempt and waiting for it to
 * finish. isReachable repeats attempts with growing per-attempt timeouts until one succeeds or
 * four seconds have passed since the first.
 */
package com.norvazo.csjposlib.transport;

final class ReachabilityChecker {
    // Instance variables
    private SocketConnection connection = null;

    public ReachabilityChecker(SocketConnection conn) {
        this.connection = conn;
    }

    private boolean isReachableWithin(String host, int testTimeout) {
        boolean result = false;

        PingThread sThread = new PingThread(host, testTimeout);
        sThread.start();

        try {
            sThread.join();    // Weit bis Thread beendet ist.
        } catch (InterruptedException ex) {
            // Do nothing
        }

        // Read after join, so the value the thread set is visible here; an interrupt during the
        // wait returns whatever it holds at that moment.
        result = sThread.reachable;

        return result;
    }

    // Retries with growing timeouts for up to 4 seconds
    public final boolean isReachable(String host) {
        boolean isOK = false;

        long stime = System.currentTimeMillis();
        long pingTimeout = 4000;
        int testTimeout = 500;
        long finishoutTimes = stime + pingTimeout;
        int count = 0;

        while (true) {
            isOK = isReachableWithin(host, testTimeout);
            count++;
            if (isOK) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                // Do nothing
            }
            // Per-attempt timeouts run 500, 500, 1000, 2000, 3000, 4000 ms, then stay at 4000; the
            // deadline is checked only after an attempt, so the total can pass four seconds.
            if (count == 1) {
                testTimeout = 500;
            } else if (count == 2) {
                testTimeout = 1000;
            } else if (testTimeout < 4000) {
                testTimeout = testTimeout + 1000;
            }

            if (System.currentTimeMillis() < finishoutTimes) {
                // retry
            } else {
                break;
            }
        }
        return isOK;
    }

}
