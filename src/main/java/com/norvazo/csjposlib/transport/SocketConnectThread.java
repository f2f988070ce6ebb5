/*
 * Opens a new TCP Socket to the given address with a connect timeout and stores it straight into
 * the owning SocketConnection's socket field. SocketConnection's constructor runs one per attempt
 * and joins it; connected is true only if connect returned without an IOException.
 */
package com.norvazo.csjposlib.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class SocketConnectThread extends Thread {
    private SocketConnection connection = null;
    /**
     * Connection info
     */
    private InetSocketAddress sockaddr;
    private int waitTime;
    // Ausgabedaten
    public volatile boolean connected;

    public SocketConnectThread(SocketConnection conn, InetSocketAddress address, int ms) {
        connection = conn;
        sockaddr = address;
        waitTime = ms;
        connected = false;
    }

    @Override
    public final void run() {
        connection.socket = null;
        try {

            connection.socket = new Socket();
            connection.socket.connect(sockaddr, waitTime);

            connected = true;
        } catch (IOException e) {
            connected = false;
        }
    }
}
