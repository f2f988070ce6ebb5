package com.norvazo.csjposlib.barcode;

/**
 * Fields of the BMP file header and info header written by PixelBitmap.toBitmapFile. fileType,
 * infoSize and planes keep the values every BMP has; the resolution stays 0 (unspecified).
 */
final class BmpHeader {
   public int fileType = 0x4D42;
   public long fileSize;
   public long dataOffset;
   public long infoSize = 40L;
   public int width;
   public int height;
   public int planes = 1;
   public int bitCount;
   public long imageSize;
   public long xPelsPerMeter;
   public long yPelsPerMeter;
   public long colorsUsed;
   public long colorsImportant;
}
