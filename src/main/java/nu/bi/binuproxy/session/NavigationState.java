/*
 * Holds per-session navigation data: a list of focus segments whose last entry collects visited
 * URLs, a navigation counter persisted in shared preferences, and the SQLite store for queued
 * usage posts. SessionManager changes these fields directly and serialises them through toString
 * as the fields of a usage payload.
 */
package nu.bi.binuproxy.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;

/**
 * Tracks usage within domains the user visits.
 */
final class NavigationState {
	boolean dataTest;
	int navCount;
	long focusStart;
	final UsageDatabase usageDatabase;
	final List<SessionSegment> focusPeriods = new ArrayList<>();
	private final String deviceId;

	NavigationState(Context context, SessionPayload sessPayload) {
		focusStart = sessPayload.startTime;
		deviceId = sessPayload.deviceInfo.deviceId;
		// The list starts with one segment, so callers that read the last index never find it
		// empty.
		focusPeriods.add(new SessionSegment(focusStart, focusStart, true));
		usageDatabase = new UsageDatabase(context);
		SharedPreferences prefs = context.getSharedPreferences(BinuProxy.BINU_PREF_NAME, Context.MODE_PRIVATE);
		navCount = prefs.getInt("nav_count", 0);
	}

	/**
	 * Clears each segment's URLs before dropping it, leaves exactly one new segment, and saves
	 * navCount so the counter carries over to the next NavigationState.
	 */
	public final void resetFocus(Context context, long focusStart, long segmentStartTime, boolean segmentComplete) {
		for (SessionSegment ss : focusPeriods) ss.entries.clear();
		focusPeriods.clear();
		focusPeriods.add(new SessionSegment(focusStart, segmentStartTime, segmentComplete));
		SharedPreferences prefs = context.getSharedPreferences(BinuProxy.BINU_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putInt("nav_count", navCount).apply();

	}

	@Override
	public String toString() {

		// Emits bare fields without braces; SessionManager wraps them together with a version
		// field.
		return String.format(Locale.US, "\"did\":%s,\"appId\":%s,\"time\":%d," +
										"\"focusStart\":%d,\"a\":%s,\"dataTest\":%s",
						Util.jsonEncode(deviceId),
						Util.jsonEncode(Integer.toString(BinuProxy.getBinuAppId())),
						System.currentTimeMillis(),
						focusStart,
						Util.jsonEncode(focusPeriods),
						dataTest
		);
	}
}
