package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;
import java.util.List;

public class TrustConfiguration {

  /**
   * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
   */
  static final long SCHEDULE_TIME_OUT_MILLIS;

  static {
    final long DAY_MILLIS = 86400000L;
    SCHEDULE_TIME_OUT_MILLIS = DAY_MILLIS;
  }

  /**
   * Defaults: updating enabled, file storage used, refresh once a day.
   */
  private boolean mPinsUpdatingEnabled = true;
  private boolean mMemoryOnlyStorage = false;
  private UuidProvider mUuidProvider;
  private long mRefreshPinsTimeoutMillis = SCHEDULE_TIME_OUT_MILLIS;
  private String mUpdatePinsUrl = "https://pins.example/api/v1/pins";
  private List<X509Certificate> mUpdateUrlCertificates;

  /**
   * Leaves mUuidProvider null.
   */
  @SuppressWarnings("unused")
  TrustConfiguration() {
  }

  public TrustConfiguration(UuidProvider uuidProvider) {
    mUuidProvider = uuidProvider;
  }

  public TrustConfiguration(UuidProvider uuidProvider, boolean enablePinsUpdate, boolean memoryOnlyStorage) {
    this(uuidProvider);
    mPinsUpdatingEnabled = enablePinsUpdate;
    mMemoryOnlyStorage = memoryOnlyStorage;
  }

  /**
   * Constructs trust configuration with custom refresh period for pins updating.
   *
   * @param uuidProvider provides to SslPinning information about Session uuid
   * @param enablePinsUpdate allows updating pins on demand
   * @param memoryOnlyStorage disables using storing pins to files that can be useful for testing and development
   * @param refreshPinsTimeoutMillis duration that pins are valid in the storage, after that time tries to access
   * the server and update pins
   */
  public TrustConfiguration(UuidProvider uuidProvider, boolean enablePinsUpdate, boolean memoryOnlyStorage,
                            long refreshPinsTimeoutMillis) {
    this(uuidProvider, enablePinsUpdate, memoryOnlyStorage);
    // No range check is made; zero or negative values are stored as given.
    mRefreshPinsTimeoutMillis = refreshPinsTimeoutMillis;
  }

  /**
   * Enables or disables updating of the pins
   *
   * @param enablePinsUpdate enables updating the pins
   */
  public void enablePinsUpdating(boolean enablePinsUpdate) {
    mPinsUpdatingEnabled = enablePinsUpdate;
  }

  /**
   * @param useOnlyMemoryStorage if true, pins are saved only to memory storage
   */
  public void useOnlyMemoryStorage(boolean useOnlyMemoryStorage) {
    mMemoryOnlyStorage = useOnlyMemoryStorage;
  }

  /**
   * The URL and the certificates used to trust it are always replaced together; null certs are
   * kept as null.
   */
  public void setUpdatePinsUrl(String updatePinsUrl, List<X509Certificate> certs) {
    mUpdatePinsUrl = updatePinsUrl;
    mUpdateUrlCertificates = certs;
  }

  /**
   * Setting the value back to exactly one day makes it count as not custom again.
   */
  public void setRefreshPinsTimeoutMillis(long refreshPinsTimeoutMillis) {
    mRefreshPinsTimeoutMillis = refreshPinsTimeoutMillis;
  }

  long getRefreshPinsTimeoutMillis() {
    return mRefreshPinsTimeoutMillis;
  }

  String getUpdatePinsUrl() {
    return mUpdatePinsUrl;
  }

  List<X509Certificate> getUpdateUrlCertificates() {
    return mUpdateUrlCertificates;
  }

  UuidProvider getUuidProvider() {
    return mUuidProvider;
  }

  boolean isMemoryOnlyStorageUsed() {
    return mMemoryOnlyStorage;
  }

  boolean isPinsUpdatingEnabled() {
    return mPinsUpdatingEnabled;
  }


}
