/*
 * Runs HTTP requests for a native object through OkHttp and reports their progress back to it as
 * numbered states. open() resets any earlier request, builds a per-request client and request,
 * picks a proxy from the configured rules and adds basic auth. setRequestHeader() and setProxy()
 * then adjust those builders, and send() enqueues the call. On OkHttp's thread the status text and
 * headers go into mResponse, and then HEADERS_RECEIVED, body chunks as LOADING and finally DONE
 * pass through onStateChanged(). The native handle in mSelf is also the lock: destroy() zeroes it,
 * and every report after that is dropped.
 */
package hr.zalritro.arthur.common;

import android.text.TextUtils;

import okio.BufferedSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

public class HttpCallback {
	/**
	 * Sequence number from InstanceTracker, used only to tag log lines.
	 */
	private final int mId;
	private static final short HTTP_STATE_UNSENT = 0;
	private static final short HTTP_STATE_OPENED = 1;
	private static final short HTTP_STATE_HEADERS_RECEIVED = 2;
	private static final short HTTP_STATE_LOADING = 3;
	private static final short HTTP_STATE_DONE = 4;
	private static final OkHttpClient theHttp = new OkHttpClient();
	/**
	 * Process-wide counters: lastId gives each instance the next id starting at 1, and liveCount
	 * rises in the constructor, falls in destroy() and appears only in logs.
	 */
	static abstract class InstanceTracker{
		private static int lastId = 0;
		private static int liveCount = 0;
	}
	/**
	 * Native handle, zero once destroy() has run; the array itself is the monitor, so a dispatch
	 * to native never sees the handle change halfway.
	 */
	private final long[] mSelf = {0};
	private Call mCall;
	private String mMethod;
	/**
	 * Set by open() from theHttp.newBuilder(), so each request gets its own proxy setting while
	 * sharing theHttp's connection pool; null before open() and after cleanup().
	 */
	private OkHttpClient.Builder mClientBuilder;
	private Request.Builder mReq;

	/**
	 * Parsed once per process by loadProxyRules() and kept in setting order; an empty list means
	 * no rule-based proxy.
	 */
	private static ArrayList<ProxyRule> sProxyRules;

	private static ProxyRule checkProxy(String url)
	{
		if(sProxyRules == null)
		{
			loadProxyRules();
		}

		for(ProxyRule rule : sProxyRules)
		{
			if(rule.pattern.matcher(url).find())
			{
				return rule;
			}
		}

		return null;
	}

	private final ResponseHeaders mResponse = new ResponseHeaders();

	/**
	 * Cancelling makes the call's onFailure see isCanceled() and stay silent, so an aborted or
	 * reopened request reports nothing more. The builders are dropped, so open() must run again
	 * before send().
	 */
	private void cleanup()
	{
		if(mCall != null)
		{
			mCall.cancel();
			mCall = null;
		}
		mResponse.reset();
		mClientBuilder = null;
		mReq = null;
	}

	@SuppressWarnings("unused")
	public HttpCallback(long nativeObject)
	{
		mSelf[0] = nativeObject;
		mId = ++InstanceTracker.lastId;
		InstanceTracker.liveCount++;
	}

	@SuppressWarnings("unused")
	public void destroy()
	{
		DiagnosticLog.verbose(this, DiagnosticLog.format("[%d %d] destroy", mId, --InstanceTracker.liveCount));
		cleanup();
		// Zeroed under the lock, so an onStateChanged() already dispatching finishes first and
		// every later one sees zero and returns.
		synchronized (mSelf) {
			mSelf[0] = 0;
		}
	}

	private static ProxyRule parseProxyRule(String in)
	{
		String[] parts = in.split("=");
		if (parts.length != 2) {
			return null;
		}
		String[] host_port = parts[1].split(":");
		if (host_port.length != 2) {
			return null;
		}
		try {
			return new ProxyRule(
				Pattern.compile(parts[0]),
				host_port[0],
				Integer.parseInt(host_port[1])
			);
		} catch (Exception ex) {
			return null;
		}
	}

	private static class ProxyRule {
		final Pattern pattern;
		final String host;
		final int port;
		ProxyRule(Pattern p, String h, int pt) {
			pattern = p; host = h; port = pt;
		}
	}

	// Rules are "pattern=host:port" entries separated by ';'.
	private static void loadProxyRules() {
		if(sProxyRules != null)
		{
			return;
		}

		// Assigned before the setting is read, so a missing or blank setting still leaves an empty
		// list and is not read again on later lookups.
		sProxyRules = new ArrayList<>();
		String rules = AppClass.getInstance().getString(
			StringIds.proxyRules
		);
		if (rules == null) {
			return;
		}
		rules = rules.trim();
		if (rules.length() == 0) {
			return;
		}
		// Entries that fail to parse are skipped; the rest keep their order.
		String[] ruleList = rules.split(";");
		for (String rule : ruleList) {
			ProxyRule proxyRule = HttpCallback.parseProxyRule(rule);
			if (proxyRule != null) {
				sProxyRules.add(proxyRule);
			}
		}
	}

	/**
	 * Status text and headers of the latest response, synchronized because OkHttp's thread writes
	 * them while the getters read. Names are stored lower-cased with Locale.US, so lookups ignore
	 * case and do not depend on the device locale.
	 */
	static class ResponseHeaders {
		private final Hashtable headers = new Hashtable();
		private String statusText = "";
		public synchronized void reset() {
			headers.clear();
			statusText = "";
		}
		public synchronized String getHeader(String header) {
			String h = (String) headers.get(header.toLowerCase(Locale.US));
			if (h == null) {
				return "";
			} else {
				return h;
			}
		}
		public synchronized void setHeaders(String newStatusText, Map newHeaders) {
			statusText = newStatusText;
			headers.clear();
			// Repeated headers are joined with ';': two Set-Cookie values "a=1" and "b=2" become
			// "a=1;b=2". Entries with a null key are skipped.
			for (Map.Entry e : (Set<Map.Entry>) newHeaders.entrySet()) {
				Object key = e.getKey();
				if (key == null) continue;
				headers.put(
					((String) key).toLowerCase(Locale.US), TextUtils.join(";", (Iterable) e.getValue())
				);
			}
		}
		/**
		 * Failure path: the status text becomes the error message and no headers remain.
		 */
		public synchronized void resetWithStatus(String newStatusText) {
			statusText = newStatusText; headers.clear();
		}

		public synchronized String getStatusText() {return statusText;}
	}

	private boolean nativesGone()
	{
		synchronized (mSelf)
		{
			return (mSelf[0] == 0);
		}
	}

	@SuppressWarnings("unused")
	public int getStatus()
	{
		return 0;
	}
	private void onStateChanged(short state)
	{
		onStateChanged(state, null, 0);
	}

	@SuppressWarnings("unused")
	public void forceData(boolean isBinary)
	{
	}

	@SuppressWarnings("unused")
	public void abort()
	{
		DiagnosticLog.debug(this, DiagnosticLog.format("[%d] abort", mId));
		// Cancels first, so the running call cannot report after this DONE.
		cleanup(); onStateChanged(HttpCallback.HTTP_STATE_DONE);
	}

	@SuppressWarnings("unused")
	public String getAllResponseHeaders()
	{
		StringBuilder sb = new StringBuilder();
		// One "name: value\r\n" line per stored header, with names in lower case and in the
		// Hashtable's iteration order.
		for (Map.Entry e : (Set<Map.Entry>) mResponse.headers.entrySet()) {
			sb.append((String) e.getKey());
			sb.append(": ");
			sb.append((String) e.getValue());
			sb.append("\r\n");
		}
		return sb.toString();
	}

	@SuppressWarnings("unused")
	public String getResponseHeader(String name)
	{
		String r = mResponse.getHeader(name);
		if (r == null) {
			return "";
		} else {
			return r;
		}
	}

	@SuppressWarnings("unused")
	public String getStatusText()
	{
		return mResponse.getStatusText();
	}

	@SuppressWarnings("unused")
	public boolean open(final String method, String url, boolean isAsync, String username, String password)
	{
		DiagnosticLog.debug(this, DiagnosticLog.format("[%d] open | url = %s", mId, url));
		// Only logged: send() always enqueues on OkHttp's threads, so a synchronous request runs
		// asynchronously as well.
		if (!isAsync)
			DiagnosticLog.info(this, DiagnosticLog.format("[%d] open | networking in main thread is not allowed", mId));
		cleanup();
		mMethod = method;

		mClientBuilder = theHttp.newBuilder();
		mReq = new Request.Builder().url(url);
		ProxyRule r = checkProxy(url);
		if (r != null) {
			// createUnresolved keeps the proxy host as a name, so no DNS lookup happens on this
			// thread.
			mClientBuilder.proxy(new Proxy(
				Proxy.Type.HTTP, InetSocketAddress.createUnresolved(r.host, r.port)
			));
		}
		// The Authorization header is added only when both user name and password are non-empty.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			mReq.header("Authorization", Credentials.basic(username, password));
		}

		onStateChanged(HttpCallback.HTTP_STATE_OPENED); return true;
	}

	@SuppressWarnings("unused")
	public void send(String data)
	{
		if (nativesGone()) {
			DiagnosticLog.info(this, DiagnosticLog.format("[%d] send |  C++ object is gone", mId));
			return;
		}

		if (data == null || data.length() <= 0) {
			// An empty body is sent as no body at all, or as an empty one for a method that needs
			// a body (POST, PUT...). A non-empty one is sent with no content type.
			mReq.method(mMethod, HttpMethod.requiresRequestBody(mMethod) ? RequestBody.create("", null) : null);
		} else {
			mReq.method(mMethod, RequestBody.create(
				data, null
			));
		}

		// Needs open() first, because mReq and mClientBuilder are set there; headers or a proxy
		// set after this line no longer affect the call.
		mCall = mClientBuilder.build().newCall(mReq.build());
		mCall.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A canceled call was ended by abort(), which reported DONE, or replaced by a reopen.
				if (call.isCanceled()) {
					return;
				}
				DiagnosticLog.info(HttpCallback.this, DiagnosticLog.format("[%d] send.onFailure", HttpCallback.this.mId), e);
				// The status text takes the exception message, and DONE goes out with status 0
				// because the one-argument onStateChanged passes count 0.
				mResponse.resetWithStatus(e.getMessage());
				onStateChanged(HttpCallback.HTTP_STATE_DONE);
				mCall = null;
			}

			@Override
			public void onResponse(Call call, Response resp) {
				DiagnosticLog.debug(HttpCallback.this, DiagnosticLog.format("[%d] send.onResponse | url = %s", HttpCallback.this.mId, resp.request().url()));
				// Headers are stored before HEADERS_RECEIVED is dispatched, so native code can
				// read them from inside that call.
				mResponse.setHeaders(resp.message(), resp.headers().toMultimap());
				if (!nativesGone()) {
					onStateChanged(HttpCallback.HTTP_STATE_HEADERS_RECEIVED);
				} else {
					DiagnosticLog.info(HttpCallback.this, DiagnosticLog.format("[%d] send.onResponse | C++ object is gone", HttpCallback.this.mId));
					mCall = null;
					return;
				}
				try (ResponseBody b = resp.body()) {
					if (b != null) {
						BufferedSource bs = b.source();
						// Chunks are up to 16384 bytes, and read() returns -1 at the end of the
						// body, which ends the loop. The same array is overwritten by the next
						// read, so each LOADING dispatch sees only its own chunk.
						byte[] bb = new byte[16384];
						int rr = 0;
						while ((rr = bs.read(bb)) > 0) {
							// If the native object goes away mid-body, reading stops; DONE is
							// still attempted and dropped by onStateChanged.
							if (nativesGone()) {
								break;
							}
							onStateChanged(HttpCallback.HTTP_STATE_LOADING, bb, rr);
						}
					}
					// For DONE the count slot carries the HTTP status code, e.g. 404, instead of a
					// byte count.
					onStateChanged(HttpCallback.HTTP_STATE_DONE, null, resp.code());
				} catch (IOException iox) {
					// A read error midway takes the failure path, so native gets DONE with the
					// error text after any LOADING chunks already sent.
					this.onFailure(call, iox);
				}
				// A canceled call's field was already cleared or replaced by cleanup(), so only a
				// call that is still current clears it.
				if (!call.isCanceled()) {
					mCall = null;
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public void setProxy(String host, int port)
	{
		if ((mClientBuilder) != null) {
			// Overrides any rule proxy chosen by open(). new InetSocketAddress resolves the host
			// at once on the calling thread, unlike the rule path.
			mClientBuilder.proxy(new Proxy(
				Proxy.Type.HTTP, new InetSocketAddress(host, port)
			));
		} else {
			DiagnosticLog.info(this, DiagnosticLog.format("[%d] setProxy - invalid state", mId));
		}
	}

	@SuppressWarnings("unused")
	public boolean setRequestHeader(String header)
	{
		if (mReq == null) {
			DiagnosticLog.info(this, DiagnosticLog.format("[%d] setRequestHeader | mReq is null", mId));
			return false;
		}
		// Splits on every ':', so "Accept: text/html" adds name "Accept" and value " text/html"
		// with the leading space kept. A value holding its own colon gives more than two parts and
		// is refused with false.
		String[] parts = header.split(":");
		if (parts.length != 2) {
			DiagnosticLog.info(this, DiagnosticLog.format("[%d] setRequestHeader | invalid header %s", mId, header));
			return false;
		} else {
			// addHeader keeps earlier values of the same name instead of replacing them.
			mReq.addHeader(parts[0], parts[1]);
		}
		return true;
	}

	/**
	 * Holds the mSelf lock across the native dispatch, so destroy() cannot zero the handle in the
	 * middle of it. Only states without data are logged, with count shown as the status.
	 */
	private void onStateChanged(short state, byte[] data, int count) {
		synchronized (mSelf) {
			if (mSelf[0] == 0) {
				DiagnosticLog.info(this, DiagnosticLog.format("[%d] onStateChanged | C++ object is gone", mId));
				return;
			} else if (data == null) {
				DiagnosticLog.verbose(this, DiagnosticLog.format(
					"[%d] onStateChanged | state = %d, status = %d",
					mId, state, count
				));
			}
			Natives.dispatchState(mSelf[0], state, data, count);
		}
	}
}
