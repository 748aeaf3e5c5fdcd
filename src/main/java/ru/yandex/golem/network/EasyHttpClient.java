/*
 * A single shared Apache HTTP client with 30-second connect and read timeouts, which retries
 * failed requests and unpacks gzip response bodies. The DefaultHttpClient base calls the
 * overridden factory methods to get its connection manager and retry handler. The manager is a
 * pooled, thread-safe one that knows only the https scheme on port 443 and checks hostnames
 * strictly; if building it throws, a single-connection manager is used instead. A response
 * interceptor swaps in a decompressing entity when the body is gzip-encoded.
 */
package ru.yandex.golem.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class EasyHttpClient extends DefaultHttpClient {

	private static final String LOG_TAG = EasyHttpClient.class
			.getSimpleName();

	/**
	 * Created eagerly when the class loads; getHttpClient hands this same instance to every
	 * caller, so all of them share one pool and one set of params.
	 */
	private static final EasyHttpClient HTTP_CLIENT = new EasyHttpClient();

	private EasyHttpClient() {
		super();
		// Values are in milliseconds: 30000 gives 30 seconds to connect, and the next line gives
		// 30 seconds of read inactivity on the socket.
		getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		// Transparently unpack gzip-encoded response bodies
		addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context)
					throws HttpException, IOException {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				// Content-Encoding may list several codings, so each element is checked. The
				// entity is wrapped on the first "gzip" match and the method then returns, so it
				// is never wrapped twice; "deflate" alone leaves the body unchanged.
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(
									response.getEntity()));
							return;
						}
					}
				}
			}
		});
	}

	protected ClientConnectionManager createClientConnectionManager() {
		ClientConnectionManager result = null;
		try {
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// With Expect: 100-continue off, POST bodies go out without waiting for the server's
			// go-ahead; with the stale check off, pooled connections are not probed before reuse.
			params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
			params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
			params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);

			// The per-route cap equals the total, so one host can take all 50 pooled connections.
			ConnManagerParams.setMaxTotalConnections(params, 50);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(50));

			SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
			factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", factory, 443));

			result = new ThreadSafeClientConnManager(params, schemeRegistry);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Got erorr while creating connetion manager", e);
			// Fallback so the client still gets a manager when the pooled setup throws; the error
			// is logged first.
			result = new SingleClientConnManager(null, null);
		}
		return result;
	}

	protected HttpRequestRetryHandler createHttpRequestRetryHandler() {
		// Up to 3 retries; true lets requests be retried even after they were fully sent, which
		// matters for non-idempotent POSTs.
		return new DefaultHttpRequestRetryHandler(3, true);
	}

	public static EasyHttpClient getHttpClient() {
		return HTTP_CLIENT;
	}

	/**
	 * getContent builds a new GZIPInputStream over the wrapped stream on each call, so callers
	 * read the decompressed bytes.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// -1 means unknown length, because the decompressed size differs from the compressed
			// Content-Length.
			return -1;
		}
	}
}
