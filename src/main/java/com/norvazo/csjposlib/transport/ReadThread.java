/*
 * Reads the bytes a SocketConnection's input stream already holds, capped at the caller's buffer
 * size, on its own thread. SocketConnection.readBytes starts and joins it, then reads success and
 * readCount; readCount is 0 when nothing was waiting, and success is false only after an
 * IOException.
 */
package com.norvazo.csjposlib.transport;

import java.io.IOException;

final class ReadThread extends Thread {
    private SocketConnection connection = null;
    // Input data
    private byte[] buffer;
    private int bufferSize;
    // Output data
    public volatile boolean success;
    public int readCount;

    public ReadThread(SocketConnection conn, byte[] data, int size) {
        connection = conn;

        buffer = data;
        bufferSize = size;
        success = false;
        readCount = 0;
    }

    @Override
    public final void run() {

        readCount = 0;
        try {
            readCount = connection.inStream.available();
            if (connection.inStream.available() > 0) {
                // Read no more than the buffer can hold
                if (bufferSize < readCount) {
                    readCount = bufferSize;
                }
                for (int i = 0; i < readCount; i++) {
                    buffer[i] = (byte) connection.inStream.read();
                }
            }

            success = true;
        } catch (IOException e) {
            success = false;
        }
    }
}
