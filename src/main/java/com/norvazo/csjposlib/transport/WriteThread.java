/*
 * Writes one whole buffer to a SocketConnection's output stream and flushes it on a separate
 * thread, then pauses 2 ms and records how many input bytes are waiting.
 * SocketConnection.writeBytes joins it and checks success, which stays false when any of these
 * calls throws IOException.
 */
package com.norvazo.csjposlib.transport;

import java.io.IOException;

final class WriteThread extends Thread {
    private SocketConnection connection = null;
    // Input data
    private byte[] buffer;
    // Output data
    public volatile boolean success;
    public int available;

    public WriteThread(SocketConnection conn, byte[] command) {
        connection = conn;

        buffer = command;
        success = false;
        available = 0;
    }

    @Override
    public final void run() {
        available = 0;
        try {
            connection.outStream.write(buffer, 0, buffer.length);
            connection.outStream.flush();

            try {
                Thread.sleep(2);
            } catch (Exception ie) {
                // Do nothing
            }
            available = connection.inStream.available();

            success = true;
        } catch (IOException e) {
            success = false;
        }
    }
}
