package app.certs;

/**
 * The set of known certificates.
 */

abstract class KnownCertificates
{
    /**
     * The primary certificate is listed first, then the secondary.
     */
    static final CertificateHolder[] certificates = {KnownCertificateData.primary, KnownCertificateData.secondary};
}
