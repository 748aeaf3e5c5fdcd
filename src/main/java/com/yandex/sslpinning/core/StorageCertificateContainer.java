package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Pins are Base64 SHA-256 public key hashes stored under mType, so containers of different types
 * can share one storage.
 */
class StorageCertificateContainer implements CertificateContainer {

  private PinStorage mPinStorage;
  private String mType;

  /**
   * Constructs certificate container for specific storage and type of certificate
   *
   * @param pinStorage storage that contains certificate pins
   * @param type certificate type (trusted, blocked, etc)
   */
  StorageCertificateContainer(PinStorage pinStorage, String type) {
    this(pinStorage, type, null);
  }

  /**
   * Constructs certificate container for specific storage and type of certificate
   *
   * @param pinStorage storage that contains certificate pins
   * @param type certificate type (trusted, blocked, etc)
   * @param defaultPins default list of pins for the container, can be {@code null} for not using
   */
  StorageCertificateContainer(PinStorage pinStorage, String type, String[] defaultPins) {
    mPinStorage = pinStorage;
    mType = type;
    // Default pins are registered with the storage for this type only when given.
    if (defaultPins != null) {
      mPinStorage.addDefaultValues(mType, defaultPins);
    }
  }

  @Override
  public int addAllCertificates(Collection<X509Certificate> certs) {
    int counter = 0;
    for (X509Certificate cert : certs) {
      counter += addCertificate(cert) ? 1 : 0;
    }
    return counter;
  }

  @Override
  public boolean addCertificate(X509Certificate cert) {
    // Keyed by public key, so a reissued certificate with the same key matches the same pin.
    String pin = TrustUtil.getFingerprint(cert);
    return addCertificatePin(pin);
  }

  @Override
  public boolean removeCertificate(X509Certificate cert) {
    String pin = TrustUtil.getFingerprint(cert);
    return removeCertificatePin(pin);
  }

  @Override
  public boolean addCertificatePin(String pin) {
    // Throws IllegalArgumentException before touching storage if the pin is not 32 decoded bytes.
    TrustUtil.checkPin(pin);
    return mPinStorage.addItem(mType, pin);
  }

  @Override
  public boolean removeCertificatePin(String key) {
    TrustUtil.checkPin(key);
    return mPinStorage.removeItem(mType, key);
  }

  @Override
  public void clear() {
    // Writes an empty set rather than removing the type entry.
    mPinStorage.setItems(mType, new HashSet<String>());
  }

  Set<String> getPins() {
    Set<String> savedArray = mPinStorage.read(mType);
    // Never returns null; a type with nothing stored yields a new empty set.
    if (savedArray == null) {
      savedArray = new HashSet<>();
    }
    return savedArray;
  }

  long getLastModified() {
    return mPinStorage.getLastModified();
  }

  void updateLastModified() {
    mPinStorage.updateLastModified();
  }

}
