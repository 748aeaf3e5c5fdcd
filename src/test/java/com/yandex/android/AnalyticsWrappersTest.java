package com.yandex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDescription;
import com.yandex.android.startup.identifier.metricawrapper.MetricaStartupClientIdentifierProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsWrappersTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<StartupClientIdentifierData> results = new ArrayList<>();

	@Test
	public void providerDeliversStoredIdentifiersToCallbackAndLegacyBundle() throws Exception {
		MetricaStartupClientIdentifierProvider provider = new MetricaStartupClientIdentifierProvider(context);
		provider.requestCallback(context, results::add);
		@SuppressWarnings("deprecation")
		Future<Bundle> legacy = provider.requestStartupClientIdentifier(context, null);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

		assertEquals(1, results.size());
		StartupClientIdentifierData data = results.get(0);
		assertEquals(StartupClientIdentifierDescription.ErrorCode.OK, data.getErrorCode());
		assertNotNull(data.getUuid());
		assertEquals(data.getUuid(), provider.get(context).getUuid());
		assertTrue(legacy.isDone());
		assertEquals(data.getDeviceId(), legacy.get().getString(StartupClientIdentifierDescription.ResultKey.DEVICE_ID));
	}

	@Test
	public void providerReportsNetworkErrorWhenOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions =
				new String[] {android.Manifest.permission.ACCESS_NETWORK_STATE};
		shadowOf((Application) context).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);

		new MetricaStartupClientIdentifierProvider(context).requestCallback(context, results::add);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

		assertEquals(1, results.size());
		assertEquals(StartupClientIdentifierDescription.ErrorCode.NETWORK, results.get(0).getErrorCode());
	}
}
