/*
 * Maps a port type code to a new transport object, building a fresh link on each call. One shared
 * factory is handed out by getInstance. The address is passed to each transport as both its name
 * and its address.
 */
package com.norvazo.csjposlib.printer.link;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.core.connection.LinkException;
import com.norvazo.csjposlib.core.connection.PrinterConnection;
import com.norvazo.csjposlib.transport.BluetoothConnection;
import com.norvazo.csjposlib.transport.SocketConnection;
import com.norvazo.csjposlib.transport.UsbConnection;

/**
 * Opens the link of a port type: 6 TCP socket, 2 USB, 7 Bluetooth, 8 secure Bluetooth.
 */
public final class LinkFactory {
    private static final LinkFactory instance = new LinkFactory();

    public static LinkFactory getInstance() {
        return instance;
    }

    /**
     * Only the arguments the chosen transport takes matter. port and timeout reach the socket link
     * alone, and context and usbDevice reach the USB link alone. Any other type, such as 0, throws
     * a LinkException whose code is 0.
     */
    public PrinterConnection open(int type, String address, int port, Context context, UsbDevice usbDevice,
                                  int timeout) throws LinkException {
        switch (type) {
            case 6:
                return new SocketConnection(address, address, port, timeout);
            case 2:
                return new UsbConnection(address, context, usbDevice);
            case 7:
                return new BluetoothConnection(address, address, false);
            case 8:
                return new BluetoothConnection(address, address, true);
            default:
                throw new LinkException("Unknown port type " + type);
        }
    }
}
