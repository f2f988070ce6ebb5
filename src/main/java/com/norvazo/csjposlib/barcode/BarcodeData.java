/*
 * Parses a barcode specification string into the public numeric fields and the payload, checks
 * them against the allowed-symbol list and fixed ranges, then converts the module width through
 * BarcodeSettings. The constructor only stores the symbol list, the resolution and the settings
 * object, so the public fields hold nothing until parse runs. Every rejection raises
 * PrinterException 106 with the same message, passed out unchecked through sneakyThrow. On success
 * parse rewrites the security level and module width in place, and a code-110 payload may gain a
 * prefix.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.printer.error.PrinterException;
import java.util.StringTokenizer;

public final class BarcodeData {
   private BarcodeSettings settings = null;
   /**
    * Passed to scaleAlternate as the source unit: values 2 to 4 convert moduleWidth, while 1 and
    * values above 4 leave it as parsed.
    */
   private int resolution;
   /**
    * Comma-separated tokens; a symbol code is accepted only if one token equals the one-character
    * string whose char value is that code.
    */
   private String allowedSymbols;
   public int symbolCode;
   public int moduleWidth;
   public int rows;
   public int margin;
   public int securityLevel;
   public String payload;

   public BarcodeData(String allowedSymbols, int resolution, BarcodeSettings settings) {
      this.allowedSymbols = allowedSymbols;
      this.resolution = resolution;
      this.settings = settings;
   }

   // Parses a specification of the form "s<code>h<width>w<rows>a<margin>t<level>d<payload>e".
   public final void parse(String spec) {
      try {
         // Markers are found by first occurrence and the end marker by last occurrence, so the
         // payload may hold any letter; the markers must appear in this order, with 's' first and
         // 'e' last. Example: "s101h2w3a0t-11dABCe" gives positions 0, 4, 6, 8, 10, 14 and 18 and
         // passes.
         int posS = spec.indexOf("s");
         int posH = spec.indexOf("h");
         int posW = spec.indexOf("w");
         int posA = spec.indexOf("a");
         int posT = spec.indexOf("t");
         int posD = spec.indexOf("d");
         int posE = spec.lastIndexOf("e");
         if (posS != 0 || posS >= posH || posH >= posW || posW >= posA
               || posA >= posT || posT >= posD || posD >= posE
               || posE != spec.length() - 1) {
            throw new PrinterException(106, "Not all characters in data are supported by symbology.");
         }

         try {
            // A non-numeric or empty field between two markers makes parseInt throw, which becomes
            // error 106.
            this.symbolCode = Integer.parseInt(spec.substring(posS + 1, posH));
            this.moduleWidth = Integer.parseInt(spec.substring(posH + 1, posW));
            this.rows = Integer.parseInt(spec.substring(posW + 1, posA));
            this.margin = Integer.parseInt(spec.substring(posA + 1, posT));
            this.securityLevel = Integer.parseInt(spec.substring(posT + 1, posD));
            this.payload = spec.substring(posD + 1, posE);
         } catch (Exception e) {
            throw new PrinterException(106, "Not all characters in data are supported by symbology.");
         }

         StringTokenizer tokenizer = new StringTokenizer("");
         boolean checkList;
         // Only the listed codes load the allowed-symbol list; any other code outside 502 to 505
         // leaves checkList false and is rejected below.
         switch(this.symbolCode) {
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 114:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 121:
         case 122:
         case 123:
         case 131:
         case 132:
         case 133:
         case 134:
         case 135:
         case 136:
         case 137:
         case 201:
         case 202:
         case 204:
         case 501:
            tokenizer = new StringTokenizer(this.allowedSymbols, ",");
            checkList = true;
            break;
         default:
            // Codes 502 to 505 enable the check but keep the empty tokenizer created above, which
            // yields no tokens.
            checkList = this.symbolCode > 501 && this.symbolCode <= 505;
         }

         boolean supported = false;
         if (checkList) {
            while (tokenizer.hasMoreElements()) {
               if (tokenizer.nextElement().equals(String.valueOf((char) this.symbolCode))) {
                  supported = true;
                  break;
               }

               if (!tokenizer.hasMoreElements()) {
                  break;
               }
            }
         }

         if (!supported) {
            throw new PrinterException(106, "Not all characters in data are supported by symbology.");
         } else if (!(this.moduleWidth > 0)) {
            throw new PrinterException(106, "Not all characters in data are supported by symbology.");
         } else {
            // Row limits depend on the code: 201 takes 2 to 8, 204 takes 1 to 16, and every other
            // code takes 2 to 6.
            rowCheck: {
               switch(this.symbolCode) {
               case 201:
                  if (this.rows < 2 || 8 < this.rows) {
                     throw new PrinterException(106, "Not all characters in data are supported by symbology.");
                  }
                  break rowCheck;
               case 204:
                  if (this.rows <= 0 || 16 < this.rows) {
                     throw new PrinterException(106, "Not all characters in data are supported by symbology.");
                  }
                  break rowCheck;
               default:
                  if (this.rows < 2 || 6 < this.rows) {
                     throw new PrinterException(106, "Not all characters in data are supported by symbology.");
                  }
               }
            }

            // Only margins below -3 fail this test; -3 to -1, zero and positive margins all pass.
            if (this.margin < 0 && (this.margin < -3 || this.margin >= 0)) {
               throw new PrinterException(106, "Not all characters in data are supported by symbology.");
            } else {
               // Codes 201 and 204 keep the security level as parsed; every other code must give
               // -13, -12 or -11, stored as 2, 1 or 0.
               switch(this.symbolCode) {
               case 201:
               case 204:
                  break;
               default:
                  switch(this.securityLevel) {
                  case -13:
                     this.securityLevel = 2;
                     break;
                  case -12:
                     this.securityLevel = 1;
                     break;
                  case -11:
                     this.securityLevel = 0;
                     break;
                  default:
                     throw new PrinterException(106, "Not all characters in data are supported by symbology.");
                  }
               }

               if (this.payload == null || this.payload.length() <= 0) {
                  throw new PrinterException(106, "Not all characters in data are supported by symbology.");
               }

               // Example: resolution 3 and width 33 give 33 × 4064 / 10000 = 13 after truncation,
               // which rounds half up to 7.
               this.moduleWidth = this.settings.scaleAlternate(this.resolution, 1, this.moduleWidth);
               // A code-110 payload without a "{A", "{B" or "{C" prefix gets "{A", so "123"
               // becomes "{A123".
               if (this.symbolCode == 110 && !this.payload.startsWith("{A") && !this.payload.startsWith("{B")
                     && !this.payload.startsWith("{C")) {
                  this.payload = "{A" + this.payload;
               }
            }
         }
      } catch (Throwable thrown) {
         // The original throwable is rethrown unchanged, so callers get the PrinterException
         // itself although parse declares none; other failures, such as a null spec, pass through
         // the same way.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable is thrown as is; the return type only lets
      // callers write "throw", and no value is ever returned.
      throw (T) thrown;
   }
}
