package com.norvazo.csjposlib.core.connection;

import java.util.Vector;

/**
 * First-in first-out queue of the jobs waiting for sendJob.
 */
public final class JobQueue {
    private Vector entries = new Vector();

    public synchronized void enqueue(JobEntry entry) {
        entries.addElement(entry);
    }

    // Returns null when the queue is empty
    public synchronized JobEntry dequeue() {
        if (entries.isEmpty()) {
            return null;
        }
        return (JobEntry) entries.remove(0);
    }
}
