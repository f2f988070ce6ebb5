package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.printer.error.PrinterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout settings of one printer for ReceiptBuilder. pageArea holds x, y, width and height;
 * fontType 1..4 picks the page-mode direction; codePageId 932 and 65001 get their own setup.
 */
public final class PrinterProfile {
   public boolean rasterMode;
   public int fontType;
   public int[] pageArea = new int[4];
   public int leadingSpace;
   public int heightValue;
   public int codePageId;
   public int defaultFont;
   public int fontSizeIndex;
   public int heightIndex;
   public int lineFeed;
   public int maxWidth;
   public boolean pendingReset;
   public int charWidthIndex;
   public int lineGap;
   public int typeFlags;
   public List charTable = new ArrayList();
   public int dataIndex;
   public int feedMode;
   public int tileSize;
   public boolean barcodeSupported;
   public int qrOption;

   // Dot sizes per font index 0..2 need a font table the library does not have. The callers
   // declare no PrinterException, so this fails unchecked.
   public static int[] fontWidths(int tableIndex) {
      throw new IllegalStateException("Font table " + tableIndex + " is not supported.");
   }

   // Printing a stored image outside page mode needs a command table the library does not have.
   public final byte[] encodeImage(GraphicData data, boolean flag) throws PrinterException {
      throw new PrinterException(106, "Image is not supported.");
   }

   // The selected font stays for the next buffer, which starts with defaultFont.
   public final void selectFont(int font) {
      this.defaultFont = font;
   }
}
