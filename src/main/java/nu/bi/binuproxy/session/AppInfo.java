/*
 * Collects package metadata once, at construction, and renders it as a twelve-element bracketed
 * list for the session payload. Values come from the PackageManager, the proxy app id and string
 * extras in the proxy settings. Each field keeps its initial value when its lookup is unavailable.
 */
package nu.bi.binuproxy.session;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.Util;

/**
 * Package application information.
 */
final class AppInfo {
	/**
	 * These defaults are what toString emits when the package lookup fails. appSource is never
	 * assigned here, so it is always sent as its initial empty value.
	 */
	private String appId = "";
	private String versionCode = "";
	private String versionName = "";
	private String versionTag = "1.1.1";
	private long apkSize = 0;
	private long lastUpdateTime = 0;
	private long firstInstallTime = 0;
	private String channel = "";
	private String appSource = "";
	private String buildId = "0";
	private String referral = "";
	private String productCode = "SW";

	AppInfo(Context context) {

		PackageInfo p = null;

		// Any failure leaves p null, and then none of the fields below are changed.
		try {
			p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Throwable t) {
		}

		if (p != null) {

			ProxySettings settings = BinuProxy.getSettings();

			appId = Integer.toString(BinuProxy.getBinuAppId());

			versionCode = Integer.toString(p.versionCode);

			versionName = p.versionName;

			// Each extras lookup passes the field's current value as the fallback, so an absent
			// key keeps the initial value; for example, versionTag stays "1.1.1".
			versionTag = Util.getOrDefault(settings.mExtras, ProxySettings.BINU_KEY_VERSION_TAG, versionTag);

			// PackageInfo times are in milliseconds, and dividing by 1000 gives seconds, e.g.
			// 1500000000123 becomes 1500000000.
			lastUpdateTime = p.lastUpdateTime / 1000;

			firstInstallTime = p.firstInstallTime / 1000;

			try{

				ApplicationInfo apkinfo = context.getPackageManager().getApplicationInfo
								(
												context.getPackageName(),
												0
								);

				// File.length returns 0 when the file does not exist, which matches the apkSize
				// default.
				File file = new File(apkinfo.publicSourceDir);

				apkSize = file.length();

			}catch (PackageManager.NameNotFoundException ignore){
				// Ignore
			}

			buildId = Util.getOrDefault(settings.mExtras, ProxySettings.BINU_KEY_BUILD_ID, buildId);

			referral = Util.getOrDefault(settings.mExtras, ProxySettings.BINU_KEY_REFERRAL, referral);

			channel = Util.getOrDefault(settings.mExtras, ProxySettings.BINU_KEY_CHANNEL, channel);
			productCode = Util.getOrDefault(settings.mExtras, ProxySettings.BINU_KEY_PRODUCT_CODE, productCode);

		}

	}

	@Override
	public String toString() {

		// The values carry no keys, so their order in this argument list decides which slot each
		// one occupies in the output.
		return String.format(Locale.US, "[%s, %s, %s, %d, %d, %d, %s, %s, %s, %s, %s, %s]",
						Util.jsonEncode(appId),
						Util.jsonEncode(versionCode),
						Util.jsonEncode(versionName),
						apkSize,
						lastUpdateTime,
						firstInstallTime,
						Util.jsonEncode(channel),
						Util.jsonEncode(appSource),
						Util.jsonEncode(versionTag),
						Util.jsonEncode(buildId),
						Util.jsonEncode(referral),
						Util.jsonEncode(productCode));
	}
}
