package com.norvazo.csjposlib.barcode;

import java.io.ByteArrayOutputStream;

/**
 * Little-endian writer for fixed-size fields. write(value, byteCount) writes the low byteCount
 * bytes; write(long) writes 4 bytes, a BMP DWORD. Not ByteSink: that one keeps a chunk per write.
 */
final class ByteWriter {
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   public final void write(byte[] data, int offset, int length) {
      this.out.write(data, offset, length);
   }

   public final void write(int value, int byteCount) {
      for(int i = 0; i < byteCount; ++i) {
         this.out.write(value >> (i << 3));
      }

   }

   public final void write(long value) {
      this.write((int)value, 4);
   }

   public final int size() {
      return this.out.size();
   }

   public final byte[] toByteArray() {
      return this.out.toByteArray();
   }
}
