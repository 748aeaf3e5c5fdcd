/*
 * Contract for adding, removing and clearing pinned certificates, given either as pin strings or
 * as X509 certificates.
 */
package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;
import java.util.Collection;

public interface CertificateContainer {

    boolean addCertificatePin(String cert);

    boolean addCertificate(X509Certificate certificate);

    boolean removeCertificatePin(String cert);

    boolean removeCertificate(X509Certificate certificate);

    int addAllCertificates(Collection<X509Certificate> coll);

    void clear();
}
