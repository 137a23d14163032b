/*
 * Gathers network, locale, app and device snapshots at construction and renders them as the JSON
 * fields of a session payload. networkState is the only mutable part; SessionManager replaces it
 * on connectivity and lifecycle changes.
 */
package nu.bi.binuproxy.session;

import android.content.Context;

import java.util.Locale;

import nu.bi.binuproxy.Util;

/**
 * Payload to send to server when posting session data from this device.
 */
final class SessionPayload {
	final String userId = "";
	final String sessionKey = "";
	final long startTime;

	NetworkState networkState;
	final LocaleInfo localeInfo;
	final AppInfo appInfo;
	final DeviceInfo deviceInfo;

	final String appIdentifier = "";

	SessionPayload(Context context, long timestamp) {

		startTime = timestamp;

		// The network is captured first because LocaleInfo takes its country code from it.
		networkState = NetworkState.capture(context);

		localeInfo = new LocaleInfo(context, networkState.countryIso);

		appInfo = new AppInfo(context);

		deviceInfo = new DeviceInfo(context);

	}

	final String toJsonFields() {

		// Nested objects go in through their toString, so "c", "a", "d" and "l" hold bracketed
		// lists, while "aid", "ux" and "mid" always carry empty values.
		return String.format(Locale.US,
						"\"did\":%s,\"aid\":%s,\"ux\":%s,\"c\":%s,\"a\":%s,\"d\":%s,\"l\":%s,\"mid\":%s",
						Util.jsonEncode(deviceInfo.deviceId),
						Util.jsonEncode(appIdentifier),
						Util.jsonEncode(""),
						networkState,
						appInfo,
						deviceInfo,
						localeInfo,
						Util.jsonEncode(""));

	}

	@Override
	public String toString() {

		return String.format("{%s}", toJsonFields());

	}

}
