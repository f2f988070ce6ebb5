/*
 * Declares the byte-array producers that BarcodeSettings keeps in its source field, each method
 * returning a byte sequence that a caller-supplied implementation builds. Only the methods that
 * declare PrinterException can report a checked failure, so callers must handle it for those and
 * for no others. Int arguments select or size the requested bytes, as each implementation defines.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.printer.error.PrinterException;

public interface ImageSource {
   byte[] getLine(int value) throws PrinterException;

   byte[] getAltLine(int value) throws PrinterException;

   byte[] getRegion(int widthScale, int heightScale);

   byte[] encodeBytes(byte[] data, int first, int second);

   byte[] getHeaderBytes();

   byte[] decodeBytes(byte[] data, int first, int second) throws PrinterException;

   byte[] getIndexed(int value) throws PrinterException;

   byte[] getSubRegion(int widthStyle, int heightStyle) throws PrinterException;

   byte[] getTrailer() throws PrinterException;

   byte[] getPage(int value) throws PrinterException;

   byte[] getBlock(int dotWidth, int dotHeight);

   byte[] getPalette();

   byte[] getColumn(int value);

   byte[] getTile(int key, int tileSize);

   byte[] getRaw();

   byte[] getRow(int value) throws PrinterException;

   byte[] getFooter();

   byte[] getSegment(int value) throws PrinterException;

   byte[] getStatus();

   byte[] getCode(int value);

   byte[] getSize();

   byte[] getWidthAt(int value);

   byte[] getCount();

   byte[] getValueAt(int value);

   byte[] getChecksum();

   byte[] getDataAt(int value) throws PrinterException;

   byte[] getDefaults();

   byte[] getOffset(int value);

   byte[] getFlags();

   byte[] getMode();

   byte[] getLength();

   byte[] getPayload();

   byte[] getSpec();

   byte[] getStyle();

   byte[] getStart();

   byte[] getBitmapData();
}
