package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.barcode.image.RasterImage;

/**
 * A stored graphic, kept in BarcodeSettings.entries. alignment -2 centres it, -3 aligns it right,
 * 0 or less uses the default indent. bitmap is the greyscale form printed when isQr is set.
 */
public final class GraphicData {
   public boolean isQr;
   public int width;
   public int height;
   public int alignment;
   public RasterImage image;
   public PixelBitmap bitmap;
}
