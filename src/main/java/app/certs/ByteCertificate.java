/*
 * Holds a full certificate byte array by reference, while the base class hashes only its first 25
 * bytes.
 */
package app.certs;

import java.util.Arrays;

/**
 * Certificate backed by a fixed byte array.
 */

final class ByteCertificate extends CertificateHolder
{
    private final byte[] bytes;

    ByteCertificate(byte[] certBytes)
    {
        super(Arrays.copyOfRange(certBytes, 0, 25));
        bytes = certBytes;
    }

    @Override
    final byte[] getBytes()
    {
        return bytes;
    }
}
