/*
 * Computes certificate bytes on demand and keeps them behind a weak reference, so the array can be
 * reclaimed and is rebuilt on a later request.
 */
package app.certs;

import java.lang.ref.WeakReference;

/**
 * Certificate whose bytes are computed lazily and kept in a weak cache.
 */

abstract class CachedCertificate extends CertificateHolder
{
    /**
     * Shared empty reference whose get returns null, so the first getBytes call computes.
     */
    private static final WeakReference emptyRef = new WeakReference(null);
    private WeakReference cached;

    CachedCertificate(byte[] certBytes)
    {
        super(certBytes);
        cached = emptyRef;
    }

    protected abstract byte[] computeBytes();

    @Override
    final byte[] getBytes()
    {
        byte[] bytes;
        // The lock makes concurrent first calls compute once. The local keeps the array strongly
        // reachable until it is returned.
        synchronized (this)
        {
            bytes = (byte[]) cached.get();
            if (bytes == null)
            {
                bytes = computeBytes();
                cached = new WeakReference(bytes);
            }
        }
        return bytes;
    }
}
