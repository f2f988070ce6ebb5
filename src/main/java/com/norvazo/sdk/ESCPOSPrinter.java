package com.norvazo.sdk;

import com.norvazo.csjposlib.barcode.ByteSink;
import com.norvazo.csjposlib.barcode.PrinterConnector;
import com.norvazo.csjposlib.printer.error.PrinterException;

import java.nio.charset.Charset;

/**
 * Receipt printer on a network link. Text is collected as ESC/POS bytes from transactionPrint(11)
 * and sent in one write by transactionPrint(12). The bytes are built here, because the library's
 * ReceiptBuilder cannot encode text here.
 */
public class ESCPOSPrinter {
    private static final int PORT = 9100;          // Raw ESC/POS TCP port
    private static final int TIMEOUT = 3000;       // Milliseconds for connect and identify

    private PrinterConnector connector = new PrinterConnector();
    private ByteSink pending = new ByteSink();
    private Charset charset = Charset.defaultCharset();

    public ESCPOSPrinter() {
    }

    // Type 0 is the network; returns 0, or the failure's code.
    public int connect(int type, String address) {
        if (type != 0) {
            return 1101;
        }
        // A fresh connector, so a failed connect leaves no link behind
        connector = new PrinterConnector();
        try {
            return connector.connectNetwork(address, PORT, TIMEOUT);
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
    }

    public void setEncoding(String name) {
        charset = Charset.forName(name);
    }

    // 11 starts collecting, 12 sends what was collected. A send without a link, or one that
    // fails, returns 106, the code the library gives a failed link.
    public int transactionPrint(int control) {
        if (control == 11) {
            pending = new ByteSink();
        } else if (control == 12) {
            byte[] data = pending.toByteArray();
            pending = new ByteSink();
            if (connector.link == null) {
                return 106;
            }
            try {
                connector.link.write(data);
            } catch (Exception e) {
                return 106;
            }
        }
        return 0;
    }

    // alignment 0 left, 1 centre, 2 right; a nonzero attribute prints emphasized; size is the
    // character size byte of GS !, so 1 prints double height.
    public void printText(String text, int alignment, int attribute, int size) {
        pending.write(new byte[]{0x1B, 0x61, (byte) alignment});
        pending.write(new byte[]{0x1B, 0x45, (byte) (attribute != 0 ? 1 : 0)});
        pending.write(new byte[]{0x1D, 0x21, (byte) size});
        pending.write(text.getBytes(charset));
    }

    // Feeds the last line past the cutter and makes a full cut. The app passes -4, a value the
    // library gives no meaning, so the type selects nothing.
    public void cutPaper(int type) {
        pending.write(new byte[]{0x1B, 0x64, 3});
        pending.write(new byte[]{0x1D, 0x56, 0});
    }

    public void disconnect() {
        if (connector.link != null) {
            connector.link.close();
            connector.link = null;
        }
    }
}
