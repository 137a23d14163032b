package nu.bi.binuproxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.NetworkChangeReceiver;
import nu.bi.binuproxy.session.SessionManager;

/**
 * Proxy class. All calls to the library should go through this class.
 */
public class BinuProxy {
    /**
     * State lives in static fields, and the private constructor overwrites them each time a new
     * instance is built.
     */
    public static final String BINU_PREF_NAME = "BinuProxy";

    public static FreeStatus FREE_STATUS = FreeStatus.UNKNOWN;
    public static NetStatus NET_STATUS = NetStatus.UNKNOWN;

    public static final int NETWORK_CONNECTIVITY_CHANGE = 1;
    public static final int NETWORK_STATUS_CHANGE = 2;

    private static BinuProxy instance;
    private static int binuAppId = -1;
    private static ProxySettings settings;
    private static OnInitFinishedListener initListener;
    private static BroadcastReceiver networkReceiver;
    public static boolean isInitialised;
    private static OnNetworkChangeListener networkListener;
    private static ArrayList<Pattern> domainPatterns;
    
    private BinuProxy() {
    }

    /**
     * Constructor
     */
    private BinuProxy(Context context, int binuAppId, ProxySettings settings, OnInitFinishedListener listener) throws IllegalArgumentException {
        BinuProxy.binuAppId = binuAppId;
        BinuProxy.settings = settings;
        BinuProxy.initListener = listener;

        Context appContext = context.getApplicationContext();

        ((Activity) context).getApplication().
                registerActivityLifecycleCallbacks(new LifecycleCallbacks(context));

        // only register the network receiver once
        if (networkReceiver != null) {
            appContext.unregisterReceiver(networkReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = NetworkChangeReceiver.getInstance();
        appContext.registerReceiver(networkReceiver, filter);
        Util.fetchInstallReferrer(context);
        ImageOptimizer.init(context);

        Resources res = context.getResources();
        String[] data_free_domains = res.getStringArray(R.array.datafree_domain);
        domainPatterns = Util.compileDomainPatterns(data_free_domains);

        InitTask task = new InitTask();
        task.execute(context);
    }

    /**
     * Only valid after a BinuProxy has been constructed, since domainPatterns is set there.
     * matches() requires the whole domain to fit a pattern.
     */
    static boolean isFreeDomain(String url) {
        for (Pattern pattern: domainPatterns) {
            String domain = Util.getDomain(url);

            if (pattern.matcher(domain).matches()) {
                return true;
            }
        }

        return false;
    }

    public static int getBinuAppId() {
        return binuAppId;
    }

    /**
     * enum used to inform the interested parties of the status of BinuProxy
     */
    public static enum FreeStatus {
        /**
         * FREE_STATUS and NET_STATUS stay UNKNOWN until onNetworkChange reports a value.
         */
        FREE,
        PAID,
        UNKNOWN
    }

    public static enum NetStatus {
        OFFLINE,
        ONLINE,
        WIFI,
        UNKNOWN
    }

    /**
     * Requests an instance of BinuProxy.
     *
     * @param binuToken The token stored in the settings extras.
     * @param settings  A ProxySettings object
     * @param listener  Listener which is informed when the initialisation finishes
     * @return This returns an instance of BinuProxy.
     */
    @Deprecated
    public synchronized static BinuProxy getInstance(@NonNull Context context, int binuAppId, @NonNull String binuToken, @NonNull ProxySettings settings,
                                                     @NonNull OnInitFinishedListener listener) {
        // The id and token are written into the caller's settings extras, where the other
        // getInstance reads them.
        settings.mExtras.put(ProxySettings.BINU_KEY_APP_ID, Integer.toString(binuAppId));
        settings.mExtras.put(ProxySettings.BINU_KEY_TOKEN, binuToken);
        // A new instance, with its receiver and InitTask, is built on first use, when the app id
        // changes or after the tracked activity's destroy unregistered the receiver. Otherwise the
        // listener is replaced and, once initialised, notified at once.
        if (instance == null || BinuProxy.binuAppId != binuAppId || networkReceiver == null) {
            instance = new BinuProxy(context, binuAppId, settings, listener);
        } else {
            initListener = listener;
            ((Activity)context).getApplication().
                    registerActivityLifecycleCallbacks(new LifecycleCallbacks(context));
            // Called right away on the caller's thread, without running InitTask again; while
            // InitTask runs, it reports to this listener.
            if (isInitialised) initListener.onSuccess();
        }

        return instance;
    }

    /**
     * Requests an instance of BinuProxy.
     *
     * @param settings ProxySettings object
     * @param listener Listener which is informed when the initialisation finishes
     * @return This returns an instance of BinuProxy.
     */
    public synchronized static BinuProxy getInstance(@NonNull Context context, @NonNull ProxySettings settings,
                                                     @NonNull OnInitFinishedListener listener) {
        // A missing or unreadable binuAppId becomes -1.
        int binuAppId = Util.getIntValue(settings.mExtras.get(ProxySettings.BINU_KEY_APP_ID), -1);
        if (instance == null || BinuProxy.binuAppId != binuAppId || networkReceiver == null) {
            instance = new BinuProxy(context, binuAppId, settings, listener);
        } else {
            initListener = listener;
            ((Activity)context).getApplication().
                    registerActivityLifecycleCallbacks(new LifecycleCallbacks(context));
            // Called right away on the caller's thread, without running InitTask again; while
            // InitTask runs, it reports to this listener.
            if (isInitialised) initListener.onSuccess();
        }

        return instance;
    }

    public static ProxySettings getSettings() {
        return settings;
    }

    public static String getVersion() {
        return "1.1.1";
    }

    public static enum Event {
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY
    }

    /**
     * Tracks a single activity. Start, stop and destroy are forwarded only for that activity, but
     * resume is forwarded for every activity. Each getInstance call registers one more instance of
     * this class.
     */
    static final class LifecycleCallbacks implements android.app.Application.ActivityLifecycleCallbacks {
        Activity activity;

        LifecycleCallbacks(Context context) {
            activity = (Activity) context;
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            if (activity == this.activity) {
                SessionManager.onLifecycleEvent(activity, Event.ON_DESTROY);

                // Nulling the receiver makes the next getInstance build an instance, whose
                // constructor registers it again without unregistering it twice.
                if (networkReceiver != null) {
                    Context appContext = activity.getApplicationContext();
                    appContext.unregisterReceiver(networkReceiver);
                    networkReceiver = null;
                }
                activity.getApplication().
                    unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            SessionManager.onLifecycleEvent(activity, Event.ON_RESUME);
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            if (activity == this.activity) {
                SessionManager.onLifecycleEvent(activity, Event.ON_START);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            if (activity == this.activity) {
                SessionManager.onLifecycleEvent(activity, Event.ON_STOP);
            }
        }
    }

    public static void setOnNetworkChangeListener(OnNetworkChangeListener listener) {
        networkListener = listener;
    }

    /**
     * For NETWORK_CONNECTIVITY_CHANGE, obj must be a NetStatus. For NETWORK_STATUS_CHANGE, a null
     * obj keeps the previous FREE_STATUS. Other types are ignored, and listeners run on the
     * caller's thread.
     */
    public static void onNetworkChange(int type, Object obj) {
        switch (type) {
            case NETWORK_CONNECTIVITY_CHANGE:
                NET_STATUS = (NetStatus) obj;
                if (networkListener != null) {
                    networkListener.onConnectivityChange(NET_STATUS);
                }
                break;
            case NETWORK_STATUS_CHANGE:
                if (obj != null) {
                    FREE_STATUS = (FreeStatus) obj;
                }
                if (networkListener != null) {
                    networkListener.onFreeStatusChanged(FREE_STATUS);
                }
                break;
        }
    }

    /**
     * Runs Http.init and then SessionManager.init off the main thread, then reports the result on
     * the main thread.
     */
    static final class InitTask extends AsyncTask {

        private static Boolean initialise(Object... params) {
            Context context = (Context) params[0];
            try {
                Http.init(context);
                SessionManager.init(context);
            } catch (IllegalArgumentException e) {
                Log.e("BinuProxy", "Initialisation failed", e);
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return initialise(params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;

            isInitialised = success;
            if (success) {
                // Uses whichever listener is stored when the task finishes, so a listener set by a
                // later getInstance call receives this result.
                initListener.onSuccess();
            } else {
                // the next getInstance builds a new instance and so tries again
                instance = null;
                initListener.onFailure();
            }
        }
    }

    /***
     * The listener interface for receiving status updates of the initialisation of BinuProxy.
     * The class that is interested in processing status events implements this interface.
     * The object created with that class is passed to getInstance() method.
     */
    public interface OnInitFinishedListener {

        /***
         * This method is called if the initialisation was successful.
         */
        void onSuccess();

        /***
         * This method is called if the initialisation failed,
         */
        void onFailure();
    }

    public interface OnNetworkChangeListener {
        void onConnectivityChange(NetStatus connectionStatus);
        void onFreeStatusChanged(FreeStatus status);
    }
}
