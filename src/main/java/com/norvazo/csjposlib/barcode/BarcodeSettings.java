package com.norvazo.csjposlib.barcode;

import java.util.Properties;

public final class BarcodeSettings {
   private int dotHeight = 0;
   private int dotWidth = 0;
   private int xScale = 1;
   private int yScale = 1;
   private int stepUnit = 0;
   private int lineHeight = 0;
   private int narrowBar = 0;
   private int wideBar = 0;
   private int quietZone = 0;
   private int moduleSize = 0;
   private int guardSpace = 0;
   private int heightUnit = 0;
   private int defaultResolution;
   private int alternateResolution;
   public ImageSource source = null;
   /**
    * Highest key below 900 ever stored by putEntry; removeEntry does not lower it.
    */
   public int maxKey = 0;
   public int limit = 900;
   public Properties entries = new Properties();
   public StringBuffer textBuffer = new StringBuffer("");
   public StringBuffer binaryBuffer = new StringBuffer("");

   public BarcodeSettings(ImageSource source) {
      this.source = source;
      this.maxKey = 0;
      this.limit = 900;
      this.stepUnit = 10;
      this.lineHeight = 15;
      this.narrowBar = 500;
      this.wideBar = 600;
      this.quietZone = 100;
      this.moduleSize = 2;
      this.guardSpace = 300;
      this.heightUnit = 700;
      this.defaultResolution = 2032;
      this.alternateResolution = 2032;
   }

   // Converts a value between units 1..4 (unit 1 uses the given resolution), rounding half up.
   private static int convertUnits(int fromUnit, int toUnit, int value, int resolution) {
      // Per-unit scales for units 1 to 4; a unit outside that range, or equal source and target
      // units, returns the value unchanged.
      int[] scales = new int[]{resolution, 14400, 10000, 25400};
      int fromIndex = fromUnit - 1;
      int toIndex = toUnit - 1;
      if (fromIndex != toIndex && fromIndex < scales.length && toIndex < scales.length) {
         // The doubled quotient keeps one extra bit, which is then added back to round half up.
         // Example: 100 from unit 2 to unit 4 gives 5080000 / 14400 = 352, then 176.
         int doubled = value * (scales[toIndex] << 1) / scales[fromIndex];
         value = (doubled >> 1) + (doubled & 1);
      }

      return value;
   }

   protected final int scaleDefault(int fromUnit, int toUnit, int value) {
      return convertUnits(fromUnit, toUnit, value, this.defaultResolution);
   }

   protected final int scaleAlternate(int fromUnit, int toUnit, int value) {
      return convertUnits(fromUnit, toUnit, value, this.alternateResolution);
   }

   public final long toDots(int kind, int amount) {
      // Unknown kinds fall through the switch and return 0; each product is computed in int before
      // it is widened to long.
      long result = 0L;
      switch(kind) {
      case 1:
         // Division comes first, so amounts drop to whole tens: 25 with stepUnit 10 gives 20.
         result = amount / 10 * this.stepUnit;
         break;
      case 2:
         result = amount * this.lineHeight;
         break;
      case 3:
         result = amount * this.narrowBar;
         break;
      case 4:
         result = amount * this.wideBar;
         break;
      case 5:
         result = amount * this.quietZone;
         break;
      case 6:
         // Truncates after dividing by 512: amount 1000 with moduleSize 2 gives 3.
         result = amount * this.moduleSize / 512;
         break;
      case 7:
         result = amount * this.guardSpace;
         break;
      case 8:
         result = amount * 180;
         break;
      case 9:
         result = amount * 2;
         break;
      case 10:
         result = amount * this.heightUnit;
         break;
      case 11:
         result = amount * 250;
      }

      return result;
   }

   public final void setDefaultDensity() {
      this.dotHeight = 203;
      this.dotWidth = 203;
      this.xScale = 1;
      this.yScale = 1;
   }

   public final void setSpeedProfile(int speed) {
      // Thresholds are inclusive: 100 or less, zero and negatives included, picks the first tier,
      // 101 to 200 the second, and anything above 200 the third.
      if (speed <= 100) {
         this.stepUnit = 5;
         this.lineHeight = 60;
         this.narrowBar = 1200;
         this.wideBar = 1350;
         this.quietZone = 200;
         this.moduleSize = 6;
         this.guardSpace = 600;
         this.heightUnit = 1350;
      } else if (speed <= 200) {
         this.stepUnit = 2;
         this.lineHeight = 25;
         this.narrowBar = 700;
         this.wideBar = 750;
         this.quietZone = 150;
         this.moduleSize = 3;
         this.guardSpace = 400;
         this.heightUnit = 800;
      } else {
         this.stepUnit = 1;
         this.lineHeight = 15;
         this.narrowBar = 550;
         this.wideBar = 600;
         this.quietZone = 100;
         this.moduleSize = 2;
         this.guardSpace = 300;
         this.heightUnit = 700;
      }

   }

   public final void putEntry(int key, GraphicData data) {
      if (this.entries.containsKey(new Integer(key))) {
         this.entries.remove(new Integer(key));
      }

      this.entries.put(new Integer(key), data);
      // Keys of 900 or more are stored but never raise maxKey.
      if (this.maxKey < key && key < 900) {
         this.maxKey = key;
      }

   }

   public final int getDotHeight() {
      return this.dotHeight;
   }

   public final void removeEntry(int key) {
      if (this.entries.containsKey(new Integer(key))) {
         this.entries.remove(new Integer(key));
      }

   }

   public final int getDotWidth() {
      return this.dotWidth;
   }

   public final int getXScale() {
      return this.xScale;
   }

   public final int getYScale() {
      return this.yScale;
   }
}
