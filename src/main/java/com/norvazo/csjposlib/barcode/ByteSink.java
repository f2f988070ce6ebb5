package com.norvazo.csjposlib.barcode;

import java.util.Vector;

/**
 * Collects bytes as a list of chunks, one chunk per write (empty arrays included), so that a
 * caller can replace or remove a chunk it wrote before.
 */
public final class ByteSink {
    public Vector chunks = new Vector();

    public ByteSink() {
    }

    // A null array adds nothing.
    public void write(byte[] data) {
        if (data != null) {
            chunks.addElement(data.clone());
        }
    }

    public void write(int value) {
        chunks.addElement(new byte[]{(byte) value});
    }

    public void write(String text) {
        chunks.addElement(text.getBytes());
    }

    public void append(byte value) {
        write(value);
    }

    public void appendAll(byte[] data) {
        write(data);
    }

    public byte[] toByteArray() {
        int size = 0;
        for (int i = 0; i < chunks.size(); i++) {
            size += ((byte[]) chunks.elementAt(i)).length;
        }
        byte[] result = new byte[size];
        int pos = 0;
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = (byte[]) chunks.elementAt(i);
            System.arraycopy(chunk, 0, result, pos, chunk.length);
            pos += chunk.length;
        }
        return result;
    }
}
