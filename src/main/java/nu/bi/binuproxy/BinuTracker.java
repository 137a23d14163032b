package nu.bi.binuproxy;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import nu.bi.binuproxy.http.HttpGet;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackMe;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.CustomDimension;
import org.piwik.sdk.extra.TrackHelper;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Handle or forward all tracking calls.
 * <p/>
 * Supports:
 * - Piwik
 * - Google Analytics
 */

public class BinuTracker {

    /**
     * The different types of tracking messages to process
     */
    public enum TrackType {
        VIEW,               /* A page/screen view */
        EVENT,              /* A user event message */
        AB_TESTING,
        UNKNOWN
    }

    public final static int PIWIK_TRACKING = 1;
    public final static int GOOGLE_TRACKING = 2;

    /* Must be an application context */
    static private Context appContext;

    /* The trackers we support. We forward all messages to each enabled tracker */
    static private Tracker piwikTracker;
    static private Uri googleAnalyticsUri;
    static private boolean screenTrackingEnabled;

    /**
     * The flags for the external trackers to use
     */
    static private int trackingFlags = 0;

    static private BinuTracker tracker;

    private BinuTracker(Context context) {
        appContext = context instanceof Application ? context : context.getApplicationContext();
    }

    /**
     * Get an instance of the manager
     *
     * @param context Must be an application or an activity, we'll get the application context if
     *                necessary
     */
    static synchronized BinuTracker getInstance(Context context) {
        if (tracker == null) {
            tracker = new BinuTracker(context);
        }
        return tracker;
    }

    /**
     * Enable a tracker
     *
     * @param settings         The proxy settings
     * @param trackingType     The type of tracking used
     * @param trackingId       The Google Analytics URL, or the Piwik site id as an integer
     * @param screenTracking   Flag to control whether benign screen tracking is enabled or not
     */
    static void enable(ProxySettings settings,
                       int trackingType,
                       String trackingId,
                       boolean screenTracking) {

        screenTrackingEnabled = screenTracking;

        switch (trackingType) {
            case PIWIK_TRACKING: {
                trackingFlags |= PIWIK_TRACKING;
                if (piwikTracker == null) {
                    int siteId = Util.getIntValue(trackingId, -1);
                    Timber.plant(new Timber.DebugTree());
                    piwikTracker = Piwik.getInstance(appContext)
                            .newTracker(TrackerConfig.createDefault(settings.mDeployment.mPiwikServer, siteId))
                            .setDispatchInterval(settings.getPiwikDispatchInterval());
                }
                break;
            }
            case GOOGLE_TRACKING: {
                /*
                 * Enable Google Analytics
                 */
                try {
                    URI googleURI = new URI(trackingId);

                    /* The trackingId above already must contains all the necessary params */
                    googleAnalyticsUri = Uri.parse(googleURI.toString()).normalizeScheme();
                    trackingFlags |= GOOGLE_TRACKING;

                } catch (URISyntaxException e) {
                    Log.e("BinuTracker", "enable: Invalid Google Analytics URL - " + trackingId, e);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handle a standard tracking event
     * <p/>
     * We forward tracking to either Piwik and Google Analytics based on configuration
     *
     * @param type       The type of message to track
     * @param attributes The message to track
     */
    static public void track(TrackType type, final TrackAttributes attributes) {
        if (trackingFlags == 0) {
            return;
        }

        TrackMe trackMe = null;
        switch (type) {
            case VIEW: {
                if (!screenTrackingEnabled) {
                    return;
                }
                if (attributes.url == null || attributes.url.isEmpty()) {
                    return;
                }
                if ((trackingFlags & GOOGLE_TRACKING) == GOOGLE_TRACKING) {
                    /* Google Analytics - Generate URL */
                    String trackingParameters = googleAnalyticsUri.toString();

                    if (googleAnalyticsUri.getQueryParameterNames().contains("BINUANL")) {
                        // build tracking information here and add to parameters
                        String forwardMessage = String.format("cid=%s&uip=%s&dl=%s", SessionManager.getDeviceId(), Http.getClientIpAddr(), Uri.encode(attributes.url));
                        trackingParameters = trackingParameters.replace("BINUANL", forwardMessage);
                    }

                    new HttpGet(trackingParameters, null, null) {
                        @Override
                        public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                            super.onFailure(call,response);
                        }

                        @Override
                        public void onNetworkingProblem(RequestBody requestBody, Throwable throwable) {
                            super.onNetworkingProblem(requestBody, throwable);
                        }
                    };

                }
                trackMe = TrackHelper.track().screen(attributes.url).title(attributes.title).build();
                break;
            }
            case EVENT: {
                trackMe = TrackHelper.track().event(attributes.category, attributes.action).name(attributes.name).build();
                break;
            }
        }

        if (trackMe != null) {
            if ((trackingFlags & PIWIK_TRACKING) == PIWIK_TRACKING) {
                final String forwardMessage = String.format("track: PIWIK type=%s %s", type.toString(), attributes.toString());

                // add custom dimensions
                for (int i = 0; i < attributes.dimensions.size(); i++) {
                    String thisDimension = attributes.dimensions.get(i);
                    int dimensionId = i + 1;
                    CustomDimension.setDimension(trackMe, dimensionId, thisDimension);
                }
                piwikTracker.track(trackMe);
            }
        }
    }
}
