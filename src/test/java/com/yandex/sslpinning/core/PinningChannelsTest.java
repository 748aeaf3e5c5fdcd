package com.yandex.sslpinning.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.squareup.okhttp.OkHttpClient;
import com.yandex.sslpinning.extended.PinningUiUtil;
import com.yandex.sslpinning.extended.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.PinUpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinningChannelsTest {
	/** A well-formed pin of no key that the server has. */
	private static final String OTHER_PIN = "47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=";
	private static final UuidProvider UUID = () -> "test-uuid";

	private final Application context = RuntimeEnvironment.getApplication();
	private X509Certificate serverCert;
	private String serverPin;
	private PinUpdateServer server;

	@Before
	public void setUp() throws Exception {
		try (FileInputStream in = new FileInputStream("target/tls/localhost.cer")) {
			serverCert = PinningUtil.readCertificate(in);
		}
		serverPin = TrustUtil.getFingerprint(serverCert);
		server = new PinUpdateServer(Collections.<String>emptyList(), Collections.<String>emptyList());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private TrustConfiguration offline() {
		return new TrustConfiguration(UUID, false, true);
	}

	@Test
	public void volleyChannelAcceptsPinnedServer() throws Exception {
		NetworkChannel<RequestQueue> channel = new NetworkVolleyChannelBuilder(context).setTrustConfiguration(offline()).build();
		channel.getTrustManager().getPinListContainer().addCertificate(serverCert);

		RequestFuture<String> future = RequestFuture.newFuture();
		channel.getClient().add(new StringRequest(server.url(), future, future));
		while (!future.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(future.get().contains("\"trust\":[]"));
	}

	@Test
	public void okHttpChannelRejectsServerThatPinsDoNotAllow() throws Exception {
		NetworkChannel<OkHttpClient> channel = new NetworkOkHttpChannelBuilder(context).setTrustConfiguration(offline()).build();
		channel.getTrustManager().getPinListContainer().addCertificatePin(OTHER_PIN);
		try {
			channel.getClient().newCall(new com.squareup.okhttp.Request.Builder().url(server.url()).build()).execute();
			fail("pinning must refuse the server");
		} catch (SSLException e) {
			assertTrue(PinningUtil.isSslPinningError(e));
		}
	}

	@Test
	public void rejectedChainGoesToListenerWhoseAnswerDecides() throws Exception {
		NetworkChannel<HttpClient> channel = new NetworkApacheChannelBuilder(context).setTrustConfiguration(offline()).build();
		channel.getTrustManager().getPinListContainer().addCertificatePin(OTHER_PIN);
		AtomicReference<Boolean> trust = new AtomicReference<>(false);
		channel.getTrustManager().addPinningListener(issue -> {
			if (trust.get()) {
				issue.trust();
			} else {
				issue.notTrust();
			}
		});

		try {
			channel.getClient().execute(new HttpGet(server.url()));
			fail("not trusted");
		} catch (IOException expected) {
		}
		trust.set(true);
		assertEquals(200, channel.getClient().execute(new HttpGet(server.url())).getStatusLine().getStatusCode());
	}

	@Test
	public void pinListsUpdateFromServerAfterPinError() throws Exception {
		server.setPins(Collections.singletonList(serverPin), Collections.<String>emptyList());
		TrustConfiguration configuration = new TrustConfiguration(UUID, true, true);
		configuration.setUpdatePinsUrl(server.url(), Collections.singletonList(serverCert));
		PinningTrustManager trustManager = new PinningTrustManager(context, configuration);
		trustManager.getPinListContainer().addCertificatePin(OTHER_PIN);

		try {
			trustManager.checkServerTrusted(new X509Certificate[] {serverCert}, "RSA");
			fail("the app's pin alone does not allow the server");
		} catch (CertificatePinningException expected) {
		}
		for (int i = 0; i < 500; i++) {
			try {
				trustManager.checkServerTrusted(new X509Certificate[] {serverCert}, "RSA");
				return;
			} catch (CertificatePinningException notYet) {
				Thread.sleep(10);
			}
		}
		fail("the server's pin list never arrived");
	}

	@Test
	public void warningDialogButtonsDecideTheIssue() {
		TrustIssue issue = new TrustIssue(new MessageManager(new AppStoreCoordinator().getWhiteContainer()),
				new X509Certificate[] {serverCert});
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

		PinningUiUtil.showSSLPinningDialogSupport(activity.getSupportFragmentManager(), issue);
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog dialog = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("com.yandex.sslpinning.extended.pinning_dialog")).getDialog();
		String text = ((TextView) dialog.findViewById(R.id.ssl_pinning_dialog_text)).getText().toString();
		assertTrue(text, text.startsWith(context.getString(R.string.ssl_pinning_dialog_text)));
		assertTrue(text, text.contains("CN=localhost"));

		dialog.findViewById(R.id.ssl_pinning_button_proceed).performClick();
		assertTrue(issue.isResolved());
	}
}
