package com.norvazo.csjposlib.core.connection;

import com.norvazo.csjposlib.barcode.ByteSink;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Base of the printer links (socket, USB, Bluetooth). A link is open once its constructor has
 * returned. Each write becomes one queued PrintJob that the transport's sendJob sends in blocks
 * of 3072 bytes.
 */
public abstract class PrinterConnection {
    //************************************************************
    // Instance variables
    //************************************************************
    // Read and written by the transports' threads, so they are public
    public InputStream inStream = null;
    public PrintStream outStream = null;

    protected String deviceName = null;
    protected int portType = 0;
    protected JobQueue jobQueue = new JobQueue();
    protected ByteSink responseBuffer = new ByteSink();    // Back channel bytes not yet consumed
    protected int responseLength = 0;

    private boolean open = true;

    protected PrinterConnection() {
    }

    //************************************************************
    // Implemented by the transports
    //************************************************************
    protected abstract int readBytes(byte[] data, int size) throws LinkException;

    protected abstract void closeImpl();

    protected abstract void sendJob() throws LinkException;

    public boolean isConnected() {
        return open;
    }

    public void close() {
        if (open) {
            open = false;
            closeImpl();
        }
    }

    public void write(byte[] data) throws LinkException {
        jobQueue.enqueue(new JobEntry(new PrintJob(data, 3072)));
        sendJob();
    }

    // Returns the bytes already received, without waiting
    public int read(byte[] data, int size) throws LinkException {
        return readBytes(data, size);
    }

    //************************************************************
    // parseStatus
    // Returns {error code, number of leading bytes consumed}. The
    // back channel carries no error here, so every byte is consumed.
    //************************************************************
    protected int[] parseStatus(byte[] data, int len) {
        return new int[]{0, len};
    }

    // Nothing acts on the status bytes the transports read back
    protected void processStatus(byte[] data, int len) {
    }
}
