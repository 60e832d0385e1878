package certs;

/**
 * Google Play services are missing, outdated or unusable on this device.
 */
public class CertException extends Exception {
    public CertException(Throwable cause) {
        super(cause);
    }
}
