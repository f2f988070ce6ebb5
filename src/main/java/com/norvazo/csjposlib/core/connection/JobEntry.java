package com.norvazo.csjposlib.core.connection;

/**
 * One entry of a JobQueue. The transports cast the payload to PrintJob.
 */
public final class JobEntry {
    public Object payload;

    public JobEntry(Object payload) {
        this.payload = payload;
    }
}
