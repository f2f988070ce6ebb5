package com.norvazo.csjposlib.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//************************************************************
// Receives the answer to the USB permission request. UsbConnection
// polls hasPermission itself, so this only unregisters the receiver.
//************************************************************
final class UsbPermissionReceiver extends BroadcastReceiver {
    private UsbConnection connection = null;

    public UsbPermissionReceiver(UsbConnection conn) {
        connection = conn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connection.context.unregisterReceiver(this);
    }
}
