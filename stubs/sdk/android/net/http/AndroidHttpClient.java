/*
 * Stand-in for Android's android.net.http.AndroidHttpClient, which no package registry serves and
 * which the Android versions the tests run on no longer ship. It hands every request on to
 * httpclient's DefaultHttpClient, with a pooled connection manager so that threads can share it,
 * and sends the given user agent.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient() {
		super(new PoolingClientConnectionManager());
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}
