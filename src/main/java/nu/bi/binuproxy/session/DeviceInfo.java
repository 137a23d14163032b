/*
 * Snapshots build identifiers, display metrics and the Android ID when constructed, and formats
 * them as an eight-element bracketed list for the session payload.
 */
package nu.bi.binuproxy.session;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.bi.binuproxy.Util;

/**
 * Current device information.
 */
final class DeviceInfo {
	final String manufacturer = Build.MANUFACTURER;
	final String model = Build.MODEL;
	final String osVersion = Build.VERSION.RELEASE;

	final int screenWidth;
	final int screenHeight;
	final float density;

	final String androidId;
	final String deviceId;

	final List<String> tags;
	final List<String> extras;

	DeviceInfo(Context context) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		screenWidth = metrics.widthPixels;

		screenHeight = metrics.heightPixels;

		density = metrics.density;

		tags = new ArrayList<>(); // placeholder

		extras = new ArrayList<>(); // placeholder

		// The secure Android ID also serves as deviceId, which SessionManager, NavigationState and
		// SessionPayload send as "did".
		androidId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		deviceId = androidId;

	}

	@Override
	public String toString() {

		// Locale.US fixes the decimal separator, and density is printed with two decimals, so 1.5
		// becomes "1.50" on any device locale.
		return String.format(Locale.US, "[%s, %s, %s, %d, %d, %.2f, %s, %s]",
						Util.jsonEncode(manufacturer),
						Util.jsonEncode(model),
						Util.jsonEncode(osVersion),
						screenWidth,
						screenHeight,
						density,
						Util.jsonEncode(tags),
						Util.jsonEncode(extras));

	}

}
