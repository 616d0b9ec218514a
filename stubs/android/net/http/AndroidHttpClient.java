/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient (the
 * org.apache.http.legacy library), which no registry serves. Only the members
 * the SDK calls; the work is done by Apache HttpClient 4.0.1, routed through
 * java.net.ProxySelector.getDefault(), so the http.proxyHost/http.proxyPort
 * settings point every request at this machine.
 */
package android.net.http;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private final DefaultHttpClient mClient = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(mClient.getParams(), userAgent);
		mClient.setRoutePlanner(new ProxySelectorRoutePlanner(
				mClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
