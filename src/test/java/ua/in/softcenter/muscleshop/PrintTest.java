/*
 * Robolectric tests for printing at pay time through the NetPrinter listener on port 9100, which
 * may be left unstarted or set offline. They also test the library parts a receipt can reach:
 * address checks for network and Bluetooth links, barcode parsing, raster images and oversized
 * graphics.
 */
package ua.in.softcenter.muscleshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.softcenter.muscleshop.TestSupport.*;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.norvazo.csjposlib.barcode.BarcodeData;
import com.norvazo.csjposlib.barcode.BarcodeSettings;
import com.norvazo.csjposlib.barcode.GraphicData;
import com.norvazo.csjposlib.barcode.PixelBitmap;
import com.norvazo.csjposlib.barcode.PrinterConnector;
import com.norvazo.csjposlib.barcode.PrinterProfile;
import com.norvazo.csjposlib.barcode.ReceiptBuilder;
import com.norvazo.csjposlib.barcode.image.RasterImage;
import com.norvazo.csjposlib.printer.error.PrinterException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import stubs.NetPrinter;

/**
 * Job 7: pay prints the receipt through citizen, ESCPOSPrinter and the printer library to the
 * stand-in network printer of stubs/ on 127.0.0.1 (addr_print's default).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    private Main main;
    private NetPrinter printer;

    @Before
    public void logIn() {
        main = startAndLogIn();
        fillGoods();
    }

    /**
     * online false makes the listener refuse, so the app's transaction must fail.
     */
    private void startPrinter(boolean online) throws Exception {
        printer = new NetPrinter(9100, "CT-S310II", null);
        printer.setOnline(online);
        printer.start();
    }

    /**
     * Closes only a started listener, since some cases never start one and the port must be free
     * for the next case.
     */
    @After
    public void stopPrinter() throws Exception {
        if (printer != null) {
            printer.close();
        }
    }

    @Test
    public void paidSalePrintsTheReceipt() throws Exception {
        startPrinter(true);

        checkout(main, "4820000000024", "4820000000024", "4820000000031").findViewById(R.id.btn_oplata).performClick();

        // Waits up to 5000 ms for one receipt. The checked lines fit 48 columns: the item and
        // total lines fill it exactly, for example 7 + 18 + 23 = 48 for the first item. Each
        // centred line starts at (48 − length) / 2 rounded down, such as 19 for the 10-character
        // city and 7 for the 33-character footer.
        String receipt = printer.awaitReceipts(1, 5000).get(0);
        String[] lines = receipt.split("\n");
        assertEquals(" ".repeat(19) + "г.Николаев", lines[0]);
        assertEquals(" ".repeat(15) + "- Кафешка у моря -", lines[1]);
        assertEquals("КРЕАТИН" + " ".repeat(18) + "2.000 X 300.00 = 600.00", lines[3]);
        assertEquals("ВОДА" + " ".repeat(23) + "1.000 X 15.00 = 15.00", lines[4]);
        assertEquals(" ".repeat(30) + "Итого = 615.00грн.", lines[6]);
        assertEquals(" ".repeat(7) + "- Всегда рады Вас видеть снова! -", lines[8]);
        // The sale's two goods give two journal rows.
        assertEquals("2\n", query("select count(*) from opergurn"));
    }

    @Test
    public void saleIsSavedWhenNoPrinterAnswers() {
        // With no listener started the send fails, yet the sale is still written under receipt 1
        // and the cart is emptied.
        checkout(main, "4820000000031").findViewById(R.id.btn_oplata).performClick();

        assertEquals("Transaction Error : 106", ShadowToast.getTextOfLatestToast());
        assertEquals("1|12|1\n", query("select nrec, kodtov, kolvo from opergurn"));
        assertTrue(Main.data.isEmpty());
    }

    @Test
    public void offlinePrinterIsRefusedAndPrintsNothing() throws Exception {
        startPrinter(false);

        checkout(main, "4820000000031").findViewById(R.id.btn_oplata).performClick();

        assertEquals("Transaction Error : 106", ShadowToast.getTextOfLatestToast());
        assertTrue(printer.receipts().isEmpty());
    }

    @Test
    public void onlyDottedQuadAddressesAreAccepted() throws Exception {
        // Both a host name and an octet above 255 give the code 1101 as a return value, not an
        // exception.
        assertEquals(1101, new PrinterConnector().connectNetwork("printer.local", 9100, 1000));
        assertEquals(1101, new PrinterConnector().connectNetwork("127.0.0.256", 9100, 1000));
    }

    @Test
    public void bondedDeviceWithoutANameIsPassedOverInTheLookup() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:01:90:AB:CD:EF")));

        // The only bonded device has an address but no name, so the lookup by name does not match
        // it and returns 1008.
        assertEquals(1008, new PrinterConnector().connectBluetooth("CT-S310II", false, 1000));
    }

    @Test
    public void barcodeCodeNotInTheListIsRefused() {
        BarcodeData barcode = new BarcodeData("e", 1, new BarcodeSettings(null));

        // parse stops with PrinterException code 106 rather than building a barcode.
        assertEquals(106, assertThrows(PrinterException.class, () -> barcode.parse("s502h2w3a0t-11d123e")).getErrorCode());
    }

    @Test
    public void imageKeepsItsSizeWhenAnotherIsLoaded() throws Exception {
        // 16 × 24 = 384 black pixels at one bit each fill 48 bytes of 0xFF. Loading the 8 × 8
        // image afterwards must leave the first image's band data unchanged.
        Bitmap black = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        RasterImage image = new RasterImage(black, 0, false, false);
        new RasterImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, false, false);

        byte[] band = new byte[48];
        Arrays.fill(band, (byte) 0xFF);
        assertArrayEquals(band, (byte[]) image.getPages().get(0));
        assertArrayEquals(band, image.getColumnData());
        assertEquals(64, image.getRowData().length);
    }

    @Test
    public void graphicOverTheSizeLimitIsReported() {
        // A builder with no link and a default profile, asked to encode a 1024 × 1024 greyscale
        // graphic marked isQr, must throw PrinterException instead of returning bytes.
        ReceiptBuilder builder = new ReceiptBuilder(null, null, false);
        builder.setProfile(new PrinterProfile());
        builder.configure(1, 0, "", new BarcodeSettings(null), "UTF-8");
        GraphicData graphic = new GraphicData();
        graphic.isQr = true;
        graphic.bitmap = new PixelBitmap(new byte[1024 * 1024], 1024, 1024);

        assertThrows(PrinterException.class, () -> builder.encodeGraphic(graphic));
    }
}
