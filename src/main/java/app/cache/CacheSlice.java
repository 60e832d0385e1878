/*
 * Exposes the first `length` bytes of a shared MemoryChunk as a PooledByteBuffer. The constructor
 * clones the caller's reference, so the slice holds its own reference. close releases that
 * reference and nulls the field; after that isClosed reports true and every other accessor throws
 * ClosedException. All methods synchronize on the instance, so close cannot interleave with a
 * read.
 */
package app.cache;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.memory.MemoryChunk;

import java.nio.ByteBuffer;

public class CacheSlice implements PooledByteBuffer {
    CloseableReference entry;
    private final int length;

    public CacheSlice(CloseableReference dataSlice, int sliceLength) {
        Preconditions.checkNotNull(dataSlice);
        // Length may run from zero up to the chunk size inclusive; for a chunk of 4096 bytes, 0
        // and 4096 pass and 4097 fails.
        Preconditions.checkArgument(sliceLength >= 0 && sliceLength <= ((MemoryChunk) dataSlice.get()).getSize());
        // The caller keeps its own reference and still has to close dataSlice itself.
        this.entry = dataSlice.clone();
        this.length = sliceLength;
    }

    synchronized void checkNotClosed() {
        if (this.isClosed()) {
            throw new PooledByteBuffer.ClosedException();
        }
    }

    @Override
    public synchronized void close() {
        CloseableReference.closeSafely(this.entry);
        // Nulling the field is what makes isValid, and so isClosed, report closed from now on.
        this.entry = null;
    }

    @Override
    public synchronized boolean isClosed() {
        return !CloseableReference.isValid(this.entry);
    }

    @Override
    public synchronized byte read(int offset) {
        // The closed check runs first, so a closed slice throws ClosedException rather than
        // an argument error.
        this.checkNotClosed();
        Preconditions.checkArgument(offset >= 0);
        Preconditions.checkArgument(offset < this.length);
        Preconditions.checkNotNull(this.entry);
        return ((MemoryChunk) this.entry.get()).read(offset);
    }

    @Override
    public synchronized int read(int offset, byte[] buffer, int bufferOffset, int count) {
        this.checkNotClosed();
        // Only the end of the range is checked against the slice length: with length 10, offset 6
        // and count 4 pass (6 + 4 = 10), while count 5 fails.
        Preconditions.checkArgument(offset + count <= this.length);
        Preconditions.checkNotNull(this.entry);
        return ((MemoryChunk) this.entry.get()).read(offset, buffer, bufferOffset, count);
    }

    @Override
    public synchronized ByteBuffer getByteBuffer() {
        this.checkNotClosed();
        return ((MemoryChunk) this.entry.get()).getByteBuffer();
    }

    @Override
    public synchronized long getNativePtr() {
        this.checkNotClosed();
        return ((MemoryChunk) this.entry.get()).getNativePtr();
    }

    @Override
    public synchronized int size() {
        this.checkNotClosed();
        // Reports the slice length given at construction, not the size of the underlying chunk.
        return this.length;
    }
}
