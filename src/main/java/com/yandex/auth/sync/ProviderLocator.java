/*
 * Base for finders that pick some package. It captures the context, its PackageManager and this
 * app's own package name at construction, so subclasses can compare their result to this app.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class ProviderLocator {

	protected PackageManager packageManager;
	protected String packageName;
	protected Context context;

	public ProviderLocator(Context context) {
		this.context = context;
		packageManager = context.getPackageManager();
		packageName = context.getPackageName();
	}

	public abstract String findPackageName();

	public final boolean isCurrentPackage() {
		String otherPackage = findPackageName();
		// A null result from findPackageName counts as not the current package.
		return otherPackage != null && otherPackage.equals(packageName);
	}

}
