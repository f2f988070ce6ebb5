package com.norvazo.csjposlib.printer.error;

/**
 * The library's checked printer error: a code, with a message or a detail code.
 */
public class PrinterException extends Exception {
   private final int errorCode;

   public PrinterException(int code) {
      this(code, 0, null);
   }

   public PrinterException(int code, int detail) {
      this(code, detail, null);
   }

   public PrinterException(int code, String message) {
      this(code, 0, message);
   }

   // The flag byte is passed as 0 by every caller and carries no meaning here.
   public PrinterException(int code, String message, byte flag) {
      this(code, 0, message);
   }

   private PrinterException(int code, int detail, String message) {
      super(message != null ? message : detail != 0 ? code + " (" + detail + ")" : String.valueOf(code));
      this.errorCode = code;
   }

   public int getErrorCode() {
      return errorCode;
   }
}
