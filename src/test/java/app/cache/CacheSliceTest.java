package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.memory.BufferMemoryChunk;

import org.junit.Test;

public class CacheSliceTest {
    @Test
    public void readsWithinLengthAndRefusesAfterClose() {
        BufferMemoryChunk chunk = new BufferMemoryChunk(8);
        chunk.write(0, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8);
        CloseableReference<BufferMemoryChunk> ref = CloseableReference.of(chunk);
        PooledByteBuffer slice = new CacheSlice(ref, 4);

        byte[] out = new byte[4];
        assertEquals(4, slice.read(0, out, 0, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, out);
        assertEquals(3, slice.read(2));
        assertThrows(IllegalArgumentException.class, () -> slice.read(4));
        assertThrows(IllegalArgumentException.class, () -> slice.read(2, out, 0, 3));

        slice.close();
        assertTrue(slice.isClosed());
        assertThrows(PooledByteBuffer.ClosedException.class, () -> slice.read(0));
        // The caller's reference stays usable after the slice is closed.
        assertEquals(5, ref.get().read(4));
    }
}
