/*
 * Receives connectivity broadcasts, captures a fresh NetworkState, hands it to SessionManager and
 * forwards the resulting status to BinuProxy. Constructing a receiver resets both static fields,
 * including when getInstance lazily creates the shared instance.
 */
package nu.bi.binuproxy.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.Http;

/**
 * Network state monitor to capture network changes as they occur.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	static NetworkState networkState;
	private static BinuProxy.NetStatus status = BinuProxy.NetStatus.UNKNOWN;
	private static NetworkChangeReceiver instance;

	public NetworkChangeReceiver() {
		networkState = null;
		status = BinuProxy.NetStatus.UNKNOWN;
	}

	public static NetworkChangeReceiver getInstance(){

		if (instance == null) {
			instance = new NetworkChangeReceiver();
		}
		return instance;

	}

	/**
	 * Handle a connectivity change broadcast.
	 *
	 * @param context The {@link Context}
	 * @param intent The {@link Intent}
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {

		String action = intent.getAction();

		if (action != null) {

			switch (action) {
				// Order matters here: capture sets SessionManager.netStatus as a side effect, so
				// status must be read after capture has run.
				case ConnectivityManager.CONNECTIVITY_ACTION:

					networkState = NetworkState.capture(context);
					SessionManager.onNetworkChange(networkState);

					Http.APP_NET_CHANGE_SENT = false;

					status = SessionManager.netStatus;

					BinuProxy.onNetworkChange(BinuProxy.NETWORK_CONNECTIVITY_CHANGE, status);

					break;
				// Any other action is ignored.
				default:
			}

		}

	}

}
