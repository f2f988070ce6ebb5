/*
 * Loads an image from a file path, a byte array or a Bitmap and scales it to an optional target
 * width, keeping the aspect ratio. It then writes the pixels as bottom-up 24-bit BGR rows into a
 * scratch buffer. From there it either packs them to 1 bit per pixel (ordered dither or a fixed
 * threshold) or converts them to 8-bit gray. Each load records the scaled size in BitmapHeader's
 * static fields, which the conversion reads, and the constructor then copies that size into this
 * instance. The packed data can be re-read as 24-dot bands for printing, as vertical column bytes
 * or as row-limited column bytes; the last two are built on first call and cached.
 */
package com.norvazo.csjposlib.barcode.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.norvazo.csjposlib.printer.error.PrinterException;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts an image to 1 bit per pixel, where dark pixels set their bit, or in grayscale mode to 1
 * byte per pixel. The dimensions live in the static BitmapHeader fields, which every load
 * overwrites, so the pages, column and row data use this instance's own copy.
 */
public final class RasterImage {
 private byte[] data;
 private int height;
 private BitmapHeader header;
 private byte[] rowData;
 private byte[] columnData;
 private int rowStride;
 private int width;
 private boolean simple;
 private boolean grayscale;

 public RasterImage(String imagefile, int width, boolean simple, boolean grayscale) throws PrinterException
 {
  this.data = null;
  this.header = new BitmapHeader();
  this.columnData = null;
  this.rowData = null;
  this.simple = false;
  this.grayscale = false;
  this.simple = simple;
  this.grayscale = grayscale;
  // The width and height must be copied right after load, because the static header fields they
  // come from are overwritten by the next load in any instance.
  load(imagefile, width);
  this.width = BitmapHeader.width;
  this.height = BitmapHeader.height;
 }
 
public RasterImage(byte[] imagebyte, int width, boolean simple, boolean grayscale) throws PrinterException
 {
  this.data = null;
  this.header = new BitmapHeader();
  this.columnData = null;
  this.rowData = null;
  this.simple = false;
  this.grayscale = false;
  this.simple = simple;
  this.grayscale = grayscale;
  load(imagebyte, width);
  this.width = BitmapHeader.width;
  this.height = BitmapHeader.height;
 }
 
 public RasterImage(Bitmap bm, int width, boolean simple, boolean grayscale) throws PrinterException
 {
  this.data = null;
  this.header = new BitmapHeader();
  this.columnData = null;
  this.rowData = null;
  this.simple = false;
  this.grayscale = false;
  this.simple = simple;
  this.grayscale = grayscale;
  load(bm, width);
  this.width = BitmapHeader.width;
  this.height = BitmapHeader.height;
 }


 /**
  * Decodes only the bounds first, to get the source size for the aspect calculation, then decodes
  * the full image, scales it and converts it. The scratch buffer is built inside the first try, so
  * both bitmaps are recycled in finally before the output array is allocated.
  */
 private void load(String imagefile, int width) throws PrinterException
 {
  byte[] srcData = null;
  int srcStride;

  Bitmap srcbm = null;
  Bitmap dstbm = null;
  try
  {
   BitmapFactory.Options options = new BitmapFactory.Options();
   options.inJustDecodeBounds = true;
   srcbm = BitmapFactory.decodeFile(imagefile, options);
   // A bounds-only decode leaves the out sizes at -1 when the data cannot be decoded, so this
   // check catches unreadable files early.
   if ((options.outWidth < 0) || (options.outHeight < 0)) {
    throw new PrinterException(207, "unsupported format.", (byte) 0);
   }
   int w = options.outWidth;
   int h = options.outHeight;
   int dw = w;
   int dh = h;
   if (width > 0) {
    dw = width;
    // Height follows the width ratio: a 600x400 source with width 384 gives dh = 400*384/600 =
    // 256. A very wide, short image can round down to 0, so it is raised to 1 row. A width of 0 or
    // less keeps the source size.
    dh = h * dw / w;
    if (dh == 0) {
     dh = 1;
    }
   }
   options.inJustDecodeBounds = false;
   options.inSampleSize = 1;
   srcbm = BitmapFactory.decodeFile(imagefile, options);
   if (srcbm != null) {
    int bmw =srcbm.getWidth();
    int bmh = srcbm.getHeight();

    Matrix scaleMatrix = new Matrix();
    scaleMatrix.postScale((float) dw / bmw, (float) dh / bmh);
    try {
     dstbm = Bitmap.createBitmap(srcbm, 0, 0, bmw, bmh, scaleMatrix, true);
    }
    catch (OutOfMemoryError e) {
     // On out-of-memory, a garbage collection is requested and the call is retried once. A second
     // failure reaches the outer catch and becomes error 206.
     System.gc();
     dstbm = Bitmap.createBitmap(srcbm, 0, 0, bmw, bmh, scaleMatrix, true);
    }

    if (dstbm == null) {
     throw new PrinterException(207, "createBitmap errort.", (byte) 0);
    }

    int imgw = dstbm.getWidth();
    int imgh = dstbm.getHeight();
    BitmapHeader.width = imgw;
    BitmapHeader.height = imgh;
    BitmapHeader.bitCount = 24;

    // Rows are padded to a multiple of 4 bytes: width 10 at 24 bits gives (240+31)/32 = 8 words,
    // so 32 bytes per row, of which 30 hold pixels.
    srcStride = (BitmapHeader.width * BitmapHeader.bitCount + 31) / 32 << 2;
    srcData = new byte[BitmapHeader.height * srcStride];

    int[] srcPixels = new int[imgw * imgh];
    int pix = 0;
    dstbm.getPixels(srcPixels, 0, imgw, 0, 0, imgw, imgh);
    for (int y = 0; y < imgh; y++) {
     for (int x = 0; x < imgw; x++) {
      pix = srcPixels[(y * imgw + x)] & 0xFFFFFFFF;
      // fully transparent pixels are printed as white
      if ((pix & 0xFF000000) == 0) {
       pix = 16777215;
      }
      // Rows are written bottom-up, in B, G, R byte order. With imgh 3 and stride 32, pixel (x 2,
      // y 0) starts at 6 + 2*32 = 70.
      int i = x * 3 + (imgh - y - 1) * srcStride;
      srcData[i] = (byte)pix;
      srcData[(i + 1)] = (byte)(pix >> 8);
      srcData[(i + 2)] = (byte)(pix >> 16);
     }
    }
   } else {
    throw new PrinterException(207, "unsupported format.", (byte) 0);
   }
  }
  catch (PrinterException pex) {
   throw pex;
  } catch (OutOfMemoryError e) {
   throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
  } catch (Exception e) {
   throw new PrinterException(106);
  } finally {
   if (srcbm != null) {
    srcbm.recycle();
   }
   if (dstbm != null) {
    dstbm.recycle();
   }
  }

  try
  {
   // The grayscale flag selects the 8-bit gray output; otherwise the data is packed to 1 bit per
   // pixel. Failures here, including out-of-memory, all map to 106.
   if (!this.grayscale)
    this.data = dither(srcData, srcStride);
   else
    this.data = toGrayscale(srcData, srcStride);
  }
  catch (OutOfMemoryError e) {
   throw new PrinterException(106);
  } catch (Exception e) {
   throw new PrinterException(106);
  }
 }

 /**
  * Works the same way as the file loader, reading from the byte array. A null array fails on its
  * length and is reported as 106.
  */
 private void load(byte[] imagebyte, int width) throws PrinterException
 {
  byte[] srcData = null;
  int srcStride;

  Bitmap srcbm = null;
  Bitmap dstbm = null;
  try
  {
   BitmapFactory.Options options = new BitmapFactory.Options();
   options.inJustDecodeBounds = true;
   // The same -1 check as the file loader applies to this bounds-only decode.
   srcbm = BitmapFactory.decodeByteArray(imagebyte, 0, imagebyte.length, options);
   if ((options.outWidth < 0) || (options.outHeight < 0)) {
    throw new PrinterException(207, "unsupported format.", (byte) 0);
   }
   int w = options.outWidth;
   int h = options.outHeight;
   int dw = w;
   int dh = h;
   if (width > 0) {
    dw = width;
    // Same aspect rule as the file loader, for example 800x200 at width 400 gives 100 rows. A
    // source width of 0 would throw ArithmeticException here, which is reported as 106.
    dh = h * dw / w;
    if (dh == 0) {
     dh = 1;
    }
   }
   options.inJustDecodeBounds = false;
   options.inSampleSize = 1;
   srcbm = BitmapFactory.decodeByteArray(imagebyte, 0, imagebyte.length, options);
   if (srcbm != null) {
    int bmw =srcbm.getWidth();
    int bmh = srcbm.getHeight();

    Matrix scaleMatrix = new Matrix();
    scaleMatrix.postScale((float) dw / bmw, (float) dh / bmh);
    try {
     dstbm = Bitmap.createBitmap(srcbm, 0, 0, bmw, bmh, scaleMatrix, true);
    }
    catch (OutOfMemoryError e) {
     System.gc();
     dstbm = Bitmap.createBitmap(srcbm, 0, 0, bmw, bmh, scaleMatrix, true);
    }

    if (dstbm == null) {
     throw new PrinterException(207, "createBitmap errort.", (byte) 0);
    }

    int imgw = dstbm.getWidth();
    int imgh = dstbm.getHeight();
    BitmapHeader.width = imgw;
    BitmapHeader.height = imgh;
    BitmapHeader.bitCount = 24;

    srcStride = (BitmapHeader.width * BitmapHeader.bitCount + 31) / 32 << 2;
    srcData = new byte[BitmapHeader.height * srcStride];

    int[] srcPixels = new int[imgw * imgh];
    int pix = 0;
    dstbm.getPixels(srcPixels, 0, imgw, 0, 0, imgw, imgh);
    for (int y = 0; y < imgh; y++) {
     for (int x = 0; x < imgw; x++) {
      pix = srcPixels[(y * imgw + x)] & 0xFFFFFFFF;
      // fully transparent pixels are printed as white
      if ((pix & 0xFF000000) == 0) {
       pix = 16777215;
      }
      int i = x * 3 + (imgh - y - 1) * srcStride;
      srcData[i] = (byte)pix;
      srcData[(i + 1)] = (byte)(pix >> 8);
      srcData[(i + 2)] = (byte)(pix >> 16);
     }
    }
   } else {
    throw new PrinterException(207, "unsupported format.", (byte) 0);
   }
  }
  catch (PrinterException pex) {
   throw pex;
  } catch (OutOfMemoryError e) {
   throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
  } catch (Exception e) {
   throw new PrinterException(106);
  } finally {
   if (srcbm != null) {
    srcbm.recycle();
   }
   if (dstbm != null) {
    dstbm.recycle();
   }
  }

  try
  {
   if (!this.grayscale)
    this.data = dither(srcData, srcStride);
   else
    this.data = toGrayscale(srcData, srcStride);
  }
  catch (OutOfMemoryError e) {
   throw new PrinterException(106);
  } catch (Exception e) {
   throw new PrinterException(106);
  }
 }

 /**
  * Skips decoding and scales the caller's bitmap directly. Only the scaled copy is recycled, so
  * the caller keeps ownership of its bitmap.
  */
 private void load(Bitmap bm, int width) throws PrinterException
 {
  byte[] srcData = null;
  int srcStride;

  Bitmap dstbm = null;
  try
  {
   int bmw =bm.getWidth();
   int bmh = bm.getHeight();
   int w = bmw;
   int h = bmh;
   int dw = w;
   int dh = h;
   if (width > 0) {
    dw = width;
    dh = h * dw / w;
    if (dh == 0) {
     dh = 1;
    }
   }

   bmw = bm.getWidth();
   bmh = bm.getHeight();

   Matrix scaleMatrix = new Matrix();
   scaleMatrix.postScale((float) dw / bmw, (float) dh / bmh);
   try {
    dstbm = Bitmap.createBitmap(bm, 0, 0, bmw, bmh, scaleMatrix, true);
   }
   catch (OutOfMemoryError e) {
    System.gc();
    dstbm = Bitmap.createBitmap(bm, 0, 0, bmw, bmh, scaleMatrix, true);
   }

   if (dstbm == null) {
    throw new PrinterException(207, "createBitmap errort.", (byte) 0);
   }

   int imgw = dstbm.getWidth();
   int imgh = dstbm.getHeight();
   BitmapHeader.width = imgw;
   BitmapHeader.height = imgh;
   BitmapHeader.bitCount = 24;

   srcStride = (BitmapHeader.width * BitmapHeader.bitCount + 31) / 32 << 2;
   srcData = new byte[BitmapHeader.height * srcStride];

   int[] srcPixels = new int[imgw * imgh];
   int pix = 0;
   dstbm.getPixels(srcPixels, 0, imgw, 0, 0, imgw, imgh);
   for (int y = 0; y < imgh; y++) {
    for (int x = 0; x < imgw; x++) {
     pix = srcPixels[(y * imgw + x)] & 0xFFFFFFFF;
     // fully transparent pixels are printed as white
     if ((pix & 0xFF000000) == 0) {
      pix = 16777215;
     }
     // Same bottom-up BGR layout as the other loaders, so the conversion routines can read all
     // three the same way.
     int i = x * 3 + (imgh - y - 1) * srcStride;
     srcData[i] = (byte)pix;
     srcData[(i + 1)] = (byte)(pix >> 8);
     srcData[(i + 2)] = (byte)(pix >> 16);
    }
   }
  }
  catch (PrinterException pex)
  {
   throw pex;
  } catch (OutOfMemoryError e) {
   throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
  } catch (Exception e) {
   throw new PrinterException(106);
  } finally {
   // createBitmap may hand back the caller's own bitmap, which must stay usable
   if (dstbm != null && dstbm != bm) {
    dstbm.recycle();
   }
  }

  try
  {
   if (!this.grayscale)
    this.data = dither(srcData, srcStride);
   else
    this.data = toGrayscale(srcData, srcStride);
  }
  catch (OutOfMemoryError e) {
   throw new PrinterException(106);
  } catch (Exception e) {
   throw new PrinterException(106);
  }
 }

 /**
  * Reads bottom-up 24-bit rows and writes top-down 1-bit rows, 8 pixels per byte with the leftmost
  * pixel at bit 7. Each output row is padded to 4 bytes, and rowStride is set to that padded
  * width. The simple flag hands the work to the fixed threshold instead of the dither.
  */
 private byte[] dither(byte[] srcData, int srcStride)
 {
  if (this.simple) {
   return threshold(srcData, srcStride);
  }

  int lineLength = BitmapHeader.width * BitmapHeader.bitCount / 8;
  // Width 10 gives (10+31)/32 = 1 word, so each output row is 4 bytes.
  int destStride = (BitmapHeader.width + 31) / 32 << 2;
  int waste_plus = srcStride - lineLength;
  int bcount = 1;
  if ((BitmapHeader.bitCount != 8) && (BitmapHeader.bitCount != 16) && (BitmapHeader.bitCount != 24) && (BitmapHeader.bitCount != 32))
  {
   this.rowStride = 0;
   return new byte[0];
  }

  bcount = BitmapHeader.bitCount / 8;

  this.rowStride = destStride;
  byte[] destData = new byte[BitmapHeader.height * destStride];

  int rr = 0; int g = 0; int bb = 0;
  double value = 0.0D;
  // 4x4 ordered dither matrix
  int matrix_size = 4;
  int[] matrix = new int[matrix_size * matrix_size];
  matrix[0] = 10;
  matrix[1] = 4;
  matrix[2] = 6;
  matrix[3] = 8;
  matrix[4] = 12;
  matrix[5] = 0;
  matrix[6] = 2;
  matrix[7] = 14;
  matrix[8] = 7;
  matrix[9] = 9;
  matrix[10] = 11;
  matrix[11] = 5;
  matrix[12] = 3;
  matrix[13] = 15;
  matrix[14] = 13;
  matrix[15] = 1;
  try {
   for (int y = 1; y <= BitmapHeader.height; y++) {
    // Source row y-1 is written to output row height-y, which turns the bottom-up scratch rows
    // back into top-down order. For height 3, the first source row is written to output row 2.
    int dcount = (BitmapHeader.height - y) * destStride;
    byte bit = 0;
    int count = 0;
    long index = 0L;
    int srcIndex = (y - 1) * srcStride;
    for (int x = 0; x < BitmapHeader.width; x += 8) {
     int dindex = count + dcount;
     destData[dindex] = 0;

     for (int i = 7; (i >= 0) && (srcIndex < y * srcStride); i--) {
      if ((waste_plus != 0) && (waste_plus + index >= srcStride)) {
       // row padding is treated as white
       bit = (byte) 255;
       value = 255.0D;
       srcIndex += waste_plus;
      }
      else
        {
       switch (BitmapHeader.bitCount)
       {
       case 8:
        bit = srcData[(srcIndex++)];
        // 8-bit data is rejected; the catch below ends the conversion
        throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
       case 16:
        bit = (byte) (srcData[(srcIndex++)] | srcData[(srcIndex++)]);
        break;
       case 24:
        rr = (srcData[(srcIndex + 2)] & 0xFF);
        g = (srcData[(srcIndex + 1)] & 0xFF);
        bb = (srcData[srcIndex] & 0xFF);
        // Each channel is raised to the power 2.2, the weights (summing to about 1) are applied,
        // and the result is raised to 1/2.2. The value stays between 0 and about 255.
        value = 0.222015D * Math.pow(rr, 2.2D) + 0.706655D * Math.pow(g, 2.2D) + 0.07133D * Math.pow(bb, 2.2D);
        value = Math.pow(value, 0.45454545454545453D);
        srcIndex += 3;
        break;
       case 32:
        bit = (byte) (srcData[(srcIndex++)] | srcData[(srcIndex++)] | srcData[(srcIndex++)] | srcData[(srcIndex++)]);
       }
      }

      if (BitmapHeader.bitCount == 24)
      {
       // The pixel's column is x + 7 - i within its 8-pixel group, and its output row is height -
       // y. Together they pick one of the 16 matrix cells, so the pattern tiles every 4x4 block.
       int mat_idx = matrix_size * ((BitmapHeader.height - y) % matrix_size) + (x - (i - 7)) % matrix_size;
       // Matrix values 0 to 15 become thresholds 8 to 248. Cell 5 gives 88, so a pixel of 60 sets
       // its bit (dark) and one of 100 leaves it clear. Padding at 255 is above every threshold
       // and stays clear.
       if ((matrix[mat_idx] << 4) + 8 > value) {
        byte tmp = (byte) (1 << i);
        destData[dindex] = (byte)(0xFF & (destData[dindex] | tmp));
       } else {
        byte tmp = 0;
        destData[dindex] = (byte)(0xFF & (destData[dindex] | tmp));
       }
      } else {
       if ((bit & 0xFF) < 232) {
        byte tmp = (byte) (1 << i);
        destData[dindex] = (byte)(0xFF & (destData[dindex] | tmp));
       } else {
        byte tmp = 0;
        destData[dindex] = (byte)(0xFF & (destData[dindex] | tmp));
       }

      }

      index += bcount;
     }
     count++;
    }
   }
  }
  catch (Exception efb)
  {
   // the rows converted so far are returned
  }

  return destData;
 }

 /**
  * Packs 1 bit per pixel like the dither, but with one cutoff for every pixel. Any bit count other
  * than 24 yields an empty array and a rowStride of 0.
  */
 private byte[] threshold(byte[] srcData, int srcStride)
 {
  int rr = 0; int g = 0; int bb = 0;
  double value = 0.0D;

  int lineLength = BitmapHeader.width * BitmapHeader.bitCount / 8;
  int destStride = (BitmapHeader.width + 31) / 32 << 2;
  int waste_plus = srcStride - lineLength;
  int bcount = 1;

  if (BitmapHeader.bitCount != 24)
  {
   this.rowStride = 0;
   return new byte[0];
  }

  bcount = BitmapHeader.bitCount / 8;

  this.rowStride = destStride;
  byte[] destData = new byte[BitmapHeader.height * destStride];
  byte bit = 0;
  try
  {
   for (int y = 1; y <= BitmapHeader.height; y++) {
    int dcount = (BitmapHeader.height - y) * destStride;
    int count = 0;
    long index = 0L;
    int srcIndex = (y - 1) * srcStride;
    for (int x = 0; x < BitmapHeader.width; x += 8) {
     int dindex = count + dcount;
     destData[dindex] = 0;

     for (int i = 7; (i >= 0) && (srcIndex < y * srcStride); i--) {
      if ((waste_plus != 0) && (waste_plus + index >= srcStride)) {
       // row padding is treated as white
       value = 128000.0D;
       srcIndex += waste_plus;
      } else {
       // The weights sum to 1002, so white scores 255*1002 = 255510 and black scores 0. The cutoff
       // of 128000 sits near the middle of that range, and anything darker sets the bit.
       rr = 299 * (srcData[(srcIndex + 2)] & 0xFF);
       g = 589 * (srcData[(srcIndex + 1)] & 0xFF);
       bb = 114 * (srcData[srcIndex] & 0xFF);
       value = rr + g + bb;
       srcIndex += 3;
      }
      if (value < 128000.0D)
       bit = 1;
      else
       bit = 0;

      byte tmp = (byte) (bit << i);
      destData[dindex] = (byte)(0xFF & (destData[dindex] | tmp));
      index += bcount;
     }
     count++;
    }
   }
  }
  catch (Exception srcpt)
  {
   // the rows converted so far are returned
  }

  return destData;
 }

 /**
  * Writes 1 byte of luminance per pixel with no row padding. Rows are flipped to top-down, and
  * rowStride becomes the width. Any bit count other than 24 or 32 returns null.
  */
 private byte[] toGrayscale(byte[] srcData, int srcStride) {
  int w = BitmapHeader.width;
  int h = BitmapHeader.height;
  int bcount = BitmapHeader.bitCount / 8;

  if ((BitmapHeader.bitCount != 24) && (BitmapHeader.bitCount != 32))
  {
   this.rowStride = 0;
   return null;
  }

  int lineLength = w;
  byte[] destData = new byte[lineLength * h];

  int rr = 0; int g = 0; int bb = 0;
  for (int y = 1; y <= h; y++) {
   int dcount = (h - y) * lineLength;
   int index = (y - 1) * srcStride;
   for (int x = 0; x < w; x++) {
    rr = srcData[(index + 2)] & 0xFF;
    g = srcData[(index + 1)] & 0xFF;
    bb = srcData[index] & 0xFF;

    index += bcount;
    destData[(dcount + x)] = (byte) (0.298912F * rr + 0.586611F * g + 0.114478F * bb);
   }
  }

  this.rowStride = lineLength;

  return destData;
 }

 /**
  * Cuts the 1-bit data into bands 24 dots high. Each pixel column becomes 3 consecutive bytes,
  * each holding 8 vertical dots with the top dot at bit 7. Rows past the image height read as 0.
  * Columns past 2040 fall outside the band buffer and are skipped by the index check. Each band is
  * a separate array in the returned list.
  */
 private List splitPages()
   throws PrinterException
 {
  int w = this.width;
  int h = this.height;
  int stride = (w + 31) / 32 << 2;
  // Mask of the column's bit within its data byte. It starts at 128 for each group of 8 columns
  // and halves per column, so column 9 reads byte 1 with mask 64.
  int bit = 128;

  List pages = new ArrayList();

  if (this.data == null) {
   throw new PrinterException(106);
  }

  try
  {
   int page_w = w > 2040 ? 2040 : w;
   int page_bytes = (page_w + 7) / 8 * 3;
   for (int y = 0; y < h; y += 24) {
    byte[] page_bits = new byte[page_bytes << 3];

    for (int x = 0; x < w; x++) {
     if (x % 8 == 0)
      bit = 128;
     int cy = y;
     for (int iy = 0; iy < 3; iy++) {
      int bcount = 0;
      for (int j = 7; j >= 0; cy++) { int srcIndex = stride * cy + x / 8;
       if ((cy < h) && (srcIndex < this.data.length)) {
        bcount += (((this.data[srcIndex] & 0xFF & bit) == 0 ? 0 : 1 << j));
       }
       j--; }
      int index = x * 3 + iy;
      if (index < page_bytes << 3) {
       page_bits[index] = (byte) bcount; }
     }

     bit = bit / 2; }

    pages.add(page_bits);
   }
  } catch (Exception e) {
   throw new PrinterException(106);
  }

  return pages;
 }

 public final byte[] getData() {
  return this.data; }

 /**
  * Builds and caches, on first call, bytes that each hold 8 vertically stacked pixels, with the
  * top pixel at bit 7. They are ordered by byte column, then by bit within that byte (leftmost
  * first), then by 8-row block down the image. The result has cntX * cntY * 8 bytes. Rows beyond
  * the data are appended as 0 bits before parsing, so a partial last block reads as blank.
  */
 public final byte[] getColumnData() throws PrinterException {
  if (this.columnData == null) {
   try {
    int cntX = (this.width + 7) / 8;
    int cntY = (this.height + 7) / 8;
    int srcStride = (this.width + 31) / 32 << 2;
    byte[] dest = new byte[(cntX * cntY << 3)];
    int index = 0;
    for (int x = 0; x < cntX; x++) {
     for (int bit = 0; bit < 8; bit++) {
      for (int y = 0; y < cntY; y++) {
       int tmp = 0;
       String str = "";
       for (int i = 0; i < 8; i++) {
        int bytePos = (y << 3) * srcStride + i * srcStride + x;
        if (this.data.length > bytePos) {
         tmp = this.data[bytePos] & 0xFF;

         String.format("%08d", new Object[] { Integer.valueOf(Integer.toBinaryString(tmp)) });

         int mx = 0;
         // The chain sets mx to 128 >> bit, which selects the pixel column within the data byte.
         if (bit == 0)
          mx = 128;
         if (bit == 1)
          mx = 64;
         if (bit == 2)
          mx = 32;
         if (bit == 3)
          mx = 16;
         if (bit == 4)
          mx = 8;
         if (bit == 5)
          mx = 4;
         if (bit == 6)
          mx = 2;
         if (bit == 7) {
          mx = 1;
         }
         str = (tmp & mx) == mx ? str + "1" : str + "0";
        }
       }

       for (int len = str.length(); len < 8; len++) {
        str = str + "0";
       }
       dest[(index++)] = ((byte)Integer.parseInt(str, 2));
      }
     }
    }
    this.columnData = dest;
   } catch (Exception e) {
    e.printStackTrace();
    throw new PrinterException(106);
   }
  }
  return this.columnData;
 }

 /**
  * Produces bytes of 8 vertical pixels, cntY per pixel column, in column order, and caches the
  * result. If the data is null, or the size limits below are exceeded, rowData is still null and
  * null is returned.
  */
 public final byte[] getRowData() throws PrinterException
 {
  if (this.rowData == null) {
   int w = this.width;
   int h = this.height;
   int ws = (w + 31) / 32 << 2;
   int mx = 128;
   try
   {
    if (this.data != null) {
     int cntX = (w + 7) / 8;
     // Height is rounded up to 32 rows and counted in 8-row bytes: height 50 gives (50+31)/32 = 2
     // words, so 8 bytes covering 64 rows.
     int cntY = (h + 31) / 32 << 2;
     int length = cntX * cntY;
     byte[] dest = new byte[length << 3];

     // larger images are left unconverted
     if ((cntX > 255) || (cntY > 48) || (length > 1536)) {
      return this.rowData;
     }

     int index = 0;
     for (int x = 0; x < w; x++) {
      int src = 0;
      for (int y = 0; y < cntY; y++) {
       int tmp = 0;
       for (int i = 7; i >= 0; src++) {
        int bytePos = ws * src + index;
        if ((src < h) && (bytePos < this.data.length)) {
         tmp += (((this.data[bytePos] & 0xFF & mx) == 0 ? 0 : 1 << i));
        }
        i--; }
       int write_pos = cntY * x + y;
       if (write_pos < length << 3)
        dest[write_pos] = (byte) tmp;
      }
      // mx walks from bit 7 to bit 0 across 8 pixel columns, then index moves to the next data
      // byte.
      mx = mx / 2;
      if (mx <= 0) {
       mx = 128;
       index++;
      }
     }
     this.rowData = dest;
    }
   } catch (Exception e) {
    throw new PrinterException(106);
   }
  }
  return this.rowData;
 }

 public final List getPages()
   throws PrinterException
 {
  return splitPages(); }

 public final int getHeight() {
  return this.height; }

 public final int getWidth() {
  return this.width; }

 /**
  * Returns the static header height, which comes from the most recent load in any instance and can
  * differ from getHeight.
  */
 public final int getBitmapHeight() {
  return BitmapHeader.height; }

 /**
  * Returns the row length set by the last conversion: the padded 1-bit row size, the width for
  * grayscale, or 0 when the bit count was rejected.
  */
 public final int getStride() {
  return this.rowStride; }
}
