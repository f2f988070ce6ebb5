package com.norvazo.csjposlib.core.connection;

/**
 * The bytes of one write, and the size of the blocks the transport sends them in.
 */
public final class PrintJob {
    private byte[] data;
    private int blockSize;

    public PrintJob(byte[] data, int blockSize) {
        this.data = data;
        this.blockSize = blockSize;
    }

    public byte[] getData() {
        return data;
    }

    public int getBlockSize() {
        return blockSize;
    }
}
