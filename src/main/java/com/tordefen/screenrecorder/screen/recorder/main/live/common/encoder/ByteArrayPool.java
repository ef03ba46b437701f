/*
 * Pools byte arrays that carry a write position so buffers can be reused. The pool is a fixed slot
 * array of expected plus ten entries, and the first expected slots are pre-filled with chunkSize
 * buffers. acquire takes the first slot whose array is big enough, or allocates a new buffer.
 * release puts a buffer into the first empty slot or over a smaller one. Both calls synchronize on
 * the pool.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

public final class ByteArrayPool {
    private PooledBuffer buffers[];
    private final int chunkSize;
    private volatile int poolSize;

    public ByteArrayPool(int chunkSize) {
        this(chunkSize, 0);
    }

    public ByteArrayPool(int chunkSize, int expected) {
        this.chunkSize = chunkSize;
        this.poolSize = expected + 10;
        buffers = new PooledBuffer[poolSize];
        if (expected > 0) {
            for (int i = 0; i < expected; i++) {
                buffers[i] = new PooledBuffer(chunkSize);
            }
        }
    }

    public synchronized PooledBuffer acquire(int size) {
        for (int i = 0; i < poolSize; i++) {
            // First fit, not best fit. The slot is emptied so the buffer has a single holder until
            // it is released.
            if (buffers[i] != null && buffers[i].getData().length >= size) {
                PooledBuffer result = buffers[i];
                buffers[i] = null;
                return result;
            }
        }
        // can not find buffer with enough size from pool, new buffer directly
        return new PooledBuffer(size > chunkSize ? size : chunkSize);
    }

    public synchronized void release(PooledBuffer buffer) {
        buffer.reset();
        for (int i = 0; i < poolSize; i++) {
            // A smaller pooled buffer is overwritten and dropped. If every slot holds an equal or
            // larger buffer, the released one is not kept.
            if (buffers[i] == null || buffers[i].getData().length < buffer.getData().length) {
                buffers[i] = buffer;
                break;
            }
        }
    }

    public class PooledBuffer {
        private int position;
        private byte[] data;

        public PooledBuffer(int size) {
            data = new byte[size];
            position = 0;
        }

        public byte[] getData() {
            return data;
        }

        public int getPosition() {
            return position;
        }

        public void advance(int bytes) {
            position += bytes;
        }

        public void reset() {
            position = 0;
        }

        public void write(byte b) {
            data[position++] = b;
        }

        public void writeAt(byte b, int index) {
            // position becomes one past the highest index written, so it never moves backwards.
            data[index++] = b;
            position = index > position ? index : position;
        }
    }
}
