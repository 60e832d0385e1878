package app.internal;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * A certificate seen through its hash and its wrapped bytes; a remote one may fail with RemoteException.
 */
public interface CertificateLike {
    int getCertificateHash() throws RemoteException;

    IObjectWrapper getWrappedBytes() throws RemoteException;
}
