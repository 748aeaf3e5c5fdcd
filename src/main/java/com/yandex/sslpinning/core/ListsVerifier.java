/*
 * Three yes-or-no checks of a certificate chain: against the black list, the white list and the
 * pin list.
 */
package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;

interface ListsVerifier {

    boolean verifyBlackList(X509Certificate[] x509Certificates);

    boolean verifyWhiteList(X509Certificate[] x509Certificates);

    boolean verifyPinList(X509Certificate[] x509Certificates);
}
