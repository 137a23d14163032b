/*
 * Static entry point for the session. init builds the SessionPayload and NavigationState, and
 * lifecycle and navigation callbacks then record visited URLs into the current focus segment.
 * onNavigate closes that segment once the log interval has passed, or on stop. When connected, it
 * resends stored usage and then the current payload; when not, it queues the payload in the usage
 * database. All public methods except resetNavCount return early or a default until init has run,
 * and init does nothing unless Http is initialised.
 */
package nu.bi.binuproxy.session;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.BinuTracker;
import nu.bi.binuproxy.TrackAttributes;
import nu.bi.binuproxy.http.BinuHeaders;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.http.HttpDelete;
import nu.bi.binuproxy.http.HttpPut;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Tracks the client session and posts usage data.
 */
public abstract class SessionManager {
	private static final MediaType jsonMediaType = MediaType.parse("application/json");
	static BinuProxy.NetStatus netStatus = BinuProxy.NetStatus.UNKNOWN;
	/**
	 * session and navigationState are assigned together in init and are never cleared in this
	 * class.
	 */
	private static SessionPayload session;
	private static NavigationState navigationState;
	private static boolean initialized;

	private SessionManager() {
	}

	/**
	 * Compile a session payload.
	 *
	 * @return payload json string
	 */
	private static String buildSessionPayload() {

		if (!initialized) return null;

		// navigationState's toString supplies the fields, giving output such as {"v":2,"did":...}.
		return String.format("{%s,%s}", "\"v\":2", navigationState);

	}

	/**
	 * Post a JSON string to the usage endpoint.
	 *
	 * @param data JSON string to post
	 */
	private static void postUsage(String data) {

		if (!initialized) return;

		RequestBody body = RequestBody.create(jsonMediaType, data);

		// Both failure callbacks mark the newest segment dirty and copy the request body back into
		// the usage database, so a later connected onNavigate sends it again.
		new HttpPut("/usage", null, BinuHeaders.getHeaders(false), body) {

			@Override
			public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {

				super.onFailure(call, response);

				RequestBody body = call.request().body();

				int index = navigationState.focusPeriods.size() - 1;

				navigationState.focusPeriods.get(index).dirty = true;

				Buffer buffer = new Buffer();

				try {

					// If writing fails, the exception is printed and whatever reached the buffer
					// is still stored.
					body.writeTo(buffer);

				} catch (IOException e) {

					e.printStackTrace();

				}

				String bodystring = buffer.readUtf8();

				// keep the failed post for a later retry
				navigationState.usageDatabase.insertUsage(bodystring);

			}

			@Override
			public void onNetworkingProblem(RequestBody body, Throwable t) {

				super.onNetworkingProblem(body, t);

				int index = navigationState.focusPeriods.size() - 1;

				navigationState.focusPeriods.get(index).dirty = true;

				Buffer buffer = new Buffer();

				try {

					body.writeTo(buffer);

				} catch (IOException e) {

					e.printStackTrace();

				}

				String bodystring = buffer.readUtf8();

				navigationState.usageDatabase.insertUsage(bodystring);

			}

			@Override
			public void onSuccess(Response<ResponseBody> response, String rawBody) {

				super.onSuccess(response, rawBody);

			}

		};

	}

	public static String getDeviceId() {

		if (!initialized) return null;

		return session.deviceInfo.deviceId;

	}

	public static String getHNI() {

		if (!initialized) return null;

		return session.networkState.networkOperatorCode;

	}

	public static float getScreenDensity() {

		// Returns 1 before init, so callers scaling by density get unscaled values.
		if (!initialized) return 1;

		return session.deviceInfo.density;

	}

	/**
	 * Return current session data.
	 *
	 * @return A string containing the current session data.
	 */
	public static String getSession() {

		if (!initialized) return null;

		// Uses the same wrapper as buildSessionPayload, but with the session's device, app,
		// network and locale fields.
		return String.format("{%s,%s}", "\"v\":2", session.toJsonFields());

	}

	public static String getSimHNI() {

		if (!initialized) return null;

		return session.networkState.simOperatorCode;

	}

	/**
	 * Initialize session.
	 *
	 * @param context The context of the calling {@link Activity}.
	 */
	public static void init(Context context) {
		// Without Http, initialized stays false and most methods here return early.
		if (!Http.isInitialized()) return;

		session = new SessionPayload(context, System.currentTimeMillis());
		navigationState = new NavigationState(context, session);
		netStatus = BinuProxy.NetStatus.UNKNOWN;
		initialized = true;
	}

	/**
	 * Keep the network state that NetworkChangeReceiver captured.
	 *
	 * @param networkState The new {@link NetworkState}
	 */
	static void onNetworkChange(NetworkState networkState) {
		// Only replaces the stored snapshot; capture has already updated netStatus.
		if (initialized) session.networkState = networkState;
	}

	/**
	 * Handle lifecycle event.
	 *
	 * @param context The context of the calling {@link Activity}.
	 * @param event       The lifecycle event
	 */
	public static void onLifecycleEvent(Context context, BinuProxy.Event event) {

		if (!initialized) return;

		switch (event) {

			case ON_START:
				long time = System.currentTimeMillis();
				// Resets the newest segment's start as well, so the log interval in onNavigate
				// counts from this moment.
				navigationState.focusStart = time;
				session.networkState = NetworkState.capture(context);

				int index = navigationState.focusPeriods.size() - 1;

				SessionSegment segment = navigationState.focusPeriods.get(index);

				if (segment != null) {
					segment.start = time;
					// A complete segment stays complete; otherwise it becomes complete unless
					// netStatus, just refreshed by capture above, is OFFLINE.
					if (!segment.complete) segment.complete = (netStatus != BinuProxy.NetStatus.OFFLINE);
				}

				break;
			case ON_STOP:
				// Stop is handled as a navigation with a null URL, which always closes the segment
				// and sends or queues the payload.
				onNavigate(context, null, null);
				break;
			case ON_DESTROY:
				// Sends the navigation payload with DELETE to /client; a failure here is not
				// queued for retry.
				RequestBody body = RequestBody.create(jsonMediaType, buildSessionPayload());

				new HttpDelete("/client", BinuHeaders.getHeaders(false), body) {
					@Override
					public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
						// ignored, and not logged
					}

					@Override
					public void onSuccess(Response<ResponseBody> response, String rawBody) {
					}
				};
				break;
			default:
				break;
		}
	}

	/**
	 * Record a page visit and post usage data when the log interval has passed.
	 *
	 * @param url URL to add
	 * @param pageTitle       title of the page to add
	 */
	public static void onNavigate(Context context, String url, @Nullable String pageTitle) {

		if (!initialized) return;

		long now = System.currentTimeMillis();
		SessionSegment segment = navigationState.focusPeriods.get(navigationState.focusPeriods.size() - 1);

		// Counts every call, including the null-URL call that comes from ON_STOP.
		navigationState.navCount++;

		if (url != null) {
			segment.entries.add(url);
		}

		TrackAttributes ta = new TrackAttributes();
		ta.setUrl(url).setTitle(pageTitle);
		BinuTracker.track(BinuTracker.TrackType.VIEW, ta);

		// Example: with a log interval of 60000 and segment.start at 10000, a call at 70000 closes
		// the segment, while a call at 69999 only records its URL, unless url is null.
		if (session != null &&
						((now - segment.start) >= BinuProxy.getSettings().getLogInterval() || url == null)) {

			segment.end = now;

			NetworkState network = session.networkState;

			boolean netIsOK = false;

			if (network != null && network.networkInfo != null && network.networkInfo.isConnected()) {

				// send and clear the stored usage entries
				UsageDatabase db = navigationState.usageDatabase;
				ArrayList<String> arrayList = new ArrayList<String>();

				// Each stored row is read and then deleted at once, before it is reposted; a
				// repost that fails is queued again by postUsage's failure callbacks.
				Cursor result = db.getReadableDatabase().rawQuery("select * from usage", null);
				result.moveToFirst();

				while (!result.isAfterLast()) {

					arrayList.add(result.getString(result.getColumnIndex(UsageDatabase.USAGE_COLUMN_JSON)));
					int id = result.getInt(result.getColumnIndex(UsageDatabase.USAGE_COLUMN_ID));

					db.getWritableDatabase().delete(UsageDatabase.USAGE_TABLE_NAME,
									UsageDatabase.USAGE_COLUMN_ID + " = ? ",
									new String[]{Integer.toString(id)});

					result.moveToNext();

				}

				result.close();

				for (String data : arrayList) {

					try {

						JSONObject json = new JSONObject(data);

						// Queued payloads get their "time" set to the current moment; rows without
						// that key are sent unchanged.
						if (json.has("time")) {

							json.remove("time");

							json.put("time", now);
						}

						postUsage(json.toString());

					} catch (JSONException e) {

						// Rows that are not valid JSON are logged and lost, because they were
						// already deleted above.
						Log.e("SessionManager", "onNavigate: " + data, e);

					}

				}

				// The current payload is posted after the backlog.
				postUsage(buildSessionPayload());

				// The connection state read after the posts becomes the complete flag of the next
				// segment.
				netIsOK = network.networkInfo.isConnected();

			} else {

				segment.dirty = true;

				// While offline, the payload is queued as it is and posted on the next connected
				// close.
				navigationState.usageDatabase.insertUsage(buildSessionPayload());

				if (session != null && network != null && network.networkInfo != null && network.networkInfo.isConnected()) netIsOK = true;

			}

			// Starts a new segment at now and persists navCount.
			navigationState.resetFocus(context, now, now, netIsOK);
		}
	}

	/**
	 * Reset the current {@link NavigationState} context navigation count to zero.
	 */
	public static void resetNavCount() {
		// Needs init to have run, since navigationState is null before then.
		navigationState.navCount = 0;
	}
}
