/*
 * Opens a printer link over USB, TCP/IP or Bluetooth and then identifies the printer on it. Each
 * public connect method first checks its target and returns a nonzero int code for bad input
 * without opening anything. It then calls openWithRetry, which stores the open connection in link,
 * and identify, which talks over link to fill modelName, modelCode, family and deviceId. If
 * identification throws, disconnect closes and clears link before the exception is rethrown, so
 * success leaves link open with the identity fields set, and a failed identification leaves link
 * null.
 */
package com.norvazo.csjposlib.barcode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvazo.csjposlib.printer.error.PrinterException;
import com.norvazo.csjposlib.core.connection.LinkException;
import com.norvazo.csjposlib.printer.link.LinkFactory;
import com.norvazo.csjposlib.core.connection.PrinterConnection;

import java.util.Iterator;

public final class PrinterConnector
{
    /**
     * Set by identify: 1 or 2 according to which group the model or manufacturer reply falls in,
     * otherwise left at 0.
     */
    public int family    = 0;
    /**
     * Numeric model code chosen by identify from the model-name table; stays 0 when the name
     * matches no entry and the manufacturer fallback is used instead.
     */
    public int modelCode = 0;
    /**
     * Open connection shared by every method here; assigned only when openWithRetry succeeds and
     * cleared by disconnect.
     */
    public PrinterConnection link    = null;
    public String            modelName    = "";
    /**
     * Set by identify to one of the marker strings built from i1dcbitA, i1dcbitB or dc80.
     */
    public String            deviceId = "";

    /**
     * Closes link only if it reports itself connected and ignores any close failure, so the field
     * is always nulled afterwards and a later connect starts clean.
     */
    private void disconnect()
    {
        if (link == null)
        {
            return;
        }
        try
        {
            if (link.isConnected())
            {
                link.close();
            }
        }
        catch (Exception e)
        {
        }
        link = null;
    }

    /**
     * Keeps asking LinkFactory for a connection of the given type until one opens or timeout
     * milliseconds have passed since the first attempt, then throws the last mapped error. Because
     * the loop is do-while, a timeout of 0 still makes exactly one attempt.
     */
    private void openWithRetry(
        int    timeout,
        int    type,
        String address,
        int    port,
        Context usbContext, UsbDevice usbDevice
    ) throws PrinterException {
        int             timeRemaining;
        long            startTime;
        boolean         connected = false;
        PrinterException lastException;

        // A timeout of -1 retries without limit.
        if (timeout == -1)
        {
            // With no limit, each attempt is handed a fixed 10000 ms budget instead of a shrinking
            // remainder.
            timeRemaining = 10000;
        }
        else
        {
            timeRemaining = timeout;
        }

        startTime     = System.currentTimeMillis();
        lastException = null;

        do
        {
            try
            {
                link      = LinkFactory.getInstance().open(type, address, port, usbContext, usbDevice, timeRemaining);
                connected = true;
                break;
            }
            catch (LinkException e)
            {
                // Link error 1002 maps to PrinterException(112); 1009 and every other link code
                // map to PrinterException(106, 60002).
                switch (e.getErrorCode())
                {
                    case 1002:
                        lastException = new PrinterException(112);
                        break;

                    case 1009:
                        lastException = new PrinterException(106, 60002);
                        break;

                    default:
                        lastException = new PrinterException(106, 60002);
                        break;
                }
                // Pause before the next attempt so a failing endpoint is not hammered; other
                // exceptions pause only 100 ms.
                try { Thread.sleep(200L); } catch (InterruptedException ex) {}
            }
            catch (Exception e)
            {
                // Any non-link exception keeps its message in the PrinterException.
                lastException = new PrinterException(106, e.getMessage());
                try { Thread.sleep(100L); } catch (InterruptedException ex) {}
            }

            // The next attempt gets what is left of the timeout; without a limit it gets 10000 again.
            if (timeout != -1) timeRemaining = timeout - (int)(System.currentTimeMillis() - startTime);

        } while (
            System.currentTimeMillis() - startTime < timeout
            || timeout == -1
        );

        // Every failed pass sets lastException, so it is non-null whenever connected is still
        // false here.
        if (!connected)
        {
            throw lastException;
        }
    }

    /**
     * Sleeps for at least ms milliseconds, re-sleeping only the remainder if woken early;
     * interruptions are swallowed.
     */
    private static void waitMillis(long ms)
    {
        long startTime = System.currentTimeMillis();
        long current   = System.currentTimeMillis();
        do
        {
            try { Thread.sleep(ms - (current - startTime)); }
            catch (Exception e) {}
            current = System.currentTimeMillis();
        } while (current - startTime < ms);
    }

    /**
     * Runs the identification handshake over link: sends i1dcinit, polls the status byte until it
     * is stable, reads the model name, and if the name matches no table entry, reads the
     * manufacturer reply instead. Any write failure throws PrinterException(106, 60002); no usable
     * reply throws PrinterException(106, 60001).
     */
    private void identify() throws PrinterException
    {
        long    timeout;
        String  identity;

        int             retryCount;
        int             replyLength;
        int             i;
        int             j;
        boolean         isidentity;
        byte   i1dcinit[]  = new byte[]
        {
            0x10, 0x04, 0x05, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00
        };
        byte   i1rtpoll[]  = new byte[]
        {
            0x10, 0x04, 0x01
        };
        byte   i1dchead1[] = new byte[]
        {
            0x1D, 0x49, 0x43
        };
        byte   i1dchead2[] = new byte[]
        {
            0x1D, 0x49, 0x42
        };
        byte   i1dcbitA[]  = new byte[]
        {
            '_', 'C', 'I', 'T', 'I', 'Z', 'E', 'N'
        };
        byte   i1dcbitB[]  = new byte[]
        {
            '_', 'C', 'B', 'M'
        };
        byte   dc80[]      = new byte[]
        {
            'C', 'I', 'T', 'I', 'Z', 'E', 'N'
        };
        // Shared 256-byte receive buffer reused by every read below.
        byte   ibyte[]     = new byte[256];
        boolean loopSub;

        // Initial real-time request.
        try
        {
            link.write(i1dcinit);
        }
        catch (Exception e)
        {
            throw new PrinterException(106, 60002);
        }

        timeout = 100;
        // 255 works as a sentinel: ibyte holds signed bytes from -128 to 127, so the first
        // single-byte reply can never match it and a second poll is always needed.
        i       = 255;
        // Up to five status polls; the first waits 100 ms for a reply, every later one 2000 ms.
        for (retryCount = 0; retryCount < 5; retryCount++)
        {
            try
            {
                link.write(i1rtpoll);
            }
            catch (Exception e)
            {
                // A failed poll write is retried, except on the fifth attempt, where it aborts
                // identification.
                if (retryCount >= 4)
                {
                    throw new PrinterException(106, 60002);
                }
                continue;
            }

            waitMillis(50);

            long timelimit = System.currentTimeMillis() + timeout;
            replyLength = 0;
            // Reads until some bytes arrive or the wait expires; read exceptions just count as no
            // data.
            while (System.currentTimeMillis() < timelimit)
            {
                try
                {
                    replyLength = link.read(ibyte, 256);
                }
                catch (Exception e) {}
                if (replyLength > 0)
                {
                    break;
                }
                waitMillis(20);
            }

            // A reply made of identical bytes counts as a single status byte.
            if (replyLength > 0 && replyLength > 1)
            {
                for (j = 1; j < replyLength; j++)
                {
                    if (ibyte[0] != ibyte[j])
                    {
                        break;
                    }
                }
                // Example: a reply of three equal bytes collapses to a one-byte reply with that
                // value; a mixed reply leaves replyLength above 1 and is ignored for the
                // stable-status check.
                if (j == replyLength)
                {
                    replyLength = 1;
                }
            }

            // The status is accepted once the same byte is read twice in a row.
            if (replyLength == 1)
            {
                if (i == ibyte[0])
                {
                    break;
                }
                i = ibyte[0];
            }

            // Set only after a poll gets this far, and the fifth poll either gets here or throws,
            // so the name reads below always get 2000 ms.
            timeout = 2000;
        }

        // If no single-byte reply ever came, i is still 255, and 255 & 0x1A equals 26, so the
        // second check throws 60003.
        if (i == 0) throw new PrinterException(106, 60002);
        // Rejects a status byte with all three bits of 0x1A set.
        if ((i & 0x1A) == 26) throw new PrinterException(106, 60003);

        // Request the model name.
        try
        {
            link.write(i1dchead1);
        }
        catch (Exception e)
        {
            throw new PrinterException(106, 60002);
        }

        waitMillis(50);
        long timelimit = System.currentTimeMillis() + timeout;
        identity  = new String("");
        isidentity = false;

        // Appends bytes across reads until a terminator is found: once the text already contains
        // '_', a 0 byte ends it, and once it contains "CMP", the last byte of a read ends it. A
        // non-zero terminating byte is kept; a 0 is dropped.
        while (System.currentTimeMillis() < timelimit)
        {
            loopSub = false;
            i = 0;
            try
            {
                i = link.read(ibyte, 256);
            }
            catch (Exception e) {}
            if (i > 0)
            {
                for (j = 0; j < i; j++)
                {
                    if ((identity.indexOf('_') == -1 || ibyte[j] != 0) &&
                        (identity.indexOf("CMP") == -1 || j != (i-1)))
                    {
                        identity += String.valueOf((char)ibyte[j]);
                    } else {
                        if (ibyte[j] != 0)
                        {
                            identity += String.valueOf((char)ibyte[j]);
                        }
                        loopSub = true;
                        break;
                    }
                }
            }
            if (loopSub)
            {
                isidentity = true;
                break;
            }
            waitMillis(20);
        }
        if (!isidentity)
        {
            // Nothing ended the name within the time limit.
            throw new PrinterException(106, 60001);
        }
        modelName = new String(identity);
        family = 1;
        // Substring matching means a longer name that contains a shorter entry must be tested
        // first; each entry ending in "II" therefore comes before the shorter name it contains, or
        // the shorter code would be chosen.
        modelCode = (modelName.indexOf("CT-S601II") != -1) ? 5003 :
                (modelName.indexOf("CT-S651II") != -1) ? 5004 :
                (modelName.indexOf("CT-S801II") != -1) ? 5001 :
                (modelName.indexOf("CT-S851II") != -1) ? 5002 :
                (modelName.indexOf("CT-S251") != -1)   ? 6001 :
                (modelName.indexOf("CT-S255") != -1)   ? 6101 :
                (modelName.indexOf("CT-E651") != -1)   ? 6102 :
                (modelName.indexOf("CT-D151") != -1)   ? 6103 :
                (modelName.indexOf("CT-S601") != -1)   ? 1003 :
                (modelName.indexOf("CT-S651") != -1)   ? 1004 :
                (modelName.indexOf("CT-S801") != -1)   ? 1001 :
                (modelName.indexOf("CT-S851") != -1)   ? 1002 :
                (modelName.indexOf("CT-S253") != -1)   ? 2003 :
                (modelName.indexOf("CT-E351") != -1)   ? 2004 :
                (modelName.indexOf("CT-D150") != -1)   ? 2005 :
                (modelName.indexOf("CT-S310II") != -1) ? 2001 :
                (modelName.indexOf("CT-S401") != -1)   ? 2002 :
                (modelName.indexOf("CT-S281") != -1)   ? 3001 :
                (modelName.indexOf("CT-S2000") != -1)  ? 4001 :
                (modelName.indexOf("CT-S4000") != -1)  ? 4002 :
                (modelName.indexOf("CMP-20II") != -1)  ? 12001 :
                (modelName.indexOf("CMP-30II") != -1)  ? 12002 :
                (modelName.indexOf("CMP-20") != -1)    ? 11001 :
                (modelName.indexOf("CMP-30") != -1)    ? 11002 :
                (modelName.indexOf("CMP-40") != -1)    ? 11003 :
                0;
        if (modelCode != 0)
        {
            // Groups the 5xxx and 6xxx codes with the 1xxx to 4xxx codes as family 1 and the 11xxx
            // and 12xxx codes as family 2.
            switch (modelCode)
            {
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 2001:
                case 2002:
                case 2003:
                case 2004:
                case 2005:
                case 3001:
                case 4001:
                case 4002:
                case 5001:
                case 5002:
                case 5003:
                case 5004:
                case 6001:
                case 6101:
                case 6102:
                case 6103:
                    family = 1;
                    break;
                case 11001:
                case 11002:
                case 11003:
                case 12001:
                case 12002:
                    family = 2;
                    break;
                default:
                    family = 0;
            }
            // deviceId follows family, not the reply: family 1 gets the i1dcbitA text and family 2
            // gets the dc80 text.
            deviceId = (family == 1) ? new String(i1dcbitA) : new String(dc80);
        }
        else
        {
            // Unknown model: fall back to the manufacturer reply.
            try
            {
                // The manufacturer request is sent only when the model name matched nothing, and
                // modelCode stays 0 on this path.
                link.write(i1dchead2);
            }
            catch (Exception e)
            {
                throw new PrinterException(106, 60002);
            }
            waitMillis(50);

            timelimit = System.currentTimeMillis() + timeout;
            identity  = new String("");

            boolean devidentity = false;
            while (System.currentTimeMillis() < timelimit)
            {
                loopSub = false;
                i = 0;
                try
                {
                    i = link.read(ibyte, 256);
                }
                catch (Exception e) {}
                if (i > 0)
                {
                    for (j = 0; j < i; j++)
                    {
                        identity += String.valueOf((char)ibyte[j]);
                    }
                    // i1dcbitA contains dc80 as a substring, so it is tested first; otherwise a
                    // reply carrying the i1dcbitA marker would be classed as family 2.
                    if (identity.indexOf(new String(i1dcbitA)) != -1)
                    {
                        loopSub = true;
                        deviceId  = new String(i1dcbitA);
                        family = 1;
                    }
                    else if (identity.indexOf(new String(i1dcbitB)) != -1)
                    {
                        loopSub = true;
                        deviceId  = new String(i1dcbitB);
                        family = 1;
                    }
                    else if (identity.indexOf(new String(dc80)) != -1)
                    {
                        loopSub = true;
                        deviceId  = new String(dc80);
                        family = 2;
                    }
                }
                if (loopSub)
                {
                    devidentity = true;
                    break;
                }
                waitMillis(20);
            }
            if (!devidentity)
            {
                throw new PrinterException(106, 60001);
            }
        }
    }

    /**
     * Picks or checks a USB device, opens it and identifies the printer. With a null usbDevice, it
     * scans attached devices whose first interface has the printer class. It returns 1003 when
     * there are none and 1004 when none has an accepted vendor and product ID. A device that is
     * passed in must also match that list or 1004 is returned.
     */
    public final int connectUsb(
        Context context,
        UsbDevice usbDevice,
        int    timeout
    ) throws PrinterException {
        if (context == null)
        {
            return 1006;
        }

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
        {
            return 1101;
        }
        if (usbDevice == null)
        {
            int printerCount = 0;
            // Takes the first accepted printer in the order the device map is iterated.
            Iterator<UsbDevice> localIterator = usbManager.getDeviceList().values().iterator();
            while (localIterator.hasNext())
            {
                UsbDevice candidate = localIterator.next();
                if (candidate.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER)
                {
                    continue;
                }
                printerCount++;
                int vendorId = candidate.getVendorId();
                int productId = candidate.getProductId();
                // Accepted IDs: vendor 7568 or 10032 with any product, or vendor 1317 only with
                // product 42754; connectUsb applies the same test to a device passed in.
                if (vendorId == 7568
                    || vendorId == 10032
                    || (vendorId == 1317
                        && productId == 42754))
                {
                    usbDevice = candidate;
                    break;
                }
            }
            if (printerCount == 0)
            {
                return 1003;
            }
            if (usbDevice == null)
            {
                return 1004;
            }
        }
        else
        {
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            if (!((vendorId == 7568)
                || (vendorId == 10032)
                || ((vendorId == 1317) && (productId == 42754))))
            {
                return 1004;
            }
        }
        return openUsbInternal(context, timeout, usbDevice);
    }

    /**
     * Opens link type 2 addressed by the USB device name with port 0, then identifies; on
     * identification failure the link is closed before the exception propagates. Returns 1101 when
     * interface 0 is not printer-class.
     */
    private int openUsbInternal(
        Context context,
        int    timeout,
        UsbDevice usbDevice
    ) throws PrinterException {
        UsbInterface localUsbInterface = usbDevice.getInterface(0);
        if (localUsbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER)
        {
            return 1101;
        }
        openWithRetry(timeout, 2, usbDevice.getDeviceName(), 0, context, usbDevice);
        try
        {
            identify();
        }
        catch (PrinterException e)
        {
            disconnect();
            throw e;
        }
        return 0;
    }

    /**
     * Accepts only a dotted IPv4 address of four decimal parts, each from 0 to 255, and a port
     * from 0 to 65535, returning 1101 otherwise. It then opens link type 6 and identifies.
     */
    public final int connectNetwork(
        String address,
        int    port,
        int    timeout
    ) throws PrinterException {
        if (address == null)
        {
            return 1101;
        }

        String[] parts = address.split("\\.");
        if (parts.length != 4)
        {
            return 1101;
        }
        for (int i = 0; i < 4; i++)
        {
            short value;
            try
            {
                value = Short.parseShort(parts[i]);
            }
            catch (NumberFormatException e)
            {
                return 1101;
            }
            if (value < 0 || 255 < value)
            {
                return 1101;
            }
        }

        if (port > 65535 || port < 0)
        {
            return 1101;
        }

        openWithRetry(timeout, 6, address, port, null, null);
        try
        {
            identify();
        }
        catch (PrinterException e)
        {
            disconnect();
            throw e;
        }
        return 0;
    }

    /**
     * Uppercase address prefixes compared case-sensitively with startsWith when choosing a bonded
     * Bluetooth device automatically.
     */
    private static final String[] macPrefixes = {
        "00:01:90",
        "00:13:7B",
        "74:F0:7D",
        "00:07:80",
        "88:6B:0F"
    };

    /**
     * Connects over Bluetooth to device, which may be a colon-separated address, a bonded device
     * name, or null or empty to pick the first bonded device whose address starts with a listed
     * prefix. It returns 1007 when the adapter is missing or disabled and 1008 when no bonded
     * device matches. A secure link uses type 8, otherwise 7.
     */
    public final int connectBluetooth(
        String  device,
        boolean     secure,
        int     timeout
    ) throws PrinterException {

        String bdAddress = device;
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null)
        {
            return 1007;
        }
        if (!bt.isEnabled())
        {
            return 1007;
        }

        // Any text containing a colon is treated as an address and is only syntax-checked, not
        // looked up.
        boolean needLookup = (bdAddress == null || bdAddress.indexOf(":") == -1)
                             ? true : false;
        if (needLookup)
        {
            Iterator<BluetoothDevice> iterator = bt.getBondedDevices().iterator();
            bdAddress = "";
            if (device == null || device.length() == 0)
            {
                while (iterator.hasNext())
                {
                    BluetoothDevice bondedDevice = iterator.next();
                    boolean        matched     = false;
                    String         addr        = bondedDevice.getAddress();
                    for (String prefix : macPrefixes)
                    {
                        if (addr.startsWith(prefix))
                        {
                            matched = true;
                            break;
                        }
                    }
                    if (matched)
                    {
                        bdAddress = bondedDevice.getAddress();
                        break;
                    }
                }
            }
            else
            {
                while (iterator.hasNext())
                {
                    BluetoothDevice bondedDevice = iterator.next();
                    if (device.equals(bondedDevice.getName()))
                    {
                        bdAddress = bondedDevice.getAddress();
                        break;
                    }
                }
            }
            if (bdAddress == "")
            {
                return 1008;
            }
        }
        // The address must be six colon-separated two-digit hex parts; e.g. "00:11:22:33:44" has
        // five parts and returns 1101.
        String[] parts = bdAddress.split(":");
        if (parts.length != 6)
        {
            return 1101;
        }
        for (int i = 0; i < 6; i++)
        {
            if (parts[i].length() != 2)
            {
                return 1101;
            }
            short value;
            try
            {
                value = Short.parseShort(parts[i], 16);
            }
            catch (NumberFormatException e)
            {
                return 1101;
            }
            if (value < 0 || 255 < value)
            {
                return 1101;
            }
        }
        openWithRetry(timeout, secure ? 8 : 7, bdAddress, 0, null, null);
        try
        {
            identify();
        }
        catch (PrinterException e)
        {
            disconnect();
            throw e;
        }
        return 0;
    }
}
