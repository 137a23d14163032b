/*
 * Gathers static helpers that share no state of their own. fetchInstallReferrer is the stateful
 * one: it keeps an attempt counter in shared preferences and writes its result into the current
 * settings' extras map. Others turn wildcard domains into regexes, bytes into gzip, values into
 * JSON, strings into ints or hosts, and raw resources into text. The rest open UI: a paid-use
 * alert dialog and a Custom Tab.
 */
package nu.bi.binuproxy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.customtabs.CustomTabsIntent;
import android.text.Html;
import android.util.JsonWriter;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class Util {

    /**
     * Never instantiated; every member is static.
     */
    private Util() {
    }

    /**
     * Read wildcard URL strings into regex pattern list (helper method for loadDataFreeDomains()).
     *
     * @param data string array
     * @return ArrayList of regex patterns
     */
    static ArrayList<Pattern> compileDomainPatterns(String[] data) {
        final ArrayList<Pattern> patterns = new ArrayList<>();
        if (data.length > 0) {
            for (String str : data) {
                try {
                    // Dots are escaped before stars are replaced, so the dot inside each inserted
                    // .* is not escaped again; example: *.example.com becomes .*\.example\.com,
                    // matched without regard to case.
                    String regex = str
                            .replace(".", "\\.")
                            .replace("*", ".*");
                    // A string that fails to compile is dropped while the rest still load, so the
                    // list can be shorter than the input.
                    Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                    patterns.add(pattern);
                } catch (Exception e) {
                    // skipped, as above
                }
            }
        }
        return patterns;
    }

    /**
     * Use InstallReferrerClient to retrieve the install referrer from the
     * Play Store on this device, while attempts remain.
     * <p>
     * Install referrer is stored as the BINU_KEY_REFERRAL extra.
     */
    static void fetchInstallReferrer(Context activity) {

        final SharedPreferences sp = activity.getSharedPreferences(BinuProxy.BINU_PREF_NAME, Context.MODE_PRIVATE);
        // Counter rules: 3 on first run, minus one per unavailable or error result, 0 after
        // success and -1 when unsupported; only a positive count opens a connection.
        int attempts = sp.getInt("install_referrer", 3);  // Default: 3 attempts
        if (attempts > 0) {
            final InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(activity).build();
            // The listener fires after this method returns, so the referral extra is set later,
            // not by the time the call ends.
            installReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    String ref;

                    // Settings are read when the callback fires, and its extras map is written to,
                    // so that map must accept put.
                    final ProxySettings proxySettings = BinuProxy.getSettings();
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                // Success !
                                final ReferrerDetails response = installReferrerClient.getInstallReferrer();
                                ref = response.getInstallReferrer();
                                // The received referrer replaces any earlier value, including an
                                // earlier error marker.
                                proxySettings.mExtras.put(ProxySettings.BINU_KEY_REFERRAL, ref);
                                // No further attempts
                                sp.edit().putInt("install_referrer", 0).apply();
                            } catch (RemoteException e) {
                                // A RemoteException leaves the counter as it was, so the same
                                // count is tried again next time.
                                Log.e("Util", "onInstallReferrerSetupFinished: ", e);
                            }
                            installReferrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Couldn't connect to play store ?
                            ref = "SERVICE UNAVAILABLE";
                            // Example: with 3 stored, this path records SERVICE UNAVAILABLE and
                            // stores 2; after three such runs the count reaches 0 and no more
                            // connections are opened.
                            proxySettings.mExtras.put(ProxySettings.BINU_KEY_REFERRAL, ref);
                            // Remember the attempt count
                            sp.edit().putInt("install_referrer", attempts - 1).apply();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            ref = "UNSUPPORTED";
                            proxySettings.mExtras.put(ProxySettings.BINU_KEY_REFERRAL, ref);
                            // Don't ever reattempt after unsupported
                            sp.edit().putInt("install_referrer", -1).apply();
                            break;
                        default:
                            // Any other code is recorded as ERROR followed by the number, such as
                            // ERROR 3, and also costs one attempt.
                            ref = "ERROR " + responseCode;
                            proxySettings.mExtras.put(ProxySettings.BINU_KEY_REFERRAL, ref);
                            // Remember the attempt count
                            sp.edit().putInt("install_referrer", attempts - 1).apply();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
    }

    /**
     * GZIP-compress byte array.
     *
     * @param content byte array to compress
     * @return compressed byte array
     * @throws IOException on write error
     */
    public static byte[] compress(byte[] content) throws IOException {
        // The input length only sets the buffer's starting capacity; it grows if the gzip output
        // is larger.
        ByteArrayOutputStream os = new ByteArrayOutputStream(content.length);
        GZIPOutputStream gzipOS = new GZIPOutputStream(os);
        gzipOS.write(content);
        // Closing writes the gzip trailer, so the bytes are taken only after it; reading earlier
        // would give an incomplete stream.
        gzipOS.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    public static <T> T defaultIfNull(@Nullable T value, @NonNull T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String getDomain(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                URL uri = new URL(url);
                return uri.getHost();
            } catch (MalformedURLException e) {
                return "";
            }
        } else
            return url;
    }

    public static int getIntValue(String data, int defaultValue) {
        int value;
        // Example: "42" gives 42, "4x" is logged and gives the default, and null gives the default
        // without logging.
        if (data != null) {
            try {
                value = Integer.parseInt(data);
            } catch (NumberFormatException e) {
                Log.e("Util", "getIntValue: ", e);
                value = defaultValue;
            }
        } else
            value = defaultValue;
        return value;
    }

    /**
     * @param map          map to look up
     * @param key          Map key
     * @param defaultValue default value
     * @return map value for key if present, else default value
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        // Presence is checked with containsKey, so a key mapped to null returns null, not the
        // default.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * Cheap JSON string encoder.
     *
     * @param string string to be escaped
     * @return quoted, escaped JSON string
     */
    public static String jsonEncode(String string) {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        try {
            // Wrapping the value in a one-element array lets JsonWriter write a lone string, and
            // the brackets are cut off below; example: input a"b writes ["a\"b"] and the result is
            // "a\"b", quotes included.
            jsonWriter.beginArray().value(string).endArray();
        } catch (Throwable t) {
            Log.e("Util", "Unable to JSON-encode string \"" + string + "\"");
        }
        String json = writer.toString();
        // [String] -> String
        return json.substring(1, json.length() - 1);
    }

    /**
     * Cheap JSON serializer for lists.
     *
     * @param list list whose elements are to be serialized
     * @return JSON array including brackets
     */
    public static String jsonEncode(List list) {
        String json = "[]";
        // Null and empty lists both give [].
        if (list != null && !list.isEmpty()) {
            final StringBuilder builder = new StringBuilder("[");
            final Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                final Object next = iterator.next();
                // Elements are appended via toString() without quoting or escaping, so they must
                // be non-null and already JSON text, such as results of jsonEncode(String).
                builder.append(next.toString());
                builder.append(',');
            }
            // The comma after the last element becomes the closing bracket: elements 1 and 2 build
            // [1,2, and end as [1,2].
            builder.setCharAt(builder.length() - 1, ']');
            json = builder.toString();
        }
        return json;
    }

    /**
     * Easy AlertDialog builder
     */
    public static void paidAlertDialog(Context context, String countryName, DialogInterface.OnClickListener cont, DialogInterface.OnClickListener cancel) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setIconAttribute(android.R.attr.alertDialogIcon);
        dialog.setTitle(R.string.paidDialogTitle);
        // Not cancelable, so the dialog closes only through one of its two buttons, each of which
        // runs its given listener.
        dialog.setCancelable(false);
        // The message string resource is rendered as HTML markup.
        dialog.setMessage(Html.fromHtml(context.getString(R.string.paidDialogMessage)));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.continue_btn), cont);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel_btn), cancel);
        dialog.show();
    }

    public static String readRawFile(Context context, @RawRes int fileResId) {
        final byte[] buffer = new byte[512];
        int len;
        final Resources resources = context.getResources();
        final InputStream is = resources.openRawResource(fileResId);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Reads 512-byte chunks until the stream reports no more bytes.
            while ((len = is.read(buffer)) > 0)
                baos.write(buffer, 0, len);
            is.close();
            // The bytes are decoded with the platform default charset.
            return baos.toString();
        } catch (IOException e) {
            // On a read error the failure is logged and an empty string is returned, so an empty
            // file and a failed read look the same to callers.
            Log.e("Util", "readRawFile: Error reading " + resources.getResourceName(fileResId), e);
        }
        return "";
    }

    public static void showInAppBrowser(Context context, String url) {
        // Opens the URL in a Custom Tab that shows the page title, adds a default share menu item
        // and hides its URL bar on scroll.
        final CustomTabsIntent.Builder cb = new CustomTabsIntent.Builder();
        cb.addDefaultShareMenuItem();
        cb.enableUrlBarHiding();
        cb.setShowTitle(true);
        final CustomTabsIntent intent = cb.build();
        intent.launchUrl(context, Uri.parse(url));
    }
}
