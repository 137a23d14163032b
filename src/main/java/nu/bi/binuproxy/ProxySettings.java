package nu.bi.binuproxy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Holds proxy configuration built from an extras map. Numeric setters raise values below the *_MIN
 * floors to the floor, so no smaller value is ever stored through them.
 */
@SuppressWarnings("unused, WeakerAccess")
public class ProxySettings {
    // Initialization parameter keys
    public static final String BINU_KEY_PRODUCT_CODE = "productCode";
    public static final String BINU_KEY_APP_ID = "binuAppId";
    public static final String BINU_KEY_TOKEN = "binuToken";
    public static final String BINU_KEY_REFERRAL = "referral";
    public static final String BINU_KEY_BUILD_ID = "buildId";
    public static final String BINU_KEY_CHANNEL = "channel";
    public static final String BINU_KEY_VERSION_TAG = "versionTag";

    /**
     * 60 * 1000 ms is one minute.
     */
    public static final int LOG_PERIOD_MIN = 60 * 1000;

    // Minimum cache size
    public static final int CACHE_SIZE_BYTE_MIN = 1024;

    // Minimum cache age
    public static final int CACHE_MAX_AGE_SECONDS_MIN = 10;
    // Minimum cache staleness
    public static final int CACHE_MAX_STALE_HOURS_MIN = 2;

    // Minimum timeouts in seconds
    public static final int CONNECT_TIMEOUT_SECS_MIN = 3;
    public static final int READ_TIMEOUT_SECS_MIN = 3;

    // Map of key-value pairs passed to the constructor
    public final Map<String, String> mExtras;
    public final Deployment mDeployment;
    boolean enabled = true;

    private BinuTracker tracker;

    // Cache size in bytes
    private long cacheSize = 10 * 1024 * 1024;
    // Connect timeout in seconds
    private int connectTimeout = 10;
    // Socket read timeout in seconds
    private int readTimeout = 10;
    // Set true to use HttpInterceptor
    private boolean useHttpInterceptor = false;
    // Cache max age in seconds
    private int cacheMaxAgeSeconds = 120;
    // Cache stale threshold in hours
    private int cacheMaxStaleHours = 48;
    // Log reporting interval in milliseconds
    private long logInterval = 120_000;
    // Tracking dispatch period in milliseconds
    private long piwikDispatchInterval = 10_000;
    private boolean showImageCacheIndicator = false;
    private boolean useOptTrace = false;
    // Free mode flag, set by setAlwaysFree()
    private boolean alwaysFree = false;

    /**
     * Create settings using the specified extras map.
     *
     * @param deployment Deployment object
     * @param extras     Map required properties: "binuToken" and "binuAppId"
     * @throws IllegalArgumentException if "binuAppId" or "binuToken" is missing
     */
    public ProxySettings(@NonNull Deployment deployment,
                         @NonNull Map<String, String> extras
    ) throws IllegalArgumentException {
        // Only presence is checked. A key mapped to null, or a non-numeric app id, still passes
        // here.
        if (!extras.containsKey(BINU_KEY_APP_ID) || !extras.containsKey(BINU_KEY_TOKEN)) {
            throw new IllegalArgumentException("Both BINU_APP_ID and BINU_TOKEN must be specified in extras.\nExtras=" + extras);
        }
        mDeployment = deployment;

        mExtras = extras;
    }

    /**
     * @return null ALWAYS
     * @deprecated use constructor ProxySettings(Deployment, Map) instead
     */
    @Deprecated
    public static ProxySettings getInstance(Deployment deployment) {
        return null;
    }

    /**
     * @return null ALWAYS
     * @deprecated use constructor ProxySettings(Deployment, Map) instead
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static ProxySettings getInstance(@NonNull Deployment deployment,
                                            @NonNull final Map<String, String> extras
    ) throws IllegalArgumentException {
        return null;
    }

    /**
     * Disable push notifications on this device
     *
     * @param activity context
     */
    public void disableNotification(@NonNull Context activity) {
        BinuNotification.disable(activity);
    }

    /**
     * Enable push notifications on this device.
     *
     * @param activity           context
     * @param smallIconResourceId drawable resource id
     * @param notificationId     notification ID or null
     */
    public void enableNotification(@NonNull Context activity, int smallIconResourceId, @Nullable String notificationId) {
        // The app id is parsed from its extras string, and a missing or non-numeric value becomes
        // -1. The application context is passed, not the given context itself.
        // Polls at enable's floor interval, 120 s; the notification id is the tap target.
        BinuNotification.enable(activity.getApplicationContext(), Util.getIntValue(mExtras.get(BINU_KEY_APP_ID), -1), smallIconResourceId, 0, notificationId);
    }

    /**
     * Create a tracker instance and enable tracking with navigation tracking on.
     *
     * @param context                  Activity or ApplicationContext
     * @param siteId                   Tracker site ID
     * @param trackerUrl               tracker URL for sending tracking data
     */
    public void enableTracking(@NonNull Context context, int siteId,
                               @NonNull String trackerUrl
    ) {
        // Defaults navigation tracking to true.
        enableTracking(context, siteId, trackerUrl, true);
    }

    /**
     * Create a tracker instance and enable tracking.
     *
     * @param context                  Activity or ApplicationContext
     * @param siteId                   Tracker site ID
     * @param trackerUrl               tracker URL for sending tracking data
     * @param trackRedirectsAndOutlinks navigation tracking flag
     */
    public void enableTracking(@NonNull Context context, int siteId,
                               @NonNull String trackerUrl, boolean trackRedirectsAndOutlinks
    ) {
        // Sets the tracker field before enabling, and enable receives this settings object.
        tracker = BinuTracker.getInstance(context);
        BinuTracker.enable(this, siteId, trackerUrl, trackRedirectsAndOutlinks);
    }

    public int getCacheMaxAgeSeconds() {
        return cacheMaxAgeSeconds;
    }

    public int getCacheMaxStaleHours() {
        return cacheMaxStaleHours;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    // Log reporting interval (milliseconds)
    public long getLogInterval() {
        return logInterval;
    }

    // Time between dispatches of Piwik tracking data (milliseconds)
    public long getPiwikDispatchInterval() {
        return piwikDispatchInterval;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean isAlwaysFree() {
        return alwaysFree;
    }

    @SuppressWarnings("unused")
    public void setAlwaysFree(boolean alwaysFree) {
        this.alwaysFree = alwaysFree;
    }

    public void setCacheMaxAgeSeconds(int cacheMaxAgeSeconds) {
        // Clamped to the floor. For example, 5 stores 10, and negative values also become 10.
        this.cacheMaxAgeSeconds = Math.max(cacheMaxAgeSeconds, CACHE_MAX_AGE_SECONDS_MIN);
    }

    public void setCacheMaxStaleHours(int cacheMaxStaleHours) {
        // For example, 0 stores 2.
        this.cacheMaxStaleHours = Math.max(cacheMaxStaleHours, CACHE_MAX_STALE_HOURS_MIN);
    }

    public void setCacheSize(long cacheSize) {
        // For example, 0 or a negative size stores 1024 bytes.
        this.cacheSize = Math.max(cacheSize, CACHE_SIZE_BYTE_MIN);
    }

    public void setConnectTimeout(int connectTimeout) {
        // For example, 1 stores 3 seconds.
        this.connectTimeout = Math.max(connectTimeout, CONNECT_TIMEOUT_SECS_MIN);
    }

    public void setPiwikDispatchInterval(int piwikDispatchInterval) {
        // Stored as given, with no floor. The int widens to the long field.
        this.piwikDispatchInterval = piwikDispatchInterval;
    }

    public void setReadTimeout(int readTimeout) {
        // For example, 0 stores 3 seconds.
        this.readTimeout = Math.max(readTimeout, READ_TIMEOUT_SECS_MIN);
    }

    public
    @SuppressWarnings("unused")
    void setShowImageCacheIndicator(boolean showImageCacheIndicator) {
        this.showImageCacheIndicator = showImageCacheIndicator;
    }

    public void setUseHttpInterceptor(boolean useHttpInterceptor) {
        this.useHttpInterceptor = useHttpInterceptor;
    }

    public void setUseOptTrace(boolean useOptTrace) {
        this.useOptTrace = useOptTrace;
    }

    public boolean showImageCacheIndicator() {
        return showImageCacheIndicator;
    }

    public boolean useHttpInterceptor() {
        return useHttpInterceptor;
    }

    public boolean useOptTrace() {
        return useOptTrace;
    }
}
