/*
 * Tests how Util.fetchInstallReferrer records the install referral, which first runs when AppHost
 * starts the app. The result lands in the settings extras under BINU_KEY_REFERRAL. A retry counter
 * is kept in the "BinuProxy" preferences under "install_referrer". Without the Play Store package,
 * the referral is UNSUPPORTED and the counter becomes -1, so a later fetch adds nothing. With a
 * store whose referrer service cannot be bound, the referral is SERVICE UNAVAILABLE and each
 * attempt lowers the counter by one.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.lordera.radioapp.activities.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private static final String BIND = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /**
     * Reads the counter, giving 3 when the key is absent.
     */
    private static int attempts(Context context) {
        return context.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE).getInt("install_referrer", 3);
    }

    @Test
    public void withoutThePlayStoreItIsUnsupportedAndNeverTriedAgain() throws Exception {
        Context context = AppHost.start(null).get();
        // remove both checks and clears the referral, so the null after the second fetch shows
        // that this fetch wrote nothing.
        assertEquals("UNSUPPORTED", BinuProxy.getSettings().mExtras.remove(ProxySettings.BINU_KEY_REFERRAL));
        assertEquals(-1, attempts(context));
        Util.fetchInstallReferrer(context);
        assertNull(BinuProxy.getSettings().mExtras.get(ProxySettings.BINU_KEY_REFERRAL));
    }

    @Test
    public void anUnavailableServiceCountsTheAttemptsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = store.packageName;
        service.serviceInfo.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        // The bind intent resolves to the referrer service component, but declareActionUnbindable
        // makes binding to it fail.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BIND).setComponent(
                new ComponentName(store.packageName, service.serviceInfo.name)), service);
        shadowOf(app).declareActionUnbindable(BIND);

        Context context = AppHost.start(null).get();
        assertEquals("SERVICE UNAVAILABLE", BinuProxy.getSettings().mExtras.get(ProxySettings.BINU_KEY_REFERRAL));
        // The start-up attempt took the counter from 3 to 2, and the next fetch takes it to 1.
        assertEquals(2, attempts(context));
        Util.fetchInstallReferrer(context);
        assertEquals(1, attempts(context));
    }
}
