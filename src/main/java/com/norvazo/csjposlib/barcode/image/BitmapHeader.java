package com.norvazo.csjposlib.barcode.image;

/**
 * Size and depth of the image RasterImage loaded last. The fields are static, so every load
 * overwrites them for all instances.
 */
final class BitmapHeader {
 static int width;
 static int height;
 static int bitCount;
}
