// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.ByteBufferBuilder de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Tampon d'octets extensible (tas Java, petit-boutiste) où s'écrivent les sommets. */
public class ByteBufferBuilder implements AutoCloseable {

    private ByteBuffer buffer;
    private int writeOffset;
    private int readOffset;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Réserve {@code bytes} octets (mis à zéro) et rend leur position. */
    public int reserve(int bytes) {
        if (closed) throw new IllegalStateException("ByteBufferBuilder fermé");
        int at = writeOffset;
        ensure(at + bytes);
        for (int i = 0; i < bytes; i++) buffer.put(at + i, (byte) 0);
        writeOffset += bytes;
        return at;
    }

    private void ensure(int size) {
        if (size <= buffer.capacity()) return;
        int cap = buffer.capacity();
        while (cap < size) cap *= 2;
        ByteBuffer bigger = ByteBuffer.allocate(cap).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer src = buffer.duplicate();
        src.clear().limit(writeOffset);
        bigger.put(src);
        buffer = bigger;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** Remet à part les octets écrits depuis la dernière construction. */
    public Result build() {
        if (writeOffset == readOffset) return null;
        ByteBuffer slice = ByteBuffer.allocate(writeOffset - readOffset).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer src = buffer.duplicate();
        src.clear().position(readOffset).limit(writeOffset);
        slice.put(src).flip();
        readOffset = writeOffset;
        return new Result(slice);
    }

    public void clear() {
        writeOffset = 0;
        readOffset = 0;
    }

    @Override
    public void close() {
        closed = true;
        buffer = ByteBuffer.allocate(0);
        writeOffset = readOffset = 0;
    }

    /** Octets mis à part par {@link #build()}. */
    public static final class Result implements AutoCloseable {
        private ByteBuffer data;

        Result(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer byteBuffer() {
            if (data == null) throw new IllegalStateException("Résultat déjà libéré");
            return data;
        }

        @Override
        public void close() {
            data = null;
        }
    }
}
