/*
 * Checks on its own thread whether a host answers within timeoutMs. reachable stays false until
 * run sets it, and is false after any failure, including a name that cannot be resolved.
 */
package com.norvazo.csjposlib.transport;

import java.net.InetAddress;

final class PingThread extends Thread {
    // Input data
    private String host;
    private int timeout;
    // Output data
    public volatile boolean reachable;

    public PingThread(String host, int timeoutMs) {
        this.host = host;
        this.timeout = timeoutMs;
        reachable = false;
    }

    @Override
    public final void run() {
        try {
            reachable = InetAddress.getByName(host).isReachable(timeout);
        } catch (Exception e) {
            reachable = false;
        }
    }
}
