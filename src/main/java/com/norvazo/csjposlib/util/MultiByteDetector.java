package com.norvazo.csjposlib.util;

/**
 * Print width of one UTF-8 encoded character: 2 for a sequence of three or more bytes (U+0800 and
 * up, where the CJK and other full-width ranges lie), 1 for ASCII and two-byte characters.
 */
public final class MultiByteDetector {
   public static int detect(byte[] bytes) {
      return bytes.length > 2 ? 2 : 1;
   }
}
