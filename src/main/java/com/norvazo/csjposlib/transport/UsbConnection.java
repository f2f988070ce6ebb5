/*
 * Sends print jobs to a USB printer through bulk transfers and reads status replies from its bulk
 * IN endpoint. The constructor picks the endpoints, waits for the user's permission, opens the
 * device and claims its interface; writeBytes and readBytes then force a claim of the owning
 * interface before each transfer. sendJob drains stale input, sends one queued job in blocks and
 * parses replies between blocks with a 1 ms read timeout, and closeImpl clears the connected flag
 * the send loop checks before each block, then releases and closes the device.
 */
package com.norvazo.csjposlib.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.norvazo.csjposlib.core.connection.JobEntry;
import com.norvazo.csjposlib.core.connection.LinkException;
import com.norvazo.csjposlib.core.connection.PrintJob;
import com.norvazo.csjposlib.core.connection.PrinterConnection;
import com.norvazo.csjposlib.barcode.ByteSink;

//************************************************************
// Class definition - UsbConnection
//************************************************************
public final class UsbConnection extends PrinterConnection {
    //************************************************************
    // Instance variables
    //************************************************************
    private boolean connected = false;                    // Connection state
    /**
     * Writes longer than this get twice the write timeout, and sendJob subtracts it from its
     * sent-bytes counter after each back-channel read.
     */
    private int blockSize = 3072;
    /**
     * Timeout of each bulk OUT transfer; 16 seconds for commands longer than blockSize.
     */
    private int writeTimeout = 8000; // Milliseconds
    /**
     * Timeout of each bulk IN transfer; sendJob lowers it to 1 ms while a job is sent.
     */
    private int readTimeout = 500;  // Milliseconds
    /**
     * Longest time requestPermission polls for a grant.
     */
    private long permissionTimeout = 30000; // Milliseconds

    private UsbDevice device = null;
    private UsbInterface usbInterface = null;
    private UsbManager usbManager;
    private UsbEndpoint outEndpoint = null;
    private UsbEndpoint inEndpoint = null;
    private UsbDeviceConnection deviceConnection = null;
    Context context;

    //************************************************************
    // Constructors
    //************************************************************
    public UsbConnection(String usbName, Context ctx, UsbDevice udevice) throws LinkException {
        UsbEndpoint ep;

        this.context = ctx;
        this.device = udevice;

        //------------------------------------------
        // Try to open the USB device
        //------------------------------------------
        try {
            // Every failure below, including the LinkExceptions thrown inside, is caught at the
            // end and rethrown with the same message, so the cause is not kept.
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {

                // The printer must expose exactly one interface
                if (device.getInterfaceCount() == 1) {
                    // get USB interface
                    usbInterface = device.getInterface(0);

                    // find the bulk in and bulk out endpoints
                    if (usbInterface.getEndpointCount() > 0) {
                        // Only bulk endpoints count; a bulk endpoint whose direction is not IN is
                        // taken as OUT, and when several match, the last one scanned wins.
                        for (int ii = 0; ii < usbInterface.getEndpointCount(); ii++) {
                            ep = usbInterface.getEndpoint(ii);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                                    inEndpoint = ep;
                                else
                                    outEndpoint = ep;
                            }
                        }
                        // Both are required: writes use outEndpoint and status reads use
                        // inEndpoint.
                        if ((inEndpoint == null) || (outEndpoint == null)) {
                            throw new LinkException("Can not open the device");
                        }
                        // Ask for permission to access the device
                        requestPermission(device);

                        // The call above blocks until access is granted or 30 seconds pass;
                        // openDevice returns null when it cannot open the device, handled below.
                        deviceConnection = usbManager.openDevice(device);

                        if (deviceConnection != null) {
                            // force false here, so the claim does not detach a kernel driver,
                            // unlike the forced claims before each transfer.
                            deviceConnection.claimInterface(usbInterface, false);
                        } else {
                            throw new LinkException("Can not open the device");
                        }
                    } else {
                        throw new LinkException("Can not open the device");
                    }
                } else {
                    throw new LinkException("Can not open the device");
                }
            } else {
                throw new LinkException("Can not open the device");
            }
        } catch (Exception ex) {
            throw new LinkException("Can not open the device");
        }

        // Open was successful
        connected = true;
        this.deviceName = usbName;
        portType = 2;
    }

    //************************************************************
    // findInterface method
    // Returns the interface that owns the given endpoint
    //************************************************************
    private UsbInterface findInterface(UsbEndpoint endpoint) {
        // Searches all interfaces for the one holding this exact endpoint object, compared by
        // reference; returns null when none does.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface uif = device.getInterface(i);
            for (int j = 0; j < uif.getEndpointCount(); j++) {
                if (uif.getEndpoint(j) == endpoint) {
                    return uif;
                }
            }
        }
        return null;
    }

    //************************************************************
    // requestPermission method
    // Requests access to the device and waits for the answer
    // until permissionTimeout has passed
    //************************************************************
    private boolean requestPermission(UsbDevice device) {
        long stime;

        // A device already granted returns true at once, with no receiver registered and no
        // request shown.
        if (usbManager.hasPermission(device) == false) {
            // The PendingIntent carries the custom action the filter below matches; Android 12 and
            // later require FLAG_IMMUTABLE or FLAG_MUTABLE on it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.norvazo.port.android.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
            IntentFilter filter = new IntentFilter("com.norvazo.port.android.USB_PERMISSION");
            // From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED stops other
            // apps from sending this action to the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, filter);
            }
            usbManager.requestPermission(device, pendingIntent);
            stime = System.currentTimeMillis();
            // Polls hasPermission every 100 ms rather than waiting on the receiver, so the calling
            // thread blocks until access is granted or permissionTimeout passes; a denial keeps
            // hasPermission false and waits out the full 30 seconds.
            while (usbManager.hasPermission(device) == false) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    // ignored
                }
                if ((System.currentTimeMillis() - stime) >= permissionTimeout) {
                    break;
                }
            }
            return usbManager.hasPermission(device);
        }
        return true;
    }

    //************************************************************
    // final BroadcastReceiver permissionReceiver
    // Receives the USB permission result
    //************************************************************
    final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);

    //************************************************************
    // private writeBytes method
    //************************************************************
    private void writeBytes(byte[] command) throws LinkException, InterruptedException {

        byte[] cBuff;
        int offset;
        int sendLen;
        int numBytes;
        int timeout;

        offset = 0;
        // The output interface is claimed with force before every write and a failed claim refuses
        // the write; an empty command, as closeImpl sends, does only this claim.
        if (deviceConnection.claimInterface(findInterface(outEndpoint), true) == false) {
            throw new LinkException("Can not connect the device");
        }

        sendLen = command.length;
        // Large blocks get twice the write timeout
        if (sendLen > blockSize) {
            // With blockSize 3072 and writeTimeout 8000, a 4000-byte command gets 16000 ms per
            // transfer and a 3072-byte one 8000 ms.
            timeout = writeTimeout << 1;
        } else {
            timeout = writeTimeout;
        }

        // A transfer may move fewer bytes than asked, so the loop resends from the new offset: if
        // 4096 of 5000 bytes go through, the next pass copies the remaining 904 from offset 4096.
        while (sendLen > 0) {
            cBuff = new byte[sendLen];
            System.arraycopy(command, offset, cBuff, 0, sendLen);

            numBytes = deviceConnection.bulkTransfer(outEndpoint, cBuff, cBuff.length, timeout);
            // A negative result means the transfer failed or timed out; the unsent bytes are
            // abandoned.
            if (numBytes < 0) {
                throw new LinkException("Write Fail");
            }

            sendLen = sendLen - numBytes;
            offset = offset + numBytes;

            Thread.sleep(2);
        }
    }

    //************************************************************
    // readBytes
    // Reads one packet from the bulk in endpoint
    //************************************************************
    @Override
    protected final int readBytes(byte[] data, int size)
            throws LinkException {
        int numBytes;
        int readLen;

        byte[] rbyte;

        readLen = 0;

        try {
            // Like writeBytes, forces a claim of the interface that owns inEndpoint before every
            // read.
            if (deviceConnection.claimInterface(findInterface(inEndpoint), true) == false) {
                throw new LinkException(1009);
            }

            // One transfer of at most one max-size packet, waiting no longer than readTimeout.
            rbyte = new byte[inEndpoint.getMaxPacketSize()];
            numBytes = deviceConnection.bulkTransfer(inEndpoint, rbyte, rbyte.length, readTimeout);

            readLen = numBytes;
            // Bytes beyond size are dropped, and a negative result from a timeout or error becomes
            // 0.
            if (size < readLen) {
                readLen = size;
            }

            if (readLen > 0) {
                for (int i = 0; i < readLen; i++) {
                    data[i] = rbyte[i];
                }
            } else {
                readLen = 0;
            }
        } catch (Exception ex) {
            // Any exception, the failed claim above included, surfaces as LinkException 1009.
            throw new LinkException(1009);
        }

        return readLen;
    }

    //************************************************************
    // closeImpl
    // Closes the USB device
    //************************************************************
    @Override
    protected final void closeImpl() {
        //------------------------------------------
        // Disable the connected flag
        //------------------------------------------
        connected = false;

        //------------------------------------------
        // Write an empty block before closing
        //------------------------------------------
        try {
            // The empty write moves no data and only re-claims the output interface; a failure is
            // printed and closing goes on.
            byte[] dummyarry = new byte[]{};
            writeBytes(dummyarry);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Releases the interface claimed in the constructor, then closes the connection; an
            // exception in the first skips the second.
            deviceConnection.releaseInterface(usbInterface);
            deviceConnection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //************************************************************
    // sendJob (Overridden from PrinterConnection)
    // Purpose: High level method that sends the next print job to the
    // connection
    //************************************************************
    @Override
    protected final void sendJob() throws LinkException {
        int remainBytes = blockSize;          // Bytes to write before reading the back channel
        int totalSendBytes = 0;          // Bytes written since the last back channel read
        byte[] readBuffer = new byte[256]; // Data to read in
        byte[] newBuffer;                       // Used to handle differences between actual length and max length
        int sizeRead;                    // Number of bytes returned by readBytes()
        int i;
        int length;
        int oldReadTimeout;

        int[] errorCode = new int[2];

        responseBuffer = new ByteSink();
        responseLength = 0;

        sizeRead = readBuffer.length;
        // Use a short read timeout while the job is sent
        oldReadTimeout = readTimeout;
        // A 1 ms read timeout lets the drain and each back-channel read return almost at once when
        // the printer has sent nothing; the send loop's catch blocks and the normal end put the
        // old value back.
        readTimeout = 1;
        //------------------------------------------------
        //dummy read
        //------------------------------------------------
        while (sizeRead > 0) {
            // Drains leftover input: each pass requests at most what the last pass returned and
            // stops at a pass returning 0, so 256 requested, 64 returned, then 64 requested and 0
            // returned ends it.
            sizeRead = readBytes(readBuffer, sizeRead);
        }

        JobEntry printData;
        PrintJob printJobData;

        //------------------------------------------------
        // Get the next print block and import the bytes
        //------------------------------------------------
        printData = jobQueue.dequeue();
        if (printData == null) {
            return;
        }
        printJobData = (PrintJob) printData.payload;
        byte[] byte_data = printJobData.getData();
        // The job sets both the block length and remainBytes, the bytes to send before each
        // back-channel read.
        int jobBlockSize = printJobData.getBlockSize();

        int data_len = byte_data.length;
        int offset = 0;
        int nextSize = jobBlockSize;
        remainBytes = nextSize;

        // connected is checked before each block, so closeImpl stops the job between blocks; each
        // block follows a 30 ms pause.
        while ((data_len > 0) && (connected)) {

            try {
                Thread.sleep(30);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //-------------------------------------------------------
            // Write the print job data to the output endpoint
            //-------------------------------------------------------
            try {
                // Blocks are the job's block size or the shorter remainder; with 1000-byte blocks,
                // 2500 bytes go as 1000, 1000 and 500.
                if (data_len >= nextSize) {
                    length = nextSize;
                } else {
                    length = data_len;
                }

                newBuffer = new byte[length];
                System.arraycopy(byte_data, offset, newBuffer, 0, length);

                writeBytes(newBuffer);
                totalSendBytes = totalSendBytes + length;

                //----------------------------------------------------------------------
                // Read in the data in the back channel
                //----------------------------------------------------------------------
                if (remainBytes <= totalSendBytes) {
                    // One packet is read and appended; i equals sizeRead after the loop, so
                    // responseLength grows by the bytes read.
                    sizeRead = readBytes(readBuffer, readBuffer.length);
                    for (i = 0; i < sizeRead; i++) {
                        this.responseBuffer.append(readBuffer[i]);
                    }
                    responseLength = responseLength + i;
                    if (responseLength > 0) {
                        errorCode[0] = 0;
                        errorCode[1] = 0;
                        // errorCode[0] is used as an error code and errorCode[1] as the count of
                        // leading reply bytes consumed; processStatus sees the full reply before
                        // those bytes are removed.
                        errorCode = parseStatus(this.responseBuffer.toByteArray(), responseLength);

                        processStatus(this.responseBuffer.toByteArray(), responseLength);
                        // Only the unconsumed tail is kept for the next read, before any error is
                        // thrown: 12 bytes with errorCode[1] of 8 leaves 4.
                        int shiftNum = responseLength - errorCode[1];
                        newBuffer = new byte[shiftNum];

                        System.arraycopy(this.responseBuffer.toByteArray(), errorCode[1], newBuffer, 0, shiftNum);

                        this.responseBuffer = new ByteSink();
                        this.responseBuffer.appendAll(newBuffer);
                        responseLength = shiftNum;

                        if (errorCode[0] != 0) {
                            readTimeout = oldReadTimeout;
                            throw new LinkException(errorCode[0]);
                        }
                    }

                    // Subtracts the field's 3072, not the job's block size; with 3072-byte job
                    // blocks the counter returns to 0 after each read, so a read follows every
                    // full block.
                    totalSendBytes = totalSendBytes - this.blockSize;
                }

            } catch (LinkException linkExp) {
                // The read timeout is restored before a LinkException passes through; other
                // exceptions become LinkException 1009 after the same restore.
                readTimeout = oldReadTimeout;

                throw linkExp;
            } catch (Exception ex) {
                readTimeout = oldReadTimeout;

                throw new LinkException(1009);
            }
            data_len = data_len - length;
            offset = offset + length;
        }
        readTimeout = oldReadTimeout;

    }
}
