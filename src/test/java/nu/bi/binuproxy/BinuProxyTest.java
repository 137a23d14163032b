/*
 * Checks that BinuProxy reports network changes to its one static listener. The test registers a
 * listener that appends every callback to a single list. It then fakes three connectivity
 * broadcasts, for a mobile network, a wifi network and no network, and calls onNetworkChange
 * directly twice. The expected list maps mobile to ONLINE, wifi to WIFI and no network to OFFLINE.
 * The second direct call passes null, and the listener still gets FREE, the value the first call
 * had set.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lordera.radioapp.activities.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinuProxyTest {

    @Test
    public void connectivityBroadcastsAndFreeStatusReachTheListener() throws Exception {
        AppHost.start(null);
        final List<Object> reports = new ArrayList<>();
        BinuProxy.setOnNetworkChangeListener(new BinuProxy.OnNetworkChangeListener() {
            @Override
            public void onConnectivityChange(BinuProxy.NetStatus connectionStatus) {
                reports.add(connectionStatus);
            }

            @Override
            public void onFreeStatusChanged(BinuProxy.FreeStatus status) {
                reports.add(status);
            }
        });
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        AppHost.network(ConnectivityManager.TYPE_MOBILE);
        AppHost.broadcast(change);
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        AppHost.broadcast(change);
        AppHost.network(null);
        AppHost.broadcast(change);
        BinuProxy.onNetworkChange(BinuProxy.NETWORK_STATUS_CHANGE, BinuProxy.FreeStatus.FREE);
        BinuProxy.onNetworkChange(BinuProxy.NETWORK_STATUS_CHANGE, null);
        // The listener is static, so it is removed here; otherwise broadcasts in later tests would
        // keep adding to this list.
        BinuProxy.setOnNetworkChangeListener(null);

        assertEquals(java.util.Arrays.<Object>asList(BinuProxy.NetStatus.ONLINE, BinuProxy.NetStatus.WIFI,
                BinuProxy.NetStatus.OFFLINE, BinuProxy.FreeStatus.FREE, BinuProxy.FreeStatus.FREE), reports);
        // NET_STATUS holds the result of the last broadcast, which had no network.
        assertEquals(BinuProxy.NetStatus.OFFLINE, BinuProxy.NET_STATUS);
        // FREE_STATUS is a static field too, and is reset so that other tests start from UNKNOWN.
        BinuProxy.FREE_STATUS = BinuProxy.FreeStatus.UNKNOWN;
    }
}
