/*
 * Holds an 8-bit greyscale image as row-major bytes and turns it into 4-bit output. The
 * constructor copies the data only when its length equals width × height; otherwise the bitmap
 * stays empty and isValid fails. adjustPixels dithers in place to 16 levels, and encode and
 * toBitmapFile then pack the levels two per byte through packNibbles, toBitmapFile wrapping them
 * in a BMP file with a grey palette. Without adjustPixels, packing just keeps the top four bits of
 * each pixel.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.printer.error.PrinterException;

public class PixelBitmap {
   protected byte[] pixels;
   protected int width;
   protected int height;

   public PixelBitmap(byte[] data, int width, int height) {
      this.pixels = new byte[0];
      this.width = 0;
      this.height = 0;
      // Example: 6 bytes with width 3 and height 2 are copied; 5 bytes leave an empty bitmap with
      // width and height 0.
      if (data != null && data.length > 0 && width > 0 && height > 0 && data.length == width * height) {
         this.pixels = new byte[data.length];
         System.arraycopy(data, 0, this.pixels, 0, data.length);
         this.width = width;
         this.height = height;
      }

   }

   protected final boolean isValid() {
      int width = this.width;
      int height = this.height;
      byte[] pixels = this.pixels;
      return pixels != null && pixels.length > 0 && width > 0 && height > 0 && pixels.length == width * height;
   }

   // Ordered dithering with the 4x4 Bayer matrix, reducing every pixel to 16 grey levels.
   public final int adjustPixels() {
      var width = this.width;
      var height = this.height;
      var pixels = this.pixels;
      if (!this.isValid()) {
         // 1104 signals an empty or inconsistent bitmap; 0 means every pixel was rewritten.
         return 1104;
      } else {
         int index = 0;
         int row = 0;

         while (true) {
            if (row >= height) {
               break;
            }

            // index advances together with column, so it walks the row-major array without a break
            // between rows.
            for (int column = 0; column < width; index++) {
               // Masking turns the signed byte into 0 to 255.
               int value = 255 & pixels[index];
               var tables = new byte[3][16];
               byte[] table = new byte[]{0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
               tables[0] = table;
               table = new byte[]{11, 4, 6, 9, 12, 0, 2, 14, 7, 8, 10, 5, 3, 15, 13, 1};
               tables[1] = table;
               table = new byte[]{6, 7, 8, 9, 5, 0, 1, 10, 4, 3, 2, 11, 15, 14, 13, 12};
               tables[2] = table;
               // Adds twice the Bayer entry minus 16, an offset from -16 to +14, before
               // quantizing. Example: value 100 at row 0, column 1 uses entry 8, giving level 100
               // and result 96.
               int level = (tables[0][(row % 4 << 2) + column % 4] << 1) - 16 + value;
               int result;
               if (0 >= level) {
                  result = 0;
               } else if (255 <= level) {
                  result = 255;
               } else {
                  // Keeps the top nibble; 240 becomes 255 so the brightest level matches palette
                  // entry 15 in toBitmapFile.
                  result = level & 240;
                  if (result == 240) {
                     result = 255;
                  }
               }

               pixels[index] = (byte) result;
               column++;
            }

            row++;
         }

         return 0;
      }
   }

   public static byte[] createImage(int first, int second, int third, int fourth, int fifth) throws PrinterException {
      return new BitImageEncoder(first, second, third, fourth, fifth).data;
   }

   // The pixels as 4-bit levels, two per byte (see packNibbles); mode 0 is the only one in use.
   public final byte[] encode(int mode, boolean bmpLayout) {
      // mode is ignored; bmpLayout true pads rows and keeps the levels, false packs rows back to
      // back and inverts them.
      return packNibbles(this.pixels, this.width, this.height, bmpLayout);
   }

   // Builds a 4-bit BMP file (headers, 16-entry grey palette, top-down pixel rows).
   protected static byte[] toBitmapFile(byte[] pixels, int width, int height) {
      byte[] pixelData = packNibbles(pixels, width, height, true);
      BmpHeader header = new BmpHeader();
      // 118 is the 14-byte file header plus the 40-byte info header plus the 64-byte palette, so
      // pixel data starts right after the palette.
      header.dataOffset = 118L;
      header.fileSize = header.dataOffset + pixelData.length;
      header.width = width;
      // A negative height marks top-down row order in BMP, matching the order in which packNibbles
      // writes rows.
      header.height = -height;
      header.bitCount = 4;
      header.imageSize = pixelData.length;
      header.colorsUsed = 16L;
      header.colorsImportant = 16L;
      ByteWriter writer = new ByteWriter();
      writer.write(header.fileType, 2);
      writer.write(header.fileSize);
      // Reserved fields are written as zero, and the zero written after bitCount is the
      // compression field, meaning uncompressed pixels.
      writer.write(0, 2);
      writer.write(0, 2);
      writer.write(header.dataOffset);
      writer.write(header.infoSize);
      writer.write(header.width);
      writer.write(header.height);
      writer.write(header.planes, 2);
      writer.write(header.bitCount, 2);
      writer.write(0L);
      writer.write(header.imageSize);
      writer.write(header.xPelsPerMeter);
      writer.write(header.yPelsPerMeter);
      writer.write(header.colorsUsed);
      writer.write(header.colorsImportant);
      byte[] headerBytes = new byte[writer.size()];
      System.arraycopy(writer.toByteArray(), 0, headerBytes, 0, writer.size());
      byte[] palette = new byte[64];
      int offset = 0;

      for(int entry = 0; entry < 16; ++entry) {
         byte shade;
         // Entry 15 is 255 rather than 240, matching how adjustPixels maps its top level to white;
         // the other entries are entry × 16, each written as blue, green and red plus a zero byte.
         if (entry == 15) {
            shade = -1;
         } else {
            shade = (byte)(entry << 4);
         }

         palette[offset++] = shade;
         palette[offset++] = shade;
         palette[offset++] = shade;
         palette[offset++] = 0;
      }

      byte[] fileBytes = new byte[headerBytes.length + palette.length + pixelData.length];
      System.arraycopy(headerBytes, 0, fileBytes, 0, headerBytes.length);
      System.arraycopy(palette, 0, fileBytes, headerBytes.length, palette.length);
      System.arraycopy(pixelData, 0, fileBytes, headerBytes.length + palette.length, pixelData.length);
      return fileBytes;
   }

   // Packs two 4-bit pixels per byte. With bmpLayout rows are padded to 4 bytes, otherwise the levels are inverted.
   protected static byte[] packNibbles(byte[] pixels, int width, int height, boolean bmpLayout) {
      int stride = (width + 1) / 2;
      // BMP rows end on 4-byte boundaries. Example: width 5 needs 3 bytes unpadded, but its 20
      // bits round up to 32, giving 4 bytes.
      int paddedStride = ((width << 2) + 31) / 32 << 2;
      if (bmpLayout) {
         stride = paddedStride;
      }

      byte[] packed = new byte[stride * height];
      int row;
      var sourceOffset = row = 0;

      for(int targetOffset = 0; row < height; row++) {
         int packedIndex = 0;

         for(int column = 0; column < width; ++column) {
            int value = 0;
            // Even columns fill the high nibble of a fresh byte, and odd columns OR into its low
            // nibble and move on, so an odd width leaves the last low nibble 0.
            if (column % 2 != 0) {
               if (bmpLayout) {
                  value = pixels[sourceOffset + column] & 240;
               } else {
                  // Inverting maps 0 to nibble 15 and 255 to 0; pixel 96 becomes 144, nibble 9.
                  value = 240 - (pixels[sourceOffset + column] & 240);
               }

               packed[targetOffset + packedIndex] = (byte)((value >> 4) | packed[targetOffset + packedIndex]);
               ++packedIndex;
            } else {
               if (bmpLayout) {
                  value = pixels[sourceOffset + column] & 240;
               } else {
                  value = 240 - (pixels[sourceOffset + column] & 240);
               }

               packed[targetOffset + packedIndex] = (byte)value;
            }
         }

         sourceOffset += width;
         // targetOffset steps by the full stride, so padding bytes after each row's packed data
         // stay zero.
         targetOffset += stride;
      }

      return packed;
   }
}
