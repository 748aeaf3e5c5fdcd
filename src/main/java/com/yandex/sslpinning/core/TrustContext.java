/*
 * Captures the app version, private files directory and package name from an Android Context at
 * construction, and builds network handlers through TrustUtil.
 */
package com.yandex.sslpinning.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yandex.sslpinning.core.tinynet.NetworkHandler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

class TrustContext {

  private String mAppVersion;
  private String mAppFolderPath;
  private String mAppPackageName;

  /**
   * Reads package info with no flags; if the package manager cannot find this package, the version
   * falls back to "0.0".
   */
  TrustContext(Context androidContext) {
    try {
      final String packageName = androidContext.getPackageName();
      PackageInfo packageInfo = androidContext.getPackageManager().getPackageInfo(packageName, 0);
      mAppVersion = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      mAppVersion = "0.0";
    }
    mAppFolderPath = androidContext.getFilesDir().getAbsolutePath();
    mAppPackageName = androidContext.getPackageName();
  }

  String getAppVersion() {
    return mAppVersion;
  }

  String getAppFolderPath() {
    return mAppFolderPath;
  }

  String getAppPackageName() {
    return mAppPackageName;
  }

  /**
   * Uses this object's class only as the anchor for loading the bundled update certificates from
   * the class path.
   */
  NetworkHandler createNetworkHandler() throws GeneralSecurityException, IOException {
    return TrustUtil.newNetworkHandler(getClass());

  }

  /**
   * A null or empty list leaves the platform's default trust in place.
   */
  NetworkHandler createNetworkHandler(List<X509Certificate> acceptedIssuers) throws GeneralSecurityException, IOException {
    return TrustUtil.newNetworkHandler(acceptedIssuers);
  }
}
