package com.norvazo.csjposlib.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norvazo.csjposlib.core.connection.JobEntry;
import com.norvazo.csjposlib.core.connection.LinkException;
import com.norvazo.csjposlib.core.connection.PrintJob;
import com.norvazo.csjposlib.core.connection.PrinterConnection;
import com.norvazo.csjposlib.barcode.ByteSink;

import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

/**
 * This class handles Bluetooth (RFCOMM) communication with a printer.
 * <p>
 * 本类处理蓝牙通信。
 */
public final class BluetoothConnection extends PrinterConnection {
    //************************************************************
    // Instance variables
    //************************************************************
    private static final UUID serviceUuid = UUID.fromString("");       // Service UUID
    private boolean connected = false;                                // Connection state
    private int blockSize = 3072;                                     // Bytes per write block

    private BluetoothSocket socket = null;

    //************************************************************
    // Constructors
    //
    // Opens an RFCOMM socket to the device with the given address
    // and sets up the input and output streams.
    //************************************************************
    public BluetoothConnection(String btName, String btAddress, boolean secureFlag) {
        //---------------------------------------------------------
        // Call our parent constructor
        //---------------------------------------------------------
        super();

        try {
            //-------------------------------------------------------------
            // Try to open the Bluetooth socket
            //-------------------------------------------------------------
            try {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice btDevice = btAdapter.getRemoteDevice(btAddress);

                // Cancel discovery if it is running
                if (btAdapter.isDiscovering()) {
                    btAdapter.cancelDiscovery();
                }

                //----------------------------------------------
                // Create a socket
                //----------------------------------------------
                if (secureFlag) {
                    socket = btDevice.createRfcommSocketToServiceRecord(serviceUuid);
                } else {
                    socket = btDevice.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                }
                if (socket == null) {
                    throw new LinkException("Can not open the device.");
                }

                //----------------------------------------------
                // Connect to the printer
                //----------------------------------------------
                socket.connect();

                // Set up the input and output streams
                outStream = new PrintStream(socket.getOutputStream(), false);
                inStream = socket.getInputStream();

            } catch (Exception ex) {
                //---------------------------------------------------------
                // The connection has failed; release the socket
                //---------------------------------------------------------
                if (socket != null) {
                    try {
                        socket.close();
                        Thread.sleep(1000);
                    } catch (Exception ioe) {
                        // ignored
                    }
                }
                throw new LinkException(ex.toString());
            }

            // Open was successful
            connected = true;
            deviceName = btName;
            portType = 7;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    //************************************************************
    // private writeBytes method
    //************************************************************
    private void writeBytes(byte[] command) throws IOException, InterruptedException {

        outStream.write(command, 0, command.length);
        outStream.flush();

        Thread.sleep(2);
        int numBytes2 = inStream.available();
    }

    //****************************************************************************
    // Function readBytes (Overridden from PrinterConnection)
    // Purpose: Low level method that reads bytes from the Bluetooth port
    // Input: byte array, size
    // Returns: number bytes read
    //****************************************************************************
    @Override
    protected final int readBytes(byte[] data, int size) throws LinkException {
        int readLen = 0;

        try {
            int numBytes;

            do {
                //----------------------------------------
                // Get the number of bytes available
                //----------------------------------------
                numBytes = inStream.available();

                //----------------------------------------
                // Read data if bytes are available
                //----------------------------------------
                if (inStream.available() > 0) {
                    int available = numBytes;

                    //----------------------------------------
                    // Stop when the buffer is full
                    //----------------------------------------
                    for (int i = 0; i < available && readLen < size; i++) {
                        data[readLen++] = (byte) inStream.read();
                    }
                }
            } while (numBytes != 0 && readLen < size);

        } catch (IOException ex) {
            throw new LinkException(1009);
        }

        return readLen;
    }

    //************************************************************
    // closeImpl
    // Closes the Bluetooth port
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
            byte[] dummyarry = new byte[]{};
            writeBytes(dummyarry);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //------------------------------------------
        // Close port
        //------------------------------------------
        try {
            inStream.close();
            outStream.close();
            socket.close();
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
        int[] errorCode = new int[2];
        int remainBytes = blockSize;          // Bytes to write before reading the back channel
        int totalSendBytes;          // Bytes written since the last back channel read
        byte[] readBuffer = new byte[256]; // Data to read in
        byte[] newBuffer;                       // Used to handle differences between actual length and max length
        int sizeRead;                    // Number of bytes returned by readBytes()
        int i;
        int length;

        responseBuffer = new ByteSink();
        responseLength = 0;

        sizeRead = readBuffer.length;
        //------------------------------------------------
        //dummy read
        //------------------------------------------------
        while (sizeRead > 0) {
            sizeRead = readBytes(readBuffer, sizeRead);
        }

        JobEntry printData;

        //------------------------------------------------
        // Get the next print block and import the bytes
        //------------------------------------------------
        printData = jobQueue.dequeue();
        if (printData == null) {
            return;
        }

        PrintJob printJobData = (PrintJob) printData.payload;

        byte[] byte_data = printJobData.getData();
        int data_len = byte_data.length;

        int offset = 0;
        int nextSize = blockSize;
        totalSendBytes = 0;
        remainBytes = nextSize;

        while ((data_len > 0) && (connected)) {
            try {
                Thread.sleep(30);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //-------------------------------------------------------
            // Write the print job data to the output stream
            //-------------------------------------------------------
            try {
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
                // Read in the data in the back channel that was put in the input stream
                //----------------------------------------------------------------------
                if (remainBytes <= totalSendBytes) {
                    sizeRead = readBytes(readBuffer, readBuffer.length);

                    for (i = 0; i < sizeRead; i++) {
                        this.responseBuffer.append(readBuffer[i]);
                    }

                    responseLength = responseLength + i;
                    if (responseLength > 0) {
                        errorCode[0] = 0;
                        errorCode[1] = 0;

                        errorCode = parseStatus(this.responseBuffer.toByteArray(), responseLength);

                        processStatus(this.responseBuffer.toByteArray(), responseLength);

                        int shiftNum = responseLength - errorCode[1];
                        newBuffer = new byte[shiftNum];

                        System.arraycopy(this.responseBuffer.toByteArray(), errorCode[1], newBuffer, 0, shiftNum);

                        this.responseBuffer = new ByteSink();
                        this.responseBuffer.appendAll(newBuffer);
                        responseLength = shiftNum;

                        if (errorCode[0] != 0) {
                            throw new LinkException(errorCode[0]);
                        }
                    }

                    totalSendBytes = totalSendBytes - this.blockSize;
                }

            } catch (LinkException linkExp) {
                throw linkExp;
            } catch (Exception ex) {
                throw new LinkException(1009);
            }
            data_len = data_len - length;
            offset = offset + length;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
