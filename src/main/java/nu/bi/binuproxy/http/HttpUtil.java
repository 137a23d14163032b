package nu.bi.binuproxy.http;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * HTTP utility methods.
 */
public class HttpUtil {
	private static long lastSendTime;
	/**
	 * Minimum gap between context sends: 8 * 60 * 1000 = 480000 ms, eight minutes. lastSendTime
	 * starts at 0, so the first call always sends.
	 */
	private static long sendInterval = 8 * 60 * 1000L;

	private HttpUtil() {
	}

	interface GetService {
		@GET
		Call<ResponseBody> get(
				@Url String url,
				@HeaderMap Map<String, String> headers,
				@QueryMap Map<String, String> parameters);
	}

	/**
	 * Perform HTTP get synchronously.
	 *
	 * @param path    location to add to the host, or full URL to get
	 * @param headers additional request headers
	 * @return response or {@code null} in case of failure
	 */
	public static Response<ResponseBody> sGet(String path, @Nullable Map<String, String> headers) {
		if (!Http.isInitialized()) return null;
		Map<String, String> h = BinuHeaders.buildHeaders(false, 512);
		if (headers != null && !headers.isEmpty()) h.putAll(headers);

		Uri uri = Uri.parse(path).normalizeScheme();

		Map<String, String> params = new HashMap<>();

		// Query parameters move into the map and are cut from the URL below, so Retrofit appends
		// them once. For a repeated key only the first value is kept.
		for (String k : uri.getQueryParameterNames()) params.put(k, uri.getQueryParameter(k));

		GetService service = Http.retrofit.create(GetService.class);
		// Drops everything from the first '?', e.g. "/a/b?x=1&y=2" becomes "/a/b".
		Call<ResponseBody> call = service.get(path.replaceAll("\\?.*", ""), h, params);

		Response<ResponseBody> response;
		try {
			// Repeats only while the server answers 500 with reason EAGAIN and sets flag 0x10000.
			// There is no attempt limit. Flag 0x20000 is carried into the retry headers.
			while (true) {

				response = call.execute();

				int flags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
				Http.ErrorReason reason = Http.parseReasonCode(response.message());

				if (response.code() != 500) break;

				if (reason != Http.ErrorReason.EAGAIN) break;

				// only retry when the server asks for it
				if ((flags & 0x10000) != 0x10000) break;

				// The stale X-Binu headers must go before putAll, or they would overwrite the
				// fresh ones built for the retry.
				h.remove("X-Binu");
				h.remove("X-Binu-Context");
				Map<String, String> retryHeaders = BinuHeaders.buildHeaders(true, 512 |
						(flags & 0x20000));
				retryHeaders.putAll(h);

				for (String k : h.keySet()) {

					retryHeaders.put(k, h.get(k));

				}

				// A Retrofit Call can be executed only once, so each retry needs a new Call.
				call = service.get(path.replaceAll("\\?.*", ""), retryHeaders, params);

			}
		} catch (IOException e) {

			Log.e("HttpUtil", "sGet: ", e);

			return null;

		}

		return response;
	}

	/**
	 * Send client context to the server.
	 */
	public static void sendBinuContext() {
		long now = System.currentTimeMillis();

		if (Http.isInitialized() && (lastSendTime + sendInterval) <= now) {
			RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "");

			new HttpPut("/client", null, BinuHeaders.getHeaders(true), body){
				@Override
				protected void onSuccess(Response<ResponseBody> response, String rawBody) {

					super.onSuccess(response, rawBody);

				}
			};

			// The time is stamped when the put is created, not in onSuccess, so a failed send
			// still waits the full interval.
			lastSendTime = now;
		}
	}

	/**
	 * Compute absolute URL from root URL and link.
	 *
	 * @param link link to compute url from
	 * @param root root link URL to use for reference
	 * @return absolute URL
	 */
	public String getAbsoluteUrl(String link, String root) {
		if (link.startsWith("http://") || link.startsWith("https://")) return link;

		// An empty link throws StringIndexOutOfBoundsException here.
		if (link.substring(0, 1).equals("/")) {
			int firstSlash = root.indexOf('/', 8);

			if (firstSlash >= 8) root = root.substring(0, firstSlash);

			return root + link;
		} else {
			int lastSlash = root.lastIndexOf('/');

			// Below 8 the only slashes belong to the scheme, so the root has no path.
			if (lastSlash < 8)
				root = root + "/";
			else
				root = root.substring(0, lastSlash + 1);

			return root + link;
		}
	}
}
