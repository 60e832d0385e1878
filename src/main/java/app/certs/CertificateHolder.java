package app.certs;

import android.os.RemoteException;
import android.util.Log;

import app.internal.CertificateBase;
import app.internal.CertificateLike;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Holds certificate bytes and compares them with other certificates by hash and content.
 */

abstract class CertificateHolder extends CertificateBase
{

    private final int code;

    /**
     * Certificate bytes.
     *
     * @param certBytes the first 25 bytes of the certificate
     */

    protected CertificateHolder(byte[] certBytes)
    {
        // Precondition: exactly 25 bytes. The hash covers only this prefix, so equal hashes do not
        // prove equal certificates.
        Preconditions.checkArgument(certBytes.length == 25);
        code = Arrays.hashCode(certBytes);
    }

    /**
     * Byte encoding.
     *
     * @param text String
     * @return the ISO-8859-1 bytes of the text
     */

    protected static byte[] toLatin1Bytes(String text)
    {
        try
        {
            // ISO-8859-1 is a charset every Java platform must support, so the catch cannot run in
            // practice. Each char becomes one byte.
            return text.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new AssertionError(e);
        }
    }

    abstract byte[] getBytes();

    @Override
    public final int getCertificateHash()
    {
        return code;
    }

    /**
     * Equality of the certificate bytes.
     *
     * @param obj Object
     * @return true if the bytes are equal, false otherwise.
     */

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof CertificateLike))
        {
            return false;
        }
        try
        {
            CertificateLike other = (CertificateLike) obj;
            // A hash mismatch rejects cheaply. A match still needs the full byte comparison below.
            if (other.getCertificateHash() != code)
            {
                return false;
            }
            // The other side's bytes come through a wrapped object that can throw RemoteException.
            // A null wrapper counts as not equal.
            IObjectWrapper wrapped = other.getWrappedBytes();
            if (wrapped != null)
            {
                byte[] otherBytes = (byte[]) ObjectWrapper.unwrap(wrapped);
                return Arrays.equals(getBytes(), otherBytes);
            }
            else
            {
                return false;
            }
        }
        catch (RemoteException e)
        {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
    }

    @Override
    public final IObjectWrapper getWrappedBytes()
    {
        return ObjectWrapper.wrap(getBytes());
    }

    @Override
    public final int hashCode()
    {
        return code;
    }
}
