/*
 * Records the first configured locale, a country code supplied by the caller and the default time
 * zone. They are formatted as a five-element list after two coordinates that are fixed at zero.
 */
package nu.bi.binuproxy.session;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import nu.bi.binuproxy.Util;

/**
 * Current device locale and user settings.
 */
final class LocaleInfo {
	final String localeTag;
	final String countryIso;
	final float latitude = 0;
	final float longitude = 0;
	final String timeZone;

	LocaleInfo(Context context, String countryIso) {

		// get locale
		Configuration config = context.getResources().getConfiguration();

		// Before API 24 only Configuration.locale is available; from N onwards the first entry of
		// the locale list is used.
		Locale locale = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? config.locale :
						config.getLocales().get(0);

		// Joins language and country with a dash, e.g. "en" and "US" give "en-US"; an empty
		// country gives "en-".
		localeTag = locale.getLanguage() + "-" + locale.getCountry();

		// get iso country
		this.countryIso = countryIso;

		// get time zone
		timeZone = TimeZone.getDefault().getID();

	}

	@Override
	public String toString() {

		return String.format(Locale.US, "[%.2f, %.2f, %s, %s, %s]",
						latitude,
						longitude,
						Util.jsonEncode(countryIso),
						Util.jsonEncode(localeTag),
						Util.jsonEncode(timeZone)
		);

	}

}
