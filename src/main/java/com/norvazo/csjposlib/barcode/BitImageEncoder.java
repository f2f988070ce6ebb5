/*
 * Keeps a printer link, a mode flag, and a payload with its row count for ReceiptBuilder. Only
 * setPayload and getRowCount do work. Every other entry point stops the caller with
 * PrinterException 106.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.core.connection.PrinterConnection;
import com.norvazo.csjposlib.printer.error.PrinterException;

/**
 * Symbol and bit image encoder for ReceiptBuilder. The library has no symbol encoder, so every
 * encoding throws PrinterException 106, which ReceiptBuilder reports as a barcode error.
 */
public final class BitImageEncoder {
   private PrinterConnection io;
   private boolean bitImageMode;
   private byte[] payload;
   private int rows;
   public byte[] data;

   /**
    * Only stores the link and flag. payload stays null and rows stays 0 until setPayload is
    * called.
    */
   public BitImageEncoder(PrinterConnection io, boolean bitImageMode) {
      this.io = io;
      this.bitImageMode = bitImageMode;
   }

   public BitImageEncoder(int first, int second, int third, int fourth, int fifth) throws PrinterException {
      throw new PrinterException(106, "Bit image is not supported.");
   }

   /**
    * Copies the first length bytes, so later edits to the caller's array do not reach payload. A
    * length above data.length throws IndexOutOfBoundsException, and a negative one throws
    * NegativeArraySizeException.
    */
   public final void setPayload(byte[] data, int length, int rows) {
      this.payload = new byte[length];
      System.arraycopy(data, 0, this.payload, 0, length);
      this.rows = rows;
   }

   public static byte[] encodeQr(byte[] data, int length, int rows, int option) throws PrinterException {
      throw new PrinterException(106, "QR code is not supported.");
   }

   public final int getQuietRows() throws PrinterException {
      throw new PrinterException(106, "QR code is not supported.");
   }

   public final byte[] encodeSymbol(String payload, int symbolCode, int moduleWidth, int rows, int securityLevel, int fontIndex) throws PrinterException {
      throw new PrinterException(106, "Barcode is not supported.");
   }

   /**
    * Returns the rows last given to setPayload, or 0 before any call.
    */
   public final int getRowCount() {
      return this.rows;
   }
}
