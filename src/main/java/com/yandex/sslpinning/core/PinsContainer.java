/*
 * Exposes the white, black and trusted pin containers of one storage.
 */
package com.yandex.sslpinning.core;

interface PinsContainer {
  StorageCertificateContainer getWhiteContainer();

  StorageCertificateContainer getBlackContainer();

  StorageCertificateContainer getTrustContainer();
}
