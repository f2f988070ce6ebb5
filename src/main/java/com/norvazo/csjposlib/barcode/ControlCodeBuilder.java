/*
 * Builds a fixed nine-byte command into result at construction: three prefix bytes, a mode byte
 * chosen by useModeC, a zero digit, the last two decimal digits of number as ASCII digits, and two
 * constant bytes. Between instances only the mode and the two digits vary.
 */
package com.norvazo.csjposlib.barcode;

final class ControlCodeBuilder {
   private final byte[] prefix = new byte[]{29, 68, 48};
   private byte[] baseBytes;
   private byte mode;
   private byte zeroDigit;
   private byte tensDigit;
   private byte onesDigit;
   private byte code4;
   private byte flag1;
   public byte[] result;

   public ControlCodeBuilder(boolean useModeC, int number) {
      // Adding 48 turns each digit into its ASCII character. Example: number 1234 gives 51 and 52,
      // the digits 3 and 4; higher digits are dropped.
      byte tens = (byte)(number % 100 / 10 + 48);
      byte ones = (byte)(number % 10 + 48);
      this.baseBytes = this.prefix;
      this.mode = 67;
      this.zeroDigit = 48;
      this.tensDigit = 48;
      this.onesDigit = 49;
      this.code4 = 52;
      this.flag1 = 49;
      this.result = null;
      if (useModeC) {
         this.mode = 67;
      } else {
         this.mode = 83;
      }

      if (tens >= 32 && tens <= 126) {
         this.tensDigit = tens;
      } else {
         this.tensDigit = 48;
      }

      if (ones >= 32 && ones <= 126) {
         this.onesDigit = ones;
      } else {
         this.onesDigit = 48;
      }

      this.code4 = 52;
      ByteWriter writer = new ByteWriter();
      writer.write(this.baseBytes, 0, this.baseBytes.length);
      writer.write(this.mode, 1);
      writer.write(this.zeroDigit, 1);
      writer.write(this.tensDigit, 1);
      writer.write(this.onesDigit, 1);
      writer.write(this.code4, 1);
      writer.write(this.flag1, 1);
      this.result = new byte[writer.size()];
      System.arraycopy(writer.toByteArray(), 0, this.result, 0, writer.size());
   }
}
