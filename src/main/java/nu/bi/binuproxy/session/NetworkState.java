/*
 * An immutable snapshot of telephony and connectivity information, built only by capture. Capture
 * also updates SessionManager.netStatus as a side effect. toString renders seven of the values for
 * the session payload. countryIso feeds LocaleInfo, and SessionManager reads networkInfo to decide
 * whether usage can be posted.
 */
package nu.bi.binuproxy.session;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;

/**
 * Current network service information.
 */
final class NetworkState {
	/**
	 * Sentinel value for roaming and phone count when they are not known.
	 */
	public static int UNSET = -1;

	final String operatorName;
	final String simOperatorName;
	final String networkType;
	final NetworkInfo networkInfo;
	final String networkOperatorCode;
	final String simOperatorCode;
	final String countryIso;
	/**
	 * 1 when roaming, 0 when not, and UNSET when there is no active network.
	 */
	final int roaming;
	final int phoneCount;

	private NetworkState(String operatorName, String simOperatorName, String networkType, NetworkInfo info,
	                     String networkOperatorCode, String countryIso, String simOperatorCode,
	                     int roaming, int phoneCount) {

		this.operatorName = operatorName;
		this.simOperatorName = simOperatorName;
		this.networkType = networkType;
		networkInfo = info;
		this.networkOperatorCode = networkOperatorCode;
		this.countryIso = countryIso;
		this.simOperatorCode = simOperatorCode;
		this.roaming = roaming;
		this.phoneCount = phoneCount;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "[%s, %s, %s, %s, %s, %s, %s]",
						Util.jsonEncode(operatorName),
						Util.jsonEncode(simOperatorName),
						Util.jsonEncode(networkType),
						Util.jsonEncode(networkOperatorCode),
						Util.jsonEncode(simOperatorCode),
						Util.jsonEncode(Integer.toString(roaming)),
						Util.jsonEncode(Integer.toString(phoneCount)));
	}

	/**
	 * Capture current network information.
	 * @param context - Android Context to provide access to other APIs
	 * @return NetworkState object
	 */
	static NetworkState capture(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = telephonyManager.getNetworkOperatorName();
		String simOperatorName = telephonyManager.getSimOperatorName();
		String networkOperatorCode = telephonyManager.getNetworkOperator();
		String countryIso = telephonyManager.getNetworkCountryIso();
		String simOperatorCode = telephonyManager.getSimOperator();

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
			networkInfo = connectivityManager.getActiveNetworkInfo();
		}

		int roaming = UNSET; // default when there is no active network
		String networkType = "";

		if (networkInfo != null) {
			// Type and subtype are joined with a dash, e.g. "MOBILE" and "LTE" give "MOBILE-LTE";
			// a null or empty subtype leaves just the type name.
			networkType = networkInfo.getTypeName();

			String subtype = networkInfo.getSubtypeName();

			if (subtype != null && !subtype.isEmpty()) networkType += "-" + subtype;

			roaming = (networkInfo.isRoaming()) ? 1 : 0;
		}

		// On API 22 and below the count stays UNSET, because telephonyManager is not asked.
		int simSlots = UNSET; // default before API 23
		// getPhoneCount exists from API 23, i.e. above LOLLIPOP_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			simSlots = telephonyManager.getPhoneCount();
		}

		NetworkState state = new NetworkState(operatorName, simOperatorName, networkType, networkInfo,
						networkOperatorCode, countryIso, simOperatorCode, roaming, simSlots);

		// A connected or BLOCKED network counts as reachable. Then a type name equal to "wifi",
		// ignoring case, gives WIFI, and any other name gives ONLINE. Having no active network, or
		// any other state, gives OFFLINE.
		SessionManager.netStatus = (state.networkInfo != null &&
						((state.networkInfo.isConnected()) ||
										  state.networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED)) ?
						state.networkType.equalsIgnoreCase("wifi") ?
										BinuProxy.NetStatus.WIFI :
										BinuProxy.NetStatus.ONLINE :
						BinuProxy.NetStatus.OFFLINE;

		return state;

	}

}
