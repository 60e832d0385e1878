package app.cache;

import app.buffer.ReadableBuffer;
import app.ref.ResourceReference;
import app.util.Checks;

/**
 * Read-only view over the first length bytes of a memory block. It keeps its own duplicate of the
 * reference and releases it in close(); the caller still owns the reference it passed in.
 */
public class CacheSlice implements ReadableBuffer {
    ResourceReference entry;
    private final int length;

    public CacheSlice(ResourceReference dataSlice, int sliceLength) {
        Checks.checkNotNull(dataSlice);
        // A length of zero is allowed, and it can be at most the block size, so any index below
        // length falls inside the block.
        Checks.checkArgument(sliceLength >= 0 && sliceLength <= ((MemoryBlock) dataSlice.get()).getSize());
        this.entry = dataSlice.duplicate();
        this.length = sliceLength;
    }

    synchronized void checkNotClosed() {
        if (this.isClosed()) {
            throw new ReadableBuffer.BufferClosedException();
        }
    }

    @Override
    public synchronized void close() {
        ResourceReference.closeSafely(this.entry);
        this.entry = null;
    }

    @Override
    public synchronized boolean isClosed() {
        return !ResourceReference.isValid(this.entry);
    }

    @Override
    public synchronized byte readByte(int n10) {
        // The closed check runs first, so a closed slice throws BufferClosedException rather than
        // an argument error.
        this.checkNotClosed();
        Checks.checkArgument(n10 >= 0);
        Checks.checkArgument(n10 < this.length);
        Checks.checkNotNull(this.entry);
        return ((MemoryBlock) this.entry.get()).getByte(n10);
    }

    @Override
    public synchronized int readBytes(int n10, byte[] byArray, int n11, int n12) {
        this.checkNotClosed();
        // Only the end is checked against length. For example, offset 10 with count 6 needs length
        // of at least 16.
        Checks.checkArgument(n10 + n12 <= this.length);
        Checks.checkNotNull(this.entry);
        return ((MemoryBlock) this.entry.get()).copyBytes(n10, byArray, n11, n12);
    }

    @Override
    public synchronized int size() {
        this.checkNotClosed();
        return this.length;
    }
}
