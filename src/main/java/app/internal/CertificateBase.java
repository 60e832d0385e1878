package app.internal;

/**
 * Base of the local certificates, comparable with any CertificateLike.
 */
public abstract class CertificateBase implements CertificateLike {
}
