/*
 * Sends print jobs to a printer over TCP and reads its status replies. Connecting, writing and
 * reading each run on a helper thread (SocketConnectThread, WriteThread, ReadThread) that is
 * started and joined at once, so every call still blocks, and the helpers use this object's socket
 * and streams directly. The constructor must succeed first; sendJob splits one queued job into
 * blocks and checks the back channel between them, and closeImpl clears the connected flag the
 * send loop tests before each block.
 */
package com.norvazo.csjposlib.transport;

import android.os.Build;

import com.norvazo.csjposlib.core.connection.JobEntry;
import com.norvazo.csjposlib.core.connection.LinkException;
import com.norvazo.csjposlib.core.connection.PrintJob;
import com.norvazo.csjposlib.core.connection.PrinterConnection;
import com.norvazo.csjposlib.barcode.ByteSink;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class handles TCP socket communication with a printer.
 * <p>
 * 本类处理网络套接字通信。
 */
public final class SocketConnection extends PrinterConnection {
    //************************************************************
    // Instance variables
    //************************************************************
    private boolean connected = false;                    // Connection state
    /**
     * Subtracted from the sent-bytes counter after each back-channel read in sendJob; the block
     * length itself comes from the job.
     */
    private int blockSize = 3072;

    private String host = null;
    private int port = 0;

    protected Socket socket = null;

    //************************************************************
    // Constructors
    //
    // Connects to the given host and port, retrying with growing
    // connect timeouts until the overall timeout has passed.
    //************************************************************
    public SocketConnection(String devicename, String address, int port, int timeout) throws LinkException {
        this.host = address;
        this.port = port;

        InetSocketAddress inetSocketAddress = new InetSocketAddress(this.host, this.port);

        // Values of 1000 ms or less are raised to 1000 ms, so zero or a negative timeout still
        // allows a one-second retry window.
        int connectTimeout = timeout;
        if (connectTimeout <= 1000) {
            connectTimeout = 1000;
        }
        long finishoutTimes = System.currentTimeMillis() + connectTimeout;

        int count = 0;
        int connectWait = 200;
        long buffer = 0;
        boolean isOK;
        while (true) {
            // Each attempt's connect timeout is clamped to the time left before the deadline; once
            // the deadline has passed, connectWait keeps its last value.
            buffer = (finishoutTimes - System.currentTimeMillis());
            if (buffer > 0) {
                if (connectWait > buffer) {
                    connectWait = (int) buffer;
                }
            }

            // Each attempt gets a new thread and a new Socket; join makes the attempt synchronous
            // and makes connected and socket visible here.
            SocketConnectThread sThread = new SocketConnectThread(this, inetSocketAddress, connectWait);
            sThread.start();
            try {
                sThread.join();
            } catch (InterruptedException e) {
                // do nothing
            }
            isOK = sThread.connected;
            count++;

            if (isOK) {
                break;    // connect is OK
            } else {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    // do nothing
                }
                // Retry with a longer connect timeout
                if (count == 1) {
                    // Connect timeouts grow 200, 300, 500, 1000, 2000 ms and so on. With timeout
                    // 1500 and attempts that run their full time, tries of 200, 300 and 500 ms
                    // plus 100 ms pauses leave about 200 ms, to which the fourth try is clamped.
                    connectWait = 300;
                } else if (count == 2) {
                    connectWait = 500;
                } else if (count == 3) {
                    connectWait = 1000;
                } else {
                    connectWait = connectWait + 1000;
                }
            }

            if (System.currentTimeMillis() < finishoutTimes) {
                // retry
            } else {
                break;
            }
        }

        if (isOK == false) {
            throw new LinkException("Can not open the device");
        }

        try {
            // Any blocking read on this socket gives up after 4 seconds with
            // SocketTimeoutException, an IOException.
            socket.setSoTimeout(4000);

            // Set up the input and output streams
            outStream = new PrintStream(socket.getOutputStream(), false);
            inStream = socket.getInputStream();
        } catch (Exception ex) {
            throw new LinkException("Can not open the device");
        }

        // Open was successful
        connected = true;
        this.deviceName = devicename;
        portType = 6;
    }

    //************************************************************
    // private writeBytes method
    //************************************************************
    private void writeBytes(byte[] command) throws LinkException {

        boolean isOK = true;

        // On the emulator products sdk and google_sdk the check is skipped; on a device every
        // write, including closeImpl's empty one, first calls ReachabilityChecker, which can take
        // four seconds or more when the host is down.
        if ("sdk".equals(Build.PRODUCT)) {
            // emulator
            isOK = true;
        } else if ("google_sdk".equals(Build.PRODUCT)) {
            // emulator
            isOK = true;
        } else {
            // real Devices
            ReachabilityChecker redChecker = new ReachabilityChecker(this);

            isOK = redChecker.isReachable(host);
        }
        if (isOK == false) {
            throw new LinkException("Can not connect the device");
        }
        // The write runs on a WriteThread; a failed write surfaces as LinkException 1009, the code
        // readBytes and sendJob also use for I/O failures.
        WriteThread sThread = new WriteThread(this, command);

        sThread.start();
        try {
            sThread.join();
        } catch (InterruptedException ex) {
            // do nothing
        }

        isOK = sThread.success;
        if (isOK == false) {
            throw new LinkException(1009);
        }
    }

    //************************************************************
    // readBytes
    // Reads the bytes available on the input stream
    //************************************************************
    @Override
    protected final int readBytes(byte[] data, int size) throws LinkException {
        int numBytes = 0;

        boolean isOK;

        // ReadThread takes only bytes already buffered, so this returns 0 at once when the printer
        // has sent nothing; size caps the count.
        ReadThread sThread = new ReadThread(this, data, size);
        sThread.start();
        try {
            sThread.join();
        } catch (InterruptedException ex) {
            // do nothing
        }
        isOK = sThread.success;
        numBytes = sThread.readCount;
        if (isOK == false) {
            throw new LinkException(1009);
        }

        return numBytes;
    }

    //************************************************************
    // closeImpl
    // Closes the socket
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
            // The empty write still goes through the reachability check and a zero-length write
            // and flush; any failure is printed and closing continues.
            byte[] dummyarry = new byte[]{};
            writeBytes(dummyarry);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //------------------------------------------
        // Close port
        //------------------------------------------
        try {
            // An exception here skips the remaining close calls; it is printed, not rethrown.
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
    protected final void sendJob() {
        try {
            int remainBytes = blockSize;          // Bytes to write before reading the back channel
            int totalSendBytes;          // Bytes written since the last back channel read
            byte[] readBuffer = new byte[256]; // Data to read in

            int sizeRead;                    // Number of bytes returned by readBytes()
            int i;

            JobEntry printData;
            PrintJob printJobData;
            byte[] byte_data;
            int data_len;
            int offset;
            int nextSize;
            int length;
            byte[] newBuffer;

            // The reply buffer starts empty for every job, so bytes left unparsed from an earlier
            // job are dropped.
            responseBuffer = new ByteSink();
            responseLength = 0;
            sizeRead = readBuffer.length;
            //------------------------------------------------
            //dummy read
            //------------------------------------------------
            while (sizeRead > 0) {
                // Drains stale input before sending: each pass asks for at most what the last pass
                // returned and the loop stops at a pass that returns 0, so 256 requested, 40
                // returned, then 40 requested and 0 returned ends it.
                sizeRead = readBytes(readBuffer, sizeRead);
            }

            //------------------------------------------------
            // Get the next print block and import the bytes
            //------------------------------------------------
            printData = jobQueue.dequeue();
            if (printData == null) {
                return;
            }

            printJobData = (PrintJob) printData.payload;
            byte_data = printJobData.getData();
            data_len = byte_data.length;

            offset = 0;
            // Block length comes from the job, and remainBytes, the bytes to send before each
            // back-channel read, is set to the same value.
            nextSize = printJobData.getBlockSize();
            totalSendBytes = 0;
            remainBytes = nextSize;

            // connected is tested before every block, so closeImpl stops the job between blocks; a
            // 30 ms pause comes before each block.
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

                    // Each block is the job's block size or the shorter remainder. With 3072-byte
                    // blocks, 7000 bytes go as 3072, 3072 and 856; a read follows each of the
                    // first two, and 856 is below the threshold.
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

                        // i equals sizeRead after the loop, so this adds the bytes just read, or 0
                        // when none arrived.
                        responseLength = responseLength + i;
                        int[] errorCode = new int[2];

                        if (responseLength > 0) {
                            errorCode[0] = 0;
                            errorCode[1] = 0;

                            // errorCode[0] is used as an error code, nonzero ending the job, and
                            // errorCode[1] as the number of leading bytes consumed; processStatus
                            // also sees the whole reply.
                            errorCode = parseStatus(this.responseBuffer.toByteArray(), responseLength);

                            processStatus(this.responseBuffer.toByteArray(), responseLength);

                            // Keeps only the bytes after the first errorCode[1], before any error
                            // is thrown: 10 bytes buffered with errorCode[1] of 6 leaves 4 for the
                            // next read.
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

                        // Subtracts the field's 3072, not the job's block size; with 1024-byte job
                        // blocks the counter drops to -2048 after the first read, so reads follow
                        // blocks 1, 4, 7 and so on.
                        totalSendBytes = totalSendBytes - blockSize;
                    }
                } catch (LinkException linkExp) {
                    throw linkExp;
                } catch (Exception ex) {
                    // Any exception other than LinkException while sending a block becomes
                    // LinkException 1009.
                    throw new LinkException(1009);
                }
                data_len = data_len - length;
                offset = offset + length;
            }
        } catch (Throwable t) {
            // sendJob declares no checked exceptions, so whatever the method throws, LinkException
            // included, is rethrown unchecked through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
